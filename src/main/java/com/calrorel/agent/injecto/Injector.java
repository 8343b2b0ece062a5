package com.calrorel.agent.injecto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the beans of the providers bound to their types by the {@link Builder}
 */
public class Injector {

    private final Map<Class<?>, Provider<?>> providers;

    private Injector(Map<Class<?>, Provider<?>> providers) {
        this.providers = providers;
    }

    /**
     * @return the bean of the provider bound to the type, or null when the type is not bound
     */
    public <T> T getInstance(Class<T> type) {
        Provider<?> provider = providers.get(type);
        if (provider == null) {
            return null;
        }
        return type.cast(provider.get());
    }

    public static class Builder {

        // shared with the injectors it creates, so that they see the providers added later on
        private final Map<Class<?>, Provider<?>> providers = new ConcurrentHashMap<Class<?>, Provider<?>>();

        public <T> Builder addProvider(Class<T> type, Provider<? extends T> provider) {
            providers.put(type, provider);
            return this;
        }

        public Injector create() {
            return new Injector(providers);
        }
    }
}
