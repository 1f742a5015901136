/*
 * Reply data of queryGoods, parsed from the reply's data field.
 */
package com.bytedance.ttgame.rocketapi.pay;

import java.util.List;

public class RocketGoods {
    public List<String> productIds;
}
