/*
 * Each test launches MainActivity, drives AiryDocuments through the bridge and then plays the
 * system's part. Incoming share and view intents go in through launch or newIntent, and the
 * pickers the plugin starts are answered with receiveResult. Started choosers and persisted grants
 * are read back from the activity. Documents come from OtherApp's provider, and outgoing bytes are
 * staged first through append, so several tests check both the answer and what is left on disk.
 */
package ru.velnorio.airy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** AiryDocuments in and out: incoming share and view, the pickers, share out and release. */
public class DocumentsTest extends AppTest {

    @Test
    public void aShareSendsItsContentUrisOnceAndNothingWhenNoneIsLeft() throws Exception {
        Uri a = OtherApp.document("a.txt", "A");
        Uri b = OtherApp.document("b.txt", "B");
        Uri own = Uri.parse("content://ru.velnorio.airy.fileprovider/shared/x.txt");
        // The stream list holds a and the app's own provider uri, and the clip data holds b and
        // then a again.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(a, own)));
        ClipData clip = ClipData.newRawUri("", b);
        clip.addItem(new ClipData.Item(a));
        share.setClipData(clip);
        launch(share);

        // The share came in at launch, before any listener existed, yet the listener is answered
        // with it, so the app holds it until one is added.
        PluginCall listener = listen("AiryDocuments", "share");
        // The expected list has a and b once each, stream entries first, and leaves out the app's
        // own uri; a is not repeated although it is in both lists.
        Object expected = new JSArray().put(new JSObject().put("uri", a.toString()).put("name", "a.txt"))
            .put(new JSObject().put("uri", b.toString()).put("name", "b.txt"));
        assertEquals(expected.toString(), data(answer(listener)).getJSONArray("files").toString());

        // A share holding only a file uri leaves no content uri to send, so the listener's answer
        // count stays at one.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File("/sdcard/c.txt"))));
        settle();
        assertEquals(1, answers.to(listener).size());
    }

    @Test
    public void aViewedDocumentHasItsGrantPersistedAndIsSentAsUrl() throws Exception {
        Uri doc = OtherApp.document("v.txt", "V");
        launch();
        PluginCall listener = listen("AiryDocuments", "url");

        // The flags include the persistable grant, which lets the plugin take a persisted grant on
        // the document.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, doc)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));

        assertEquals(doc.toString(), data(answer(listener)).getString("url"));
        assertEquals(doc, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void openStartsThePickerWithTheTypesAndAnswersThePickOrTheCancel() throws Exception {
        Uri doc = OtherApp.document("o.txt", "O");
        launch();

        PluginCall open = call("AiryDocuments", "open",
            new JSObject().put("mimeTypes", new JSArray().put("text/plain").put("text/html")));
        Intent picker = picker();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals(Arrays.asList("text/plain", "text/html"),
            Arrays.asList(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        // Read and write grants on the result make both writable and persisted true in the answer.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(doc)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(new JSObject().put("uri", doc.toString()).put("name", "o.txt").put("writable", true)
            .put("persisted", true).toString(), data(answer(open)).toString());

        PluginCall canceled = call("AiryDocuments", "open", new JSObject());
        // A cancel resolves with canceled in its data rather than failing the call.
        shadowOf(activity).receiveResult(picker(), Activity.RESULT_CANCELED, null);
        assertTrue(data(answer(canceled)).getBool("canceled"));
    }

    @Test
    public void createWritesTheStagedBytesIntoThePickedDocumentOrDropsThem() throws Exception {
        launch();
        String path = append(null, "made");
        PluginCall create = call("AiryDocuments", "create",
            new JSObject().put("name", "new.txt").put("mime", "text/plain").put("path", path));
        Intent picker = picker();
        assertEquals("new.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        // The picked document has no file yet; OtherApp creates one when the plugin opens it for
        // writing.
        Uri doc = OtherApp.uri("new.txt");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(doc));
        assertEquals(new JSObject().put("uri", doc.toString()).put("name", "new.txt").put("writable", true)
            .toString(), data(answer(create)).toString());
        assertEquals("made", OtherApp.text(doc));
        // The staged file is gone once its bytes are in the document.
        assertFalse(new File(path).exists());

        String dropped = append(null, "dropped");
        PluginCall canceled = call("AiryDocuments", "create", new JSObject().put("path", dropped));
        shadowOf(activity).receiveResult(picker(), Activity.RESULT_CANCELED, null);
        assertTrue(data(answer(canceled)).getBool("canceled"));
        // On a cancel the staged bytes are deleted, not kept for a later try.
        assertFalse(new File(dropped).exists());
    }

    @Test
    public void shareMovesTheStagedFileUnderItsSafeNameAndSendsItsUriWithAReadGrant() throws Exception {
        launch();
        String path = append(null, "report");
        PluginCall share = call("AiryDocuments", "share",
            new JSObject().put("path", path).put("name", "../re/port.txt").put("mime", "text/plain"));
        assertTrue(answer(share).getBool("success"));

        File shared = new File(activity.getCacheDir(), "shared/.._re_port.txt");
        assertEquals("report", Files.readString(shared.toPath()));
        // The staged file's old path no longer exists once it is shared.
        assertFalse(new File(path).exists());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Uri.parse("content://ru.velnorio.airy.fileprovider/shared/.._re_port.txt"),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // The read grant is set on the chooser, so whichever app is picked can open the provider
        // uri.
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void releaseDropsAPersistedGrant() throws Exception {
        Uri doc = OtherApp.document("r.txt", "R");
        launch();
        // The grant is taken here rather than by the plugin, so release is tested on its own.
        activity.getContentResolver().takePersistableUriPermission(doc, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        assertTrue(answer(call("AiryDocuments", "release", new JSObject().put("uri", doc.toString())))
            .getBool("success"));
        assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());
    }

    /** The document picker the last call started, once the bridge's thread has started it. */
    private Intent picker() {
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // get, unlike peek, removes the intent, so the next call to picker waits for a newly
        // started one.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }
}
