/*
 * A callback with a single method that carries one result of type T back from asynchronous work.
 */
package com.privirix.qcsdk.misc;

/**
 * Result hand-off for asynchronous SDK calls; a null value means failure unless the caller says
 * otherwise.
 */
public interface AsyncCallback<T> {
    void execute(T result);
}
