/**
 * Stand-in for the one-click phone sign-in service's carrier kinds.
 */
package com.ixrenix.jiyansdk.utils;

public enum OperatorType {
    CMCC, CTCC, CUCC, UNKNOW, NOSIM;

    /**
     * Short carrier code: "CM", "CT", "CU", or "" when there is no supported carrier.
     */
    public static String getString(OperatorType type) {
        if (type == null) {
            return "";
        }
        switch (type) {
            case CMCC:
                return "CM";
            case CTCC:
                return "CT";
            case CUCC:
                return "CU";
            default:
                return "";
        }
    }
}
