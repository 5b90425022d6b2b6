package ru.velnorio.airy;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Application lifecycle events for the web layer: the system back button and
 * the app being backgrounded.
 *
 * {@code back} is sent only while the web layer listens for it; without a
 * listener the plugin leaves the app and no event is sent.
 *
 * {@code pause} is sent to every listener.
 */
@CapacitorPlugin(name = "AiryApp")
public class AppPlugin extends Plugin {

    private OnBackPressedCallback back;

    @Override
    public void load() {
        // The callback starts enabled, so every back press reaches it while the plugin is loaded.
        back = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (hasListeners("back")) {
                    notifyListeners("back", new JSObject());
                } else {
                    leave();
                }
            }
        };
        // Registering with the activity as lifecycle owner ties the callback to the activity, so
        // it is removed when the activity is destroyed.
        getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), back);
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        notifyListeners("pause", new JSObject());
    }

    @PluginMethod
    public void exit(PluginCall call) {
        // Plugin methods are not called on the UI thread, so leave runs there, on the same thread
        // as real back presses; the disable and re-enable cannot interleave with one.
        getActivity().runOnUiThread(() -> {
            leave();
            call.resolve();
        });
    }

    // Hand the gesture back to Android while our callback is disabled, so the
    // default behaviour runs and nothing loops into this method.
    private void leave() {
        back.setEnabled(false);
        try {
            getActivity().getOnBackPressedDispatcher().onBackPressed();
        } finally {
            // Re-enabled in finally so later back presses still reach the callback even if the
            // default handling throws.
            back.setEnabled(true);
        }
    }
}
