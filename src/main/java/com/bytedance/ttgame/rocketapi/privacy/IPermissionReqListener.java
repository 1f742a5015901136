/*
 * Gets true only when every requested permission was granted.
 */
package com.bytedance.ttgame.rocketapi.privacy;

public interface IPermissionReqListener {
    void onResult(boolean granted);
}
