/*
 * Runs AiryPrint under a shadow of PrintManager that records job names. A test stages HTML through
 * append, calls print, and waits in printing until the plugin's private WebView exists; it then
 * checks what that view loaded. The test finishes the page load itself through the view's client.
 * The second test instead leaves the load unfinished and advances the main looper's clock until
 * the plugin's timeout is reached.
 */
package ru.velnorio.airy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** AiryPrint: a staged document loaded in a hidden WebView and handed to the print service. */
@Config(shadows = PrintTest.PrintService.class)
public class PrintTest extends AppTest {

    @Test
    public void aStagedDocumentIsLoadedAsHtmlAndHandedToThePrintService() throws Exception {
        // jobs is static and kept across tests, so it is emptied first.
        PrintService.jobs.clear();
        launch();
        String path = append(null, "<p>Bill</p>");
        PluginCall print = call("AiryPrint", "print", new JSObject().put("path", path).put("name", "Bill"));
        WebView view = printing();

        // The view loads the staged file under its path plus .html, and the plain path is gone.
        String url = Uri.fromFile(new File(path + ".html")).toString();
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        assertFalse(new File(path).exists());
        shadowOf(view).getWebViewClient().onPageFinished(view, url);

        assertTrue(answer(print).getBool("success"));
        assertEquals(Collections.singletonList("Bill"), PrintService.jobs);
    }

    @Test
    public void aPathNotStagedFailsAndALoadThatNeverFinishesTimesOut() throws Exception {
        launch();
        // /etc/hosts is outside the staging folder, so print refuses it before any view is made.
        PluginCall outside = call("AiryPrint", "print", new JSObject().put("path", "/etc/hosts"));
        assertEquals("print-failed", answer(outside).getJSObject("error").getString("code"));

        PluginCall print = call("AiryPrint", "print", new JSObject().put("path", append(null, "<p>Bill</p>")));
        printing();
        // Twenty seconds of looper time with the page never finished goes past the plugin's wait,
        // which then answers print-timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        assertEquals("print-timeout", answer(print).getJSObject("error").getString("code"));
    }

    /** The hidden WebView of the print in progress, once the plugin has made it. */
    private WebView printing() throws Exception {
        // printing is a private field, so the test reaches it by reflection and polls until the
        // plugin has set it.
        Field field = PrintPlugin.class.getDeclaredField("printing");
        field.setAccessible(true);
        Object plugin = bridge.getPlugin("AiryPrint").getInstance();
        await(() -> {
            try {
                return field.get(plugin) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return (WebView) field.get(plugin);
    }

    /** The system print service: keeps the name of each job it is handed. */
    @Implements(PrintManager.class)
    public static class PrintService {
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            // No job object is handed back; only the name is kept.
            return null;
        }
    }
}
