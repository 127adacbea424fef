/*
 * Wraps a native patch routine that takes old, new and diff file paths plus a cache size, and adds
 * Java helpers for preparing files around it. CopyCurBaskApk copies the running APK, located
 * through MainActivity, to a given path. RemoveApkComment strips a trailing ZIP archive comment in
 * three steps: extractZipComment reads at most the last 512 bytes, getZipCommentFromBufferLength
 * finds the end-of-central-directory signature and reads the comment length, and
 * TruncateBinaryApkInPlace zeroes the length field and cuts that many bytes off the end. Progress
 * and errors are printed to standard output.
 */
package com.github.zenrono;

import com.jaltalio.hlddz.MainActivity;
import com.tencent.estv.livesdk.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//java HPatch use JNI call c function;

public class HPatch {
    /**
     * Passes -1L as the cache size to the native overload.
     */
    static public int patch(String oldPath, String newPath, String diffPath) {
        return patch(oldPath, newPath, diffPath, -1L);
    }

    /**
     * Returns true only if the path lookup and both copies finish without throwing; any exception
     * is logged and turned into false.
     */
    static public boolean CopyCurBaskApk(String diskDirApkPath) {
        try {
            String curApkPath = MainActivity.GetCurApkPackagePath();
            System.out.println("[HDiff]: CopyCurBaskApk toFolderPath: " + curApkPath + ", diskDirApkPath:" + diskDirApkPath);
            CopyFileUsingFileStreams(new File(curApkPath), new File(diskDirApkPath));
            FileUtils.copyFile(curApkPath, diskDirApkPath);
            System.out.println("[HDiff]: CopyCurBaskApk end");
            return true;
        } catch (Exception e) {
            System.out.println("[HDiff]: CopyCurBaskApk Except: " + e );
            return false;
        }
    }

    /**
     * Overwrites dest, copying in 1024-byte chunks until read returns 0 or -1; the nested finally
     * still closes output if closing input throws.
     */
    static private void CopyFileUsingFileStreams(File source, File dest)
            throws IOException {
        System.out.println("[HDiff]: CopyFileUsingFileStreams start");
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(dest);
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
        } finally {
            try {
                if (input != null) input.close();
            } finally {
                if (output != null) output.close();
            }
        }
        System.out.println("[HDiff]: CopyFileUsingFileStreams end");
    }

    /**
     * Maps extractZipComment's result: -1 (nothing read) gives false, 0 (no signature) gives true
     * with the file untouched, and a positive length truncates the file.
     */
    static public boolean RemoveApkComment(String diffFilePath) throws IOException {
        try {
            // The 22-byte end record must fit in the 512-byte window along with the comment, so
            // only comments up to 490 bytes can be found.
            int commentLen = extractZipComment(diffFilePath, 512);
            if (commentLen == -1) {
                System.out.println("[HDiff] error: TruncateBinaryFileInPlace commentLen == null");
                return false;
            } else if (commentLen == 0) {
                System.out.println("[HDiff] TruncateBinaryFileInPlace ZIP comment NOT found!");
                return true;
            } else {
                TruncateBinaryApkInPlace(diffFilePath, commentLen);
                return true;
            }
        } catch (Exception e) {
            System.out.println("[HDiff]: RemoveApkComment Except: " + e );
            return false;
        }
    }

    /**
     * Edits the file in place; commentLen must be positive and smaller than the file, otherwise
     * the method logs and returns.
     */
    static public void TruncateBinaryApkInPlace(String filePath, int commentLen) throws IOException {
        if (commentLen <= 0){
            System.out.println("[HDiff] error: TruncateBinaryFileInPlace commentLen < 0");
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(filePath, "rw")) {
            long fileSize = raf.length();
            System.out.println("[HDiff] TruncateBinaryFileInPlace fileSize :" + fileSize + ", commentLen:" + commentLen);
            // 新的文件大小
            long newFileSize = fileSize - commentLen;
            // The two-byte comment-length field ends the 22-byte record that directly precedes the
            // comment; e.g. 1000 bytes with a 30-byte comment gives newFileSize 970 and the field
            // at 968.
            long commentFieldPos = newFileSize - 2;
            if (commentFieldPos <= 0) {
                //如果截断后的大小小于等于0，则截断失败
                System.out.println("[HDiff] error: TruncateBinaryFileInPlace fileSize < commentLen + 2");
                return;
            }
            // 将文件指针移动到注释长度字段，并写入0
            raf.seek(commentFieldPos);
            // Writes two zero bytes in little-endian order, so the record declares an empty
            // comment once the tail is removed.
            raf.write(short2Stream((short)0));

            long tempSize = raf.length();
            System.out.println("[HDiff] TruncateBinaryFileInPlace tempSize :" + tempSize);

            // 如果注释长度不小于原文件大小，则不截断
            if (commentLen >= fileSize) {
                System.out.println("The result file would be empty, as the truncate size is equal to or larger than the input file size.");
                return;
            }

            System.out.println("[HDiff] TruncateBinaryFileInPlace: start");
            // 调用setLength()方法进行截断操作
            raf.setLength(newFileSize);
            raf.close();
            System.out.println("[HDiff] TruncateBinaryFileInPlace: success");
        } catch (Exception e) {
            System.out.println("[HDiff] TruncateBinaryFileInPlace: Except: " + e );
            // Rethrows after logging, so RemoveApkComment catches it and returns false.
            throw e;
        }
    }

    public static native int patch(String oldPath, String newPath, String diffPath, long cacheSize);

    /**
     * Produces the two bytes in little-endian order, the byte order ZIP length fields use.
     */
    private static byte[] short2Stream(short value) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN); // 小端字节序
        buffer.putShort(value);
        buffer.flip();
        return buffer.array();
    }

    private static int extractZipComment(String filePath, int maxBufSize) throws IOException {
        try {
            File file = new File(filePath);
            int fileLen = (int) file.length();
            FileInputStream fis = new FileInputStream(file);
            // Reads only the tail; a 10000-byte file skips 9488 bytes and reads 512, and a
            // 300-byte file reads all of it.
            int bufLen = Math.min(fileLen, maxBufSize);
            byte[] buf = new byte[bufLen];
            fis.skip(fileLen - bufLen);
            int dataLen = fis.read(buf);
            int commentLen = 0;
            if (dataLen > 0) {
                commentLen = getZipCommentFromBufferLength(buf, dataLen);
            } else {
                commentLen =  -1;
            }
            fis.close();
            return commentLen;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns the comment length for the signature match closest to the end of the buffer, or 0
     * when none is found.
     */
    private static int getZipCommentFromBufferLength(byte[] buf, int dataLen) {
        byte[] magic = new byte[]{(byte)'P', (byte)'K', (byte)5, (byte)6};
        int bufLen = Math.min(buf.length, dataLen);
        // Starts at the last offset where a full 22-byte record fits; if fewer than 22 bytes are
        // available the loop is skipped and 0 is returned.
        for (int i = bufLen - 22; i >= 0; --i) {
            boolean isMagicStart = true;
            for (int k = 0; k < magic.length; ++k) {
                if (buf[i + k] != magic[k]) {
                    isMagicStart = false;
                    break;
                }
            }
            if (isMagicStart) {
                // Little-endian 16-bit value from record bytes 20 and 21; bytes 0x1E, 0x00 give
                // 30.
                int len = (buf[i + 20] & 0xFF) + (buf[i + 21] & 0xFF) * 256;
                int realLen = bufLen - i - 22;
                System.out.println("ZIP comment found at buffer position " + (i + 22) + " with len = "+len+", good!");
                if (len != realLen) {
                    System.out.println("WARNING! ZIP comment size mismatch: directory says len is "+len+", but file ends after "+realLen+" bytes!");
                }
                // The smaller of the declared and actual lengths is returned; with 512 bytes and a
                // match at 460, realLen is 30.
                return Math.min(len, realLen);
            }
        }
        System.out.println("ERROR! ZIP comment NOT found!");
        return 0;
    }
}
