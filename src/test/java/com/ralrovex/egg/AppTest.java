/*
 * Robolectric tests of MainActivity and UpgradeApp against a local UpdateServer: launch starts a
 * server reporting a chosen version and serving a temporary APK, then builds the activity through
 * setup. The tests cover the splash-then-page flow, the upgrade offer, download and install,
 * version comparison, the share bridge handler, back-key handling and the options menu. Work done
 * on background threads is waited for with await, which keeps draining the main looper so the UI
 * updates those threads post can run. The static MainActivity.webView is read after each launch.
 */
package com.ralrovex.egg;

import static android.view.KeyEvent.*;
import static com.ralrovex.egg.activity.MainActivity.webView;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.ralrovex.egg.activity.MainActivity;
import com.ralrovex.egg.utils.UpgradeApp;
import com.tencent.mm.opensdk.modelmsg.*;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import java.lang.reflect.Proxy;
import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * 21000 bytes, more than two 8192-byte buffers, so the download loop needs at least three
     * reads.
     */
    static final byte[] APK = "apk".repeat(7000).getBytes();

    static MainActivity launch(String serverVersion) throws Exception {
        // Started before the activity is built so that the proxy properties it sets already apply
        // to requests made during setup.
        UpdateServer.start(serverVersion, Files.write(Files.createTempFile("app", ".apk"), APK));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Runs the main looper until done holds, 5 s at most.
    static boolean await(BooleanSupplier done) throws Exception {
        // 200 rounds of 25 ms give the 5 s limit; the sleep lets background threads progress and
        // the idle runs what they posted.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idleMainLooper();
        }
        // Checked once more so that a condition met in the last round still counts.
        return done.getAsBoolean();
    }

    // The start, outside the test run (see README.md).
    @RunWith(RobolectricTestRunner.class)
    public static class Start {

        @Test
        public void start() throws Exception {
            launch("1.6.0");
            idleMainLooper(5, SECONDS);
            boolean offered = await(() -> getLatestAlertDialog() != null);
            System.out.println(shadowOf(webView).getLastLoadedUrl() + " shown: " + webView.isShown()
                    + "; update dialog: " + (offered ? shadowOf(getLatestAlertDialog()).getMessage() : "none"));
        }
    }

    @Test
    public void launchShowsPageAfterSplashAndNoDialogForSameVersion() throws Exception {
        var splash = launch("1.5.0").findViewById(R.id.imageView);
        // The page URL is loaded at launch, but the view stays hidden until the splash delay has
        // passed.
        assertEquals("http://app.example/h5/", shadowOf(webView).getLastLoadedUrl());
        assertFalse(webView.isShown());
        idleMainLooper(5, SECONDS);
        assertTrue(webView.isShown());
        assertFalse(splash.isShown());
        // Waits the full 5 s, so a late update dialog would still fail the test.
        assertFalse(await(() -> getLatestAlertDialog() != null));
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        var activity = launch("1.6.0");
        idleMainLooper(5, SECONDS);
        assertTrue(await(() -> getLatestAlertDialog() != null));
        assertTrue(shadowOf(getLatestAlertDialog()).getMessage().toString().contains("1.6.0"));
        // The click opens the progress dialog at once, so from here getLatestAlertDialog returns
        // it rather than the offer.
        getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        TextView progressText = getLatestAlertDialog().findViewById(R.id.progress_text);
        assertTrue(await(() -> shadowOf(activity).peekNextStartedActivity() != null));
        // The last progress post reaches the main looper before the startActivity post, so the
        // text already reads 100% when the install intent appears.
        assertEquals("100%", progressText.getText().toString());
        var install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The JSON url points at /app.apk, which the proxied local server answers with APK, so the
        // saved file must match it byte for byte.
        assertArrayEquals(APK, Files.readAllBytes(Paths.get(install.getData().getPath())));
    }

    @Test
    public void versionsCompareAsNumbersPartByPart() {
        assertTrue(UpgradeApp.isNewer("1.10.0", "1.9.0"));
    }

    @Test
    public void shareSendsDecodedWebPageToChatOrTimelineWithBundledThumb() throws Exception {
        var activity = launch("1.5.0");
        var sent = new Vector<SendMessageToWX.Req>();
        // Every IWXAPI call records its first argument and returns true only off a looper thread;
        // a call on the main thread returns false and records nothing.
        ReflectionHelpers.setField(activity, "wxApi", Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class},
                (proxy, method, args) -> Looper.myLooper() == null && sent.add((SendMessageToWX.Req) args[0])));
        var page = (BridgeWebView.Page) shadowOf(webView).getJavascriptInterface("WebViewJavascriptBridge");
        // The invalid JSON must send nothing, and the other two payloads carry percent-encoded
        // fields that the handler is expected to decode.
        for (String data : new String[] {"not json", "{scene:1,linkUrl:'',title:'',description:'',thumb:'%2Fno.png'}",
                "{scene:0,linkUrl:'http%3A%2F%2Fa.example%2F',title:'%E9%B8%A1',description:'c+d',thumb:''}"}) {
            page.callHandler("shareToWechat", data);
        }
        // Two requests, because the "not json" payload is dropped.
        assertTrue(await(() -> sent.size() == 2));
        // The sends come from background threads in any order, so they are sorted by scene first.
        sent.sort(Comparator.comparingInt(r -> r.scene));
        assertEquals(0, sent.get(0).scene);
        assertEquals(1, sent.get(1).scene);
        var chat = sent.get(0).message;
        // Percent escapes are decoded and "+" becomes a space.
        assertEquals("http://a.example/ 鸡 c d", ((WXWebpageObject) chat.mediaObject).webpageUrl + " " + chat.title + " " + chat.description);
        // Both the "/no.png" thumb and the empty thumb end up with the same bundled image bytes.
        assertArrayEquals(chat.thumbData, sent.get(1).message.thumbData);
    }

    @Test
    public void backGoesBackInHistoryThenToastsThenCloses() throws Exception {
        var activity = launch("1.5.0");
        var back = new KeyEvent(ACTION_DOWN, KEYCODE_BACK);
        shadowOf(webView).setCanGoBack(true);
        activity.onKeyDown(KEYCODE_BACK, back);
        shadowOf(webView).setCanGoBack(false);
        // canGoBack is now false, so this press shows the exit toast instead of going back.
        activity.onKeyDown(KEYCODE_BACK, back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // A key other than back does not cancel the pending exit.
        activity.onKeyDown(KEYCODE_VOLUME_UP, back);
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuShowsSettingsAndConsumesIt() throws Exception {
        var activity = launch("1.5.0");
        var menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
        // Returning true shows the settings item is consumed.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }
}
