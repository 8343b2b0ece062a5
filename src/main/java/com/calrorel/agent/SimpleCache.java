package com.calrorel.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe in-memory cache shared by the agent's beans (one instance, see the Beekeeper)
 */
public class SimpleCache<T> {

    private final Map<String, T> cache = new ConcurrentHashMap<String, T>();

    public T get(String key) {
        return cache.get(key);
    }

    public void put(String key, T value) {
        cache.put(key, value);
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
