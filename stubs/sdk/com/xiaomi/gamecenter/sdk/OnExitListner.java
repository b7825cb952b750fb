// Stand-in for the Xiaomi game-center SDK, which is not served: only what the channel adapter calls.
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {
    void onExit(int code);
}
