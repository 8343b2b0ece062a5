/*
 * Unit of work whose doTask can fail with a checked CalrorelException.
 */
package com.calrorel.agent;

import com.calrorel.CalrorelException;

public interface Task {

    public void doTask() throws CalrorelException;
}
