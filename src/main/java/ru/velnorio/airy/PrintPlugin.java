package ru.velnorio.airy;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;

/**
 * Prints a staged document.
 *
 * <p>A hidden {@link WebView} loads the staged print view and hands its page
 * to the system print service.
 */
@CapacitorPlugin(name = "AiryPrint")
public class PrintPlugin extends Plugin {

    /**
     * Every field below is touched only on this handler's looper: start, the WebView callbacks and
     * the timeout all run there.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The view and the renamed file of the print in progress, or null when there is none.
     */
    private WebView printing;
    private File printed;

    @PluginMethod
    public void print(PluginCall call) {
        final File html;
        try {
            File staged = documents().staging().resolve(call.getString("path"));

            // The WebView loads the staged file as a web page only under an
            // .html name.
            html = new File(staged.getPath() + ".html");

            // After the rename the staged path no longer names a file, so resolve refuses a second
            // print of the same path.
            if (!staged.renameTo(html)) {
                throw new IOException("cannot stage the print view");
            }
        } catch (IOException | RuntimeException e) {
            // getMessage may be null. A null or outside path reaches here as an IOException from
            // resolve.
            call.reject(String.valueOf(e.getMessage()), "print-failed");
            return;
        }

        String name = call.getString("name", "Airy");

        // A WebView has to be created and used on the main thread.
        main.post(() -> start(call, html, name));
    }

    private DocumentsPlugin documents() {
        return (DocumentsPlugin) getBridge().getPlugin("AiryDocuments").getInstance();
    }

    private void start(PluginCall call, File printed, String name) {
        // One print at a time: a new one releases whatever the previous one
        // still holds.
        finish();

        WebView view = new WebView(getActivity());

        this.printing = view;
        this.printed = printed;

        WebSettings settings = view.getSettings();

        // The staged page runs no script and fetches nothing from the network. Only file access
        // stays on.
        settings.setJavaScriptEnabled(false);
        settings.setBlockNetworkLoads(true);
        settings.setAllowContentAccess(false);

        // The print view is loaded from a file:// URL.
        settings.setAllowFileAccess(true);

        // The load settles once: either the page finishes or the timeout fires.
        final boolean[] settled = { false };

        // This and onPageFinished both run on the main looper, so the flag needs no locking.
        // Whichever runs second returns at once.
        final Runnable timeout = () -> {
            if (settled[0]) return;
            settled[0] = true;

            // A newer print may have replaced this view, and finishing then would destroy that one
            // instead.
            if (printing == view) finish();

            call.reject("the print view did not load", "print-timeout");
        };

        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Navigation away from the print view is never followed.
                return true;
            }

            @Override
            public void onPageFinished(WebView page, String url) {
                if (settled[0]) return;
                settled[0] = true;

                // The timeout would return early anyway. Removing it just drops the pending
                // callback.
                main.removeCallbacks(timeout);

                try {
                    PrintManager manager = (PrintManager) getActivity()
                        .getSystemService(Context.PRINT_SERVICE);

                    // Releases the view and its file once the print service is done.
                    PrintDocumentAdapter adapter = new Finishing(
                        page.createPrintDocumentAdapter(name),
                        () -> {
                            if (printing == view) finish();
                        }
                    );

                    manager.print(name, adapter, new PrintAttributes.Builder().build());
                    // This resolves once the print dialog is handed the document, not when
                    // printing ends. The view and its file stay until the adapter's onFinish.
                    call.resolve();
                } catch (RuntimeException e) {
                    if (printing == view) finish();

                    call.reject(String.valueOf(e.getMessage()), "print-failed");
                }
            }
        });

        // A load that never finishes is given up after the timeout.
        main.postDelayed(timeout, LOAD_TIMEOUT_MS);

        view.loadUrl(Uri.fromFile(printed).toString());
    }

    /** Releases the WebView and the staged file the view was showing. */
    private void finish() {
        // A second call does nothing more, since both fields are null after the first.
        if (printing != null) printing.destroy();

        printing = null;

        // This deletes the renamed .html file. The staged name was already given up in print.
        if (printed != null) printed.delete();

        printed = null;
    }

    @Override
    protected void handleOnDestroy() {
        // This releases a print still in progress when the plugin goes away.
        finish();
        super.handleOnDestroy();
    }

    /**
     * The page has 20 seconds to finish loading.
     */
    private static final long LOAD_TIMEOUT_MS = 20_000L;

    /**
     * Passes everything to the WebView's adapter and runs a callback once the
     * print service has finished with the document.
     */
    private static final class Finishing extends PrintDocumentAdapter {

        private final PrintDocumentAdapter inner;
        private final Runnable done;

        Finishing(PrintDocumentAdapter inner, Runnable done) {
            this.inner = inner;
            this.done = done;
        }

        @Override
        public void onStart() {
            inner.onStart();
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
            inner.onLayout(oldAttributes, newAttributes, signal, callback, extras);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal signal, WriteResultCallback callback) {
            inner.onWrite(pages, destination, signal, callback);
        }

        @Override
        public void onFinish() {
            inner.onFinish();
            // The inner adapter finishes first, so the WebView is not destroyed while its adapter
            // still uses it.
            done.run();
        }
    }
}
