/*
 * Launches the app through launch() and checks that the bridge holds the four named plugins, that
 * the web view last loaded the bridge's app URL, and that a file left in the cache's shared folder
 * is removed; it prints each plugin's class and the loaded URL as it goes.
 */
package ru.velnorio.airy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The start: MainActivity up with its bridge and four plugins; printed for the README's start command. */
public class StartTest extends AppTest {

    @Test
    public void startsTheBridgeWithItsPluginsAndLoadsTheApp() throws Exception {
        // The file is made before launch(), so its absence afterwards can only come from startup.
        File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared");
        shared.mkdirs();
        File left = new File(shared, "left.txt");
        left.createNewFile();

        launch();

        for (String name : new String[] { "AiryApp", "AiryDocuments", "AiryPrint", "AiryReport" }) {
            assertNotNull(name, bridge.getPlugin(name));
            System.out.println("plugin " + name + ": " + bridge.getPlugin(name).getInstance().getClass().getName());
        }
        String loaded = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        System.out.println("bridge up, loaded " + loaded);
        assertEquals(bridge.getAppUrl(), loaded);
        assertFalse(left.exists());
    }
}
