/*
 * Adapts the Mi game-center SDK to the BaseUniIndeProxy contract. The application hook reads an
 * app id and key from meta parameters and initialises MiCommplatform. The main activity shows the
 * shared protocol dialog and passes agreement on to the SDK. Login, pay and exit hand off to the
 * Mi SDK and translate its callback codes into this layer's codes. Results leave only through
 * mObservable as Object arrays whose first element tags the flow: 0 for login, 1 for pay, 3 for
 * exit. A Mi login is announced only after the base class's auth request succeeds, and pay needs
 * mCurrentUser already set.
 */
package com.galnotra.sdk.uni.inde.mi;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.galnotra.sdk.uni.inde.BaseUniIndeProxy;
import com.galnotra.sdk.uni.inde.SDKType;
import com.galnotra.sdk.uni.inde.common.IProtocolDialogResultListener;
import com.galnotra.sdk.uni.inde.common.LLog;
import com.galnotra.sdk.uni.inde.model.LoginConfig;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.UIConfig;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UniMiIndeProxy extends BaseUniIndeProxy {

    private String TAG = "UniMiIndeProxy";
    /**
     * Read once in onApplicationCreate with spaces stripped, then used only to build the MiAppInfo
     * passed to Init.
     */
    private String mi_appId;
    private String mi_appKey;

    @Override
    public SDKType getType() {
        return SDKType.TYPE_MI_INAPP;
    }

    @Override
    public void onApplicationCreate(Application application) {
        super.onApplicationCreate(application);
        // Spaces are removed anywhere in the configured value, so "123 456" becomes "123456"
        // before it reaches the SDK.
        mi_appId = getMetaParameter("app_id", String.class).replace(" ", "");
        mi_appKey = getMetaParameter("app_key", String.class).replace(" ", "");

        Log.i(TAG, "Init success appId = " + mi_appId);

        // Init gets the id and key through MiAppInfo; both listener callbacks only log or do
        // nothing, so no code here waits for init to finish.
        final MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId(mi_appId);
        appInfo.setAppKey(mi_appKey);

        // 执行渠道的 初始化
        MiCommplatform.Init(application, appInfo, new OnInitProcessListener() {
            @Override
            public void finishInitProcess(List<String> list, int code) {
                Log.i(TAG, "Init success");
            }

            @Override
            public void onMiSplashEnd() {
            }
        });
    }

    @Override
    public void onApplicationTerminate(Application application) {
        super.onApplicationTerminate(application);
    }

    @Override
    public void onMainActivityCreate(final Activity activity, Bundle bundle) {
        super.onMainActivityCreate(activity, bundle);

        // onUserAgreed is called only when the dialog result equals the string "agree"; any other
        // result, including null, never makes that call.
        showCommonProtocolDialog(activity, new IProtocolDialogResultListener() {
            @Override
            public void onDataResult(Object protocolStatusObj) {
                if ("agree".equals(protocolStatusObj)) {
                    MiCommplatform.getInstance().onUserAgreed(activity);
                }
            }
        });
    }

    @Override
    public void onMainActivityDestroy(Activity activity) {

    }

    @Override
    public void startLogin(Activity activity, LoginConfig config) {

        // 打开登录流程
        MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {
            public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
                // 0: success, -12: cancelled by user, anything else: failure
                int errCode = -1;
                // Any code other than 0 or -12 keeps the default -1, so a code of -102 reaches
                // observers as -1 and the raw value appears only in the log.
                switch (code) {
                    case 0:
                        errCode = 0;
                        break;
                    case -12:
                        // Clearing accountInfo on cancel sends this case to the else branch below
                        // even if the SDK supplied an account.
                        accountInfo = null;
                        errCode = -10;
                        break;
                }

                if (errCode == 0 && accountInfo != null) {
                    Bundle bundle = null;
                    // The nickname goes into a Bundle under "name" only when non-empty; otherwise
                    // the auth request receives a null bundle.
                    String nickname = accountInfo.getNikename();
                    if (!TextUtils.isEmpty(nickname)) {
                        bundle = new Bundle();
                        bundle.putString("name", nickname);
                    }

                    // Passed empty; no products are gathered for the auth request here.
                    Map<String, String> loginProducts = new HashMap<>();

                    // The numeric Mi uid is turned into a string by concatenation and sent with
                    // the session id; observers hear of success only from the listener below, not
                    // from the Mi callback itself.
                    postLilithAuthRequest("" + accountInfo.getUid(),
                            accountInfo.getSessionId(),
                            loginProducts,
                            bundle, new LilithRequestListener() {
                                @Override
                                protected void onSuccess(JSONObject data, Bundle extension) {
                                    LLog.d(TAG, "lilith auth success");
                                    // Success notifies [0, true, copy of mCurrentUser]; an auth
                                    // failure notifies [0, false, code, message] with the server's
                                    // code and message.
                                    mObservable.notifyObservers(new Object[]{0, true, mCurrentUser.copy()});
                                }

                                @Override
                                protected void onFail(int errorCode, String errorMsg, Bundle extension) {
                                    LLog.d(TAG, "lilith auth fail " + errorCode + ", errMsg = " + errorMsg);
                                    mObservable.notifyObservers(new Object[]{0, false, errorCode, errorMsg});
                                }
                            });
                } else {
                    // Cancellation (-10) is not logged as an error, but it still notifies
                    // observers, with a null message like any other failure.
                    if (errCode != -10) {
                        Log.e(TAG, "login failed, errCode = " + code);
                    }
                    mObservable.notifyObservers(new Object[]{0, false, errCode, null});
                }
            }
        });
    }

    @Override
    public void startPay(final Activity activity, final PayRequest request, UIConfig config) {
        // A missing activity, request or logged-in user fails at once with [1, false, -1, null]
        // and never opens the Mi payment UI.
        if (activity == null || mCurrentUser == null || request == null) {
            mObservable.notifyObservers(new Object[]{1, false, -1, null});
            return;
        }
        LLog.d(TAG, "request = " + request.toJSON());
        // 构造计费需要传递的参数
        String cpOrderId = request.getOrderId(); //CP 订单号

        MiBuyInfo miBuyInfo = new MiBuyInfo();
        miBuyInfo.setCpOrderId(cpOrderId);
        miBuyInfo.setCpUserInfo(request.getExtension());
        // A price of 600 gives an amount of 6.
        miBuyInfo.setAmount(request.getPrice() / 100);//orderPrice单位为分

        // placeholder role information passed along with the payment
        Bundle extraInfo = new Bundle();
        // These role fields are fixed values and are not read from the request.
        extraInfo.putString("balance", "");
        extraInfo.putString("vip", "1");
        extraInfo.putString("lv", "1");
        extraInfo.putString("partyName", "");
        extraInfo.putString("roleName", "");
        extraInfo.putString("roleId", "");
        extraInfo.putString("serverName", "");
        miBuyInfo.setExtraInfo(extraInfo);

        MiCommplatform.getInstance().miUniPay(activity, miBuyInfo, new OnPayProcessListener() {
            @Override
            public void finishPayProcess(int code) {
                // Codes without a case pass through unchanged, so -18003 reaches observers as
                // -18003, while -18004 and -18006 are remapped to -20 and -21.
                int errCode = code;
                Log.e(TAG, "pay finish, code = " + code);
                switch (code) {
                    case 0:
                        errCode = 0;
                        break;
                    case -18004:
                        errCode = -20;
                        break;
                    case -18006:
                        errCode = -21;
                        break;
                }

                if (errCode == 0) {
                    // On success observers get the original request first, and then the purchase
                    // is reported to the server with its item id, order id and extension.
                    mObservable.notifyObservers(new Object[]{1, true, request});
                    reportPaySuccToServer(activity, request.getInternalItemId(), request.getOrderId(), request.getExtension());
                } else {
                    mObservable.notifyObservers(new Object[]{1, false, errCode, null});
                }
            }
        });
    }

    @Override
    public boolean shouldUnlockInApp() {
        return true;
    }

    @Override
    public void exit(final Activity activity, UIConfig config) {
        // Only exit code 10001 notifies [3, true] and finishes the activity; for any other code
        // the activity stays open and nothing is notified.
        MiCommplatform.getInstance().miAppExit(activity, new OnExitListner() {
            @Override
            public void onExit(int code) {
                Log.e(TAG, "onExit: i = " + code);
                if (code == 10001) {
                    mObservable.notifyObservers(new Object[]{3, true});
                    activity.finish();
                }
            }
        });
    }

    @Override
    public boolean isExitValid() {
        return true;
    }

    @Override
    public boolean isLinkPhoneValid() {
        return false;
    }

    @Override
    public boolean isLoginValid() {
        return true;
    }
}
