/*
 * Receives the open id string returned by querySdkOpenIdWithUserId.
 */
package com.bytedance.ttgame.rocketapi.callback;

import com.bytedance.ttgame.framework.module.callback.ICallback;

public interface QuerySdkOpenIdCallback extends ICallback<String> {
}
