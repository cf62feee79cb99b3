/**
 * Stand-in for the one-click phone sign-in service's holder of the application context, set when
 * the service is initialised.
 */
package com.ixrenix.jiyansdk.utils;

import android.content.Context;

public class ApplicationContext {

    public static volatile Context context;
}
