/*
 * Code and password sent as request fields by loginNoUIWithSuccessionCode.
 */
package com.bytedance.ttgame.rocketapi.account;

public class SuccessionCodeInfo {
    public String code;
    public String password;
}
