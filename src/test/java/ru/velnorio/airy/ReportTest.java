/*
 * Before each test this starts a ReportServer on a free local port and marks the app debuggable.
 * It also writes the server's address into e2e-report-base in the files folder, which a debuggable
 * app reads to send its report traffic there. One test posts through the plugin and checks both
 * the answer and the file the server kept. Other tests call ReportPlugin's static checks directly,
 * and the last clears the debuggable flag and checks through reflection that the address is then
 * left unchanged.
 */
package ru.velnorio.airy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import ru.velnorio.airy.stubs.ReportServer;

/** AiryReport: reports reach the report server's stand-in, and nothing else is sent. */
public class ReportTest extends AppTest {

    private static final String CRASH = "https://reports.example/api/crash";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ReportServer server;
    private File reports;

    /** A debuggable app whose base file points at the stand-in on this machine. */
    @Before
    public void server() throws IOException {
        reports = temp.newFolder("reports");
        // Port 0 lets the system pick a free port; port() gives the one chosen.
        server = new ReportServer(0, reports);
        ApplicationInfo app = RuntimeEnvironment.getApplication().getApplicationInfo();
        app.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Files.writeString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "e2e-report-base").toPath(),
            "http://127.0.0.1:" + server.port() + "/\n");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aReportReachesTheServerAndItsAnswerComesBack() throws Exception {
        launch();

        JSObject answer = data(answer(post(CRASH, "boom")));

        // The body "boom" is 4 bytes, which the server reports back; the status, body and content
        // type all come from its answer.
        assertEquals(201, answer.getInt("status"));
        assertEquals("kept 1-crash.txt: 4 bytes of text/plain", answer.getString("body"));
        assertEquals("text/plain; charset=utf-8", answer.getString("contentType"));
        assertEquals("Content-Type: text/plain\n\nboom",
            Files.readString(new File(reports, "1-crash.txt").toPath()));
    }

    @Test
    public void onlyTheServersReportEndpointsAreTargets() throws Exception {
        assertTrue(ReportPlugin.isReportTarget(new URL(CRASH)));
        assertTrue(ReportPlugin.isReportTarget(new URL("https://reports.example:443/api/requests")));
        assertTrue(ReportPlugin.isReportTarget(new URL("https://reports.example/api/reports")));
        // Refused targets: plain http, another host, a port other than 443, a trailing slash, and
        // a path not on the list.
        assertFalse(ReportPlugin.isReportTarget(new URL("http://reports.example/api/crash")));
        assertFalse(ReportPlugin.isReportTarget(new URL("https://reports.example.org/api/crash")));
        assertFalse(ReportPlugin.isReportTarget(new URL("https://reports.example:8443/api/crash")));
        assertFalse(ReportPlugin.isReportTarget(new URL("https://reports.example/api/crash/")));
        assertFalse(ReportPlugin.isReportTarget(new URL("https://reports.example/api/other")));
    }

    @Test
    public void bodiesAndAnswersKeepToTheCapInBytes() throws IOException {
        // é is two bytes in UTF-8, so 65536 of them make 131072 bytes, exactly 128 KiB and not
        // over the cap; one more é is over.
        assertFalse(ReportPlugin.overTheCap("é".repeat(64 * 1024)));
        assertTrue(ReportPlugin.overTheCap("é".repeat(64 * 1024 + 1)));
        // read allows the same 128 KiB from a stream and throws on one byte beyond it.
        assertEquals(128 * 1024, ReportPlugin.read(new ByteArrayInputStream(new byte[128 * 1024])).length());
        assertThrows(IOException.class, () -> ReportPlugin.read(new ByteArrayInputStream(new byte[128 * 1024 + 1])));
    }

    @Test
    public void aNonUrlARefusedTargetOrAnOversizedBodyIsRejectedBeforeAnythingIsSent() throws Exception {
        launch();

        for (PluginCall post : new PluginCall[] { post("reports", "x"),
                post("https://reports.example/api/other", "x"), post(CRASH, "x".repeat(128 * 1024 + 1)) }) {
            assertEquals("not-allowed", answer(post).getJSObject("error").getString("code"));
        }
        // The server kept no file, so none of the three was sent.
        assertEquals(0, reports.list().length);
    }

    @Test
    public void anAppThatIsNotDebuggableIgnoresTheBaseFile() throws Exception {
        RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        launch();
        Method where = ReportPlugin.class.getDeclaredMethod("whereItConnects", URL.class);
        where.setAccessible(true);
        URL target = new URL(CRASH);

        // assertSame shows the very URL passed in comes back, with no base applied.
        assertSame(target, where.invoke(bridge.getPlugin("AiryReport").getInstance(), target));
    }

    private PluginCall post(String url, String body) {
        return call("AiryReport", "post",
            new JSObject().put("url", url).put("body", body).put("contentType", "text/plain"));
    }
}
