package com.calrorel.agent.injecto;

/**
 * Bean recipe (factory method) used by the {@link Beekeeper} to create bean instances
 */
public interface Provider<T> {
    T get();
}
