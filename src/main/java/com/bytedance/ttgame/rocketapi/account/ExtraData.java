/*
 * History entry view from getHistoryAccount, leaving out the stored token.
 */
package com.bytedance.ttgame.rocketapi.account;

public class ExtraData {
    public long userId;
    public String sdkOpenId;
    public int userType;
}
