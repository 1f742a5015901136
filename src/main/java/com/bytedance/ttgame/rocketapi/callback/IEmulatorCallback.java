/*
 * Callback type for isEmulator, with the same methods as ICallback.
 */
package com.bytedance.ttgame.rocketapi.callback;

import com.bytedance.ttgame.framework.module.callback.ICallback;

public interface IEmulatorCallback<T> extends ICallback<T> {
}
