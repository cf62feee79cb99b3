/**
 * Stand-in for the customer-service chat's status-bar notification settings (defaults only).
 */
package com.qiyukf.unicorn.api;

public class StatusBarNotificationConfig {
}
