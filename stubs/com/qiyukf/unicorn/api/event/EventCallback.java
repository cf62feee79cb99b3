/**
 * Stand-in for the customer-service chat's answer channel from an app-side event handler.
 */
package com.qiyukf.unicorn.api.event;

public interface EventCallback<T> {
    void onProcessEventSuccess(T entry);

    void onNotPorcessEvent();

    void onInterceptEvent();
}
