// Stand-in for the JsBridge library (see README.md): answers calls that no handler takes.
package com.github.lzyzsd.jsbridge;

public class DefaultHandler implements BridgeHandler {

    @Override
    public void handler(String data, CallBackFunction function) {
        function.onCallBack("");
    }
}
