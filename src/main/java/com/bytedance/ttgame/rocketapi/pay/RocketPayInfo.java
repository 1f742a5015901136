/*
 * Product id sent under productId by pay and preregister award requests.
 */
package com.bytedance.ttgame.rocketapi.pay;

public class RocketPayInfo {
    public String productId;
}
