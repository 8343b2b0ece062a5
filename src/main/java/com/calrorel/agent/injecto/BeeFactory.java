/*
 * Returns an instance of the requested class, or throws CalrorelException when it cannot.
 */
package com.calrorel.agent.injecto;

import com.calrorel.CalrorelException;

public interface BeeFactory {

    public <T> T getBee(Class<T> c) throws CalrorelException;
}
