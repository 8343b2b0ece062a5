/*
 * Downloads what the server serves at /processes/{id}/action to the saveTo path and returns it as
 * a File, wrapping any failure in CalrorelException.
 */
package com.calrorel.client.api.action;

import com.calrorel.CalrorelException;
import com.calrorel.restclient.RestClient;
import com.calrorel.restclient.RestResponse;

import java.io.File;

public final class ActionDo implements ActionFactory {

    private RestClient restClient;

    public ActionDo(RestClient restClient) {
        this.restClient = restClient;
    }

    @Override
    public File get(String processId, String saveTo) throws CalrorelException {
        try {
            String url = "/processes/"
                    .concat(processId).concat("/action");
            RestResponse restResponse = restClient.getFile(url, saveTo);
            // If the response data is not a File, the cast throws and the catch below wraps it.
            // Null data is returned as null.
            return (File) restResponse.getData();
        } catch (Exception e) {
            throw new CalrorelException(e);
        }
    }
}
