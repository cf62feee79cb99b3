/*
 * Holds the signed-in account's state: login and account type, display name, bearer token and its
 * expiry, a running login-time total, age, real-name flag, public token and user level. Every
 * accessor is synchronized on the instance, so each read or write of a field is atomic with
 * respect to the others. getCurrAcct hands out one shared instance. copy loads a separately built
 * instance into it field by field, and reset uses copy to restore the defaults.
 */
package com.privirix.qcsdk.misc;

import android.text.TextUtils;

public class QCAccountDesc {
    /**
     * Created eagerly and never reassigned, so every caller sees the same object; its contents
     * change only through the setters, copy and reset.
     */
    private static QCAccountDesc sCurrAcct = new QCAccountDesc();

    private int loginType = 0;
    private int acctType = 0;
    /**
     * Never null or empty: both the default and setAcctName fall back to "-".
     */
    private String acctName = "-";
    private String jwt = "";
    /**
     * Seconds since the epoch, matching the division by 1000 in isJwtExpired; the default 0 counts
     * as expired.
     */
    private long jwtExpire = 0;
    private long loginTime = 0;

    // 年龄
    private int age = 0;
    // 实名认证
    private boolean isRealName = false;

    private String pubToken = "";
    private String userLv = "";

    public static QCAccountDesc getCurrAcct() {
        return sCurrAcct;
    }

    /**
     * Overwrites every field, so afterwards this instance matches the source field for field; only
     * this instance's lock is taken.
     */
    public synchronized void copy(QCAccountDesc acctDesc) {
        loginType = acctDesc.loginType;
        acctType = acctDesc.acctType;
        acctName = acctDesc.acctName;
        jwt = acctDesc.jwt;
        jwtExpire = acctDesc.jwtExpire;
        loginTime = acctDesc.loginTime;
        age = acctDesc.age;
        isRealName = acctDesc.isRealName;
        pubToken = acctDesc.pubToken;
        userLv = acctDesc.userLv;
    }

    public synchronized void reset() {
        // A fresh instance carries the field defaults, so this restores "-" as the name, empty
        // tokens and zero expiry and login time; the nested synchronized copy call re-enters the
        // lock already held.
        copy(new QCAccountDesc());
    }

    public synchronized void setAcctName(String acctName) {
        if (TextUtils.isEmpty(acctName)) {
            this.acctName = "-";
        } else {
            this.acctName = acctName;
        }
    }

    public synchronized String getAcctName() {
        return acctName;
    }

    public synchronized void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public synchronized int getLoginType() {
        return loginType;
    }

    public synchronized void setAcctType(int acctType) {
        this.acctType = acctType;
    }

    public synchronized int getAcctType() {
        return acctType;
    }

    public synchronized void setJwt(String jwt) {
        this.jwt = jwt;
    }

    public synchronized String getJwt() {
        return this.jwt;
    }

    public synchronized String getAuthString() {
        // With no token set this yields "Bearer " followed by nothing; the payment request sends
        // this string as its Authorization header.
        return "Bearer " + jwt;
    }

    public synchronized void setJwtExpire(long expireTime) {
        this.jwtExpire = expireTime;
    }

    public synchronized long getJwtExpire() {
        return this.jwtExpire;
    }

    public synchronized boolean isJwtExpired() {
        // Integer division truncates to whole seconds. With jwtExpire 1000: at 1000 s the token is
        // not yet expired (strict <), and at 1001 s it is.
        long now = System.currentTimeMillis() / 1000;
        return jwtExpire < now;
    }

    /**
     * Compare-and-set: the token and expiry are replaced only if a non-empty current token equals
     * oldJwt, newJwt is non-null and the new expiry is non-zero. A refresh based on a token that
     * has since been replaced returns false and leaves both fields unchanged.
     */
    public synchronized boolean updateJwt(String oldJwt, String newJwt, long newExpireTime) {
        if (!TextUtils.isEmpty(this.jwt) && this.jwt.equals(oldJwt)) {
            if (newJwt != null && newExpireTime != 0) {
                this.jwt = newJwt;
                this.jwtExpire = newExpireTime;
                return true;
            }
        }
        return false;
    }

    public synchronized long getLoginTime() {
        return loginTime;
    }

    public synchronized long incLoginTime(long time) {
        // Adds to the running total and returns the new sum; only resetLoginTime or reset bring it
        // back to 0.
        loginTime += time;
        return loginTime;
    }

    public synchronized void resetLoginTime() {
        loginTime = 0;
    }

    public synchronized void setAge(int age) {
        this.age = age;
    }

    public synchronized int getAge() {
        return age;
    }

    public synchronized void setRealName(boolean realName) {
        isRealName = realName;
    }

    public synchronized boolean isRealName() {
        return isRealName;
    }

    public synchronized void setPubToken(String pubToken) {
        this.pubToken = pubToken;
    }

    public synchronized String getPubToken() {
        return this.pubToken;
    }

    public synchronized void setUserLv(String userLv) {
        this.userLv = userLv;
    }

    public synchronized String getUserLv() {
        return this.userLv;
    }
}
