/*
 * Checks how the app gathers diagnostic logs into a zip and offers to send it. The paths covered
 * are the main screen's send-logs item, an uncaught exception, and CollectLogTask run directly,
 * including a folder that can't be made. offeredLogs reads the chooser the application started and
 * the ACTION_SEND inside it. checkZip opens the zip, checks its entry names, the log's second line
 * and the system properties, and checks that the zip is the only file left in its folder.
 * AppAfterAnotherHandler installs its own default handler before LSDApp.onCreate, so the crash
 * test can see whether the app passes an exception on to that handler.
 */
package com.ralvetia.android.apps.looksee.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ralvetia.android.apps.looksee.TestFrames;
import com.ralvetia.android.apps.looksee.common.LookSeeConstants;
import com.ralvetia.android.lib.util.CollectLogTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    /** The app, started where another crash handler was installed before it. */
    public static class AppAfterAnotherHandler extends LSDApp {
        /**
         * Set by the earlier handler when the app hands an exception on. It is static so the test
         * can read it from outside the application instance Robolectric creates.
         */
        static Throwable sHandedOn;

        @Override
        public void onCreate() {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    sHandedOn = ex;
                }
            });
            // super.onCreate runs after the handler is installed, so LSDApp finds this handler
            // already in place.
            super.onCreate();
        }
    }

    @Before
    public void setUp() {
        TestFrames.clearAppDir();
    }

    /** The chooser the app offered, and the zip it carries. */
    private static Intent offeredLogs() throws Exception {
        // The chooser is started from the application rather than an activity, so it is read from
        // the application's shadow.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        File zip = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The zip is expected directly inside the log folder.
        assertEquals(LookSeeConstants.LOG_DIR, zip.getParentFile());
        // The menu and crash paths are expected to collect the log with no extra arguments, so the
        // log should end with just "-d".
        checkZip(zip, "");
        return send;
    }

    private static void checkZip(File zip, String logcatArgument) throws Exception {
        ZipFile file = new ZipFile(zip);
        List<String> names = new ArrayList<String>();
        for (ZipEntry e : Collections.list(file.entries())) {
            names.add(e.getName());
        }
        assertTrue(names.containsAll(Arrays.asList("log", "app.version", "kernel.version", "system.properties", "ps.output")));
        BufferedReader reader = new BufferedReader(new InputStreamReader(file.getInputStream(file.getEntry("log"))));
        // The first line of the log entry is skipped; only the second line is compared below.
        reader.readLine();
        String log = reader.readLine();
        // The getprop stand-in's properties, made from this machine's own facts.
        reader = new BufferedReader(new InputStreamReader(file.getInputStream(file.getEntry("system.properties"))));
        List<String> props = new ArrayList<String>();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            props.add(line);
        }
        file.close();
        // The properties must include the kernel name and release, equal to this JVM's os.name and
        // os.version.
        assertTrue(props.toString(), props.containsAll(Arrays.asList("ro.kernel.name=" + System.getProperty("os.name"),
                "ro.kernel.release=" + System.getProperty("os.version"))));
        // The logcat stand-in names the arguments it was run with.
        assertTrue(log, log.endsWith(("-d " + logcatArgument).trim()));
        // Only the zip stays in the folder.
        assertEquals(1, zip.getParentFile().list().length);
    }

    @Test
    public void sendLogsFromTheMenu() throws Exception {
        LSDMain main = Robolectric.buildActivity(LSDMain.class).setup().get();
        assertTrue(TestFrames.selectMenuItem(main, R.id.send_logs));
        // A log sent from the menu carries no email address.
        assertNull(offeredLogs().getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    @Config(application = AppAfterAnotherHandler.class)
    public void crashIsReportedThenHandedOn() throws Exception {
        RuntimeException crash = new RuntimeException("boom", new IllegalStateException("cause"));
        // Calls the installed default handler directly with a crash that has a cause, as though it
        // had gone uncaught on this thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        Intent send = offeredLogs();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.email_crash_log),
                send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The analytics tracker is expected to record an exception event naming the crash's class.
        assertTrue(GoogleAnalyticsTracker.getInstance().getHits().contains("event:app/exception/java.lang.RuntimeException/0"));
        // assertSame shows that the very same exception object reached the earlier handler.
        assertSame(crash, AppAfterAnotherHandler.sHandedOn);
    }

    @Test
    public void collectLogTaskReturnsTheZipOrReportsTheError() throws Exception {
        final List<String> steps = new ArrayList<String>();
        final List<Throwable> errors = new ArrayList<Throwable>();
        CollectLogTask task = new CollectLogTask(RuntimeEnvironment.getApplication(), LookSeeConstants.LOG_DIR) {
            @Override
            protected void onProgressUpdate(String... values) {
                steps.add(values[0]);
            }
        };
        task.execute(new ArrayList<String>(Arrays.asList("-v", "brief")));
        // get waits for the background result. The main looper is then idled so the progress
        // updates posted to it reach steps before steps is read.
        File zip = task.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The arguments given to execute are passed on, so the log is expected to end with "-d -v
        // brief".
        checkZip(zip, "-v brief");
        assertTrue(steps.contains("Make zip file..."));

        // A folder that can't be made, under a plain file.
        File blocker = new File(LookSeeConstants.APP_DIR, "blocker");
        blocker.createNewFile();
        task = new CollectLogTask(RuntimeEnvironment.getApplication(), new File(blocker, "log")) {
            @Override
            protected void onException(Throwable error) {
                errors.add(error);
            }
        };
        task.execute(new ArrayList<String>());
        // When the folder can't be made, get returns null and onException is called exactly once.
        assertNull(task.get());
        assertEquals(1, errors.size());
    }
}
