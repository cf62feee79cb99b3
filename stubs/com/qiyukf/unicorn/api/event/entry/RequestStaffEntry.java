/**
 * Stand-in for the customer-service chat's staff-request event data.
 */
package com.qiyukf.unicorn.api.event.entry;

public class RequestStaffEntry {

    private boolean mRobotFirst;
    private boolean mHumanOnly;

    public RequestStaffEntry(boolean robotFirst, boolean humanOnly) {
        mRobotFirst = robotFirst;
        mHumanOnly = humanOnly;
    }

    public boolean isRobotFirst() {
        return mRobotFirst;
    }

    public void setRobotFirst(boolean robotFirst) {
        mRobotFirst = robotFirst;
    }

    public boolean isHumanOnly() {
        return mHumanOnly;
    }

    @Override
    public String toString() {
        return "RequestStaffEntry{robotFirst=" + mRobotFirst + ", humanOnly=" + mHumanOnly + "}";
    }
}
