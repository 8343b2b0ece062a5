/*
 * Operations an agent uses with the server: logging in and out, reporting online with version data
 * or going offline, and pushing its properties.
 */
package com.calrorel.client.api.agent;

import com.calrorel.CalrorelException;

import java.util.Map;

public interface AgentFactory {
    void online(String name, Map<String, Object> version) throws CalrorelException;
    void offline(String name) throws CalrorelException;
    void login() throws CalrorelException;
    void logout() throws CalrorelException;
    void properties(String name, Map<String, Object> properties) throws CalrorelException;
}
