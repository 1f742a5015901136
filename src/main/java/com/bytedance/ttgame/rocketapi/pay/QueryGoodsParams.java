/*
 * Product ids sent under productIds by queryGoods.
 */
package com.bytedance.ttgame.rocketapi.pay;

import java.util.List;

public class QueryGoodsParams {
    public List<String> productIds;
}
