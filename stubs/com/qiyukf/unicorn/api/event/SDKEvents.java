/**
 * Stand-in for the customer-service chat's event hooks: the factory the app supplies for
 * handling SDK events itself.
 */
package com.qiyukf.unicorn.api.event;

public class SDKEvents {

    public EventProcessFactory eventProcessFactory;
}
