/**
 * Stand-in for the customer-service chat's unread-message counter listener.
 */
package com.qiyukf.unicorn.api;

public interface UnreadCountChangeListener {
    void onUnreadCountChange(int count);
}
