/*
 * Posts one process's output properties as a single request to its output path on the REST
 * service, turning any failure into a CalrorelException.
 */
package com.calrorel.client.api.property;

import com.calrorel.CalrorelException;
import com.calrorel.restclient.RestClient;
import com.calrorel.restclient.RestRequest;

import java.util.HashMap;

public class PropertyDo implements PropertyFactory {

    private RestClient restClient;

    public PropertyDo(RestClient restClient) {
        this.restClient = restClient;
    }

    @Override
    public void updateProperties(String processId, HashMap<String, Object> properties) throws CalrorelException {
        // A null processId makes concat throw, and that is wrapped below like any request error.
        try {
            String url = "/processes/"
                    .concat(processId)
                    .concat("/output/");
            restClient.post(url, new RestRequest().set(properties));
        } catch (Exception e) {
            throw new CalrorelException(e);
        }
    }
}
