/*
 * Contract for fetching a process's action file to a local path.
 */
package com.calrorel.client.api.action;

import com.calrorel.CalrorelException;

import java.io.File;

public interface ActionFactory {
    File get(String processId, String toPath) throws CalrorelException;
}
