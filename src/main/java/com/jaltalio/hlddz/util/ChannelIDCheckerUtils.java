/*
 * Stamps a channel id into an APK by writing it into the zip end-of-central-directory comment, but
 * only when that comment is empty. resetApkChannel builds a "channelId=<id>" line ending in CRLF
 * and passes it to setZipComment. setZipComment then patches the comment length and appends a
 * magic number, the payload length and the payload to the end of the file. Both 16-bit fields are
 * written little-endian, as the zip format requires.
 */
package com.jaltalio.hlddz.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.itop.gcloud.msdk.pixui.core.tools.IT;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipFile;

public class ChannelIDCheckerUtils {
    // 渠道号数据在zip的comment段的处理代码开始
    // 渠道号头的魔数
    private static int CHANELL_ID_MAGIC_NUM_HEAD = 38650;
    // 渠道信息的结尾
    private static String STR_CHANELL_ID_TAIL = "\r\n";

    private static String tag = "hlddz3d";

    /**
     * The installed app's sourceDir is looked up only to decide whether to continue. The comment
     * is written into apkPath, not into sourceDir.
     */
    public static void resetApkChannel(Context context, String apkPath) {
        Log.i(tag, "Start resetApkChannel apkUrl:" + apkPath);
        PackageManager manager = context.getPackageManager();
        String pakageName = context.getPackageName();
        String apk = null;
        try {
            ApplicationInfo appInfo = manager.getApplicationInfo(pakageName, 0);
            apk = appInfo.sourceDir;

        } catch (PackageManager.NameNotFoundException e1) {
            Log.i(tag, "get pakage sourceDir failed");

            e1.printStackTrace();
        }

        if (apk != null) {
            String channelLine = null;
            String channelId = null;
            String finalChannelInfo = "";
            channelId = "" + IT.getConfigChannelID("", false, true);
            channelLine = ("channelId=" + channelId);
            channelLine += STR_CHANELL_ID_TAIL;
            finalChannelInfo = channelLine;
            Log.i(tag, "finalChannelInfo" + finalChannelInfo);
            setZipComment(apkPath, finalChannelInfo);

        }
    }

    /**
     * Returns the two bytes of value with the low byte first. flip does not change the backing
     * array that is returned.
     */
    private static byte[] short2Stream(short value) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(value);
        ((Buffer) buffer).flip();
        return buffer.array();
    }

    /**
     * Reads bytes[offset] as the low byte and bytes[offset + 1] as the high byte; for example,
     * {18, 0} gives 18.
     */
    private static short stream2Short(byte[] bytes, int offset) {
        ByteBuffer buf = ByteBuffer.allocate(2);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(bytes[offset]);
        buf.put(bytes[offset + 1]);
        return buf.getShort(0);
    }

    /**
     * 在apk末尾的zip comment段为空时，写入渠道信息
     */
    private static void setZipComment(String file, String comment) {
        File inputFile = new File(file);
        ZipFile zipFile = null;
        ByteArrayOutputStream newzipcomment = null;
        RandomAccessFile accessFile = null;
        try {
            // Opening the file as a ZipFile first means a file that isn't a readable zip fails
            // with an IOException before any byte is written.
            zipFile = new ZipFile(inputFile);
            newzipcomment = new ByteArrayOutputStream();

            byte[] comm = comment.getBytes();
            accessFile = new RandomAccessFile(inputFile, "rw");
            // In a zip that ends exactly at its end record, the last two bytes hold the comment
            // length. A value of 0 means there is no comment, so the write goes ahead; any other
            // value leaves the file untouched.
            accessFile.seek(inputFile.length() - 2l);
            byte[] commentLength = new byte[2];
            accessFile.readFully(commentLength);
            short currentCommentLen_s = stream2Short(commentLength, 0);
            if (currentCommentLen_s == 0) {
                // Example: a 14-byte payload such as "channelId=10" plus CRLF gives a total of 18,
                // made up of the two-byte magic, the two-byte length and the 14 payload bytes. The
                // casts keep only 16 bits, so payloads over 65531 bytes won't fit the length
                // field.
                accessFile.seek(inputFile.length() - 2l);
                // 1.第一个字段是comment
                // length总长度（添加的渠道号头+添加的newCommLength+新添加的comment内容原始长度）
                short totalcommentfieldLenth_i = (short) (comm.length + 2
                        + 2);
                accessFile.write(short2Stream(totalcommentfieldLenth_i));

                // 2.第二个字段是comment内容 首先是渠道号头魔数
                accessFile.write(short2Stream((short) CHANELL_ID_MAGIC_NUM_HEAD));

                // 3.第三个字段是我们新添加的comment内容的长度
                short newCommLength = (short) (comm.length);
                accessFile.write(short2Stream(newCommLength));
                // 4.第四个字段是新添加的comment内容(最后字段，直接追加在文件结尾）
                accessFile.write(comm);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
                if (newzipcomment != null) {
                    newzipcomment.close();
                }
                if (accessFile != null) {
                    accessFile.close();
                }
            } catch (Exception e2) {
            }
        }
    }
}
