/*
 * Checks two helpers from other packages under Robolectric. PianoMacKeeper.isAppOnForeground is
 * tested against a shadowed list of running processes. FileUtils.getFileContent is tested by
 * reading one temporary file both by path and as a stream.
 */
package com.ralverio.magiczither;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.jalritec.blepiano.PianoMacKeeper;
import com.welranix.piano.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void appIsOnForegroundOnlyWhileItsProcessIsForeground() throws Exception {
        MagicZither_Android app = AppTestSupport.startApp().get();
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[0]);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(manager).setProcesses(Collections.singletonList(process));
        // The process name equals the package name, so between the two calls only the importance
        // changes, and it alone decides the result.
        assertTrue(PianoMacKeeper.isAppOnForeground(app));
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        assertFalse(PianoMacKeeper.isAppOnForeground(app));
    }

    @Test
    public void fileContentIsLinesSplitOnSpacesAndAMissingPathIsNull() throws Exception {
        File file = File.createTempFile("firmware", ".txt");
        // Tracing this content gives three lines. The blank middle line gives [""]. The double
        // space gives an empty token between C1 and D2, so the split is on each single space. The
        // trailing newline adds no fourth entry. Keys count lines from 0.
        Files.write(file.toPath(), "0A 0B\n\nC1  D2\n".getBytes(StandardCharsets.UTF_8));
        HashMap<Integer, String[]> fromPath = FileUtils.getFileContent(file.getPath());
        assertEquals(3, fromPath.size());
        assertArrayEquals(new String[] {"0A", "0B"}, fromPath.get(0));
        assertArrayEquals(new String[] {""}, fromPath.get(1));
        assertArrayEquals(new String[] {"C1", "", "D2"}, fromPath.get(2));
        // The stream overload must split the same bytes into the same lines as the path overload.
        HashMap<Integer, String[]> fromStream = FileUtils.getFileContent(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
        assertArrayEquals(fromPath.get(2), fromStream.get(2));
        assertEquals(3, fromStream.size());
        // A path that does not exist gives null, not an empty map.
        assertNull(FileUtils.getFileContent(file.getPath() + ".missing"));
    }
}
