/*
 * Static helpers: a Base64 decoder for the standard alphabet, recursive file deletion, an
 * installed-package lookup and a MediaStore image save. The methods share no state except the
 * package list cached by checkAppInstalled, which is filled on its first call and then reused.
 */
package com.jaltalio.hlddz.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class CommonUtil {

  /**
   * Filled by the first checkAppInstalled call with a non-empty name and not refreshed afterwards,
   * so packages installed or removed later are not seen.
   */
  private static List<PackageInfo> mInstalledApkList;

  /**
   * Decodes four characters at a time into three bytes and skips whitespace. Any other character
   * outside A-Z, a-z, 0-9, '+', '/' and '=' throws RuntimeException. Empty input returns null
   * rather than an empty array.
   */
  public static byte[] Base64Decode(String encoded) throws UnsupportedEncodingException
  {
      // Check special case
      if (encoded.length() == 0)
          return null;

      byte[] src = encoded.getBytes("iso-8859-1");
      // Four characters yield at most three bytes, so three quarters of the input length is an
      // upper bound even when whitespace is counted.
      byte[] buffer = new byte[src.length * 3 / 4];
      byte[] quad = new byte[4];   // Values of the current group of four characters
      int decodedCount = 0;
      int padCount = 0;
      int quadIx = 0;
      int outIx = 0;

      for (int sIx = 0; sIx < src.length; sIx++) {
          byte c = src[sIx];
          if (c >= 'A' && c <= 'Z') {
              quad[quadIx++] = (byte) (c - 'A');
          } else if (c >= 'a' && c <= 'z') {
              quad[quadIx++] = (byte) (c - 'a' + 26);
          } else if (c >= '0' && c <= '9') {
              quad[quadIx++] = (byte) (c - '0' + 52);
          } else if (c == '+') {
              quad[quadIx++] = 62;
          } else if (c == '/') {
              quad[quadIx++] = 63;
          } else if (c == '=') {
              // Padding counts as a zero value and is removed from the result later
              quad[quadIx++] = 0;
              padCount++;
          } else if (c == '\n' || c == '\r' || c == ' ' || c == '\t') {
              // Skip whitespace
              continue;
          } else {
              throw new RuntimeException("Illegal character found in encoded string!");
          }

          // Example: "TWE=" gives 19, 22, 4 and 0, so i is 0x4D6100 and the bytes are 0x4D, 0x61
          // and 0x00. The single pad then trims the result to the two bytes of "Ma".
          if (quadIx == 4) {
              // Assemble three bytes into an int from four characters.
              int i = quad[0] << 18 | quad[1] << 12 | quad[2] << 6 | quad[3];

              // Add the bytes
              buffer[outIx++] = (byte) (i >> 16);
              buffer[outIx++] = (byte) ((i >> 8) & 0xff);
              buffer[outIx++] = (byte) (i & 0xff);
              decodedCount += 3;
              quadIx = 0;
          }
      }

      // Each '=' filled a zero byte at the end of its group, so subtracting the pad count drops
      // exactly those trailing bytes. Characters in an unfinished last group were never written to
      // the buffer.
      int len = decodedCount - padCount; // The number of decoded bytes
      byte[] dArr = new byte[len];
      System.arraycopy(buffer, 0, dArr, 0, len);
      return dArr;
  }

  /**
   * Null or missing input is a no-op. For a directory, each child is handled recursively; for a
   * plain file, File.delete is called and its result is ignored.
   */
  public static void deleteDirOrNormalFile(File dirOrNormalFile) {
    if (dirOrNormalFile == null || !dirOrNormalFile.exists()) {
      return;
    }

    if (dirOrNormalFile.isDirectory()) {
      File[] children = dirOrNormalFile.listFiles();
      // listFiles returns null when the directory cannot be read, so that case is skipped.
      if (children != null) {
        for (File child : children) {
          deleteDirOrNormalFile(child);
        }
      }
    } else {
      dirOrNormalFile.delete();
    }
  }


  public static boolean checkAppInstalled(Context context, String pkgName) {
    if (pkgName == null || pkgName.isEmpty()) {
      return false;
    }

    PackageManager pm = context.getPackageManager();
    if (mInstalledApkList == null) {
      mInstalledApkList = pm.getInstalledPackages(0);
    }
    if (mInstalledApkList == null || mInstalledApkList.isEmpty()) {
      return false;
    }
    for (int i = 0; i < mInstalledApkList.size(); i++) {
      if (pkgName.equals(mInstalledApkList.get(i).packageName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * 兼容安卓10.0的图像保存
   * @param context
   * @param bitmap 要保存的bitmap
   * @param displayName 文件名
   * @return
   * @throws IOException
   */
  public static Uri saveImage(Context context, Bitmap bitmap, String displayName) throws IOException {
    // A name ending in .png or .PNG selects PNG for both the MIME type and the compression. Any
    // other name, including .jpg or no extension, becomes JPEG.
    ContentValues contentValues = new ContentValues();
    // 设置文件名
    contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
    if (displayName.endsWith(".png") || displayName.endsWith(".PNG")) {
      // 设置文件类型
      contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
    } else {
      // 设置文件类型
      contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
    }
    // From Android 10 the entry is inserted as pending, so other apps do not see it until the
    // bytes are written and the flag is cleared below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // 待定状态
      contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
    }
    Uri imageCollection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    Uri uri = context.getContentResolver().insert(imageCollection, contentValues);
    // A null URI from insert is returned as is, and nothing is written.
    if (uri != null) {
      try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri)) {
        if (outputStream != null) {
          if (displayName.endsWith(".png") || displayName.endsWith(".PNG")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
          } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
          }
          outputStream.flush();
        }
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // 完成待定状态，等待其他应用访问。
        contentValues.clear();
        contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
        context.getContentResolver().update(uri, contentValues, null, null);
      }
    }
    return uri;
  }


}
