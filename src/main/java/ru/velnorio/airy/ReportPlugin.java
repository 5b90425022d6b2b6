package ru.velnorio.airy;

import android.content.pm.ApplicationInfo;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Posts a report to the app's own server, and to nothing else.
 */
@CapacitorPlugin(name = "AiryReport")
public class ReportPlugin extends Plugin {

    /** The most a request body or an answer may hold. */
    private static final int BODY_MAX = 128 * 1024;
    /**
     * 15 seconds for connecting and, separately, for each read.
     */
    private static final int TIMEOUT_MS = 15_000;

    /** A file that, in debuggable builds, names another base for the report endpoints. */
    private static final String DEBUG_BASE_FILE = "e2e-report-base";

    @PluginMethod
    public void post(PluginCall call) {
        // A missing url becomes "", which fails to parse and is rejected as not-allowed.
        String url = call.getString("url", "");
        String body = call.getString("body", "");
        String contentType = call.getString("contentType", "text/plain");

        final URL target;
        try {
            target = new URL(url);
        } catch (MalformedURLException e) {
            call.reject("not a URL", "not-allowed");
            return;
        }

        // Both checks run before anything is sent. The cap counts UTF-8 bytes: 128 * 1024 =
        // 131072.
        if (!isReportTarget(target) || overTheCap(body)) {
            call.reject("not a report this app sends", "not-allowed");
            return;
        }

        // The checks above apply to target. Only the debug override can change where the request
        // goes.
        final URL destination = whereItConnects(target);

        // The request is sent on the bridge's worker thread.
        getBridge().execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) destination.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestProperty("content-type", contentType);

                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }

                int status = connection.getResponseCode();
                // Statuses from 400 read the error stream. Either stream may be null, which read
                // turns into "".
                String answer = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());

                JSObject result = new JSObject();
                result.put("status", status);
                result.put("body", answer);
                String answered = connection.getContentType();
                result.put("contentType", answered == null ? "" : answered);
                // A 4xx or 5xx answer still resolves with its status. Only I/O failures, an
                // oversized answer among them, reject.
                call.resolve(result);
            } catch (IOException | RuntimeException failed) {
                call.reject(String.valueOf(failed.getMessage()), "send-failed");
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * In debuggable builds, a base URL written to {@link #DEBUG_BASE_FILE} takes
     * the place of the server and its "/api" prefix. Release builds, or a missing,
     * empty or malformed file, leave the target as it is.
     */
    private URL whereItConnects(URL target) {
        // Release builds never read the file.
        if ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return target;
        }

        File baseFile = new File(getContext().getFilesDir(), DEBUG_BASE_FILE);

        try {
            String origin = new String(Files.readAllBytes(baseFile.toPath()), StandardCharsets.UTF_8).trim();

            while (origin.endsWith("/")) origin = origin.substring(0, origin.length() - 1);
            // An empty file leaves the real target.
            if (origin.isEmpty()) return target;

            return new URL(origin + target.getPath().substring("/api".length()));
        } catch (IOException e) {
            // A missing file and a malformed base both land here, since MalformedURLException is
            // an IOException.
            return target;
        }
    }

    /**
     * Whether the URL is one of the server's report endpoints over HTTPS.
     */
    static boolean isReportTarget(URL url) {
        // Port -1 means none was given, and an explicit 443 is the same endpoint. Paths must match
        // exactly, so a trailing slash is refused.
        return "https".equals(url.getProtocol())
            && "reports.example".equals(url.getHost())
            && (url.getPort() == -1 || url.getPort() == 443)
            && ("/api/crash".equals(url.getPath())
                || "/api/requests".equals(url.getPath())
                || "/api/reports".equals(url.getPath()));
    }

    /**
     * Counting chars instead would undercount multi-byte text.
     */
    static boolean overTheCap(String body) {
        return body.getBytes(StandardCharsets.UTF_8).length > BODY_MAX;
    }

    static String read(InputStream stream) throws IOException {
        if (stream == null) return "";

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        try (stream) {
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // An answer past the cap is refused rather than kept.
                if (out.size() > BODY_MAX) throw new IOException("answer larger than the cap");
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
