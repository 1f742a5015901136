/*
 * Init completion callback; RocketCore calls onSuccess once init has finished.
 */
package com.bytedance.ttgame.rocketapi.callback;

public interface InitCallback {
    void onSuccess();
}
