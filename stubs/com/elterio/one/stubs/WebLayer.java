// Stand-in for the app's web layer, whose JavaScript is not in this repo. Installed as
// Robolectric's shadow of WebView, it plays the part of Capacitor's native-bridge.js: it posts
// each call to the bridge's androidBridge message handler as that script does, and keeps, in
// order, every message the bridge sends back through evaluateJavascript.
package com.elterio.one.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(WebView.class)
public class WebLayer extends ShadowWebView {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    private final List<JSObject> messages = new CopyOnWriteArrayList<>();
    private final Map<String, String> listeners = new ConcurrentHashMap<>();
    private int callbackIdCount = 0;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (script.startsWith(FROM_NATIVE)) {
            try {
                messages.add(new JSObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            } catch (JSONException e) {
                throw new IllegalStateException(script, e);
            }
        }
    }

    /** Posts a call as Capacitor.toNative does and returns its callbackId. */
    public String post(String methodName, JSONObject options) throws JSONException {
        String callbackId = String.valueOf(++callbackIdCount);
        if ("addListener".equals(methodName)) {
            listeners.put(callbackId, options.getString("eventName"));
        }
        JSONObject callData = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", "StereoRecorderPlugin")
                .put("methodName", methodName)
                .put("options", options);
        ((MessageHandler) getJavascriptInterface("androidBridge")).postMessage(callData.toString());
        return callbackId;
    }

    /** Every message the bridge sent back, in order. */
    public List<JSObject> messages() {
        return messages;
    }

    /** The first message for callbackId, or null while there is none. */
    public JSObject answer(String callbackId) {
        for (JSObject message : messages) {
            if (callbackId.equals(message.getString("callbackId"))) {
                return message;
            }
        }
        return null;
    }

    public boolean isListener(String callbackId) {
        return listeners.containsKey(callbackId);
    }

    /** The event name that a message answers, or null when it answers no listener. */
    public String eventOf(JSObject message) {
        return listeners.get(message.getString("callbackId"));
    }

    /** The data of each event of that name that reached the web layer, in order. */
    public List<JSObject> events(String eventName) {
        List<JSObject> events = new ArrayList<>();
        for (JSObject message : messages) {
            if (eventName.equals(eventOf(message))) {
                events.add(message.getJSObject("data"));
            }
        }
        return events;
    }
}
