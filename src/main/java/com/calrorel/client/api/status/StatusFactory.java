/*
 * Contract for ending a process with a given Process.Status value.
 */
package com.calrorel.client.api.status;

import com.calrorel.CalrorelException;
import com.calrorel.client.entity.process.Process.Status;

public interface StatusFactory {
    void end(String processId, Status status) throws CalrorelException;
}
