/*
 * Result of autoLoginWithPoorNetwork; offline is true when the user came from cached history.
 */
package com.bytedance.ttgame.rocketapi.account;

public class PeerNetworkUserInfoResult {
    public UserInfoResult userInfo;
    public boolean offline;
}
