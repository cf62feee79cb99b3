/*
 * Shows a modal SDK dialog, set up from the intent extras "title", "msg", "btnText" and "mode". It
 * has a message mode with text and a loading mode with an animated GIF. The confirm button returns
 * RESULT_OK and the close button returns RESULT_CANCELED, and both send back "from" and "mode"
 * extras so the caller can tell the dialog apart. The back key is swallowed, so the dialog is left
 * only through its buttons. On a configuration change the layout is rebuilt from the same intent.
 */
package com.privirix.qcsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.util.ActivityUtil;

/**
 * SDK 内部使用的对话框.
 */
public class DialogActivity extends Activity {
    /**
     * Values read from the "mode" extra and sent back unchanged in the result intent.
     */
    public final static int ModeMsg = 0;
    public final static int ModeLoading = 1;

    /**
     * Overwritten by doLayout from the intent, so it only matters before the first layout.
     */
    private int mMode = ModeMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_dialog);
        doLayout();
        ActivityUtil.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Full-screen mode is applied again on every resume, because it can be lost while the
        // activity is in the background.
        ActivityUtil.fullScreenMode(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Because super is never called for the back key, the default back handling never starts.
        // The activity stays open until a button sets a result and finishes it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 覆盖默认的返回事件
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void onClickConfirmButton(View view) {
        Intent data = new Intent();
        // This is the simple class name "DialogActivity". Together with "mode", it tells the
        // caller which kind of dialog produced the result.
        data.putExtra("from", this.getClass().getSimpleName());
        data.putExtra("mode", mMode);

        setResult(Activity.RESULT_OK, data);
        ActivityUtil.finishActivity(this);
    }

    public void onClickCloseButton(View view) {
        Intent data = new Intent();
        data.putExtra("from", this.getClass().getSimpleName());
        data.putExtra("mode", mMode);

        setResult(Activity.RESULT_CANCELED, data);
        ActivityUtil.finishActivity(this);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Nothing needs saving here, because doLayout rebuilds title, message, mode and button
        // text from the original intent.
        setContentView(R.layout.qc_dialog);
        doLayout();
    }

    private void doLayout() {

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String btnText = intent.getStringExtra("btnText");
        ((TextView) findViewById(R.id.title)).setText(title == null ? "" : title);

        // A mode that is neither ModeMsg nor ModeLoading matches neither branch. The layout then
        // keeps its defaults, with only the title set.
        mMode = intent.getIntExtra("mode", ModeMsg);

        if (mMode == ModeLoading) {
            findViewById(R.id.msg_layout).setVisibility(View.GONE);

            ImageView imageView = (ImageView) findViewById(R.id.loading_gif);
            imageView.setVisibility(View.VISIBLE);

            Glide.with(this.getApplicationContext())
                    .load(R.drawable.qc_gif_loading)
                    .into(imageView);

            // Loading mode falls back to the localized close label when no btnText is given.
            // Message mode keeps the layout's own button text in that case.
            btnText = btnText == null
                    ? CtxUtil.getLocalizedString(R.string.qc_btn_close)
                    : btnText;
            ((Button) findViewById(R.id.btn_confirm)).setText(btnText);
        } else if (mMode == ModeMsg) {
            findViewById(R.id.msg_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.loading_gif).setVisibility(View.GONE);

            TextView msgDetail = (TextView) findViewById(R.id.msg_detail);
            String message = intent.getStringExtra("msg");
            msgDetail.setText(message == null ? "" : message);

            if (btnText != null) {
                ((Button) findViewById(R.id.btn_confirm)).setText(btnText);
            }
        }
    }
}
