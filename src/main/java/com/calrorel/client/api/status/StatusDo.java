/*
 * Marks a process as ended on the REST service by posting its final status, which appears both as
 * the last URL segment and as the body's status field.
 */
package com.calrorel.client.api.status;

import com.calrorel.CalrorelException;
import com.calrorel.client.entity.process.Process.Status;
import com.calrorel.restclient.RestClient;
import com.calrorel.restclient.RestRequest;

public final class StatusDo implements StatusFactory {

    private RestClient restClient;

    public StatusDo(RestClient restClient) {
        this.restClient = restClient;
    }

    @Override
    public void end(String processId, Status status) throws CalrorelException {
        try {
            String url = "/processes/"
                    .concat(processId).concat("/end/").concat(status.name());
            // Both places use the enum constant's name, so renaming a Status constant changes what
            // the server receives.
            restClient.post(url, new RestRequest().set("status",status.name()));
        } catch (Exception e) {
            throw new CalrorelException(e);
        }

    }
}
