/*
 * Shows the welcome agreement text and holds the user until they accept it. doLayout makes the
 * links clickable and restyles them, and the back key is ignored, so confirming is the way off
 * this screen. onClickConfirm saves the acceptance, closes the screen, reports FuncInit success
 * and may start login.
 */
package com.privirix.qcsdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.privirix.qcsdk.QCConfigManager;
import com.privirix.qcsdk.QCPlatform;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.SdkConst;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.PersistentUtil;

public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_welcome);
        ActivityUtil.addActivity(this);

        doLayout();
    }

    private void doLayout() {
        TextView txtClause = findViewById(R.id.welcome_clause);
        // 设置协议链接高亮显示，并支持点击后打开公司文档
        txtClause.setMovementMethod(LinkMovementMethod.getInstance());
        // Only styled text carries URLSpans; plain text keeps just the movement method.
        if (txtClause.getText() instanceof Spannable) {
            // 如果连接存在，则去掉下划线
            Spannable spanHtml = (Spannable)txtClause.getText();
            URLSpan[] urls = spanHtml.getSpans(0, spanHtml.length(), URLSpan.class);
            for (URLSpan url: urls) {
                // The range is read before removeSpan, since a detached span no longer has a start
                // or end in the text.
                int start = spanHtml.getSpanStart(url);
                int end = spanHtml.getSpanEnd(url);
                spanHtml.removeSpan(url);

                URLSpanNoUnderline noUnderline = new URLSpanNoUnderline(url.getURL());
                // The replacement keeps the same URL and range, so a tap still opens the same
                // link.
                spanHtml.setSpan(noUnderline, start, end, 0);
            }
            txtClause.setText(spanHtml);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super skips the default back handling that would finish
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 屏蔽返回退出
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onClickConfirm(View view) {
        // Acceptance is stored as "1" under WELCOME_AGREE before the init callback, and login
        // starts only when game settings ask for it.
        PersistentUtil.getInstance().setPersistentValue(SdkConst.WELCOME_AGREE, "1");
        ActivityUtil.finishActivity(this);
        QCPlatformEx.getInstance().callback(SDKPubConst.FuncInit, SDKPubConst.ResultSuccess, null);
        // 需要初始化后直接登录
        if (QCConfigManager.getGameSettingsInst().isLoginAfterInit()) {
            QCPlatform.getInstance().login(null);
        }
    }

    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // super applies the default link style first; the underline and the color are then
            // overridden.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            // 设置正常颜色
            ds.setColor(getResources().getColor(R.color.qc_color_theme_green));
        }
    }
}
