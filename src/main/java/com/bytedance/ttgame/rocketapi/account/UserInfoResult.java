/*
 * User from server replies, also saved as JSON in the login history.
 */
package com.bytedance.ttgame.rocketapi.account;

public class UserInfoResult {
    public long userId;
    public String sdkOpenId;
    public String token;
    public int userType;
}
