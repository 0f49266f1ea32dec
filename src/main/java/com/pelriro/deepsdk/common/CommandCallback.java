/*
 * Gets the awaited proto frame, or onFailure when none is obtained.
 */
package com.pelriro.deepsdk.common;

import com.pelriro.deepsdk.protocol.ProtoFrame;

public interface CommandCallback {
    void onSuccess(ProtoFrame frame);

    void onFailure();
}
