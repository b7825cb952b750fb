/*
 * Robolectric tests that drive the shared Mi proxy end to end against a local AuthServer on port
 * 18231; MiCommplatform's static fields decide what the channel answers. Each test resets those
 * answers, attaches an observer that appends every result array to its own list, and builds a
 * resumed activity. Login needs the consent dialog answered first and then startLogin. The
 * server's answer is posted to the main looper, so nextResult keeps idling that looper while it
 * polls. Because the proxy is a singleton, mCurrentUser and earlier tests' observers carry over,
 * but each observer writes only to its own test's list.
 */
package com.galnotra.sdk.uni.inde;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.galnotra.sdk.uni.inde.mi.UniMiIndeProxy;
import com.galnotra.sdk.uni.inde.model.LoginConfig;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.UIConfig;
import com.galnotra.sdk.uni.inde.model.User;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import authserver.AuthServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
    /**
     * Static, so one server serves all tests; AdjustJobsTest starts and stops it through the same
     * methods.
     */
    static AuthServer server;

    /**
     * Written by the observer and drained by nextResult while it polls.
     */
    final List<Object[]> results = new CopyOnWriteArrayList<>();
    BaseUniIndeProxy proxy;
    Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AuthServer(18231); // the example game's server_url
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startGame() {
        // The channel's answers are static and tests change them. Each test therefore starts with
        // login succeeding and pay answering -18004, which the proxy reports as a failed pay with
        // -20.
        MiCommplatform.loginCode = 0;
        MiCommplatform.account = new MiAccountInfo(3150001L, "mi-session", "player");
        MiCommplatform.payCode = -18004;
        // The same singleton serves every test, so its current user survives from one test to the
        // next.
        proxy = UniIndeSDK.getInstance().getProxy();
        // Must come first, because init and the server calls read manifest meta-data through the
        // application.
        proxy.onApplicationCreate(RuntimeEnvironment.getApplication());
        proxy.addObserver((observable, arg) -> results.add((Object[]) arg));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    void answerConsent(int button) {
        // Creating the main activity shows the consent dialog. Clicking a button and then idling
        // the main looper lets the click handler, and anything it posts, run before the test goes
        // on.
        proxy.onMainActivityCreate(activity, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, where the server's answer is posted, until a result comes. */
    Object[] nextResult() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s in all. If nothing arrives, remove(0) throws
        // IndexOutOfBoundsException and the test fails.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results.remove(0);
    }

    public User login() throws InterruptedException {
        answerConsent(DialogInterface.BUTTON_POSITIVE);
        proxy.startLogin(activity, new LoginConfig());
        Object[] result = nextResult();
        // Login results are {0, success, User}; once the server has answered, success is true and
        // the third element is the User.
        assertEquals(0, result[0]);
        assertEquals(true, result[1]);
        return (User) result[2];
    }

    @Test
    public void initHandsManifestAppIdAndKeyToChannel() {
        // MiCommplatform records the MiAppInfo the proxy passed to Init, which carries the host's
        // manifest values.
        assertEquals("2882303761517", MiCommplatform.appInfo.getAppId());
        assertEquals("5811234567890", MiCommplatform.appInfo.getAppKey());
    }

    @Test
    public void consentAgreeAloneLetsChannelLogin() throws Exception {
        // Disagreeing leaves the channel's not-agreed answer, which the proxy reports as {0,
        // false, -1, null}. The later login() agrees and succeeds, so only the agree button
        // unlocks login.
        answerConsent(DialogInterface.BUTTON_NEGATIVE);
        proxy.startLogin(activity, new LoginConfig());
        assertArrayEquals(new Object[]{0, false, -1, null}, nextResult());
        login();
    }

    @Test
    public void loginGetsUserFromServer() throws Exception {
        User user = login();
        // The id and token come from the server's /auth answer, not from the channel account.
        assertTrue(user.getId() > 0 && !user.getToken().isEmpty());
        // The result carries a different User object from the one the proxy holds, though
        // currentUserIsTheLoggedInUser shows their fields are equal.
        assertNotSame(UniIndeSDK.getInstance().getCurrentUser(), user);
    }

    @Test
    public void loginFailures() throws Exception {
        answerConsent(DialogInterface.BUTTON_POSITIVE);
        MiCommplatform.loginCode = -12;
        proxy.startLogin(activity, new LoginConfig());
        // Channel code -12 is reported as -10.
        assertArrayEquals(new Object[]{0, false, -10, null}, nextResult());

        MiCommplatform.loginCode = -18006;
        proxy.startLogin(activity, new LoginConfig());
        // Channel code -18006 is reported as -1.
        assertArrayEquals(new Object[]{0, false, -1, null}, nextResult());

        MiCommplatform.loginCode = 0;
        // With an empty session id the proxy fails with 1001, the only failure among these that
        // carries a message.
        MiCommplatform.account = new MiAccountInfo(3150002L, "", null);
        proxy.startLogin(activity, new LoginConfig());
        assertArrayEquals(new Object[]{0, false, 1001, "empty uid or token"}, nextResult());
    }

    @Test
    public void currentUserIsTheLoggedInUser() throws Exception {
        User user = login();
        User current = UniIndeSDK.getInstance().getCurrentUser();
        assertEquals(user.getId(), current.getId());
        assertEquals(user.getToken(), current.getToken());
    }

    @Test
    public void paidOrderReachesServer() throws Exception {
        login();
        MiCommplatform.payCode = 0;
        PayRequest request = new PayRequest("gem_60", "order-7", 600, "ext");
        proxy.startPay(activity, request, new UIConfig());
        assertArrayEquals(new Object[]{1, true, request}, nextResult());
        // The /pay report runs on its own thread and notifies no observer, so the test polls the
        // server's recorded orders for about 5 s.
        for (int i = 0; i < 500 && !server.orders.contains(request.getOrderId()); i++) {
            Thread.sleep(10);
        }
        assertTrue(server.orders.contains(request.getOrderId()));
    }

    @Test
    public void payFailures() throws Exception {
        PayRequest request = new PayRequest("gem_60", "order-1", 600, "ext");
        // A fresh proxy with no logged-in user; its pay fails with -1.
        BaseUniIndeProxy loggedOut = new UniMiIndeProxy();
        loggedOut.addObserver((observable, arg) -> results.add((Object[]) arg));
        loggedOut.startPay(activity, request, new UIConfig());
        assertArrayEquals(new Object[]{1, false, -1, null}, nextResult());

        login();
        // Pairs of channel pay code and reported code: -18004 gives -20, -18006 gives -21, and
        // -18003 passes through unchanged.
        int[][] codes = {{-18004, -20}, {-18006, -21}, {-18003, -18003}};
        for (int[] code : codes) {
            MiCommplatform.payCode = code[0];
            proxy.startPay(activity, request, new UIConfig());
            assertArrayEquals(new Object[]{1, false, code[1], null}, nextResult());
        }
    }

    @Test
    public void exitFinishesActivityOnCode10001Only() {
        // The channel answers exit at once, so no polling is needed. Code 10002 notifies nothing
        // and keeps the activity; 10001 sends {3, true} and finishes it.
        MiCommplatform.exitCode = 10002;
        proxy.exit(activity, new UIConfig());
        assertTrue(results.isEmpty());
        assertFalse(activity.isFinishing());

        MiCommplatform.exitCode = 10001;
        proxy.exit(activity, new UIConfig());
        assertArrayEquals(new Object[]{3, true}, results.get(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void channelCapabilities() {
        // Capability flags the Mi proxy reports; link-phone is the only one that is off.
        assertEquals(SDKType.TYPE_MI_INAPP, proxy.getType());
        assertTrue(proxy.shouldUnlockInApp());
        assertTrue(proxy.isExitValid());
        assertFalse(proxy.isLinkPhoneValid());
        assertTrue(proxy.isLoginValid());
    }
}
