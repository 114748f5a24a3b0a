/*
 * Hosts a bridge-enabled WebView that loads the remote H5 app and, after a fixed delay, shows the
 * WebView, hides the splash image view and starts an update check. The page can call the
 * "shareToWechat" bridge handler with a JSON payload. The handler parses and URL-decodes the
 * fields on a worker thread and passes them to shareToWechat. shareToWechat builds a webpage
 * message with a thumbnail and sends it through the WeChat API registered in onCreate. Back
 * presses walk web history first and count toward exit only when there is none. Analytics session
 * tracking follows onResume and onPause.
 */
package com.ralrovex.egg.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralrovex.egg.R;
import com.ralrovex.egg.constants.Constants;
import com.ralrovex.egg.utils.Helper;
import com.ralrovex.egg.utils.UpgradeApp;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.MobclickAgentJSInterface;

import java.net.URLDecoder;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private Context context;
    private ImageView splashScreen;
    /**
     * Static, so the delayed runnable reaches it through the class; each onCreate overwrites it
     * with the current layout's view.
     */
    public static BridgeWebView webView = null;
    private IWXAPI wxApi = null;
    private UpgradeApp upgradeApp = new UpgradeApp(this);
    private Helper helper = new Helper();
    /**
     * Counts back presses made while the WebView had no history; a web back navigation resets it
     * to zero.
     */
    private int backExitAppCount = 0;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MobclickAgent.setDebugMode(true);
        MobclickAgent.openActivityDurationTrack(true);
        this.context = this;
        this.splashScreen = findViewById(R.id.imageView);
        webView = findViewById(R.id.webView);
        webView.setDefaultHandler(new DefaultHandler());
        WebSettings webSettings = webView.getSettings();
        // Constructed only for its effect on this WebView; the instance is not kept.
        new MobclickAgentJSInterface(this.context, webView);
        webSettings.setDomStorageEnabled(true);
        // With no cache, every load of the page is fetched from the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadUrl("http://app.example/h5/");
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
        // Hide the splash image and check for updates once the splash delay has passed
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.webView.setVisibility(View.VISIBLE);
                MainActivity.this.splashScreen.setVisibility(View.INVISIBLE);
                MainActivity.this.upgradeApp.checkUpdate(false);
            }
        }, Constants.SCREEN_SPLASH_DELAY);
        // The API must be created and registered before the bridge handler can share, because
        // shareToWechat sends through this field.
        this.wxApi = WXAPIFactory.createWXAPI(this, Constants.WECHAT_APP_ID);
        this.wxApi.registerApp(Constants.WECHAT_APP_ID);
        webView.registerHandler("shareToWechat", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Runs on a new thread because getBitmap may open an HTTP connection, which
                // Android does not allow on the main thread.
                new Thread(() -> {
                    try {
                        JSONObject json = new JSONObject(data);
                        // All five keys are required, and scene must parse as an integer; a
                        // missing key or a scene like "abc" throws and is caught below. Each
                        // string is decoded as UTF-8, so "a%20b" and "a+b" both become "a b".
                        MainActivity.this.shareToWechat(Integer.parseInt(json.getString("scene")), URLDecoder.decode(json.getString("linkUrl"), "UTF-8"), URLDecoder.decode(json.getString("title"), "UTF-8"), URLDecoder.decode(json.getString("description"), "UTF-8"), URLDecoder.decode(json.getString("thumb"), "UTF-8"));
                    } catch (Throwable e) {
                        // Any failure is only logged; nothing is reported back to the page and no
                        // message is sent.
                        Log.e("error", e.toString());
                    }
                }).start();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this.context);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this.context);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (webView.canGoBack()) {
            webView.goBack();
            this.backExitAppCount = 0;
            return true;
        }
        this.backExitAppCount++;
        // With no web history, the first press sets the count to 1 and shows the toast; a second
        // press reaches 2 and finishes the activity.
        if (this.backExitAppCount == 2) {
            finish();
            // After finish(), the key still goes to the default handling.
            return super.onKeyDown(keyCode, event);
        }
        Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
        return true;
    }

    private void shareToWechat(int scene, String linkUrl, String title, String description, String thumbUrl) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = linkUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        Bitmap thumb;
        // An empty thumbUrl skips loading and uses the bundled thumbnail directly.
        if (thumbUrl.length() > 0) {
            thumb = this.helper.getBitmap(thumbUrl);
            // Fall back to the bundled thumbnail if loading failed or the image exceeds 32 KB
            if (thumb == null || thumb.getByteCount() / 1024 > 32) {
                // getByteCount measures decoded pixels, not file size. A 100×100 ARGB_8888 image
                // is 40,000 bytes, and 40000/1024 = 39 > 32, so it is replaced. Because of integer
                // division, images up to 33,791 bytes are kept.
                thumb = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.thumbnail);
            }
        } else {
            thumb = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.thumbnail);
        }
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction identifier.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // A scene of 0 sends to a chat session; any other value posts to the timeline.
        req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        this.wxApi.sendReq(req);
    }
}
