/*
 * Login screen that signs in with an account plus either a password or a security code, and offers
 * a drop-down of cached accounts. switchMode sets up the single secure field and the buttons
 * around it for the chosen mode and records it in mMode, which onClickLoginButton and
 * onConfigurationChanged read back. The click handlers check input against SdkConst patterns
 * before handing off to QCAccountManager. The drop-down is a PopupWindow built on first use, and
 * its ListView reads QCAccountManager's cache directly through AccountListAdapter. findViews must
 * run after each setContentView so the view fields point at live views.
 */
package com.privirix.qcsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.SdkConst;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.CountdownButton;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.ResUtil;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class NormalLoginActivity extends QCBaseActivity {
    private final String TAG = getClass().getSimpleName();
    private EditText mInputAccount = null;
    private EditText mInputSecure = null;
    private ImageButton mDropListBtn = null;
    private AccountListAdapter mAccountAdapter;
    private PopupWindow mSelectPopupWindow;
    /**
     * Cap on the number of rows shown at full height. When more accounts are cached than this, the
     * popup is sized to this value plus 0.5 rows, so 4 or more entries give 3.5 rows of height.
     */
    private final double mShowItemMaxLength = 3.0; //显示3.5项
    private LayoutInflater mInflater;

    /**
     * These values are also what the "mode" intent extra read in onCreate is expected to carry.
     * Any other value runs neither mode branch in switchMode.
     */
    public final static int ModePwd = 0;
    public final static int ModeCode = 1;
    private int mMode = ModePwd;
    /**
     * Created once per activity. findViews repoints its mButton at the current layout's code
     * button after every setContentView.
     */
    private CountdownButton mFetchCodeBtn = new CountdownButton();
    private LinearLayout mAcctLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_normal_login);
        ActivityUtil.addActivity(this);

        mInflater = LayoutInflater.from(this);
        mAccountAdapter = new AccountListAdapter();
        findViews();

        // If the extra is missing, the screen starts in password mode.
        mMode = getIntent().getIntExtra("mode", ModePwd);
        switchMode(mMode);

        // 将第一个缓存账号设置到输入框中
        int sz = QCAccountManager.getInstance().getCacheAccountListSize();
        // This runs after switchMode, which clears the secure field, so the cached password set
        // here is kept; in code mode the secure field takes a code, so only the account is set.
        // Only the first cached entry (index 0) is used.
        if (sz > 0) {
            QCAccountManager.CacheAccount ca = QCAccountManager.getInstance().getCacheAccount(0);
            mInputAccount.setText(ca.account);
            if (mMode == ModePwd)
                mInputSecure.setText(ca.password);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // setContentView replaces every view, so the typed text is captured first and written back
        // after findViews rebinds the fields and switchMode sets the new views to the held mode.
        Editable account = mInputAccount.getText();
        Editable secure = mInputSecure.getText();
        setContentView(R.layout.qc_normal_login);
        findViews();
        switchMode(mMode);
        mInputAccount.setText(account);
        mInputSecure.setText(secure);
        doLayout();
    }

    /**
     * Rebinds every view field, including the button held inside mFetchCodeBtn, to the current
     * content. It must follow each setContentView before those fields are used.
     */
    private void findViews() {
        mContentView = findViewById(android.R.id.content);
        mInputAccount = (EditText)findViewById(R.id.input_account);
        mInputSecure = (EditText)findViewById(R.id.input_secure);
        mDropListBtn = (ImageButton)findViewById(R.id.account_spinner);
        mFetchCodeBtn.mButton = (Button)findViewById(R.id.btn_request_security_code);
        mAcctLayout = (LinearLayout)findViewById(R.id.acct_layout);
    }

    /**
     * Does nothing until the popup exists. Otherwise it reapplies the list divider, using
     * Context.getDrawable on Lollipop and newer and the Resources call below that. It then
     * dismisses the popup, which fires the dismiss listener that flips the arrow back.
     */
    private void doLayout() {
        if (mSelectPopupWindow != null) {
            ListView lv = (ListView)mSelectPopupWindow.getContentView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                lv.setDivider(getDrawable(R.drawable.qc_acct_listview_divider));
            } else {
                lv.setDivider(getResources().getDrawable(R.drawable.qc_acct_listview_divider));
            }
            mSelectPopupWindow.dismiss();
        }
    }

    /**
     * Both branches toggle the same views in opposite ways. The active tab's switch button is
     * disabled and its underline shown, and the secure field gets a password or number input type
     * with a matching hint and icon. The drop-down arrow and the change-password button appear
     * only in password mode; the divider and the code button appear only in code mode.
     */
    private void switchMode(int mode) {
        ImageView iv = (ImageView)findViewById(R.id.icon_input1);
        if (mode == ModePwd) {
            findViewById(R.id.btn_switch_code_login).setEnabled(true);
            findViewById(R.id.under_line_code_login).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_switch_pwd_login).setEnabled(false);
            findViewById(R.id.under_line_pwd_login).setVisibility(View.VISIBLE);

            mInputSecure.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mInputSecure.setHint(R.string.qc_hint_input_password);
            // Emptying the field here keeps a password from carrying over into code mode and the
            // reverse. onConfigurationChanged and onCreate set any kept text after this call.
            mInputSecure.setText("");
            iv.setImageDrawable(CtxUtil.getDrawable(R.drawable.qc_icon_lock));

            mDropListBtn.setVisibility(View.VISIBLE);
            findViewById(R.id.input_divider).setVisibility(View.GONE);
            mFetchCodeBtn.mButton.setVisibility(View.GONE);
            findViewById(R.id.btn_chg_pwd).setVisibility(View.VISIBLE);
        } else if (ModeCode == mode) {
            findViewById(R.id.btn_switch_code_login).setEnabled(false);
            findViewById(R.id.under_line_code_login).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_switch_pwd_login).setEnabled(true);
            findViewById(R.id.under_line_pwd_login).setVisibility(View.INVISIBLE);

            mInputSecure.setInputType(InputType.TYPE_CLASS_NUMBER);
            mInputSecure.setHint(R.string.qc_hint_input_security_code);
            mInputSecure.setText("");
            iv.setImageDrawable(CtxUtil.getDrawable(R.drawable.qc_icon_secure));

            mDropListBtn.setVisibility(View.GONE);
            findViewById(R.id.input_divider).setVisibility(View.VISIBLE);
            mFetchCodeBtn.mButton.setVisibility(View.VISIBLE);
            findViewById(R.id.btn_chg_pwd).setVisibility(View.GONE);
        }
        // The service button is set again on every call, so it survives layout rebuilds. A missing
        // extra hides it.
        boolean enbService = getIntent().getBooleanExtra("serviceEnabled", false);
        findViewById(R.id.btn_service).setVisibility(enbService ? View.VISIBLE : View.GONE);
        // Recorded even when the mode matches neither constant, in which case only the service
        // button above was changed.
        mMode = mode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // RC_Register is the request code used by onClickRegisterButton. The account field
            // changes only on RESULT_OK with a non-empty "account" extra.
            case SDKPubConst.RC_Register:  // register back.
                if (Activity.RESULT_OK == resultCode) {
                    String retAccount = data.getStringExtra("account");
                    if (!TextUtils.isEmpty(retAccount))
                        mInputAccount.setText(retAccount);
                }
                break;
        }
    }

    @Override
    public void onClickBackButton(View view) {
        super.onClickBackButton(view);
        // super has already finished this screen. The cancelled login is reported only when
        // HomeActivity.getItemCount() is at most 1.
        if (HomeActivity.getItemCount() <= 1) {
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultCancelled, "{}");
        }
    }

    public void onClickPwdLoginSwitchBtn(View view) {
        switchMode(ModePwd);
    }

    public void onClickCodeLoginSwitchBtn(View view) {
        switchMode(ModeCode);
    }

    public void onClickChangePasswordButton(View view){
        ActivityUtil.openActivity(this, ChangePasswordActivity.class);
    }

    /**
     * An empty account gets its own toast first. A non-empty account must match
     * SdkConst.REGEX_PHONE before a code is requested with the "login" purpose.
     */
    public void onClickRequestSecurityCodeButton(View view) {
        String acct = mInputAccount.getText().toString();
        if (TextUtils.isEmpty(acct)) {
            CtxUtil.showToast(R.string.qc_err_hint_input_acct);
            return;
        } else if (!TextUtils.isEmpty(acct) && !Pattern.matches(SdkConst.REGEX_PHONE, acct)) {
            CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal);
            return;
        }
        QCAccountManager.getInstance().requestSecurityCode(acct, "login", new AsyncCallback<JSONObject>() {
            @Override
            public void execute(JSONObject param) {
                // Only a non-null response calls disable on the code button, with the
                // qc_request_security_code label and SdkConst.REQUEST_CODE_INTERVAL. A null
                // response leaves the button as it was.
                if (param != null)
                    mFetchCodeBtn.disable(getString(R.string.qc_request_security_code), SdkConst.REQUEST_CODE_INTERVAL);
            }
        });
    }

    /**
     * Checks run in a fixed order and stop at the first failure: empty account, empty secure field
     * (toast worded for the mode), account not matching REGEX_PHONE, then the secure field against
     * REGEX_PASSWORD or REGEX_CODE. Example: in code mode with the account filled and the code
     * empty, the qc_err_hint_input_code toast shows and nothing is sent.
     */
    public void onClickLoginButton(View view) {
        String acct = mInputAccount.getText().toString();
        String pwd = mInputSecure.getText().toString();
        if (TextUtils.isEmpty(acct)) {
            CtxUtil.showToast(R.string.qc_err_hint_input_acct);
            return;
        } else if (TextUtils.isEmpty(pwd)) {
            if (mMode == ModePwd) {
                CtxUtil.showToast(R.string.qc_err_hint_input_pwd);
            } else {
                CtxUtil.showToast(R.string.qc_err_hint_input_code);
            }
            return;
        } else if (!TextUtils.isEmpty(acct) && !Pattern.matches(SdkConst.REGEX_PHONE, acct)) {
            CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal);
            return;
        } else {
            boolean isOK = true;
            if (mMode == ModePwd) {
                if (!Pattern.matches(SdkConst.REGEX_PASSWORD, pwd)) {
                    CtxUtil.showToast(R.string.qc_err_hint_pwd_format_illegal, true);
                    isOK = false;
                }
            } else {
                if (!Pattern.matches(SdkConst.REGEX_CODE, pwd)) {
                    CtxUtil.showToast(R.string.qc_err_hint_input_code);
                    isOK = false;
                }
            }
            // The request leaves this screen only when every check passed. mMode picks pwdLogin or
            // codeLogin, and both receive this activity, the account and the secret.
            if (isOK) {
                if (mMode == ModePwd) {
                    QCAccountManager.getInstance().pwdLogin(this, acct, pwd);
                } else {
                    QCAccountManager.getInstance().codeLogin(this, acct, pwd);
                }
            }
        }
    }

    /**
     * The content view is hidden while RegisterActivity runs, and QCBaseActivity.onResume shows it
     * again on return. Any registered account comes back through onActivityResult under
     * RC_Register.
     */
    public void onClickRegisterButton(View view) {
        Intent it = new Intent(this, RegisterActivity.class);
        it.putExtra("wait", true);
        if (mContentView != null && mContentView.getVisibility() == View.VISIBLE)
            mContentView.setVisibility(View.GONE);
        startActivityForResult(it, SDKPubConst.RC_Register);
    }

    public void onClickServiceButton(View view) {
        QCPlatformEx.getInstance().openServiceChat(this);
    }

    /**
     * Reads the count and the rows from QCAccountManager's cache on each call and keeps no copy,
     * so calling notifyDataSetChanged after a cache change is enough to refresh the list.
     */
    private class AccountListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return QCAccountManager.getInstance().getCacheAccountListSize();
        }

        @Override
        public Object getItem(int position) {
            // Returns just the account string of the cached entry, not the entry itself.
            return QCAccountManager.getInstance().getCacheAccount(position).account;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are inflated by resource name through ResUtil and reused through the ViewHolder
         * tag. Listeners are attached again on each bind, so they act on the entry bound at this
         * position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            View view;
            if (convertView == null) {
                view = mInflater.inflate(ResUtil.getLayout(NormalLoginActivity.this, "qc_account_list_item"), null);
                vh = new ViewHolder();
                vh.mAccountTextView = (TextView)view.findViewById(ResUtil.getId(NormalLoginActivity.this, "itemAccount"));
                vh.mBtnCacheDelete = (ImageButton)view.findViewById(ResUtil.getId(NormalLoginActivity.this, "btnDeleteItem"));
                view.setTag(vh);
            } else {
                view = convertView;
                vh = (ViewHolder)view.getTag();
            }
            final QCAccountManager.CacheAccount ca = QCAccountManager.getInstance().getCacheAccount(position);
            vh.mAccountTextView.setText(ca.account);
            vh.mAccountTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fills both fields from the chosen entry, then closes the popup.
                    mInputAccount.setText(ca.account);
                    mInputSecure.setText(ca.password);
                    mSelectPopupWindow.dismiss();
                }
            });

            vh.mBtnCacheDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes by the position captured at bind time. notifyDataSetChanged rebinds
                    // the rows so the remaining listeners get current positions, and
                    // updatePopupWindow then resizes or closes the popup.
                    QCAccountManager.getInstance().removeCachedLoginAccount(position);
                    AccountListAdapter.this.notifyDataSetChanged();
                    updatePopupWindow();
                }
            });
            return view;
        }

        private class ViewHolder {
            TextView mAccountTextView;
            ImageButton mBtnCacheDelete;
        }
    }

    /**
     * Resizes the popup after a deletion. The width follows mAcctLayout, and the height is the row
     * count, capped at 3.5, times the account field's height. Example: 2 entries and a 120 px
     * field give 240 px, and 6 entries give 420 px. With no entries left, the popup is closed
     * instead.
     */
    private void updatePopupWindow() {
        int sz = QCAccountManager.getInstance().getCacheAccountListSize();
        if (sz == 0) {
            mSelectPopupWindow.dismiss();
            return;
        }
        double displaySz = (sz > 3.5) ? 3.5 : sz;
        mSelectPopupWindow.update(mAcctLayout.getWidth(), (int)(displaySz * mInputAccount.getHeight()));
    }

    /**
     * Builds the popup on the first click and keeps it for later clicks. A click while the popup
     * is hidden sizes it and shows it below mAcctLayout; a click while it is showing does nothing
     * here.
     */
    public void onClickPopupAccountList(View view) {
        if (mSelectPopupWindow == null) {
            ListView lv = new ListView(this);
            lv.setPadding(0, 4, 0, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                lv.setDivider(getDrawable(R.drawable.qc_acct_listview_divider));
            } else {
                lv.setDivider(getResources().getDrawable(R.drawable.qc_acct_listview_divider));
            }
            lv.setDividerHeight(2);
            lv.setCacheColorHint(CtxUtil.getColor(R.color.qc_color_bg_half_warm_transparent));
            lv.setAdapter(mAccountAdapter);
            // A focusable popup at mAcctLayout's current width. Its height is set before each
            // show.
            mSelectPopupWindow = new PopupWindow(lv, mAcctLayout.getWidth(), ListView.LayoutParams.WRAP_CONTENT, true);
            mSelectPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.qc_drawable_pop_list_bg));

            // Undoes the arrow flip made on opening and reapplies full-screen mode, whichever way
            // the popup closes.
            mSelectPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mDropListBtn.setScaleY(1f);
                    ActivityUtil.fullScreenMode(NormalLoginActivity.this);
                }
            });
        }

        if (!mSelectPopupWindow.isShowing()) {
            int sz = QCAccountManager.getInstance().getCacheAccountListSize();
            // With an empty cache, an empty account is cached first so the list has one blank row
            // to show.
            if (sz == 0) {
                QCAccountManager.getInstance().cacheLoginAccount("", "");
                mAccountAdapter.notifyDataSetChanged();
            }
            sz = QCAccountManager.getInstance().getCacheAccountListSize();
            // Example: 5 cached entries exceed 3.0, so displaySz is 3.5, and a 100 px account
            // field gives a 350 px popup. 2 entries give 200 px.
            double displaySz = (sz > mShowItemMaxLength) ? (mShowItemMaxLength + 0.5) : sz;
            mSelectPopupWindow.setHeight((int)(displaySz * mInputAccount.getHeight()));
            mSelectPopupWindow.showAsDropDown(mAcctLayout, 0, -4);
            // Mirrors the arrow icon vertically to mark the list as open.
            mDropListBtn.setScaleY(-1f);
        }
    }
}
