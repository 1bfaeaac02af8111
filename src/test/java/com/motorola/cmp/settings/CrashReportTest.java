/*
 * Checks that an uncaught exception on a thread of the app starts CrashReportService, which
 * uploads a report to the stub ReportService, and that the exception still reaches the platform's
 * handler. crash opens the library screen, where the crash handler is installed, before crashing a
 * thread. The report count is read before the crash so that only later reports are looked at. With
 * "Send error reports" switched off the service is not started.
 */
package com.motorola.cmp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.motorola.cmp.R;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.service.CrashReportService;

import host.stubs.ReportService;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A crash on any thread of the app is reported to the report service, where the settings allow. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1400dp")
public class CrashReportTest {

    @Rule
    public final Host host = new Host();

    /**
     * A single instance, so assertSame can tell this crash from any other exception.
     */
    private final IllegalStateException mCrash = new IllegalStateException("the test's crash");

    private String text(int id) {
        return host.current().getString(id);
    }

    /** Opens the library (the screen that installs the app's crash handler) and crashes a thread. */
    private void crash() throws InterruptedException {
        host.click(text(R.string.music_library));
        host.follow();
        Thread t = new Thread(() -> {
            throw mCrash;
        });
        t.start();
        // Joining ensures the exception has been thrown before pump is expected to surface it as
        // an AssertionError whose cause is this crash.
        t.join();
        try {
            host.pump();
            // fail also throws an AssertionError, but its cause is null, so the assertSame below
            // fails with that message.
            fail("the crash did not reach the platform's handler");
        } catch (AssertionError e) {
            assertSame(mCrash, e.getCause());
        }
    }

    @Test
    public void aCrashIsReportedAndPassedOnToThePlatform() throws InterruptedException {
        host.launch();
        host.click(text(R.string.eula_accept));
        int before = ReportService.reports().size();
        crash();
        assertNotNull(host.service(CrashReportService.class));
        // the upload runs on the service's own thread; the app's process is gone, so nothing is pumped
        for (long end = System.currentTimeMillis() + 20000; ReportService.reports().size() == before; Thread.sleep(50)) {
            assertTrue("no report came", System.currentTimeMillis() < end);
        }
        // Index before is the first report added after the crash.
        Map<String, String> report = ReportService.reports().get(before);
        // The subject is built as "[android-error] (version) message".
        assertEquals("[android-error] (1.0) the test's crash", report.get("subject"));
        assertEquals("9100", report.get("device"));
        assertTrue(report.get("errMsg"), report.get("errMsg").startsWith("java.lang.IllegalStateException: the test's crash"));
    }

    @Test
    public void noReportIsSentWhenTheSettingIsOff() throws InterruptedException {
        host.launch();
        host.click(text(R.string.eula_accept));
        shadowOf(host.current()).clickMenuItem(R.id.menu_settings);
        host.follow();
        // Clicking the entry by its title turns the setting off.
        host.click("Send error reports");
        host.back();
        crash();
        // A null service means the crash did not start it.
        assertNull(host.service(CrashReportService.class));
    }
}
