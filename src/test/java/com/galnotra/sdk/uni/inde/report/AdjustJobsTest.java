/*
 * Robolectric tests of AdjustReporter that check what it hands to Adjust rather than what reaches
 * the network. captureAdjust swaps in a package handler that collects every built package into a
 * list and releases a latch when session parameters arrive, then initialises the reporter for the
 * host application. Tests resume the activity, wait on that latch, and take packages by kind with
 * next, which has to poll because Adjust builds them on its own threads. The register test also
 * logs in through ChannelJobsTest to get a user from the server.
 */
package com.galnotra.sdk.uni.inde.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.adjust.sdk.ActivityHandler;
import com.adjust.sdk.ActivityKind;
import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.AdjustInstance;
import com.adjust.sdk.AdjustTestOptions;
import com.adjust.sdk.IActivityHandler;
import com.adjust.sdk.IPackageHandler;
import com.adjust.sdk.SessionParameters;
import com.adjust.sdk.network.IActivityPackageSender;
import com.galnotra.sdk.uni.inde.ChannelJobsTest;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AdjustJobsTest {
    /**
     * Any non-empty token works; the reporter sends nothing for an empty one.
     */
    static final String EVENT_TOKEN = "ev7k2m";
    /**
     * Filled by Adjust's threads and drained by the test thread, hence the concurrent collections.
     */
    final List<ActivityPackage> packages = new CopyOnWriteArrayList<>();
    final Map<String, String> sessionCallbackParameters = new ConcurrentHashMap<>();
    /**
     * Counted down by updatePackages; resume waits on it before any test reads session parameters.
     */
    final CountDownLatch startDelayEnded = new CountDownLatch(1);
    /**
     * One reporter serves all tests; teardown in the options makes Adjust drop the previous test's
     * instance before this one starts.
     */
    final AdjustReporter reporter = AdjustReporter.getInstance();
    Application app = RuntimeEnvironment.getApplication();
    Activity activity;

    /** Keeps Adjust on this machine and captures what it would send. */
    @Before
    public void captureAdjust() {
        // Granted up front, because Adjust checks for network permission before it does any work.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // A fixed ANDROID_ID lets the event's android_id be compared exactly.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a9e8b7d6c10");
        AdjustTestOptions options = new AdjustTestOptions();
        options.context = app;
        options.teardown = true;
        // Every endpoint Adjust can use gets the same local address.
        options.baseUrl = options.gdprUrl = options.subscriptionUrl = "http://127.0.0.1:9";
        Adjust.setTestOptions(options);
        // Adjust hands each built package to this handler instead of sending it. Only addPackage
        // and updatePackages record anything; the other methods do nothing.
        AdjustFactory.setPackageHandler(new IPackageHandler() {
            public void init(IActivityHandler handler, Context context, boolean sending, IActivityPackageSender sender) {}
            public void addPackage(ActivityPackage activityPackage) {
                packages.add(activityPackage);
            }

            public void sendFirstPackage() {}
            public void pauseSending() {}
            public void resumeSending() {}
            public void updatePackages(SessionParameters parameters) {
                // The reporter's session callback parameters, such as aos_channel and game_id,
                // arrive here rather than in the session package.
                sessionCallbackParameters.putAll(parameters.callbackParameters);
                startDelayEnded.countDown();
            }

            public void flush() {}
            public void teardown() {}
        });
        // The activity is built before init so that reportResume has one to pass.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Init reads the host's manifest settings and starts Adjust with them.
        reporter.initAdjustForOnCreate(app);
    }

    /** Resumes the game's activity and waits for the end of Adjust's start delay. */
    void resume() throws InterruptedException {
        reporter.reportResume(activity);
        // Fails the test if the start delay has not ended within 5 s.
        assertTrue(startDelayEnded.await(5, TimeUnit.SECONDS));
    }

    /** Takes the next package of that kind that Adjust produced. */
    ActivityPackage next(ActivityKind kind) throws InterruptedException {
        // Up to 500 rounds of 10 ms. Removing the match means the next call returns the following
        // package of that kind, while packages of other kinds stay queued.
        for (int i = 0; i < 500; i++) {
            for (ActivityPackage activityPackage : packages) {
                if (activityPackage.getActivityKind() == kind) {
                    packages.remove(activityPackage);
                    return activityPackage;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + kind + " package");
    }

    JSONObject nextEventCallbackParameters() throws Exception {
        // callback_params is held as a JSON string among the package's parameters.
        return new JSONObject(next(ActivityKind.EVENT).getParameters().get("callback_params"));
    }

    ActivityHandler.InternalState adjustState() throws Exception {
        // activityHandler is private in AdjustInstance, so it is read by reflection to see
        // Adjust's foreground and background state.
        Field handler = AdjustInstance.class.getDeclaredField("activityHandler");
        handler.setAccessible(true);
        return ((ActivityHandler) handler.get(Adjust.getDefaultInstance())).getInternalState();
    }

    @Test
    public void initStartsAdjustWithHostSettings() throws Exception {
        resume();
        Map<String, String> session = next(ActivityKind.SESSION).getParameters();
        // These values match the host's manifest settings; the aos values appear only as session
        // callback parameters.
        assertEquals("2fm9gkqubvpc", session.get("app_token"));
        assertEquals("1", session.get("secret_id"));
        assertEquals("xiaomi", sessionCallbackParameters.get("aos_channel"));
        assertEquals("mi_adid_001", sessionCallbackParameters.get("aos_adid"));
        assertEquals("1024", sessionCallbackParameters.get("game_id"));
    }

    @Test
    @Config(qualifiers = "fr")
    public void nonNumericSecretStillStartsAdjust() throws Exception {
        resume();
        Map<String, String> session = next(ActivityKind.SESSION).getParameters();
        assertEquals("2fm9gkqubvpc", session.get("app_token"));
        assertNull(session.get("secret_id"));
    }

    @Test
    public void reportSendsEventWithPayloadAndDeviceIds() throws Exception {
        resume();
        Map<String, String> payload = new HashMap<>();
        payload.put("level", "12");
        // An entry with an empty key and one with an empty value are both dropped from the
        // callback parameters, as the assertion below checks.
        payload.put("", "no key");
        payload.put("empty", "");
        reporter.report("level_up", EVENT_TOKEN, payload);
        ActivityPackage event = next(ActivityKind.EVENT);
        assertEquals(EVENT_TOKEN, event.getParameters().get("event_token"));
        JSONObject callback = new JSONObject(event.getParameters().get("callback_params"));
        assertEquals("level_up", callback.get("new_event_name"));
        assertEquals("12", callback.get("level"));
        assertFalse(callback.has("") || callback.has("empty"));
        // android_id is the value fixed in captureAdjust, and mac_address is the fixed value the
        // platform reports.
        assertEquals("5f3c2a9e8b7d6c10", callback.get("android_id"));
        assertEquals("02:00:00:00:00:00", callback.get("mac_address"));
    }

    @Test
    public void reportWithRevenueCarriesRevenueAndCurrency() throws Exception {
        resume();
        reporter.reportWithRevenue("purchase", EVENT_TOKEN, "EUR", 4.99, Collections.singletonMap("item", "gem_60"));
        Map<String, String> event = next(ActivityKind.EVENT).getParameters();
        // Adjust formats revenue with five decimals, so 4.99 becomes "4.99000".
        assertEquals("4.99000", event.get("revenue"));
        assertEquals("EUR", event.get("currency"));
        JSONObject callback = new JSONObject(event.get("callback_params"));
        assertEquals("purchase", callback.get("new_event_name"));
        assertEquals("gem_60", callback.get("item"));
    }

    @Test
    public void emptyEventNameOrTokenSendsNothing() throws Exception {
        resume();
        // An empty name, an empty token and a null name each send nothing. The marker event is
        // then the first EVENT package, which proves that none of the three produced one.
        reporter.report("", EVENT_TOKEN, null);
        reporter.report("level_up", "", null);
        reporter.reportWithRevenue(null, EVENT_TOKEN, "EUR", 1, null);
        reporter.report("marker", EVENT_TOKEN, null);
        assertEquals("marker", nextEventCallbackParameters().get("new_event_name"));
    }

    @Test
    public void resumeStartsSessionAndPauseSendsItToBackground() throws Exception {
        // There is no wait on the start delay here; the session package alone shows that Adjust
        // has gone to the foreground.
        reporter.reportResume(activity);
        next(ActivityKind.SESSION);
        assertTrue(adjustState().isInForeground());
        reporter.reportPause(activity);
        // Pausing is handled on Adjust's thread, so the state is polled for about 5 s.
        for (int i = 0; i < 500 && !adjustState().isInBackground(); i++) {
            Thread.sleep(10);
        }
        assertTrue(adjustState().isInBackground());
    }

    @Test
    public void registerReportsNewRegWithCurrentUserOncePerCall() throws Exception {
        // This class has no server of its own, so it starts ChannelJobsTest's server and stops it
        // in finally, leaving the port free for that class.
        ChannelJobsTest.startServer();
        try {
            ChannelJobsTest game = new ChannelJobsTest();
            // startGame resets the channel's answers and attaches an observer; login then returns
            // the server's user.
            game.startGame();
            long userId = game.login().getId();
            resume();
            reporter.reportRegister(EVENT_TOKEN);
            reporter.reportRegister(EVENT_TOKEN);
            for (int i = 0; i < 2; i++) {
                JSONObject callback = nextEventCallbackParameters();
                assertEquals("NewReg", callback.get("new_event_name"));
                // param1 holds the user id as text; for example, id 42 gives "42".
                assertEquals(String.valueOf(userId), callback.get("param1"));
            }
            // After 1.5 s no further EVENT package may be queued, so each call produced exactly
            // one.
            Thread.sleep(1500);
            for (ActivityPackage activityPackage : packages) {
                assertFalse(activityPackage.getActivityKind() == ActivityKind.EVENT);
            }
        } finally {
            ChannelJobsTest.stopServer();
        }
    }
}
