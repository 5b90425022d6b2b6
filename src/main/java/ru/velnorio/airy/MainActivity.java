/*
 * Starts the Capacitor bridge with the splash screen and this app's four plugins. The plugins are
 * registered before super.onCreate, which builds the bridge with them, and WebView debugging is
 * then turned on only for debuggable builds.
 */
package ru.velnorio.airy;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SplashScreen.installSplashScreen(this);
        registerPlugin(DocumentsPlugin.class);
        registerPlugin(AppPlugin.class);
        registerPlugin(PrintPlugin.class);
        registerPlugin(ReportPlugin.class);
        super.onCreate(savedInstanceState);
        // WebView debugging follows the installed app's debuggable flag.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }
}
