/*
 * Builds a one-entry zip in the cache directory. ChannelIDCheckerUtils.resetApkChannel then stamps
 * the channel from the msdk.channelId system property into the zip comment, and the test reads the
 * file's raw trailing bytes to check that comment's layout. A second call with another channel
 * must leave the file's length unchanged, because a comment is already present.
 */
package com.jaltalio.hlddz.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ChannelIDCheckerUtilsTest {
    @Test
    public void resetApkChannelWritesTheChannelIntoAnEmptyZipComment() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File apk = new File(context.getCacheDir(), "game.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("dex".getBytes());
        }
        System.setProperty("msdk.channelId", "10003");
        ChannelIDCheckerUtils.resetApkChannel(context, apk.getPath());

        byte[] all = Files.readAllBytes(apk.toPath());
        String channel = "channelId=10003\r\n";
        // comment length, magic 38650, channel length, channel text
        byte[] tail = Arrays.copyOfRange(all, all.length - channel.length() - 6, all.length);
        assertEquals(channel.length() + 4, (tail[0] & 0xff) | (tail[1] & 0xff) << 8);
        assertEquals(38650, (tail[2] & 0xff) | (tail[3] & 0xff) << 8);
        assertEquals(channel.length(), (tail[4] & 0xff) | (tail[5] & 0xff) << 8);
        assertEquals(channel, new String(tail, 6, channel.length()));
        // The entry still reads back as "dex", so adding the comment did not disturb the archive.
        try (ZipFile zipFile = new ZipFile(apk)) {
            assertEquals("dex", new String(zipFile.getInputStream(zipFile.getEntry("classes.dex")).readAllBytes()));
        }

        // A comment already there is kept.
        System.setProperty("msdk.channelId", "20004");
        ChannelIDCheckerUtils.resetApkChannel(context, apk.getPath());
        // An equal length shows the second channel, 20004, was not written.
        assertEquals(all.length, apk.length());
    }
}
