/**
 * Stand-in for the customer-service chat's session life-cycle options (no settings used).
 */
package com.qiyukf.unicorn.api.lifecycle;

public class SessionLifeCycleOptions {
}
