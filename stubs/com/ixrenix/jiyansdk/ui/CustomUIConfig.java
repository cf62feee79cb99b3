/**
 * Stand-in for the one-click phone sign-in service's login-page settings, read when the page
 * opens.
 */
package com.ixrenix.jiyansdk.ui;

import java.util.LinkedHashMap;

public class CustomUIConfig {

    private static final int DEFAULT_CLAUSE_COLOR = 0xFF999999;

    public static boolean isLandspace;
    public static boolean isPopupStyle;
    public static boolean switchAccHidden;
    public static int clauseColor = DEFAULT_CLAUSE_COLOR;
    /** Drawable ids; 0 means the page's own image. */
    public static int logoImgID;
    public static int loginBtnImgID;
    public static boolean clauseCheckState;
    public static boolean clauseCheckHidden;
    public static boolean navHidden;
    /** When false the page closes itself after a sign-in; when true the app must close it. */
    public static boolean manualCloseVC;
    /** Clause text; each "{*}" stands for the next clauseArray entry. */
    public static String clauseString;
    /** Clause name to URL, in display order. */
    public static LinkedHashMap<String, String> clauseArray;

    public static void reset() {
        isLandspace = false;
        isPopupStyle = false;
        switchAccHidden = false;
        clauseColor = DEFAULT_CLAUSE_COLOR;
        logoImgID = 0;
        loginBtnImgID = 0;
        clauseCheckState = false;
        clauseCheckHidden = false;
        navHidden = false;
        manualCloseVC = false;
        clauseString = null;
        clauseArray = null;
    }
}
