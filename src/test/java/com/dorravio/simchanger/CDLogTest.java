/*
 * Robolectric tests of CDLog on the app's external documents folder: stamped lines and how many
 * files are kept, uploads under the device serial, what happens without external storage, and the
 * analytics event and anonymous sign-in.
 */
package com.dorravio.simchanger;

import static com.dorravio.simchanger.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Environment;

import com.dorravio.simchanger.utility.Settings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.storage.UploadTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CDLogTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    // CDLog is built once per class loader, which Robolectric keeps across tests: clearFiles and
    // writeLog move it to this test's app, as they do after the folder is emptied.
    private final CDLog log = CDLog.getInstance();
    private final File dir = app().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);

    @Test
    public void writesStampedLinesAndKeepsTheTwelveNewestFiles() throws IOException {
        log.clearFiles();
        dir.mkdirs();
        // Fourteen files left from before, with names that sort below the one writeLog creates.
        for (int i = 0; i < 14; i++) {
            new File(dir, (1000000000 + i) + ".txt").createNewFile();
        }
        // Stamps taken just before and after the writes bound each line's stamp; both use the same
        // fixed-width format, so they compare as strings.
        String before = stamp();
        log.writeLog("tag", "one");
        log.writeLog("tag", "two");
        String after = stamp();

        String[] names = dir.list();
        Arrays.sort(names);
        // 14 old files plus the one writeLog adds make 15; keeping the twelve newest drops
        // 1000000000 to 1000000002, so 1000000003 sorts first and the new file last.
        assertEquals(12, names.length);
        assertEquals("1000000003.txt", names[0]);
        String[] lines = read(new File(dir, names[11])).split("\n");
        assertEquals(2, lines.length);
        for (int i = 0; i < 2; i++) {
            String[] parts = lines[i].split("\t");
            assertTrue(parts[0].matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
            assertTrue(lines[i], before.compareTo(parts[0]) <= 0 && parts[0].compareTo(after) <= 0);
            assertEquals(i == 0 ? "one" : "two", parts[1]);
        }
    }

    @Test
    public void uploadsEveryFileUnderTheSerialThenClears() throws Exception {
        // Sends the storage writes into the temporary folder, where uploaded() looks for them.
        System.setProperty("firebase.storage.dir", storage.getRoot().getPath());
        log.clearFiles();
        log.writeLog("tag", "now");
        // A second log file written by hand, so the folder holds two files to upload.
        Files.write(new File(dir, "1000000000.txt").toPath(), "old\n".getBytes());

        List<UploadTask> tasks = log.sendToFirebase();
        assertEquals(2, tasks.size());
        for (File file : dir.listFiles()) {
            // With no serial stored yet, every copy goes under "unknown".
            assertEquals(read(file), read(uploaded("unknown", file)));
        }
        new Settings(app()).setDeltaSerialNumber("SN7");
        File old = new File(dir, "1000000000.txt");
        // Uploading a single file uses the serial stored just before, with the file name kept.
        assertTrue(log.sendToFirebase(old).isSuccessful());
        assertEquals("old\n", read(uploaded("SN7", old)));

        // After clearing, the folder is empty and the next write starts a new file holding only
        // that line.
        log.clearFiles();
        assertArrayEquals(new String[0], dir.list());
        log.writeLog("tag", "fresh");
        assertEquals(1, dir.list().length);
        assertTrue(read(dir.listFiles()[0]).endsWith("\tfresh\n"));
        assertEquals(1, read(dir.listFiles()[0]).split("\n").length);
    }

    @Test
    public void withoutStorageLinesStayInLogcatAndUploadIsRefused() throws Exception {
        log.clearFiles();
        // With storage unavailable the line is not written to any file, and an instance built now
        // refuses to upload by throwing CDLogException.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        log.writeLog("tag", "lost");
        Constructor<CDLog> start = CDLog.class.getDeclaredConstructor();
        start.setAccessible(true);
        CDLog startedWithoutStorage = start.newInstance();
        assertThrows(CDLog.CDLogException.class, startedWithoutStorage::sendToFirebase);

        // Once storage is back, the next write creates one file with just the new line; the line
        // written meanwhile is not kept.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        log.writeLog("tag", "back");
        assertEquals(1, dir.list().length);
        assertTrue(read(dir.listFiles()[0]).endsWith("\tback\n"));
        assertEquals(1, read(dir.listFiles()[0]).split("\n").length);
    }

    @Test
    public void hubStateEventAndAnonymousSignIn() {
        // The int code is sent as a string parameter next to the description.
        log.log_hubstate_changed(3, "all connected");
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app());
        Bundle params = analytics.getLastEventParams();
        assertEquals("hub_state_code", analytics.getLastEventName());
        assertEquals("3", params.getString("code"));
        assertEquals("all connected", params.getString("description"));
        assertTrue(log.signInAnonymously().isComplete());
    }

    private File uploaded(String serial, File file) {
        // Copies sit under the storage root, then a bucket folder, the app folder, the serial and
        // the log's own file name.
        return new File(storage.getRoot(), "log-bucket.example/cd1_android_app/" + serial + "/" + file.getName());
    }

    private static String stamp() {
        return new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date());
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }
}
