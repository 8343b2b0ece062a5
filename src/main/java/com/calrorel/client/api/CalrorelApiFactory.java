/*
 * Hands out one client object per group of server calls (agents, processes, actions, statuses,
 * logs and properties), each built on the RestClient given to the constructor. Every accessor call
 * creates a new instance, so callers may keep the returned object or ask again. All of these
 * objects share the same RestClient instance.
 */
package com.calrorel.client.api;

import com.calrorel.client.api.action.ActionDo;
import com.calrorel.client.api.action.ActionFactory;
import com.calrorel.client.api.agent.AgentDo;
import com.calrorel.client.api.agent.AgentFactory;
import com.calrorel.client.api.log.LogDo;
import com.calrorel.client.api.log.LogFactory;
import com.calrorel.client.api.process.ProcessDo;
import com.calrorel.client.api.process.ProcessFactory;
import com.calrorel.client.api.property.PropertyDo;
import com.calrorel.client.api.property.PropertyFactory;
import com.calrorel.client.api.status.StatusDo;
import com.calrorel.client.api.status.StatusFactory;
import com.calrorel.restclient.RestClient;

public class CalrorelApiFactory {

    /**
     * Protected rather than private, so a subclass can reach the shared client or swap it before
     * the accessors are called.
     */
    protected RestClient restClient;

    public CalrorelApiFactory(RestClient restClient) {
        this.restClient = restClient;
    }

    public AgentFactory agent() {
        return new AgentDo(restClient);
    }

    public ProcessFactory processes() {
        return new ProcessDo(restClient);
    }

    public ActionFactory action() {
        return new ActionDo(restClient);
    }

    public StatusFactory status() {
        return new StatusDo(restClient);
    }

    public LogFactory log() {
        return new LogDo(restClient);
    }

    public PropertyFactory property() {
        return new PropertyDo(restClient);
    }
}
