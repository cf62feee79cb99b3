/*
 * Base for the SDK screens. It keeps the hardware back key from Activity's default handling,
 * restores full-screen mode and mContentView's visibility on resume, runs
 * ActivityUtil.isHackJacked on pause, and provides click handlers for hiding the keyboard and
 * going back.
 */
package com.privirix.qcsdk.activity;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.privirix.qcsdk.util.ActivityUtil;

public class QCBaseActivity extends Activity {
    /**
     * Subclasses set this to android.R.id.content. NormalLoginActivity hides it while registration
     * opens, and onResume shows it again.
     */
    public View mContentView = null;
    protected boolean mCheckHackJack = true;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super is not called for the back key, so Activity's default back handling never starts.
        // Screens leave through onClickBackButton instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 屏蔽返回键
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mContentView != null)
            mContentView.setVisibility(View.VISIBLE);
        ActivityUtil.fullScreenMode(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A subclass can clear the flag to skip one check. It is reset to true right after, so the
        // next pause checks again.
        if (mCheckHackJack)
            ActivityUtil.isHackJacked();
        mCheckHackJack = true;
    }

    public void onClickBlank(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void onClickBackButton(View view) {
        ActivityUtil.finishActivity(this);
    }
}
