// Stand-in for the Xiaomi game-center SDK, which is not served: only what the channel adapter calls.
package com.xiaomi.gamecenter.sdk;

import java.util.List;

public interface OnInitProcessListener {
    void finishInitProcess(List<String> list, int code);

    void onMiSplashEnd();
}
