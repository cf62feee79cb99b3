/*
 * Shows the current account and a grid of function buttons whose set depends on the account type,
 * the real-name state, and game and server settings. onResume and onConfigurationChanged both
 * refresh the header and rebuild the grid through layoutActivity, so changes to the current
 * account appear whenever the screen returns. layoutActivity collects FuncButton entries in
 * display order, picks three or four columns, and fills two fixed rows of cells found by composed
 * resource names. Each button handler forwards to QCPlatformEx or ActivityUtil.
 */
package com.privirix.qcsdk.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCConfigManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.ResUtil;

import java.util.ArrayList;
import java.util.Locale;

public class UserCenterActivity extends QCBaseActivity {
    private static final String TAG = "UserCenterActivity";
    /**
     * Static and public, so it is shared by every instance; layoutActivity rewrites it on each
     * pass before reading it.
     */
    public static int sColMaxNum = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_user_center);
        ActivityUtil.addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The grid is rebuilt on every resume rather than only in onCreate, so account changes
        // made on other screens change which buttons appear.
        layoutActivity();

        TextView title = findViewById(R.id.curr_acct_desc);
        // Any account type other than ACCT_TYPE_NONE gets the current-account caption.
        if (QCAccountDesc.getCurrAcct().getAcctType() == QCAccountManager.ACCT_TYPE_NONE) {
            title.setText(R.string.qc_desc_not_login_yet);
        } else {
            title.setText(R.string.qc_current_account);
        }

        TextView currAcct = findViewById(R.id.curr_acct);
        String acctName = QCAccountDesc.getCurrAcct().getAcctName();
        // An empty or null name shows as "-".
        if (TextUtils.isEmpty(acctName)) {
            acctName = "-";
        }
        currAcct.setText(acctName);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The layout is inflated anew, so the grid and the header must be filled again; the header
        // steps repeat those in onResume.
        setContentView(R.layout.qc_user_center);
        layoutActivity();

        TextView title = findViewById(R.id.curr_acct_desc);
        if (QCAccountDesc.getCurrAcct().getAcctType() == QCAccountManager.ACCT_TYPE_NONE) {
            title.setText(R.string.qc_desc_not_login_yet);
        } else {
            title.setText(R.string.qc_current_account);
        }

        TextView currAcct = findViewById(R.id.curr_acct);
        String acctName = QCAccountDesc.getCurrAcct().getAcctName();
        if (TextUtils.isEmpty(acctName)) {
            acctName = "-";
        }
        currAcct.setText(acctName);
    }

    private void layoutActivity() {
        // Stored in the field inherited from QCBaseActivity.
        mContentView = findViewById(android.R.id.content);

        // Each FuncButton pairs a drawable id, a string id and a listener that forwards to the
        // matching onClick method.
        FuncButton btnBind = new FuncButton();
        btnBind.image = R.drawable.qc_drawable_icon_binding;
        btnBind.text = R.string.qc_user_center_bind;
        btnBind.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBindButton(v);
            }
        };

        FuncButton btnChangePwd = new FuncButton();
        btnChangePwd.image = R.drawable.qc_drawable_icon_lock_round;
        btnChangePwd.text = R.string.qc_user_center_change_password;
        btnChangePwd.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickChangePasswordButton(v);
            }
        };

        FuncButton btnRealName = new FuncButton();
        btnRealName.image = R.drawable.qc_drawable_icon_man_round;
        btnRealName.text = R.string.qc_user_center_real_name;
        btnRealName.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRealNameButton(v);
            }
        };

        FuncButton btnService = new FuncButton();
        btnService.image = R.drawable.qc_drawable_icon_chat;
        btnService.text = R.string.qc_user_center_service;
        btnService.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickServiceButton(v);
            }
        };

        FuncButton btnQQ = new FuncButton();
        btnQQ.image = R.drawable.qc_drawable_icon_qq_round;
        btnQQ.text = R.string.qc_user_center_qq_group;
        btnQQ.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickQQGroupButton(v);
            }
        };

        FuncButton btnWxGift = new FuncButton();
        btnWxGift.image = R.drawable.qc_drawable_icon_gift_round;
        btnWxGift.text = R.string.qc_title_game_gift;
        btnWxGift.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickWxGift(v);
            }
        };

        FuncButton btnLogout = new FuncButton();
        btnLogout.image = R.drawable.qc_drawable_icon_exit;
        btnLogout.text = R.string.qc_user_center_logout;
        btnLogout.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLogoutButton(v);
            }
        };

        ArrayList<FuncButton> lstFuncBtn = new ArrayList<>();
        QCAccountDesc acctDesc = QCAccountDesc.getCurrAcct();
        // A guest account gets the bind button; every other type, including ACCT_TYPE_NONE, gets
        // change password instead.
        if(acctDesc.getAcctType() == QCAccountManager.ACCT_TYPE_GUEST) {
            lstFuncBtn.add(btnBind);
        } else {
            lstFuncBtn.add(btnChangePwd);
        }

        // 如果需要实名认证，则在这里添加实名认证按钮
        if (!acctDesc.isRealName() && acctDesc.getAcctType() == QCAccountManager.ACCT_TYPE_NORMAL) {
            lstFuncBtn.add(btnRealName);
        }

        lstFuncBtn.add(btnService);

        // QQ群链接
        if (QCConfigManager.getGameSettingsInst().isShowQQBtn()) {
            lstFuncBtn.add(btnQQ);
        }

        if (!TextUtils.isEmpty(QCConfigManager.getInstance().getServerConfigs().getWxFollowTip())) {
            // 如果有设置关注领礼包提示信息，则显示领礼包按钮
            lstFuncBtn.add(btnWxGift);
        }

        lstFuncBtn.add(btnLogout);

        // Two rows give six cells at three columns and eight at four. Example: a guest with the QQ
        // button enabled and no gift tip yields bind, service, QQ and logout, four entries, so
        // three columns are used.
        if (lstFuncBtn.size() > 6) {
            sColMaxNum = 4;
        } else {
            sColMaxNum = 3;
        }
        int funcId = 0;
        int lastFuncId = lstFuncBtn.size() - 1;
        // funcId walks the list in order across rows; continuing the example, row 0 holds bind,
        // service and QQ, and row 1 holds logout at column 0, with columns 1 and 2 invisible and
        // column 3 gone.
        for (int irow = 0; irow < 2; ++irow) {
            // Row and cell views are looked up by name, such as "row1" and "item_r1c2";
            // Locale.ENGLISH keeps the formatted digits ASCII whatever the device locale.
            LinearLayout lytFuncRow = (LinearLayout) findViewById(ResUtil.getId(this, "row" + irow));
            if (funcId > lastFuncId) {
                // 当前行没有任何元素，隐藏这一行
                lytFuncRow.setVisibility(View.GONE);
                continue;
            }
            // A row hidden on an earlier pass shows again once it has buttons.
            lytFuncRow.setVisibility(View.VISIBLE);

            for (int icol = 0; icol < 4; ++icol) {
                LinearLayout lytFuncItem = (LinearLayout) findViewById(ResUtil.getId(this, String.format(Locale.ENGLISH, "item_r%dc%d", irow, icol)));
                // GONE removes cells past the column count from the layout entirely.
                if (icol >= sColMaxNum) {
                    // 隐藏多余的单元格
                    lytFuncItem.setVisibility(View.GONE);
                    continue;
                }

                // INVISIBLE keeps the empty cell's space in the row instead of collapsing it.
                if (funcId > lastFuncId) {
                    // 如果当前列没有任何元素，且该行存在有效元素，设置为透明
                    lytFuncItem.setVisibility(View.INVISIBLE);
                    continue;
                }

                ImageButton imgBtn = (ImageButton) findViewById(ResUtil.getId(this, String.format(Locale.ENGLISH, "icon_r%dc%d", irow, icol)));
                imgBtn.setImageResource(lstFuncBtn.get(funcId).image);
                // The listener is set on both the icon and the label, so a tap on either runs the
                // same action.
                imgBtn.setOnClickListener(lstFuncBtn.get(funcId).listener);

                TextView textView = (TextView) findViewById(ResUtil.getId(this, String.format(Locale.ENGLISH, "text_r%dc%d", irow, icol)));
                textView.setText(lstFuncBtn.get(funcId).text);
                textView.setOnClickListener(lstFuncBtn.get(funcId).listener);

                // Set explicitly because an earlier pass may have hidden this cell.
                lytFuncItem.setVisibility(View.VISIBLE);
                ++funcId;
            }
        }


    }

    @Override
    public void onClickBackButton(View view) {
        ActivityUtil.finishActivity(this);
    }

    public void onClickBindButton(View view) {
        QCPlatformEx.getInstance().bindAccount(this);
    }

    public void onClickChangePasswordButton(View view) {
        QCPlatformEx.getInstance().changePassword(this);
    }

    public void onClickRealNameButton(View view) {
        QCPlatformEx.getInstance().realNameAuth(this);
    }

    public void onClickServiceButton(View view) {
        QCPlatformEx.getInstance().openServiceChat(this);
    }

    public void onClickQQGroupButton(View view) {
        QCPlatformEx.getInstance().joinQQGroup(this);
    }

    public void onClickWxGift(View view) {
        // Shows the server's follow tip, the same value that decided whether this button was
        // added, with RC_MsgDialog as the request code.
        ActivityUtil.showDialog(this, getString(R.string.qc_title_game_gift), QCConfigManager.getInstance().getServerConfigs().getWxFollowTip(), getString(R.string.qc_btn_confirm), SDKPubConst.RC_MsgDialog);
    }

    public void onClickLogoutButton(View view) {
        QCPlatformEx.getInstance().logout(this);
    }

    /**
     * Plain holder: image is a drawable resource id and text is a string resource id.
     */
    private class FuncButton {
        int image;
        int text;
        View.OnClickListener listener;
    }
}
