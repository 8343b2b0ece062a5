/*
 * Keeps agent fields in a single map under fixed snake_case keys, and toMap hands that same map
 * out as a request body. The getters pass values through String.valueOf, so an unset field reads
 * as the text "null" rather than null.
 */
package com.calrorel.client.entity.agent;

import com.calrorel.restclient.Requestable;

import java.util.HashMap;
import java.util.Map;

public class Agent implements Requestable {

    private Map<String, Object> agentMap = new HashMap<>();

    public void setName(String name) {
        agentMap.put("agent_name", name);
    }

    public void setId(String id) {
        agentMap.put("agent_id", id);
    }
    public void setHostName(String hostName) {
        agentMap.put("agent_host_name", hostName);
    }
    public String getHostName() {
        return String.valueOf(agentMap.get("agent_host_name"));
    }

    public void setVersion(String version) {
        agentMap.put("agent_version", version);
    }

    public String getName() {
        return String.valueOf(agentMap.get("agent_name"));
    }

    public String getId() {
        return String.valueOf(agentMap.get("agent_id"));
    }

    public String getVersion() {
        return String.valueOf(agentMap.get("agent_version"));
    }

    /**
     * Properties are stored as a nested map and have no getter. They leave this object only
     * through toMap.
     */
    public void setProperties(Map<String, Map<String, String>> properties) {
        agentMap.put("properties", properties);
    }

    @Override
    public Map<String, Object> toMap() {
        // Returns the live map, not a copy, so changes the caller makes show up in this Agent and
        // later getters.
        return agentMap;
    }

}
