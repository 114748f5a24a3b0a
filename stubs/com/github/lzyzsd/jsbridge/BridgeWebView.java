// Stand-in for the JsBridge library (see README.md): the page calls WebViewJavascriptBridge.callHandler(name, data).
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private BridgeHandler defaultHandler;

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(new Page(), "WebViewJavascriptBridge");
    }

    public class Page {

        @JavascriptInterface
        public void callHandler(String name, String data) {
            // The answer given to the handler's callback is dropped here, whereas JsBridge passes
            // it back to the page's JavaScript callback.
            post(() -> handlers.getOrDefault(name, defaultHandler).handler(data, answer -> { }));
        }
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }
}
