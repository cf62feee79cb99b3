/**
 * Stand-in for the one-click phone sign-in service's kinds of active network; UNKNOW means none.
 */
package com.ixrenix.jiyansdk.utils;

public enum ActiveNetworkType {
    UNKNOW, WIFI, CELLULAR, OTHER
}
