/*
 * Checks and requests Android runtime permissions through ActivityCompat, using
 * MainActivity.mInstance as the activity for the single-permission entry points. Requests are
 * posted to the UI thread and return at once. The outcome reaches requestPermissionsResult, which
 * reduces it to one boolean for a PermissionGrant callback. A confirmation dialog built on
 * CustomDialog can send the user to this app's system settings page.
 */
package com.jaltalio.hlddz.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.jaltalio.hlddz.CustomDialog;
import com.jaltalio.hlddz.MainActivity;
import com.jaltalio.hlddz.R;

import java.util.Arrays;

public class PermissionUtils {

  private static final String TAG = PermissionUtils.class.getSimpleName();


  /**
   * Wraps one permission in an array. If MainActivity.mInstance is null, the request is silently
   * dropped.
   */
  public static void requestPermission(int requestCode, String permissionString) {
    Log.i(TAG, String.format("requestPermission requestCode: %d, permissionString: %s", requestCode, permissionString));

    requestPermissionForInner(MainActivity.mInstance, new String[] {permissionString}, requestCode);
  }

  private static void showMessageOKCancel(final Activity context, final String message, final String btnOK,
                                          final String btnCancel, final DialogInterface.OnClickListener okListener) {
    context.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        CustomDialog customDialog = new CustomDialog(context);
        customDialog.setMessage(message);
        customDialog.setTitle(context.getString(R.string.premission_query));
        customDialog.setBtnCancel(btnCancel);
        customDialog.setBtnOK(btnOK);
        customDialog.setConfirmListener(okListener);
        customDialog.show();
      }
    });
  }

  public static void requestPermissionsResult(Activity context, int requestCode, String[] permission,
                                              int[] grantResults, final PermissionGrant mGrant) {
    // A null activity returns without invoking the callback.
    if (context == null) {
      return;
    }
    Log.d(TAG, String.format("requestPermissionsResult requestCode: %d, permissions: %s, grantResults: %s, length: %d", requestCode,
      Arrays.toString(permission), Arrays.toString(grantResults), grantResults.length));
    // Granted is true only when exactly one result came back and it is PERMISSION_GRANTED, so a
    // request for several permissions always reports false.
    mGrant.onPermissionGranted(requestCode, (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED));
    return;
  }


  private static void openSettingActivity(final Activity context, String message) {
    showMessageOKCancel(context, message, context.getString(R.string.premission_query_allow), context.getString(R.string.premission_query_deny),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Only a click reported as 1 opens the details settings page, which is addressed by a
          // package: URI built from this app's own package name.
          if (which == 1) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Log.d(TAG, "getPackageName(): " + context.getPackageName());
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(intent);
          }
        }
      });
  }

  public static boolean checkPermission(String permissionString) {
    Log.e(TAG, String.format("checkPermission start permissionString: %s", permissionString));
    int result;
    try {
      // Any RuntimeException from the check is logged and treated as not granted.
      result = ActivityCompat.checkSelfPermission(MainActivity.mInstance, permissionString);
    } catch (RuntimeException e) {
      Log.e(TAG, String.format("RuntimeException: %s", e.getMessage() != null ? e.getMessage().toString() : "null"));
      return false;
    }
    Log.e(TAG, String.format("checkSelfPermission = %d", result));
    return result == PackageManager.PERMISSION_GRANTED;
  }


  // Requests the permissions on the UI thread.
  public static void requestPermissionForInner(final Activity activity, final String[] immutablePermissionString,
                                               final int immutableRequestCode) {
    // A null activity makes the request a silent no-op.
    if (activity == null) {
      return;
    }

    Log.i(TAG, String.format("requestPermissionForThirdPartySDKInner %d", immutableRequestCode));
    try {
      // runOnUiThread runs the request at once when already on the UI thread and otherwise queues
      // it. The catch covers only the posting, not the later request.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ActivityCompat.requestPermissions(activity, immutablePermissionString, immutableRequestCode);
        }

      });
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Receives the request code and the single granted flag computed in requestPermissionsResult.
   */
  public interface PermissionGrant {
    void onPermissionGranted(int requestCode, boolean isGranted);
  }
}
