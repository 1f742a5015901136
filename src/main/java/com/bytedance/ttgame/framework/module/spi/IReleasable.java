/*
 * Declares a single no-argument onRelease method for implementers to provide.
 */
package com.bytedance.ttgame.framework.module.spi;

public interface IReleasable {
    void onRelease();
}
