/**
 * Stand-in for the customer-service chat's event-handler factory; null means "no handler".
 */
package com.qiyukf.unicorn.api.event;

public interface EventProcessFactory {
    UnicornEventBase eventOf(int eventType);
}
