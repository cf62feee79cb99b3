/**
 * Stand-in for the customer-service chat's user identity: an id plus a JSON array of details.
 */
package com.qiyukf.unicorn.api;

public class YSFUserInfo {

    public String userId;
    public String data;
}
