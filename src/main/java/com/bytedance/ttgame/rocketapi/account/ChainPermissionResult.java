/*
 * Reply data of the account/chain request, filled by Gson from JSON.
 */
package com.bytedance.ttgame.rocketapi.account;

public class ChainPermissionResult {
    public int scope;
    public boolean hasPermission;
}
