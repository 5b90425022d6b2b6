/*
 * Runs AiryDocuments' staging calls against OtherApp's documents and reads staged files straight
 * from disk to check their bytes. The last test sets up a backups folder in the cache before
 * launch, as a save cut short would leave it. The plugin then has to restore the document and
 * clear that folder when it loads.
 */
package ru.velnorio.airy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** AiryDocuments' read, staging, write and recovery of an interrupted save. */
public class StagingTest extends AppTest {

    @Test
    public void readDescribesAReadableDocumentAndRejectsACallWithoutUri() throws Exception {
        Uri doc = OtherApp.document("d.txt", "D");
        launch();

        JSObject read = data(answer(read(doc.toString())));
        assertEquals(doc.toString(), read.getString("uri"));
        assertEquals("d.txt", read.getString("name"));
        // Robolectric's activity manager grants every uri permission, so writable is not asked here.
        assertTrue(read.has("writable"));
        // No persisted grant was taken on this document, so persisted is false.
        assertFalse(read.getBool("persisted"));
        assertFalse(answer(call("AiryDocuments", "read", new JSObject())).getBool("success"));
        // gone.txt has no file, so OtherApp's openFile throws and the read answers read-failed.
        assertEquals("read-failed", answer(read(OtherApp.uri("gone.txt").toString()))
            .getJSObject("error").getString("code"));
    }

    @Test
    public void appendBuildsOneStagedFileStageCopiesADocumentAndDiscardDeletes() throws Exception {
        Uri doc = OtherApp.document("s.txt", "copied");
        launch();

        String path = append(null, "ab");
        // Appending to a staged path answers with that same path.
        assertEquals(path, append(path, "cd"));
        assertEquals("abcd", text(path));

        String copy = data(answer(call("AiryDocuments", "stage", new JSObject().put("uri", doc.toString()))))
            .getString("path");
        assertEquals("copied", text(copy));

        answer(call("AiryDocuments", "discard", new JSObject().put("path", path)));
        assertFalse(new File(path).exists());
    }

    @Test
    public void writeLeavesExactlyTheStagedBytesOrPutsTheOriginalBack() throws Exception {
        Uri doc = OtherApp.document("w.txt", "a longer original");
        launch();

        String path = append(null, "short");
        assertTrue(answer(write(doc, path)).getBool("success"));
        // The shorter text replaces the longer one entirely, with no tail of the earlier text
        // left.
        assertEquals("short", OtherApp.text(doc));
        assertFalse(new File(path).exists());

        String kept = append(null, "lost");
        // The next open for writing empties w.txt and throws, so the plugin itself has to put
        // "short" back.
        OtherApp.failNextWrite = true;
        JSObject failed = answer(write(doc, kept));
        assertEquals("write-failed", failed.getJSObject("error").getString("code"));
        assertEquals("short", OtherApp.text(doc));
        // On a failed write the staged file is kept with its bytes.
        assertEquals("lost", text(kept));
    }

    @Test
    public void anInterruptedSaveIsPutBackWhenThePluginLoadsAndLoneBackupsAreSwept() throws Exception {
        Uri doc = OtherApp.document("i.txt", "half writ");
        File backups = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backups");
        backups.mkdirs();
        // job.bytes holds the original text and job.pending names the document to restore;
        // lone.bytes has no pending record.
        Files.writeString(new File(backups, "job.bytes").toPath(), "the original");
        Files.writeString(new File(backups, "job.pending").toPath(), doc.toString());
        File lone = new File(backups, "lone.bytes");
        lone.createNewFile();

        launch();

        // lone.bytes disappearing is taken as the sign that recovery has run.
        await(() -> !lone.exists());
        assertEquals("the original", OtherApp.text(doc));
        // Both the restored record and the lone backup are gone.
        assertEquals(0, backups.list().length);
    }

    private PluginCall read(String uri) {
        return call("AiryDocuments", "read", new JSObject().put("uri", uri));
    }

    private PluginCall write(Uri doc, String path) {
        return call("AiryDocuments", "write", new JSObject().put("uri", doc.toString()).put("path", path));
    }

    private static String text(String path) throws Exception {
        return Files.readString(new File(path).toPath());
    }
}
