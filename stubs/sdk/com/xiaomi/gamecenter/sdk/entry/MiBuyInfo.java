// Stand-in for the Xiaomi game-center SDK, which is not served: only what the channel adapter calls.
package com.xiaomi.gamecenter.sdk.entry;

import android.os.Bundle;

/**
 * Setters discard their values here; the Xiaomi SDK's MiBuyInfo keeps them for the purchase.
 */
public class MiBuyInfo {
    public void setCpOrderId(String cpOrderId) {
    }

    public void setCpUserInfo(String cpUserInfo) {
    }

    public void setAmount(int amount) {
    }

    public void setExtraInfo(Bundle extraInfo) {
    }
}
