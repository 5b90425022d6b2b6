/*
 * Drives the AiryApp plugin through the real activity. A back press reaches an added back listener
 * and leaves the activity running, or finishes the activity when no listener is there. Pausing the
 * controller answers a pause listener. An exit call resolves with success while finishing the
 * activity.
 */
package ru.velnorio.airy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;

/** AiryApp: the system back button, the app being paused, and exit. */
public class AppPluginTest extends AppTest {

    @Test
    public void backGoesToTheListenerAndTheAppStays() {
        launch();
        PluginCall back = listen("AiryApp", "back");

        // The press goes through the activity's own dispatcher, so whatever callback the app put
        // there decides what happens.
        activity.getOnBackPressedDispatcher().onBackPressed();

        assertEquals(1, answers(back, 1).size());
        // The listener takes the press, so the activity does not finish the way it does with no
        // listener.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithoutAListenerLeavesTheApp() {
        launch();

        activity.getOnBackPressedDispatcher().onBackPressed();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseIsSentToListeners() {
        launch();
        PluginCall pause = listen("AiryApp", "pause");

        controller.pause();

        assertEquals(1, answers(pause, 1).size());
    }

    @Test
    public void exitLeavesAsABackPressWouldAndResolves() {
        launch();

        assertTrue(answer(call("AiryApp", "exit", new JSObject())).getBool("success"));
        assertTrue(activity.isFinishing());
    }
}
