/*
 * Contract for sending a property map to the server for one process.
 */
package com.calrorel.client.api.property;

import com.calrorel.CalrorelException;

import java.util.HashMap;

public interface PropertyFactory {
    void updateProperties(String processId, HashMap<String, Object> properties) throws CalrorelException;
}
