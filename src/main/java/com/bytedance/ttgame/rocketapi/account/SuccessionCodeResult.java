/*
 * Reply data of the code create, query and change requests.
 */
package com.bytedance.ttgame.rocketapi.account;

public class SuccessionCodeResult {
    public String code;
    public String password;
}
