/**
 * Stand-in for the customer-service chat's look-and-feel settings.
 */
package com.qiyukf.unicorn.api;

public class UICustomization {

    public boolean hideKeyboardOnEnterConsult;
    public boolean titleCenter;
}
