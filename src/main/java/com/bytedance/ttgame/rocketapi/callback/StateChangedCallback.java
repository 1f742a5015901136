/*
 * Receives plugged state changes from the headset and battery receivers.
 */
package com.bytedance.ttgame.rocketapi.callback;

public interface StateChangedCallback {
    void onStateChanged(boolean on);
}
