package com.calrorel.agent.injecto;

/**
 * Recipe to be used to create the bean once and hand out the same instance each time the bean is requested
 */
public abstract class Singleton<T> implements Provider<T> {

    private T instance;

    @Override
    public synchronized T get() {
        // Synchronized, so concurrent first calls create only one instance. A null from create()
        // is not kept, so the next get() calls create() again.
        if (instance == null) {
            instance = create();
        }
        return instance;
    }

    protected abstract T create();


}
