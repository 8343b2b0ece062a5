package com.calrorel.agent.injecto;

/**
 * Recipe to be used to create a new instance of the bean each time the bean is requested
 */
public abstract class Prototype<T> implements Provider<T> {
    @Override
    public T get() {
        return create();
    }

    protected abstract T create();


}
