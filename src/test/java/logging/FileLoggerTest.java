/*
 * Checks the file logger against the app's real external cache directory. It seeds the AMLogs
 * folder with a dated log from long ago and an unrelated file, initializes the engine, and logs
 * one sent socket message. It then waits for today's log to hold that message and checks that the
 * old dated log is gone while the other file stays.
 */
package logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import support.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {

    @Test
    public void fileLoggerWritesTodaysFileAndCleansOldOnes() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "AMLogs");
        dir.mkdirs();
        File old = new File(dir, "am_2001-01-01.log");
        Files.writeString(old.toPath(), "old\n");
        File other = new File(dir, "notes.txt");
        Files.writeString(other.toPath(), "keep\n");

        TestEnv.init();
        JsonObject message = new JsonObject();
        message.addProperty("Channel", "meeting/chat");
        FileLogger.getInstance().logWsMessage(message, true);
        // The name follows the same am_<yyyy-MM-dd>.log pattern as the seeded file, using the
        // local date when the test runs.
        File today = new File(dir, "am_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
        // The line may appear after logWsMessage returns, so the file is polled. read gives an
        // empty string while the file is missing or unreadable, which keeps the condition false
        // instead of throwing.
        TestEnv.await(() -> today.exists() && read(today).contains("ws::send"));

        assertTrue(read(today).contains("[android-sdk] info"));
        assertFalse(old.exists());
        assertTrue(other.exists());
    }

    private static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (Exception e) {
            return "";
        }
    }
}
