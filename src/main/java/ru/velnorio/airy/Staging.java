/*
 * Connects a web page to the app's staged-file storage. After listen registers a listener limited
 * to the app's origin, string messages either name the label for the next binary payload or ask
 * for a content URI's bytes, and array-buffer messages are appended under that label. All file and
 * provider work runs on one background thread, and every reply is posted back on the UI thread.
 * The appendTo field is shared between consecutive messages, so an append: string must come before
 * each buffer. The remaining methods hand native callers the same StagedFiles instance.
 */
package ru.velnorio.airy;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Native side of the byte channel. Registers the AiryBytes listener, routes appends
 * through {@link StagedFiles} on a background thread, and reads content-URIs back into
 * the page when the web side asks.
 */
final class Staging {

    static final String CHANNEL = "AiryBytes";
    private static final String APPEND = "append:";
    private static final String READ = "read:";

    final StagedFiles files;

    private final Context context;
    /**
     * A single thread runs reads and appends in submission order, so buffers sent one after
     * another are written in the order they arrived.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    // Arraybuffer messages carry no label, so the previous string message is the label for
    // the one that follows.
    private String appendTo;

    Staging(Context context) {
        this.context = context;
        files = new StagedFiles(new File(context.getCacheDir(), "staged"));
    }

    /** Register the listener. Does nothing where the WebView lacks the required features. */
    void listen(Activity activity, WebView webView, String appUrl) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER)) {
            return;
        }
        Uri app = Uri.parse(appUrl);
        // Keeps only scheme, host and port, dropping any path or query; the port is added only
        // when the URL states one, since getPort returns -1 otherwise.
        String origin = app.getScheme() + "://" + app.getHost()
                + (app.getPort() != -1 ? ":" + app.getPort() : "");
        WebViewCompat.addWebMessageListener(webView, CHANNEL, Collections.singleton(origin),
                (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                    // Messages from subframes get an empty reply and never touch files or
                    // appendTo.
                    if (!isMainFrame) {
                        replyProxy.postMessage("");
                        return;
                    }
                    if (message.getType() == WebMessageCompat.TYPE_STRING) {
                        String data = message.getData();
                        if (data != null && data.startsWith(APPEND)) {
                            // Only records the label; a second append: before any buffer replaces
                            // the first.
                            appendTo = data.substring(APPEND.length());
                            replyProxy.postMessage("ok");
                        } else if (data != null && data.startsWith(READ)) {
                            Uri picked = Uri.parse(data.substring(READ.length()));
                            // The read runs off the listener thread, and an empty string is the
                            // reply when readWhole returns null.
                            io.execute(() -> {
                                byte[] whole = readWhole(picked);
                                activity.runOnUiThread(() -> {
                                    if (whole != null) replyProxy.postMessage(whole);
                                    else replyProxy.postMessage("");
                                });
                            });
                        } else {
                            replyProxy.postMessage("");
                        }
                    } else if (message.getType() == WebMessageCompat.TYPE_ARRAY_BUFFER) {
                        byte[] bytes = message.getArrayBuffer();
                        // The label is taken and cleared together so each label is used by one
                        // buffer only; a buffer with no preceding append: passes null on to
                        // files.append.
                        String label = appendTo;
                        appendTo = null;
                        io.execute(() -> {
                            // An empty path is what the page receives when the append throws
                            // IOException.
                            String path = "";
                            try {
                                path = files.append(label, bytes).getAbsolutePath();
                            } catch (IOException ignored) {
                            }
                            String reported = path;
                            activity.runOnUiThread(() -> replyProxy.postMessage(reported));
                        });
                    } else {
                        replyProxy.postMessage("");
                    }
                });
    }

    /**
     * Read a document into memory. Bounded by the staging cap against the VM heap.
     * Null means absent, unreadable, or over the bound.
     */
    private byte[] readWhole(Uri uri) {
        // The cap is recomputed from the current maximum heap on every read.
        long cap = StagedFiles.readCap(Runtime.getRuntime().maxMemory());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // A null stream from the resolver is reported the same way as a read failure.
            return in == null ? null : StagedFiles.readWhole(in, declaredSize(uri), cap);
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The provider's declared size, or -1 when unknown. */
    private long declaredSize(Uri uri) {
        try (Cursor cursor = context.getContentResolver()
                .query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            // A null cursor, an empty result or a null SIZE column all fall through to -1, as does
            // any runtime exception from the provider.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (RuntimeException ignored) {
        }
        return -1;
    }

    File resolve(String label) throws IOException {
        return files.resolve(label);
    }

    File append(String label, String base64) throws IOException {
        // Malformed base64 makes Base64.decode throw IllegalArgumentException rather than
        // IOException.
        return files.append(label, Base64.decode(base64, Base64.DEFAULT));
    }

    File copyIn(InputStream source) throws IOException {
        return files.copyIn(source);
    }

    void discard(String label) {
        files.discard(label);
    }
}
