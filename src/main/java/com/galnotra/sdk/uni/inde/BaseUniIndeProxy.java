/*
 * Base for a channel adapter. It keeps the host Application and the logged-in User, and turns
 * every result into an Object[] that one Observable pushes to the game's observers. Subclasses run
 * the channel's login and pay flows and then call postLilithAuthRequest, whose main-thread
 * callback replaces mCurrentUser. reportPaySuccToServer later reads that user. Both server calls
 * build a JSON body and go through post, which takes its URL from manifest meta-data, so
 * onApplicationCreate must have run first or mApplication is still null. The consent dialog
 * reports its choice through IProtocolDialogResultListener.
 */
package com.galnotra.sdk.uni.inde;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galnotra.sdk.uni.inde.common.IProtocolDialogResultListener;
import com.galnotra.sdk.uni.inde.common.LLog;
import com.galnotra.sdk.uni.inde.model.LoginConfig;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.UIConfig;
import com.galnotra.sdk.uni.inde.model.User;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A channel proxy. Results reach the game's observers as Object arrays whose first element is the
 * operation: 0 login, 1 pay, 3 exit. The SDK's own server is the host's meta-data server_url.
 */
public abstract class BaseUniIndeProxy {

    /**
     * Tag for the debug lines the pay report thread writes.
     */
    private static final String TAG = "BaseUniIndeProxy";

    /**
     * Set only by onApplicationCreate. getMetaParameter, and so every server call, reaches the
     * package manager through it.
     */
    protected Application mApplication;
    /**
     * Null until the first successful /auth. It is written only on the main thread and read by
     * UniIndeSDK.getCurrentUser and reportPaySuccToServer.
     */
    protected User mCurrentUser;

    /** java.util.Observable drops a notify that no setChanged() preceded. */
    protected final Observable mObservable = new Observable() {
        // Observers run synchronously on the calling thread, in the order Observable keeps them,
        // before this returns.
        @Override
        public void notifyObservers(Object arg) {
            setChanged();
            super.notifyObservers(arg);
        }
    };

    /**
     * Observable ignores an observer that was already added, and nothing here removes one, so
     * observers stay for the proxy's lifetime.
     */
    public void addObserver(Observer observer) {
        mObservable.addObserver(observer);
    }

    public abstract SDKType getType();

    /**
     * An override that skips this leaves mApplication null for every later meta-data read.
     */
    public void onApplicationCreate(Application application) {
        mApplication = application;
    }

    public void onApplicationTerminate(Application application) {
    }

    public void onMainActivityCreate(Activity activity, Bundle bundle) {
    }

    public abstract void onMainActivityDestroy(Activity activity);

    public abstract void startLogin(Activity activity, LoginConfig config);

    public abstract void startPay(Activity activity, PayRequest request, UIConfig config);

    public abstract boolean shouldUnlockInApp();

    public abstract void exit(Activity activity, UIConfig config);

    public abstract boolean isExitValid();

    public abstract boolean isLinkPhoneValid();

    public abstract boolean isLoginValid();

    /**
     * The value under key in the host application's manifest meta-data.
     */
    protected <T> T getMetaParameter(String key, Class<T> type) {
        // A key the manifest lacks gives null. Android stores a numeric android:value as a number,
        // so asking for String.class there throws ClassCastException.
        try {
            Bundle metaData = mApplication.getPackageManager().getApplicationInfo(
                    mApplication.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return type.cast(metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            // Only the host's own package is looked up, so this is reached only if the system
            // cannot find it. The checked exception is rethrown unchecked so callers need no
            // handler.
            throw new IllegalStateException(e);
        }
    }

    protected void showCommonProtocolDialog(Activity activity, final IProtocolDialogResultListener listener) {
        // The dialog is not cancelable, so back or an outside tap cannot dismiss it. The listener
        // gets exactly one of the Strings "agree" or "disagree", on the main thread.
        new AlertDialog.Builder(activity)
                .setMessage("Please read and agree to the user agreement and the privacy policy to play.")
                .setCancelable(false)
                .setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDataResult("agree");
                    }
                })
                .setNegativeButton("Disagree", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDataResult("disagree");
                    }
                })
                .show();
    }

    /**
     * Callbacks from postLilithAuthRequest, always made on the main thread; on success
     * mCurrentUser has already been set.
     */
    public abstract static class LilithRequestListener {
        protected abstract void onSuccess(JSONObject data, Bundle extension);

        protected abstract void onFail(int errorCode, String errorMsg, Bundle extension);
    }

    /**
     * Exchanges the channel uid and token for an app user at the server's /auth. Off the main
     * thread; the listener is called on the main thread.
     */
    protected void postLilithAuthRequest(final String uid, final String token, final Map<String, String> products,
                                         final Bundle extension, final LilithRequestListener listener) {
        // Each request gets its own new thread, since Android forbids network calls on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                String msg;
                JSONObject data = null;
                try {
                    JSONObject body = new JSONObject();
                    body.put("uid", uid);
                    body.put("token", token);
                    body.put("products", new JSONObject(products));
                    // Extras are added after uid, token and products, so an extra under one of
                    // those keys replaces it. A value that is not a String reads as null from
                    // getString, and put with null leaves the key out.
                    if (extension != null) {
                        for (String key : extension.keySet()) {
                            body.put(key, extension.getString(key));
                        }
                    }
                    JSONObject answer = post("/auth", body);
                    // A missing or non-numeric code throws JSONException, which the catch below
                    // turns into code -1.
                    code = answer.getInt("code");
                    msg = answer.optString("msg");
                    data = answer.optJSONObject("data");
                } catch (IOException | JSONException e) {
                    // Any I/O or JSON failure reaches onFail as code -1 with the exception's
                    // message.
                    code = -1;
                    msg = e.getMessage();
                }
                final int errorCode = code;
                final String errorMsg = msg;
                final JSONObject userData = data;
                // Posting to the main looper means mCurrentUser and the listener are only touched
                // on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Only code 0 counts as success. Absent fields fall back to optLong's 0
                        // and optString's empty string, so data without app_uid gives a User with
                        // id 0.
                        if (errorCode == 0) {
                            mCurrentUser = new User(userData.optLong("app_uid"), userData.optString("app_token"));
                            listener.onSuccess(userData, extension);
                        } else {
                            listener.onFail(errorCode, errorMsg, extension);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reports a channel payment with the current user to the server's /pay, off the main thread.
     */
    protected void reportPaySuccToServer(Activity activity, final String itemId, final String orderId, final String extension) {
        // The user is read before the thread starts, so a login that finishes meanwhile does not
        // change whose payment is reported.
        final User user = mCurrentUser;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("app_uid", user.getId());
                    body.put("app_token", user.getToken());
                    body.put("item_id", itemId);
                    body.put("order_id", orderId);
                    body.put("extension", extension);
                    // The server's answer is only logged; success or failure is never passed back
                    // to the game.
                    LLog.d(TAG, "pay report answer = " + post("/pay", body));
                } catch (IOException | JSONException e) {
                    LLog.d(TAG, "pay report failed: " + e.getMessage());
                }
            }
        }).start();
    }

    private JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        // The path is appended as is, so a server_url ending in a slash yields a doubled slash
        // such as //auth.
        URL url = new URL(getMetaParameter("server_url", String.class) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Writing the body sends the request, and closing the stream ends the upload before
            // the answer is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // For an HTTP error status getInputStream throws IOException, so a 4xx or 5xx answer
            // reaches callers as an I/O failure rather than as JSON.
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                // The \A delimiter matches only at the start of the input, so next() returns the
                // whole body as one token.
                return new JSONObject(in.useDelimiter("\\A").next());
            }
        } finally {
            // Runs on success and failure alike, releasing the connection.
            connection.disconnect();
        }
    }
}
