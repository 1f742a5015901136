/*
 * Declares no methods, so it serves only as a type name.
 */
package com.bytedance.ttgame.rocketapi.pay;

public interface IQueryProductsCallback {
}
