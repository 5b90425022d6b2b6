/*
 * Before each test in a subclass, this registers the other app's provider. The test then launches
 * MainActivity with an intent and settles until the bridge has loaded its plugins. Calls go to the
 * bridge as PluginCall objects, each with a fresh callback id, and Answers records every answer
 * the bridge sends back under that id, so a test reads it through answer or answers. Waiting is
 * done by settle, which alternates idling the main looper with short sleeps, and by await, which
 * repeats settle until a condition holds or ten seconds pass. launch must come before call, listen
 * or append, since those use the bridge and the Answers that launch sets.
 */
package ru.velnorio.airy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The test host: starts MainActivity under Robolectric as a device would, and calls its plugins
 * the way the web layer's calls arrive, reading each answer where the bridge hands it back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ServiceWorkers.class)
public abstract class AppTest {

    /**
     * Set by launch; tests drive lifecycle steps such as pause and newIntent through it.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    Bridge bridge;
    Answers answers;
    /**
     * Counts calls so that each gets its own callback id, "1", "2" and so on; Answers keys its
     * answers by this id.
     */
    private int callbacks;

    /** Another app's documents are there before the app starts, as on a device. */
    @Before
    public void otherApp() {
        OtherApp.register();
    }

    /** Launches MainActivity with the given intent and waits until its plugins have loaded. */
    void launch(Intent intent) {
        // A device has a current WebView package installed; Robolectric's Android has none.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup runs the activity through create, start and resume, as a device does on launch.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        answers = new Answers(bridge);
        settle();
    }

    void launch() {
        launch(new Intent(Intent.ACTION_MAIN));
    }

    /** Hands a call to the running bridge, as the web layer's message does. */
    PluginCall call(String plugin, String method, JSObject options) {
        // The recording Answers is the call's message handler, so the call's answer comes back
        // through its sendResponseMessage.
        PluginCall call = new PluginCall(answers, plugin, String.valueOf(++callbacks), method, options);
        bridge.callPluginMethod(plugin, method, call);
        return call;
    }

    /** The first answer to a call: {success, data} or {success, error}. */
    JSObject answer(PluginCall call) {
        List<JSObject> sent = answers(call, 1);
        if (sent.isEmpty()) throw new AssertionError("no answer to " + call.getMethodName());
        return sent.get(0);
    }

    /** Waits for the given number of answers to a call (events to a listener answer it again). */
    List<JSObject> answers(PluginCall call, int count) {
        // await gives up after ten seconds without failing, so the list may hold fewer than count
        // answers; the callers check for that.
        await(() -> answers.to(call).size() >= count);
        return answers.to(call);
    }

    /** Lets the app work until the condition holds, for ten seconds at the most. */
    void await(BooleanSupplier done) {
        long until = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) settle();
    }

    /** Adds a listener through the plugin's own addListener, as the web layer does. */
    PluginCall listen(String plugin, String event) {
        PluginCall call = call(plugin, "addListener", new JSObject().put("eventName", event));
        // The bridge keeps a listener's call once the plugin has added it.
        await(() -> bridge.getSavedCall(call.getCallbackId()) != null);
        return call;
    }

    /** Lets the bridge's worker thread and then the main looper finish what they were handed. */
    void settle() {
        // Three rounds of idling plus a 20 ms sleep give the bridge's thread time to post its work
        // back to the main looper, and the last idle runs whatever it posted at the end.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stages the text through AiryDocuments' append, as the web layer does; gives the staged path. */
    String append(String path, String text) throws JSONException {
        JSObject options = new JSObject().put("data",
            Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        // Without a path the plugin starts a new staged file; with one it adds to that file and
        // answers with the same path.
        if (path != null) options.put("path", path);
        return data(answer(call("AiryDocuments", "append", options))).getString("path");
    }

    static JSObject data(JSObject answer) throws JSONException {
        // An answer without data gives an empty object instead of null.
        return answer.getJSObject("data", new JSObject());
    }

    /** Where the bridge hands answers back to the web layer. */
    static final class Answers extends MessageHandler {
        private final Map<String, List<JSObject>> sent = new HashMap<>();

        Answers(Bridge bridge) {
            super(bridge, bridge.getWebView(), null);
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
            try {
                // success is true whenever no error result came, even when there is no data
                // either.
                JSObject answer = new JSObject().put("success", error == null);
                if (error != null) answer.put("error", new JSObject(error.toString()));
                else if (success != null) answer.put("data", new JSObject(success.toString()));
                // The bridge may answer from its own thread while a test reads, so the writes here
                // and the reads in to share this lock.
                synchronized (this) {
                    sent.computeIfAbsent(call.getCallbackId(), id -> new ArrayList<>()).add(answer);
                }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            // The answer is passed on after it is recorded, so the bridge's own path to the web
            // layer still runs.
            super.sendResponseMessage(call, success, error);
        }

        synchronized List<JSObject> to(PluginCall call) {
            // This returns a copy, so later answers, such as further events to a listener, don't
            // change a list the test already holds.
            return new ArrayList<>(sent.getOrDefault(call.getCallbackId(), new ArrayList<>()));
        }
    }

    /** Robolectric's Android has no ServiceWorkerController; a device's takes the bridge's client. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Its settings are null, and the client it is given is dropped.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }
}
