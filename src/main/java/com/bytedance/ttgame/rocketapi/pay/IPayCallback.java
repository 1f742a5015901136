/*
 * Callback type for pay requests, with the same methods as ICallback.
 */
package com.bytedance.ttgame.rocketapi.pay;

import com.bytedance.ttgame.framework.module.callback.ICallback;

public interface IPayCallback<T> extends ICallback<T> {
}
