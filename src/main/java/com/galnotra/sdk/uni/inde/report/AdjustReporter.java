/*
 * Wraps Adjust attribution reporting in a lazily created singleton. initAdjustForOnCreate must run
 * first: it builds the Adjust config from string resources and starts Adjust. It then starts a
 * one-second poll that captures the attribution adid for up to a minute, caches device identifiers
 * and adds session callback parameters from an assets properties file. report and
 * reportWithRevenue build events with a name parameter, a filtered payload and the cached
 * identifiers, and reportResume and reportPause forward lifecycle calls. reportRegister holds its
 * event on a timer until init has set isInited.
 */
package com.galnotra.sdk.uni.inde.report;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.imei.AdjustImei;
import com.galnotra.sdk.uni.inde.UniIndeSDK;
import com.galnotra.sdk.uni.inde.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class AdjustReporter {


    /**
     * Polls for the adid and is cancelled from inside its own task.
     */
    private Timer timer;
    /**
     * Holds the timer of the most recent reportRegister call; each call replaces it.
     */
    private Timer regTimer;
    private Application mApplication;
    /**
     * Set on every attribution change by the listener, and by the polling task only while it is
     * still null or empty.
     */
    private String mAdId;
    private String mAndroidId;
    private String mMacAddr;
    /**
     * Set true at the end of initAdjustForOnCreate even when the resources were missing and
     * Adjust.onCreate was skipped; reportRegister waits on it.
     */
    private boolean isInited = false;
    private static AdjustReporter adjustReporter;


    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static AdjustReporter getInstance() {
        if (adjustReporter == null) {
            adjustReporter = new AdjustReporter();
        }
        return adjustReporter;
    }

    /**
     * Resource names looked up with getIdentifier in the application's own package during init.
     */
    private String KEY_LILITH_UNI_INDE_ADJUST_TOKEN = "lilith_sdk_report_adjust_token";
    private String KEY_LILITH_UNI_INDE_ADJUST_APP_SECRETS = "lilith_sdk_report_adjust_secrets";

    public void initAdjustForOnCreate(Application application) {
        // A null application returns before anything is set up, leaving isInited false.
        if (application == null) {
            return;
        }
        mApplication = application;
        AdjustImei.readImei();
        Resources r = application.getResources();
        try {
            // A missing token or secrets resource throws NotFoundException, which skips
            // Adjust.onCreate but not the timer, identifiers and session parameters below.
            String app_token = r.getString(r.getIdentifier(KEY_LILITH_UNI_INDE_ADJUST_TOKEN, "string", application.getPackageName()));
            AdjustConfig config = new AdjustConfig(application, app_token, AdjustConfig.ENVIRONMENT_PRODUCTION);
            // Starts Adjust after a 0.2 second delay and lets it send while the app is in the
            // background.
            config.setDelayStart(0.2);
            config.setSendInBackground(true);
            config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                @Override
                public void onAttributionChanged(AdjustAttribution attribution) {
                    mAdId = attribution.adid;
                }
            });
            config.setLogLevel(LogLevel.ERROR);

            String app_secrets = r.getString(r.getIdentifier(KEY_LILITH_UNI_INDE_ADJUST_APP_SECRETS, "string", application.getPackageName()));

            if (!TextUtils.isEmpty(app_secrets)) {
                // The secrets string needs at least five comma-separated integers; extra fields
                // are ignored, fewer leave no secret set, and one unparsable field drops the
                // secret while Adjust still starts.
                String[] app_secrets_array = app_secrets.split(",");
                if (app_secrets_array != null && app_secrets_array.length >= 5) {
                    try {
                        long secretId = Long.parseLong(app_secrets_array[0].trim());
                        long info1 = Long.parseLong(app_secrets_array[1].trim());
                        long info2 = Long.parseLong(app_secrets_array[2].trim());
                        long info3 = Long.parseLong(app_secrets_array[3].trim());
                        long info4 = Long.parseLong(app_secrets_array[4].trim());
                        config.setAppSecret(secretId, info1, info2, info3, info4);
                    } catch (NumberFormatException e) {
                        Log.d("adjustReport", "init adjust NumberFormatException");
                        e.printStackTrace();
                    }
                }
            }

            Adjust.onCreate(config);
        } catch (Resources.NotFoundException e) {
            Log.d("adjustReport", "init adjust NotFoundException");
        }

        timer = new Timer();
        TimerTask task = new TimerTask() {
            // t0 is fixed when the task is created, so the 60-second limit counts from init.
            long t0 = System.currentTimeMillis();

            @Override
            public void run() {
                //adid
                if (Adjust.getAttribution() != null) {
                    // Fills mAdId only if the listener has not already set a non-empty value; the
                    // timer then stops once mAdId is non-null, even if it is empty.
                    if (mAdId == null || mAdId.isEmpty()) {
                        mAdId = Adjust.getAttribution().adid;

                    }
                    if (mAdId != null) {
                        timer.cancel();
                    }

                } else {
                    // Without any attribution the poll gives up after 60 s, about 60 ticks at the
                    // 1000 ms period.
                    if (System.currentTimeMillis() - t0 > 60000) {
                        timer.cancel();
                    }
                }

            }
        };
        timer.schedule(task, 0, 1000);
        // Cached once here and added to every event by wrapEvent.
        mAndroidId = Utils.getAndroidId(application);
        mMacAddr = Utils.getMacAddress(application);
        Map<String, String> dapInfo = getDapInfo(application);
        // A missing or unreadable dap.properties returns null and skips these parameters; a
        // missing key passes a null value.
        if (dapInfo != null) {
            Adjust.addSessionCallbackParameter("aos_channel", dapInfo.get("aos_channel"));//渠道
            Adjust.addSessionCallbackParameter("aos_adid", dapInfo.get("aos_adid"));//渠道的adid
            Adjust.addSessionCallbackParameter("game_id", dapInfo.get("game_id"));
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId can throw, for example a SecurityException without phone-state
            // permission; the catch lets init still reach isInited.
            String innerIMEI = telephonyManager == null ? null : telephonyManager.getDeviceId();
            if (!TextUtils.isEmpty(innerIMEI)) {
                Adjust.addSessionCallbackParameter("imei", innerIMEI);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("adjustReport", "init adjust successed");
        isInited = true;
    }

    /**
     * Reads three keys from assets/dap.properties; any IOException, including a missing file,
     * returns null, and the stream is closed in finally either way.
     */
    private Map<String, String> getDapInfo(Context context) {
        if (context == null) {
            return null;
        }

        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("dap.properties");
            Properties p = new Properties();
            p.load(inputStream);
            Map<String, String> dapInfo = new HashMap<>();
            dapInfo.put("aos_channel", p.getProperty("aos_channel"));
            dapInfo.put("aos_adid", p.getProperty("aos_adid"));
            dapInfo.put("game_id", p.getProperty("game_id"));
            return dapInfo;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * report event
     * the key and value in 'payload' must not be null or empty, otherwise it will not be added to the event
     *
     * @param eventName the name of the report event, sent as the 'new_event_name' callback parameter
     * @param token     the event token given by Adjust
     * @param payload   the custom infomation to be reported
     */
    public void report(String eventName, String token, Map<String, String> payload) {
        // An empty name or token drops the event silently, with nothing logged.
        if (TextUtils.isEmpty(eventName) || TextUtils.isEmpty(token)) {
            return;
        }
        Log.d("adjustReport", "name-" + eventName + ",token-" + token);
        AdjustEvent event = new AdjustEvent(token);
        event.addCallbackParameter("new_event_name", eventName);
        if (payload != null && !payload.isEmpty()) {

            // A payload of {"lv":"3","vip":""} adds only lv.
            for (String key : payload.keySet()) {
                String value = payload.get(key);
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    event.addCallbackParameter(key, value);
                }
            }
        }
        // The cached android id and MAC address are appended after the payload, so they are added
        // last.
        wrapEvent(event);
        Adjust.trackEvent(event);
    }

    /**
     * report revenue event
     * the key and value in 'payload' must not be null or empty, otherwise it will not be added to the event
     *
     * @param eventName the name of the report event
     * @param token     the event token given by Adjust
     * @param currency  the currency code of the revenue
     * @param amount    the revenue amount
     * @param payload   the custom infomation to be reported
     */
    public void reportWithRevenue(String eventName, String token, String currency, double amount, Map<String, String> payload) {
        if (TextUtils.isEmpty(eventName) || TextUtils.isEmpty(token)) {
            return;
        }

        AdjustEvent event = new AdjustEvent(token);
        event.addCallbackParameter("new_event_name", eventName);
        if (payload != null && !payload.isEmpty()) {

            for (String key : payload.keySet()) {
                String value = payload.get(key);
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    event.addCallbackParameter(key, value);
                }
            }
        }
        // Revenue is attached after the payload filter, with the amount and currency passed
        // straight through.
        event.setRevenue(amount, currency);
        wrapEvent(event);
        Adjust.trackEvent(event);
    }

    /**
     * Forwards the resume to Adjust so it can track the session.
     */
    public void reportResume(Activity activity) {
        Adjust.onResume();
    }

    public void reportPause(Activity activity) {
        Adjust.onPause();
    }

    /**
     * Adds the cached identifiers, which stay null until initAdjustForOnCreate has run.
     */
    private void wrapEvent(AdjustEvent event) {
        if (event == null) {
            return;
        }

        event.addCallbackParameter("android_id", mAndroidId);
        event.addCallbackParameter("mac_address", mMacAddr);
    }

    //注册需要延迟上报
    public void reportRegister(final String registerToken) {
        // ownTimer keeps this call's own timer, so the task cancels the right timer even after a
        // later call replaces regTimer.
        final Timer ownTimer = regTimer = new Timer();
        TimerTask task = new TimerTask() {
            long t0 = System.currentTimeMillis();

            @Override
            public void run() {
                Log.d("adjustReport", "isInited-" + isInited + ",registToken-" + registerToken);
                // Reports once, after init and with a token, using the current user's id as the
                // payload; a null token never reports.
                if (registerToken != null && isInited) {
                    String[] params = {String.valueOf(UniIndeSDK.getInstance().getCurrentUser().getId())};
                    Map<String, String> payloadReg = Utils.createParameterMapFromArray(params);
                    report("NewReg", registerToken, payloadReg);
                    ownTimer.cancel();
                }
                // Stops after 10 s whether or not the event was sent, so a registration still
                // waiting when that time runs out is dropped.
                if (System.currentTimeMillis() - t0 > 10000) {
                    ownTimer.cancel();
                }

            }
        };
        ownTimer.schedule(task, 0, 1000);

    }
}
