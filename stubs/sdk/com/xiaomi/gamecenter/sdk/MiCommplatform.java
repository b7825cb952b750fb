// Stand-in for the Xiaomi game-center SDK, a sign-in and billing service that is not served. It
// answers at once through the listener; the public static fields are its answers, which a test may
// change. It never takes a payment: only a test sets payCode to paid (0).
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.ArrayList;

public class MiCommplatform {
    /** Login answer before the user agreed to the privacy protocol. */
    public static final int CODE_NOT_AGREED = -102;

    public static MiAppInfo appInfo;
    public static int loginCode = 0;
    public static MiAccountInfo account = new MiAccountInfo(3150001L, "mi-session", "player");
    public static int payCode = -18004;
    public static int exitCode = 10001;

    private static MiCommplatform instance;
    private boolean userAgreed;

    public static void Init(Context context, MiAppInfo info, OnInitProcessListener listener) {
        appInfo = info;
        instance = new MiCommplatform();
        listener.finishInitProcess(new ArrayList<String>(), 0);
    }

    public static MiCommplatform getInstance() {
        return instance;
    }

    public void onUserAgreed(Activity activity) {
        userAgreed = true;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        if (!userAgreed) {
            listener.finishLoginProcess(CODE_NOT_AGREED, null);
        } else {
            listener.finishLoginProcess(loginCode, loginCode == 0 ? account : null);
        }
    }

    /**
     * The buy info is ignored here, and the answer is payCode whatever the order, whereas the real
     * service bills the item that the info names.
     */
    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        listener.finishPayProcess(payCode);
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        listener.onExit(exitCode);
    }
}
