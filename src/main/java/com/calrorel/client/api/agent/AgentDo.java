/*
 * Sends agent calls to the server as POST requests: pushing properties, going online with a
 * version map, going offline, and logging in and out. Each method builds its path, posts through
 * the shared RestClient and discards the response. Because no method checks the response, an
 * exception is the only failure a caller sees, and every exception is wrapped in
 * CalrorelException.
 */
package com.calrorel.client.api.agent;

import com.calrorel.CalrorelException;
import com.calrorel.restclient.RestClient;
import com.calrorel.restclient.RestRequest;

import java.util.Map;

public final class AgentDo implements AgentFactory {

    private RestClient restClient;

    public AgentDo(RestClient restClient) {
        this.restClient = restClient;
    }

    @Override
    public void properties(String name, Map<String, Object> properties) throws CalrorelException {
        try {
            // The name goes into the path as given. For example, agent "a1" gives
            // /agents/a1/properties.
            String url = "/agents/"
                    .concat(name).concat("/properties");
            // The map becomes the request body through RestRequest.set.
            restClient.post(url, new RestRequest().set(properties));
        } catch (Exception e) {
            throw new CalrorelException(e);
        }
    }

    @Override
    public void online(String name, Map<String, Object> version) throws CalrorelException {
        try {
            String url = "/agents/"
                    .concat(name).concat("/online");
            restClient.post(url, new RestRequest().set(version));
        } catch (Exception e) {
            throw new CalrorelException(e);
        }
    }

    @Override
    public void offline(String name) throws CalrorelException {
        try {
            String url = "/agents/"
                    .concat(name).concat("/offline");
            // Offline carries only the name in the path and sends no body.
            restClient.post(url);
        } catch (Exception e) {
            throw new CalrorelException(e);
        }
    }

    @Override
    public void login() throws CalrorelException {
        try {
            String url = "/login";
            // Unlike the agent calls, login and logout post to fixed root paths with no name and
            // no body.
            restClient.post(url);
        } catch (Exception e) {
            throw new CalrorelException(e);
        }
    }

    @Override
    public void logout() throws CalrorelException {
        try {
            String url = "/logout";
            restClient.post(url);
        } catch (Exception e) {
            throw new CalrorelException(e);
        }
    }
}
