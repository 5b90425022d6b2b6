/*
 * Gives the web layer access to documents outside the app through the Storage Access Framework:
 * picking, reading, writing, sharing and dropping persisted grants. Content reaches a document in
 * two steps: append or stage first puts it in a file held by Staging, then write, create or share
 * takes that path and discards it once it has been used. Writes go through StagedFiles.replace
 * with a backup directory, and on load any interrupted save found there is repaired on the
 * bridge's executor. Incoming intents raise retained "url" and "share" events, and grants from the
 * pickers are persisted so later read and write calls can reuse the URI.
 */
package ru.velnorio.airy;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;
import androidx.core.content.IntentCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Native access to documents outside the app's own storage via the Storage
 * Access Framework.
 */
@CapacitorPlugin(name = "AiryDocuments")
public class DocumentsPlugin extends Plugin {

    /**
     * Log tag, used only by recover, which has no call to report to.
     */
    private static final String TAG = "AiryDocuments";
    /**
     * Mask of the two grant bits this plugin takes and releases; for example, intent flags of READ
     * plus PERSISTABLE reduce to READ alone in persist.
     */
    private static final int GRANT_RW =
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    /**
     * Set in load; every plugin method uses it and assumes load has already run.
     */
    private Staging staging;

    @Override
    public void load() {
        staging = new Staging(getContext());
        staging.listen(getActivity(),
            getBridge().getWebView(), getBridge().getLocalUrl());

        // Files left in the share directory by an earlier session are cleared.
        StagedFiles.clear(new File(getContext().getCacheDir(), "shared"));

        // Saves that were interrupted are restored off the calling thread,
        // after the clear.
        File backups = backups();
        getBridge().execute(() -> recover(backups));
    }

    /**
     * Package-private accessor; it returns null if called before load.
     */
    Staging staging() {
        return staging;
    }

    // Content URIs of our own FileProvider arriving from outside are refused.
    private boolean refused(Uri uri) {
        return Names.refusedIncoming(
            uri.getScheme(), uri.getAuthority(), getContext().getPackageName());
    }

    // Shares are passed on as "files"; an ACTION_VIEW URI is passed on as
    // "url", and for a content: URI the grants carried by the intent are
    // persisted first.
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // A null intent is ignored after the superclass has seen it.
        if (intent == null) return;
        String action = intent.getAction();
        // Both share actions go to shared, whatever the intent's data holds.
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            shared(intent);
            return;
        }
        // Any other action, and a VIEW intent without data, is ignored.
        if (!Intent.ACTION_VIEW.equals(action) || intent.getData() == null) return;
        Uri uri = intent.getData();
        if (refused(uri)) return;
        // Only content: URIs carry grants to persist; other schemes are passed on as they are.
        if ("content".equals(uri.getScheme())) persist(uri, intent.getFlags());
        JSObject ret = new JSObject();
        ret.put("url", uri.toString());
        // The true argument makes Capacitor retain the event until a listener is added, so a URL
        // that arrives before the web layer subscribes is not lost.
        notifyListeners("url", ret, true);
    }

    private void shared(Intent intent) {
        // URIs are collected in arrival order without duplicates: the single extra first, then the
        // list, then the clip data.
        List<Uri> streams = new ArrayList<>();
        // A sender may attach EXTRA_STREAM as one Uri or as a list, so both forms are read.
        Uri single = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri.class);
        if (single != null) {
            streams.add(single);
        }
        ArrayList<Uri> multiple = IntentCompat.getParcelableArrayListExtra(
            intent, Intent.EXTRA_STREAM, Uri.class);
        if (multiple != null) {
            for (Uri uri : multiple) {
                // A URI already taken from the single extra is skipped, so it appears once in the
                // event.
                if (uri != null && !streams.contains(uri)) {
                    streams.add(uri);
                }
            }
        }
        // Shares built with setClipData carry the uris there.
        ClipData clip = intent.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null && !streams.contains(uri)) {
                    streams.add(uri);
                }
            }
        }
        JSArray files = new JSArray();
        for (Uri uri : streams) {
            // Only content: URIs are kept; file: URIs and URIs of this app's own provider are
            // dropped.
            if (!"content".equals(uri.getScheme()) || refused(uri)) continue;
            // The permission of a share is not persisted.
            JSObject file = new JSObject();
            file.put("uri", uri.toString());
            file.put("name", displayName(uri, "document"));
            files.put(file);
        }
        // If every URI was filtered out, no event is sent.
        if (files.length() == 0) {
            return;
        }
        JSObject ret = new JSObject();
        ret.put("files", files);
        // Retained like the url event, so a share that opens the app reaches a listener that
        // subscribes later.
        notifyListeners("share", ret, true);
    }

    @PluginMethod
    public void open(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String[] mimeTypes = mimeTypes(call.getArray("mimeTypes", new JSArray()));
        intent.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
        if (mimeTypes.length > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        // The persistable flag is requested so that opened can take a lasting grant.
        intent.addFlags(GRANT_RW | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            // The string names the @ActivityCallback method below; renaming that method means
            // changing it here too.
            startActivityForResult(call, intent, "opened");
        } catch (ActivityNotFoundException e) {
            call.reject("no document picker on this device", "unavailable");
        }
    }

    @ActivityCallback
    private void opened(PluginCall call, ActivityResult result) {
        Intent data = result.getData();
        // A canceled picker, or one that returns no URI, resolves with canceled: true instead of
        // rejecting.
        if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
            canceled(call);
            return;
        }
        // Opening the document persists its grant, so it can be reopened
        // later without the picker.
        Uri uri = data.getData();
        persist(uri, data.getFlags());
        resolveRead(call, uri);
    }

    @PluginMethod
    public void read(PluginCall call) {
        String uriString = call.getString("uri");
        if (uriString == null) {
            call.reject("uri is required");
            return;
        }
        // A URI whose grant is gone fails inside resolveRead with read-failed.
        resolveRead(call, Uri.parse(uriString));
    }

    @PluginMethod
    public void write(PluginCall call) {
        String uriString = call.getString("uri");
        String path = call.getString("path");
        if (uriString == null || path == null) {
            call.reject("uri and path are required");
            return;
        }
        try {
            // The staged file is discarded only after writeStaged returns, which is why a failed
            // write leaves it in place for a retry.
            writeStaged(Uri.parse(uriString), staging.resolve(path));
            staging.discard(path);
            call.resolve();
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            // The content is still at path on failure.
            call.reject(why(e), "write-failed");
        }
    }

    @PluginMethod
    public void append(PluginCall call) {
        try {
            // A null path is passed through to Staging; the absolute path returned here is what
            // later write, create and share calls send back.
            File file = staging.append(call.getString("path"), call.getString("data", ""));
            JSObject ret = new JSObject();
            ret.put("path", file.getAbsolutePath());
            call.resolve(ret);
        } catch (IOException | IllegalArgumentException e) {
            // String.valueOf turns a null message into "null" instead of throwing.
            call.reject(String.valueOf(e.getMessage()), "stage-failed");
        }
    }

    @PluginMethod
    public void stage(PluginCall call) {
        String uriString = call.getString("uri");
        if (uriString == null) {
            call.reject("uri is required");
            return;
        }
        // openInputStream can return null, which is turned into an IOException; the stream is
        // closed once copyIn has read it.
        try (InputStream in = getContext().getContentResolver().openInputStream(Uri.parse(uriString))) {
            if (in == null) throw new IOException("cannot open " + uriString);
            File file = staging.copyIn(in);
            JSObject ret = new JSObject();
            ret.put("path", file.getAbsolutePath());
            call.resolve(ret);
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            // Reported with the same code as a failed read.
            call.reject(String.valueOf(e.getMessage()), "read-failed");
        }
    }

    @PluginMethod
    public void discard(PluginCall call) {
        String path = call.getString("path");
        // A missing path is a no-op, and the call still resolves.
        if (path != null) staging.discard(path);
        call.resolve();
    }

    @PluginMethod
    public void create(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(call.getString("mime", "application/octet-stream"));
        intent.putExtra(Intent.EXTRA_TITLE, call.getString("name", "document"));
        // Persistable grant flags are asked for so that created can keep the new document's grant.
        intent.addFlags(GRANT_RW | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(call, intent, "created");
        } catch (ActivityNotFoundException e) {
            call.reject("no document picker on this device", "unavailable");
        }
    }

    @ActivityCallback
    private void created(PluginCall call, ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
            // A save abandoned at the picker drops its staged file.
            String stagingPath = call.getString("path");
            if (stagingPath != null) staging.discard(stagingPath);
            canceled(call);
            return;
        }
        Uri uri = data.getData();
        // The grant is persisted before writing, so the URI stays usable after a restart even if
        // the write fails.
        persist(uri, data.getFlags());
        String path = call.getString("path");
        // The staged bytes are written off the calling thread.
        getBridge().execute(() -> {
            try {
                // On failure the staged file is not discarded, unlike in the cancel branch, so the
                // content can still be written with write.
                writeStaged(uri, staging.resolve(path));
                staging.discard(path);
                JSObject ret = new JSObject();
                ret.put("uri", uri.toString());
                // The requested name is the fallback when the provider reports no display name.
                ret.put("name", displayName(uri, call.getString("name", "document")));
                // Reported as writable because the write to this URI has just succeeded.
                ret.put("writable", true);
                call.resolve(ret);
            } catch (IOException | SecurityException | IllegalArgumentException e) {
                call.reject(why(e), "write-failed");
            }
        });
    }

    @PluginMethod
    public void share(PluginCall call) {
        // For example, "a/b.txt" becomes "a_b.txt", while "..", blanks and null become "document".
        String name = Names.safeName(call.getString("name", "document"));
        String path = call.getString("path");
        try {
            // Files stay in this directory after the chooser closes and are removed only by the
            // clear in the next load.
            File dir = new File(getContext().getCacheDir(), "shared");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cache unavailable");
            }
            File file = new File(dir, name);
            File staged = staging.resolve(path);
            // An earlier file of the same name is removed before the staged
            // one is moved into its place.
            if (file.exists() && !file.delete()) throw new IOException("cannot replace " + name);
            // renameTo reports failure by returning false, which is turned into an IOException.
            if (!staged.renameTo(file)) {
                throw new IOException("cannot share " + name);
            }
            // FileProvider throws IllegalArgumentException for a file outside its configured
            // paths, which is reported as share-failed.
            Uri uri = FileProvider.getUriForFile(
                getContext(), Names.ownProvider(getContext().getPackageName()), file);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(call.getString("mime", "application/octet-stream"));
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, null);
            // The read grant is set on the chooser as well as on the send intent, so the target
            // picked in the chooser receives it.
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(chooser);
            // Resolves once the chooser is launched, not when the receiving app finishes.
            call.resolve();
        } catch (IOException | IllegalArgumentException | ActivityNotFoundException e) {
            call.reject(String.valueOf(e.getMessage()), "share-failed");
        } finally {
            // The staged file is discarded on every path.
            if (path != null) staging.discard(path);
        }
    }

    @PluginMethod
    public void release(PluginCall call) {
        String uriString = call.getString("uri");
        if (uriString != null) {
            try {
                // Both bits are released together; persist may have taken only one of them.
                getContext().getContentResolver().releasePersistableUriPermission(
                    Uri.parse(uriString), GRANT_RW);
            } catch (SecurityException ignored) {
                // no persisted grant to release
            }
        }
        // Always resolves, even without a URI or a grant.
        call.resolve();
    }

    private void canceled(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("canceled", true);
        call.resolve(ret);
    }

    // Describes the document and checks that it can still be opened.
    private void resolveRead(PluginCall call, Uri uri) {
        try {
            JSObject ret = new JSObject();
            ret.put("uri", uri.toString());
            ret.put("name", displayName(uri, "document"));
            // writable and persisted are worked out before the open check, and they are dropped if
            // the open fails.
            ret.put("writable", writable(uri));
            ret.put("persisted", persisted(uri, false));
            // The stream is opened only to prove access and is closed again without reading.
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException("cannot open " + uri);
            }
            call.resolve(ret);
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            call.reject(String.valueOf(e.getMessage()), "read-failed");
        }
    }

    private void persist(Uri uri, int flags) {
        // Flags without read or write bits give 0, and then nothing is taken.
        int needed = flags & GRANT_RW;
        if (needed == 0) return;
        try {
            getContext().getContentResolver().takePersistableUriPermission(uri, needed);
        } catch (SecurityException ignored) {
            // grant is not persistable
        }
    }

    // A document is writable if our own provider serves it, or if a write
    // grant is held and, for a document URI, its provider reports that it
    // supports writing.
    private boolean writable(Uri uri) {
        if (ownProvider(uri)) return true;
        // A grant held now, or a persisted write grant, is enough to go on.
        if (getContext().checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                != PackageManager.PERMISSION_GRANTED
                && !persisted(uri, true)) {
            return false;
        }
        // A granted content URI that is not a document URI is taken as writable with no further
        // query.
        if (!DocumentsContract.isDocumentUri(getContext(), uri)) return true;
        try (Cursor cursor = getContext().getContentResolver().query(
            uri, new String[] { DocumentsContract.Document.COLUMN_FLAGS }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // For example, flags that include FLAG_SUPPORTS_WRITE give true, and read-only
                // flags give false.
                return (cursor.getInt(0) & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0;
            }
        } catch (RuntimeException ignored) {
            // the provider cannot be queried; treated as not writable
        }
        // Also reached when the cursor is null or has no rows.
        return false;
    }

    // Whether the URI is served by a provider of this app.
    private boolean ownProvider(Uri uri) {
        String authority = uri.getAuthority();
        if (authority == null) return false;
        ProviderInfo info = getContext().getPackageManager()
            .resolveContentProvider(authority, 0);
        // The authority must resolve to a provider whose package is this app.
        return info != null && getContext().getPackageName().equals(info.packageName);
    }

    private boolean persisted(Uri uri, boolean write) {
        // URIs are compared exactly, so a grant recorded for a differently encoded or tree URI
        // does not match.
        for (UriPermission permission : getContext().getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(uri)
                    && (write ? permission.isWritePermission() : permission.isReadPermission())) {
                return true;
            }
        }
        return false;
    }

    // Falls back to the last path segment, then to the given name; every
    // name goes through the same clean-up.
    private String displayName(Uri uri, String fallback) {
        try (Cursor cursor = getContext().getContentResolver().query(
            uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return Names.safeName(cursor.getString(0));
            }
        } catch (RuntimeException ignored) {
            // the provider has no name; the URI segment below is the fallback
        }
        String segment = uri.getLastPathSegment();
        // When the path has no segments the caller's fallback is used, for example "document" from
        // shared.
        return Names.safeName(segment != null ? segment : fallback);
    }

    private void writeStaged(Uri uri, File source) throws IOException {
        // The URI is passed as a string, the same string recover later parses back; the Target
        // lets StagedFiles read the current content and open a truncating sink.
        StagedFiles.replace(backups(), source, uri.toString(), new StagedFiles.Target() {
            @Override
            public InputStream original() throws IOException {
                // A null stream is turned into an IOException so the failure reaches the caller.
                InputStream in = getContext().getContentResolver().openInputStream(uri);
                if (in == null) {
                    throw new IOException("cannot read " + uri);
                }
                return in;
            }

            @Override
            public StagedFiles.Sink overwrite() throws IOException {
                return sinkFor(uri);
            }
        });
    }

    // Backups of documents being overwritten, kept to recover from an
    // interrupted save.
    private File backups() {
        // load and writeStaged must resolve this same path, or interrupted saves would never be
        // found.
        return new File(getContext().getCacheDir(), "backups");
    }

    private void recover(File backups) {
        // If the directory cannot be created there is nothing to recover.
        if (!backups.isDirectory() && !backups.mkdirs()) return;
        for (StagedFiles.Interrupted job : StagedFiles.interrupted(backups)) {
            Uri uri = Uri.parse(job.uri);
            try {
                // The sink is opened only if repair asks for it, through the same sinkFor used for
                // normal writes.
                StagedFiles.repair(job, () -> sinkFor(uri));
                Log.i(TAG, "restored " + job.uri + " after an interrupted save");
            } catch (IOException | SecurityException | IllegalArgumentException e) {
                // No caller to report to; the failure is only logged.
                Log.w(TAG, "cannot restore " + job.uri + " after an interrupted save: "
                    + e.getMessage());
            }
        }
        // Runs after every job has been tried, whether its repair succeeded or not.
        StagedFiles.sweep(backups);
    }

    private StagedFiles.Sink sinkFor(Uri uri) throws IOException {
        ContentResolver resolver = getContext().getContentResolver();
        ParcelFileDescriptor fd;
        try {
            // "wt" opens for writing with truncation; a provider that rejects that mode is tried
            // again with "rwt", and errors from that second open propagate.
            fd = resolver.openFileDescriptor(uri, "wt");
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            fd = resolver.openFileDescriptor(uri, "rwt");
        }
        if (fd == null) throw new IOException("cannot write " + uri);
        FileOutputStream out = new FileOutputStream(fd.getFileDescriptor());
        // A final copy of fd is needed for the anonymous class, because fd may be reassigned in
        // the catch.
        ParcelFileDescriptor descriptor = fd;
        return new StagedFiles.Sink() {
            @Override
            public OutputStream stream() {
                return out;
            }
            @Override
            public void sync() throws IOException {
                // Forces the written bytes to the storage device before the sink is closed.
                out.getFD().sync();
            }
            @Override
            public void checkError() throws IOException {
                // Raises any error the remote side reported on the descriptor.
                descriptor.checkError();
            }
            @Override
            public void close() throws IOException {
                // The descriptor is closed even if closing the stream throws.
                try {
                    out.close();
                } finally {
                    descriptor.close();
                }
            }
        };
    }

    // Failures to put the original back arrive as suppressed exceptions and
    // are reported too.
    private static String why(Throwable e) {
        // For example, "disk full" with one suppressed "denied" gives "disk full; put back failed:
        // denied".
        StringBuilder reason = new StringBuilder(String.valueOf(e.getMessage()));
        for (Throwable suppressed : e.getSuppressed()) {
            reason.append("; put back failed: ").append(suppressed.getMessage());
        }
        return reason.toString();
    }

    private static String[] mimeTypes(JSArray array) {
        try {
            String[] values = new String[array.length()];
            for (int i = 0; i < array.length(); i++) values[i] = array.getString(i);
            return values.length > 0 ? values : new String[] { "*/*" };
        } catch (JSONException e) {
            return new String[] { "*/*" };
        }
    }
}
