/*
 * Callback type for account switches, with the same methods as ICallback.
 */
package com.bytedance.ttgame.rocketapi.account;

import com.bytedance.ttgame.framework.module.callback.ICallback;

public interface ISwitchCallback<T> extends ICallback<T> {
}
