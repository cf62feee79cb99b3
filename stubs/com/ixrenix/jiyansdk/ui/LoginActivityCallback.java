/**
 * Stand-in for the one-click phone sign-in service's login-page callback.
 */
package com.ixrenix.jiyansdk.ui;

import com.ixrenix.jiyansdk.utils.JiYanException;

public interface LoginActivityCallback {
    void oneClickLoginCompletion(String token);

    void clickedCloseButton();

    void clickedSwitchAccountButton();

    void aExceptionOccurred(JiYanException e);
}
