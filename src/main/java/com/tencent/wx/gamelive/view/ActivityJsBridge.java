/*
 * Connects a WebView page's JavaScript calls to the native live SDK and sends each result back to
 * the page's callback by its id. The page calls invokeHandler, which maps the function name to a
 * message code and queues it on uiHandler. The handler either answers at once or starts an SDK
 * call, whose completion arrives through the Callback methods and returns through
 * invockJsapiCallback and the same handler. Image choosing spans several activity round trips: a
 * permission or gallery/camera request, an optional crop, then a copy into the SDK's tmppic
 * folder. That flow shares m_chooseimage_taskid_, m_disable_crop_, m_crop_file_ and
 * m_photo_livefile_ between calls, so only one pick can be pending at a time.
 */
package com.tencent.wx.gamelive.view;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.webkit.JavascriptInterface;

import com.tencent.ilinklive.IlinkLiveImpl;
import com.tencent.ilinklive.interfaces.IlinkLive;
import com.tencent.ilinklive.interfaces.IlinkliveInstance;
import com.tencent.mars.ilink.xlog.Log;
import com.tencent.wx.gamelive.WXGameLive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the SDK callback, so the SDK's asynchronous completions arrive here carrying the
 * callbackid that the page passed in.
 */
public final class ActivityJsBridge implements IlinkLive.Callback {

    public final static String m_local_file_prefix_ = "https://ilinklivelocal";
    private final String TAG = "IlinkLiveImpl";
    /**
     * Set by each chooseImage request and read later when the gallery result arrives, so it keeps
     * the last request's value across the activity round trip.
     */
    private boolean m_disable_crop_ = false;

    /**
     * These codes double as Message.what values in uiHandler, so they must stay distinct from
     * RESP_FinderH5_Invoke (10), the login message (1) and the case 0 branch.
     */
    private static final int REQ_FinderH5_ExtTransfer = 11;
    private static final int REQ_FinderH5_Init = 12;
    private static final int REQ_FinderH5_SetAnchorStatus = 17;
    private static final int REQ_FinderH5_CloseWebView = 18;
    private static final int REQ_FinderH5_HideWebView = 19;
    private static final int REQ_FinderH5_Log = 20;
    private static final int REQ_FinderH5_ChooseImage = 21;
    private static final int REQ_FinderH5_uploadMediaFile = 22;
    private static final int REQ_FinderH5_getJsapiVersion = 23;
    private static final int REQ_FinderH5_switchToHardwareCamera = 24;
    private static final int REQ_FinderH5_switchToFrontCamera = 25;
    private static final int REQ_FinderH5_switchToBackCamera = 26;
    private static final int REQ_FinderH5_sendAppRequest = 27;
    private static final int REQ_FinderH5_autoLogin = 28;
    private static final int REQ_FinderH5_requireAuthorize = 29;
    private static final int REQ_FinderH5_logout = 30;
    private static final int RESP_FinderH5_Invoke = 10;
    private static final int MSG_ILINKLINK_LOIN_COMPLETE = 1;

    /**
     * Request codes for activity results and permission requests; they are matched in
     * onReceiveActivityResult and onReceiveRequestPermissionsResult, not in uiHandler.
     */
    private static final int REQUEST_TAKEPHOTO = 2001;
    private static final int REQUEST_GALLERY = 2002;
    private static final int REQUEST_CROP = 2003;
    private static final int REQUEST_CAMERA_PERMISSION = 2004;
    private static final int REQUEST_OVERLAY_PERMISSION = 2005;
    private static final int REQUEST_CAMERA_PERMISSION_AND_JUMP_TO_PICKIMG = 2006;
    private static final int REQUEST_EXTERNAL_STORAGE_PERMISSION_AND_JUMP_TO_PICKIMG = 2007;

    /**
     * Value returned to the page by getJsapiVersion, as {"version":2}.
     */
    private static final int m_jsapi_version_ = 2;

    /**
     * Filled once by the static block below; a name missing from this map gets an immediate
     * err_code -1 reply instead of a queued message.
     */
    private static final Map<String,Integer> m_h5funcname_to_num = new HashMap<String, Integer>();
    static {
        m_h5funcname_to_num.put("finderH5ExtTransfer",REQ_FinderH5_ExtTransfer);
        m_h5funcname_to_num.put("finderH5Init",REQ_FinderH5_Init);
        m_h5funcname_to_num.put("finderH5SetAnchorStatus",REQ_FinderH5_SetAnchorStatus);
        m_h5funcname_to_num.put("finderH5CloseWebView",REQ_FinderH5_CloseWebView);
        m_h5funcname_to_num.put("finderH5HideWebView",REQ_FinderH5_HideWebView);
        m_h5funcname_to_num.put("log",REQ_FinderH5_Log);
        m_h5funcname_to_num.put("chooseImage",REQ_FinderH5_ChooseImage);
        m_h5funcname_to_num.put("uploadMediaFile",REQ_FinderH5_uploadMediaFile);
        m_h5funcname_to_num.put("getJsapiVersion",REQ_FinderH5_getJsapiVersion);
        m_h5funcname_to_num.put("switchToHardwareCamera",REQ_FinderH5_switchToHardwareCamera);
        m_h5funcname_to_num.put("switchToFrontCamera",REQ_FinderH5_switchToFrontCamera);
        m_h5funcname_to_num.put("switchToBackCamera",REQ_FinderH5_switchToBackCamera);
        m_h5funcname_to_num.put("sendAppRequest",REQ_FinderH5_sendAppRequest);
        m_h5funcname_to_num.put("autoLogin",REQ_FinderH5_autoLogin);
        m_h5funcname_to_num.put("requireAuthorize",REQ_FinderH5_requireAuthorize);
        m_h5funcname_to_num.put("logout", REQ_FinderH5_logout);
    }

    /**
     * Must be an Activity, because InvockJsScript casts it to call runOnUiThread.
     */
    private final Context m_context_ ;
    /**
     * One bridge object per ActivityJsBridge; GetJsBridge hands out this same instance every time.
     */
    private final IlinkJSBridge m_jbridge_ = new IlinkJSBridge();
    /**
     * Non-static inner class, so each call reaches the enclosing instance's uiHandler and
     * invockJsapiCallback.
     */
    public class IlinkJSBridge
    {
        IlinkJSBridge() {
        }

        /**
         * Exposed to the page when the object is registered with addJavascriptInterface; WebView
         * runs such methods on its own background thread, which is why the work is handed to
         * uiHandler instead of being done here.
         */
        @JavascriptInterface
        public void invokeHandler(String functionName,String param, long callbackid)
        {
            android.util.Log.d(TAG,"invokeHandler: "+functionName+", para: "+param+", callbackid: "+callbackid);
            if (m_h5funcname_to_num.containsKey(functionName))
            {
                Message msg = new Message();
                // For example, "log" becomes what = 20, and the raw param string and callbackid
                // travel in the Bundle.
                msg.what = m_h5funcname_to_num.get(functionName).intValue();
                Bundle bdl = new Bundle();
                bdl.putString("param",param);
                bdl.putLong("callbackid",callbackid);
                msg.obj=bdl;
                // Messages run one at a time on the handler's looper in posting order, so page
                // requests are handled serially.
                uiHandler.sendMessage(msg);
            }
            else {
                // Unsupported names are still answered through the normal callback path, e.g.
                // "foo" gives {"err_code":-1,"err_msg":"Not supported this function yet:foo"}.
                JSONObject returnjson = new JSONObject();
                try {
                    returnjson.put("err_code",-1);
                    returnjson.put("err_msg","Not supported this function yet:"+functionName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                invockJsapiCallback(callbackid,returnjson.toString());
            }
        }
    }

    /**
     * A Handler built with the no-argument constructor is bound to the looper of the thread that
     * constructs ActivityJsBridge; every request and every reply to the page passes through it.
     */
    private final Handler uiHandler = new Handler(){
                public void handleMessage(Message msg){
                    // A message whose obj is not a Bundle-bearing payload, or a null SDK
                    // singleton, ends in a logged NullPointerException rather than escaping
                    // handleMessage; other exception types are not caught.
                    try {
                        Log.d(TAG, "开始handleMessage");
                        Bundle bdl = (Bundle) msg.obj;
                        switch (msg.what) {
                            // Answers with the fixed object {"key":"hello"}; no method in this
                            // class posts code 0.
                            case 0:
                                Log.d(TAG, "functionname:" + bdl.getString("functionname"));
                                Log.d(TAG, "Callbackid:" + bdl.getInt("callbackid"));
                                invockJsapiCallback(bdl.getInt("callbackid"), "{\"key\":\"hello\"}");
                                break;
                            // Posted by onAutoLoginComplete and onThirdAppLoginComplete; only the
                            // error code is forwarded, with 0 and an empty string as the other two
                            // arguments.
                            case MSG_ILINKLINK_LOIN_COMPLETE:
                                Log.d(TAG, "Receive login complete:" + bdl.getInt("errcode"));
                                IlinkLiveImpl.getInstance().OnLoginComplete(bdl.getInt("errcode"), 0, "");
                                break;
                            // The result is inserted unquoted as the second argument, so it must
                            // be a valid JavaScript expression such as a JSON object; with
                            // callbackid 7 and {"a":1} the script ends invokeCallbackHandler(7,
                            // {"a":1}). The typeof guard turns the script into a no-op if the page
                            // has not defined its bridge object.
                            case RESP_FinderH5_Invoke:
                                InvockJsScript(String.format("typeof WeixinJSBridge !== 'undefined' && WeixinJSBridge.invokeCallbackHandler(%d, %s)", bdl.getLong("callbackid"), bdl.getString("param")));
                                break;
                            case REQ_FinderH5_requireAuthorize:
                                // 要求app授权
                                Log.i("IlinkLiveImpl", "====requireAuthorize: "+bdl.getLong("callbackid"));
                                // With no event delegate set the request is dropped, and nothing
                                // here replies to the page.
                                if (WXGameLive.sharedInstance().getILiveEventDelegate() != null) {
                                    WXGameLive.sharedInstance().getILiveEventDelegate().onRequireAuthorize(bdl.getLong("callbackid"));
                                }
                                break;
                            // These SDK calls are asynchronous; their results come back through
                            // the matching Callback method below with the same callbackid.
                            case REQ_FinderH5_autoLogin:
                                IlinkliveInstance.getInstance().ilinklive.jsAutoLogin(bdl.getLong("callbackid"));
                                break;
                            case REQ_FinderH5_logout:
                                IlinkliveInstance.getInstance().ilinklive.jsLogout(bdl.getLong("callbackid"));
                                break;
                            case REQ_FinderH5_ExtTransfer:
                                IlinkliveInstance.getInstance().ilinklive.sendTransferRequest(bdl.getLong("callbackid"), bdl.getString("param"));
                                break;
                            case REQ_FinderH5_Init:
                                IlinkliveInstance.getInstance().ilinklive.finderInit(bdl.getLong("callbackid"));
                                break;
                            case REQ_FinderH5_sendAppRequest:
                                IlinkliveInstance.getInstance().ilinklive.jsSendAppRequest(bdl.getLong("callbackid"), bdl.getString("param"));
                                break;
                            case REQ_FinderH5_SetAnchorStatus:
                                IlinkliveInstance.getInstance().ilinklive.finderSetAnchorStatus(bdl.getLong("callbackid"), bdl.getString("param"));
                                break;
                            // Close and hide are forwarded to the SDK without any reply to the
                            // page.
                            case REQ_FinderH5_CloseWebView:
                                Log.i(TAG, "h5 require to close webview");
                                IlinkLiveImpl.getInstance().OnRequestCloseWebView();
                                break;
                            case REQ_FinderH5_HideWebView:
                                Log.i(TAG, "h5 require to hide webview");
                                IlinkLiveImpl.getInstance().OnRequestHideWebView();
                                break;
                            case REQ_FinderH5_Log:
                                // Expects {"level":..,"msg":..}; for example
                                // {"level":"warn","msg":"x"} logs "x" as a warning under tag H5,
                                // an unknown level logs verbose, and bad JSON or a missing key
                                // logs nothing.
                                String logstring = bdl.getString("param");
                                try {
                                    JSONObject logobj = new JSONObject(logstring);
                                    String loglevel = logobj.getString("level");
                                    switch (loglevel) {
                                        case "debug":
                                            Log.d("H5", logobj.getString("msg"));
                                            break;
                                        case "info":
                                            Log.i("H5", logobj.getString("msg"));
                                            break;
                                        case "warn":
                                            Log.w("H5", logobj.getString("msg"));
                                            break;
                                        case "error":
                                            Log.e("H5", logobj.getString("msg"));
                                            break;
                                        default:
                                            Log.v("H5", logobj.getString("msg"));
                                            break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case REQ_FinderH5_getJsapiVersion:
                                // The version reply builds its script here directly instead of
                                // going through invockJsapiCallback, so it skips a second trip
                                // through the queue.
                                JSONObject jobj = new JSONObject();
                                try {
                                    jobj.put("version", m_jsapi_version_);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                InvockJsScript(String.format("typeof WeixinJSBridge !== 'undefined' && WeixinJSBridge.invokeCallbackHandler(%d, %s)", bdl.getLong("callbackid"), jobj.toString()));
                                break;
                            case REQ_FinderH5_ChooseImage:
                                // Saved for the later activity result; a second chooseImage before
                                // the first finishes overwrites it, and the first request then
                                // gets no reply.
                                m_chooseimage_taskid_ = bdl.getLong("callbackid");
                                try {
                                    String cropvalue = bdl.getString("param");
                                    JSONObject jsonobj = new JSONObject(cropvalue);
                                    // A missing "disable_crop" key or unparsable param falls back
                                    // to false, meaning cropping is on.
                                    m_disable_crop_ = jsonobj.getBoolean("disable_crop");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    m_disable_crop_ = false;
                                }
                                // On API 29 and above with cropping on, the gallery opens without
                                // checking storage permission; in every other case
                                // WRITE_EXTERNAL_STORAGE must be held, otherwise it is requested
                                // and the gallery opens from onReceiveRequestPermissionsResult
                                // only if granted.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !m_disable_crop_) {
                                    pickImageFromGallery();
                                } else {
                                    boolean permissionflag = ContextCompat.checkSelfPermission(IlinkLiveImpl.getInstance().getContext(),
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                                    if (permissionflag) {
                                        pickImageFromGallery();
                                    } else {
                                        WXGameLive.sharedInstance().requestPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_EXTERNAL_STORAGE_PERMISSION_AND_JUMP_TO_PICKIMG);
                                    }
                                }
                                break;
                            case REQ_FinderH5_uploadMediaFile:
                                try {
                                    String uploadparam = bdl.getString("param");
                                    JSONObject jsonobj = new JSONObject(uploadparam);
                                    // The localId must carry the prefix and, once stripped, lie
                                    // inside tmppic; otherwise the page gets {"err_msg":"get
                                    // filepath err","mediaUrl":""}, the same reply sent when the
                                    // param is not JSON.
                                    String localidstring = jsonobj.getString("localId");
                                    String filepath = localidstring.startsWith(m_local_file_prefix_) ?
                                            localidstring.substring(m_local_file_prefix_.length()) : null;
                                    if (filepath == null || !isInTmpPicFolder(filepath)) {
                                        Log.e(TAG, "upload file path rejected: " + localidstring);
                                        UploadImageFailedCallback(bdl.getLong("callbackid"), "get filepath err");
                                    } else {
                                        Log.d(TAG, "upload file path: " + filepath);
                                        // The upload result returns through
                                        // onUploadMediaFileComplete with this callbackid.
                                        IlinkliveInstance.getInstance().ilinklive.uploadMediaFile(bdl.getLong("callbackid"), filepath);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    UploadImageFailedCallback(bdl.getLong("callbackid"), "get filepath err");
                                }
                                break;
                            // Codes with no case, including the three camera-switch codes present
                            // in the name map, are only logged and the page receives no callback.
                            default:
                                Log.e(TAG, "unknown msg");
                                break;
                        }
                    } catch (NullPointerException e) {
                        Log.e(TAG, "Exception: " + e.toString());
                    }
                }
            };

    public ActivityJsBridge(Context context) {
        m_context_ = context;
    }

    public String GetJsbridgeScript()
    {
        // The SDK returns the script as bytes, decoded here with the platform default charset.
        return new String(IlinkliveInstance.getInstance().ilinklive.getJsBridgeData());
    }

    public IlinkJSBridge GetJsBridge()
    {
        return m_jbridge_;
    }

    public void StopJsapiBridge()
    {
        // A null token removes every pending message and callback, so queued requests and queued
        // replies to the page are dropped; later calls to invokeHandler still post new messages.
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Camera output path, crop output path and the chooseImage callback id, kept in fields because
     * they must survive the round trip through another activity.
     */
    private String m_photo_livefile_;
    private String m_crop_file_;
    private long m_chooseimage_taskid_;

    /**
     * Only the path is built and the folder created if missing; the file itself is written later
     * by the camera or by a copy, giving "<sdkdir>/tmppic/<timestamp>.jpg" with the timestamp down
     * to milliseconds.
     */
    private String createImageFilePath() throws IOException{
        String sdkdir = IlinkLiveImpl.getInstance().getSdkdir();
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss_SSS").format(new Date());
        File folder=new File(sdkdir, "tmppic");
        if(!folder.exists()){
            folder.mkdirs();
        }
        // Create an image file name with time info. Save to app personal dir's tmppic folder instead of external public dir.

        return folder.toString() + File.separator + timeStamp+ ".jpg";
    }

    /**
     * Canonical paths resolve ".." and symlinks before the prefix check: "/sdk/tmppic/../x.jpg"
     * becomes "/sdk/x.jpg" and is rejected, "/sdk/tmppic2/a.jpg" fails because of the trailing
     * separator, and the folder itself fails too. Any IOException also yields false.
     */
    public static boolean isInTmpPicFolder(String filepath) {
        try {
            File folder = new File(IlinkLiveImpl.getInstance().getSdkdir(), "tmppic").getCanonicalFile();
            File target = new File(filepath).getCanonicalFile();
            return target.getPath().startsWith(folder.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the text after the last '/', e.g. "/a/b/c.jpg" gives "c.jpg"; a path with no '/'
     * gives null.
     */
    public String getFileName(String pathandname){

        int start=pathandname.lastIndexOf("/");
        if(start!=-1){
            return pathandname.substring(start+1);
        }else{
            return null;
        }

    }

    /**
     * Builds a path in the shared Pictures directory without creating the file; the crop activity
     * writes to it on releases before API 29.
     */
    private String createCropImageFilePath() throws IOException{
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss_SSS").format(new Date());
        // Create an image file name with time info in the public pictures dir
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + timeStamp+ ".jpg";
    }

    /**
     * Reads m_crop_file_, so it must be set first; the inserted row's display name is the one
     * copyFile_android_R later searches for. ContentResolver.insert returns null if the row cannot
     * be created.
     */
    private Uri createCropImageFileAndroidQ(){
        String filename = getFileName(m_crop_file_);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        return IlinkLiveImpl.getInstance().getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Only reached after the camera permission request succeeds. On API 24 and above the capture
     * target is shared through a FileProvider whose authority is the package name plus
     * ".ilink.fileprovider", which must be declared in the host app's manifest.
     */
    void pickImageFromCamera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            m_photo_livefile_ = createImageFilePath();
            Uri file = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    FileProvider.getUriForFile(IlinkLiveImpl.getInstance().getContext(), IlinkLiveImpl.getInstance().getContext().getPackageName() + ".ilink.fileprovider", new File(m_photo_livefile_)) : Uri.fromFile(new File(m_photo_livefile_));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION );
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, file);
            // The photo comes back in onReceiveActivityResult as REQUEST_TAKEPHOTO; if the path
            // cannot be created the page instead gets an empty localIds array.
            IlinkLiveImpl.getInstance().OnStartActivityForResult(intent, REQUEST_TAKEPHOTO);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Can not create image file!");
            ChooseImageFailedCallback();
        }
    }

    /**
     * No permission check is done here; callers check or request storage permission before
     * calling.
     */
    void pickImageFromGallery(){
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        IlinkLiveImpl.getInstance().OnStartActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * Uris from one specific photos-provider authority are copied into a new file in Pictures and
     * replaced by a file or FileProvider Uri for the crop activity; other Uris are returned
     * unchanged. A copy failure throws IOException to cropImageRequest, which replies with empty
     * localIds.
     */
    Uri checkAndConvertUri(Uri uri) throws IOException{
        Uri orgfileuri = uri;
        if (orgfileuri.toString().startsWith("content://com.google.android.apps.photos.contentprovider")) {
            Log.i(TAG, "chose from google photo:" + orgfileuri.toString());
            String filepath = createCropImageFilePath();
            // The byte count is only logged; it is an int, so it is meant for ordinary photo
            // sizes.
            int bytesum = 0;
            try (InputStream is = IlinkLiveImpl.getInstance().getContext().getContentResolver().openInputStream(orgfileuri);
                 FileOutputStream fos = new FileOutputStream(filepath)) {
                byte[] buffer = new byte[1024];
                int count = 0;
                while ((count = is.read(buffer)) != -1) {
                    bytesum += count;
                    fos.write(buffer, 0, count); // 写入到文件中，count：每次读取的字节数
                }
            }
            Log.i(TAG, "finish copy file: " + orgfileuri.toString() + ", new:" + filepath + ", size:" + bytesum);

            orgfileuri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    FileProvider.getUriForFile(IlinkLiveImpl.getInstance().getContext(), IlinkLiveImpl.getInstance().getContext().getPackageName() + ".ilink.fileprovider", new File(filepath)) : Uri.fromFile(new File(filepath));
        }
        return orgfileuri;
    }

    void cropImageRequest(Uri uri){
        try {
            // m_crop_file_ must be assigned before the API 29 branch below, because
            // createCropImageFileAndroidQ reads it to name the MediaStore row.
            Uri orgfileuri = checkAndConvertUri(uri);
            m_crop_file_ = createCropImageFilePath();

            Uri file = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? createCropImageFileAndroidQ() : Uri.fromFile(new File(m_crop_file_));
            Intent intent = new Intent("com.android.camera.action.CROP");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            Log.i(TAG, "crop to save: " + m_crop_file_);
            intent.setDataAndType(orgfileuri, "image/*");
            // Fixes a 768:1024 (3:4) aspect and a 768x1024 pixel output; "return-data" false makes
            // the crop activity write to EXTRA_OUTPUT instead of returning a bitmap in the result
            // intent.
            intent.putExtra("aspectX", 768);
            intent.putExtra("aspectY", 1024);
            intent.putExtra("outputX", 768);
            intent.putExtra("outputY", 1024);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, file);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", false);
            // The result arrives in onReceiveActivityResult as REQUEST_CROP.
            IlinkLiveImpl.getInstance().OnStartActivityForResult(intent, REQUEST_CROP);

        } catch (IOException e) {
            e.printStackTrace();
            ChooseImageFailedCallback();
        }
    }

    /**
     * Used on API 29 and above, where the source is located through MediaStore by file name
     * instead of being opened by path. It returns false if the query gives no cursor or no
     * matching row; otherwise it copies the image to newPath and, with bExtStorage true, deletes
     * every row with that display name and the file at oldPath.
     */
    public boolean copyFile_android_R(String oldPath, String newPath,boolean bExtStorage) throws IOException{
        String filename = getFileName(oldPath);
        Log.d(TAG, "filename:" + filename+"   oldPath: "+oldPath);
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri uri = null;
        String selection = MediaStore.Images.ImageColumns.DISPLAY_NAME + "= ?";
        // Only the display name is matched, so two images with the same name in different folders
        // both match.
        String[] selectionArgs = new String[] { filename };
        String[] projection = new String[] { MediaStore.Images.ImageColumns._ID };
        String id;
        Cursor cursor = IlinkLiveImpl.getInstance().getContext().getContentResolver().query(externalUri, projection,
                selection, selectionArgs, null);
        if(cursor == null){
            Log.e(TAG, "cursor not found match: " + oldPath);
            return false;
        }
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
        // Keep the uri of the last matching item
        while (cursor.moveToNext()) {
            Log.d(TAG, "corsor move to next");
            id = cursor.getLong(column_index)+"";
            uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.valueOf(id));
        }
        cursor.close();
        if(uri == null){
            Log.e(TAG, "contentUri not found: " + oldPath);
            return false;
        }
        Log.i(TAG, "uri:" + uri);

        int bytesum = 0;
        try (InputStream is = IlinkLiveImpl.getInstance().getContext().getContentResolver().openInputStream(uri);
             FileOutputStream fos = new FileOutputStream(newPath)) {
            byte[] buffer = new byte[1024];
            int count = 0;
            while ((count = is.read(buffer)) != -1) {
                bytesum += count;
                fos.write(buffer, 0, count); // 写入到文件中，count：每次读取的字节数
            }
        }

        if(bExtStorage){
            Log.i(TAG, "going to delete old file!");
            // This selection deletes all rows matching the name, not only the one that was copied.
            IlinkLiveImpl.getInstance().getContext().getContentResolver().delete(externalUri,selection,selectionArgs);
            new File(oldPath).delete();
        }

        Log.i(TAG, "finish copy file old: " + oldPath + ", new:" + newPath + ", size:" + bytesum);
        return true;
    }

    /**
     * With bExtStorage true this moves rather than copies: the source is deleted after a
     * successful copy. The crop result passes true, and a plain gallery pick passes false. A
     * missing source returns false and nothing is written.
     */
    public boolean copyFile(String oldPath, String newPath, boolean bExtStorage) throws IOException {
        File oldFile = new File(oldPath);
        Log.i(TAG, "going to copy file old: " + oldPath + ", new:" + newPath);
        // With no file at oldPath nothing is created at newPath, and the caller turns false into
        // an empty localIds array.
        if (oldFile.exists()) {
            try (InputStream inStream = new FileInputStream(oldPath);
                 FileOutputStream fs = new FileOutputStream(newPath)) {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, count);
                }
            }
            if (bExtStorage) {
                oldFile.delete();
            }
            return true;
        }
        Log.e(TAG, "old file not exit: " + oldPath);
        return false;
    }

    /**
     * Sends {"localIds":[]} to the saved chooseImage id; this is the same shape as a finished pick
     * whose copy returned false, so the page sees only an empty array either way.
     */
    private void ChooseImageFailedCallback() {
        JSONObject returnjobj = new JSONObject();
        JSONArray localidsarray = new JSONArray();
        try {
            returnjobj.put("localIds", localidsarray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        invockJsapiCallback(m_chooseimage_taskid_, returnjobj.toString());
    }

    /**
     * Fails the upload with the given message and an empty mediaUrl, in the same reply shape the
     * SDK's upload result uses.
     */
    private void UploadImageFailedCallback(long callbackid, String errmsg) {
        JSONObject returnjobj = new JSONObject();
        try {
            returnjobj.put("err_msg", errmsg);
            returnjobj.put("mediaUrl", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        invockJsapiCallback(callbackid, returnjobj.toString());
    }
    /**
     * When the resolver gives no cursor, or no first row with a DATA value, the Uri's own path is
     * used. Otherwise the DATA column of the first row is read.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String result;
        Cursor cursor = m_context_.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            result = contentUri.getPath();
        } else {
            // getColumnIndex returns -1 when the provider has no DATA column, which the idx >= 0
            // test routes to the Uri path.
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            result = cursor.moveToFirst() && idx >= 0 && !cursor.isNull(idx) ? cursor.getString(idx) : contentUri.getPath();
            cursor.close();
        }
        return result;
    }

    /**
     * The camera and gallery branches act only on RESULT_OK, while the
     * crop branch runs for any result code.
     */
    public void onReceiveActivityResult(int requestCode, int resultCode, Intent data){
        Log.i(TAG, "Receive onActivityResult: " + requestCode + ", resultcode: " + resultCode);
        if (requestCode == REQUEST_TAKEPHOTO && resultCode == Activity.RESULT_OK) {
            // A camera result always goes to cropping; m_disable_crop_ is not consulted on this
            // path.
            cropImageRequest(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    FileProvider.getUriForFile(IlinkLiveImpl.getInstance().getContext(), IlinkLiveImpl.getInstance().getContext().getPackageName() + ".fileprovider", new File(m_photo_livefile_)) : Uri.fromFile(new File(m_photo_livefile_)));
        } else if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
            if(data != null){
                Uri uri = data.getData();
                Log.d(TAG, uri.toString());
                if (!m_disable_crop_) {
                    cropImageRequest(uri);
                } else {
                    // Without cropping the picked image is copied into tmppic and the original is
                    // kept (false), then its prefixed path is returned to the page.
                    m_crop_file_ = getRealPathFromURI(uri);
                    try {

                        String selfsavepath = createImageFilePath();
                        Log.i(TAG, "===copy crop file:" + m_crop_file_+", to self path:"+selfsavepath);
                        boolean copyflag;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Log.i(TAG,"running on android sdk >= 29");
                            copyflag = copyFile_android_R(m_crop_file_, selfsavepath,false);
                        } else {
                            copyflag = copyFile(m_crop_file_, selfsavepath, false);
                        }
                        JSONObject returnjobj = new JSONObject();
                        {
                            JSONArray array = new JSONArray();
                            // A failed copy leaves the array empty, so the page gets
                            // {"localIds":[]} instead of a path.
                            if (copyflag)
                                array.put(ActivityJsBridge.m_local_file_prefix_ + selfsavepath);
                            returnjobj.put("localIds", array);
                        }
                        String retstring = returnjobj.toString();
                        Log.i(TAG, "going to invoke h5 callback:" + m_chooseimage_taskid_ + ", with:" + retstring);
                        invockJsapiCallback(m_chooseimage_taskid_, retstring);
                    } catch (IllegalArgumentException e) {
                        System.out.println(e);
                        Log.e(TAG, "catch IllegalArgumentException exception");
                        ChooseImageFailedCallback();
                    } catch (IOException e) {
                        System.out.println(e);
                        Log.e(TAG, "catch file IOException exception");
                        ChooseImageFailedCallback();
                    } catch (JSONException e) {
                        System.out.println(e);
                        Log.e(TAG, "catch file JSONException exception");
                        ChooseImageFailedCallback();
                    }
                }
            }
        } else if (requestCode == REQUEST_CROP) {
            try {
                // The crop output is moved into tmppic, with true deleting the original. Before
                // API 29, a cancelled crop leaves no file at m_crop_file_, so copyFile returns
                // false and the page gets an empty array.
                String selfsavepath = createImageFilePath();
                Log.i(TAG, "copy crop file:" + m_crop_file_+", to self path:"+selfsavepath);
                boolean copyflag;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Log.i(TAG,"running on android sdk >= 29");
                    copyflag = copyFile_android_R(m_crop_file_, selfsavepath,true);
                } else {
                    copyflag = copyFile(m_crop_file_, selfsavepath, true);
                }
                JSONObject returnjobj = new JSONObject();
                {
                    JSONArray array = new JSONArray();
                    if (copyflag)
                        array.put(ActivityJsBridge.m_local_file_prefix_ + selfsavepath);
                    returnjobj.put("localIds", array);
                }
                String retstring = returnjobj.toString();
                Log.i(TAG, "going to invoke h5 callback:" + m_chooseimage_taskid_+", with:"+retstring);
                invockJsapiCallback(m_chooseimage_taskid_, retstring);
            } catch(IllegalArgumentException e) {
                System.out.println(e);
                Log.e(TAG, "catch IllegalArgumentException exception");
                ChooseImageFailedCallback();
            } catch(IOException e) {
                System.out.println(e);
                Log.e(TAG, "catch file IOException exception");
                ChooseImageFailedCallback();
            } catch (JSONException e) {
                System.out.println(e);
                Log.e(TAG, "catch file JSONException exception");
                ChooseImageFailedCallback();
            }
        } else if(requestCode == REQUEST_CAMERA_PERMISSION) {
            Log.i(TAG, "REQUEST_CAMERA_PERMISSION Callback resultcode:" + resultCode);
        } else if(requestCode == REQUEST_OVERLAY_PERMISSION) {
            Log.i(TAG, "REQUEST_OVERLAY_PERMISSION Callback resultcode:" + resultCode);
        }
    }

    /**
     * Only the first grant result is checked. A denial, or an empty result array, does nothing, so
     * the pending chooseImage gets no reply.
     */
    public void onReceiveRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        Log.i(TAG, "onReceiveRequestPermissionsResult: " + requestCode);
        if (requestCode == REQUEST_CAMERA_PERMISSION_AND_JUMP_TO_PICKIMG && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickImageFromCamera();
        } else if (requestCode == REQUEST_EXTERNAL_STORAGE_PERMISSION_AND_JUMP_TO_PICKIMG && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickImageFromGallery();
        }

    }

    /**
     * Posting instead of calling directly lets any thread, including SDK callback threads, reply
     * to the page; the script is built on the handler's thread.
     */
    public void invockJsapiCallback(final long callbackid, String resultstring)
    {
        Message message = new Message();
        message.what = RESP_FinderH5_Invoke;
        Bundle bdl = new Bundle();
        bdl.putLong("callbackid", callbackid);
        bdl.putString("param", resultstring);
        message.obj = bdl;
        uiHandler.sendMessage(message);
    }
    /**
     * Live, RTMP and encoder events are accepted but not acted on by this bridge.
     */
    @Override
    public void onLiveStartEvent() {

    }

    @Override
    public void onLiveStopEvent() {

    }

    @Override
    public void onRtmpReportDataEvent(byte[] bytes) {

    }

    @Override
    public void onRtmpStateNotifyEvent(int state) {

    }

    @Override
    public void onRtmpUrlUpdateEvent(String rtmpUrl) {

    }

    @Override
    public void onVideoBitrateAdjustEvent(int newBitRate) {

    }

    @Override
    public void onVideoEncodeAdjustEvent(byte[] bytes) {

    }

    /**
     * Only errcode is passed on; the callbackid is dropped, so the page is not called back from
     * this path.
     */
    @Override
    public void onAutoLoginComplete(long callbackid, int errcode) {
        Message message = new Message();
        message.what = MSG_ILINKLINK_LOIN_COMPLETE;
        Bundle bdl = new Bundle();
        bdl.putInt("errcode", errcode);
        message.obj = bdl;
        uiHandler.sendMessage(message);
    }

    @Override
    public void onThirdAppLoginComplete(long callbackid, int errcode) {
        Message message = new Message();
        message.what = MSG_ILINKLINK_LOIN_COMPLETE;
        Bundle bdl = new Bundle();
        bdl.putInt("errcode", errcode);
        message.obj = bdl;
        uiHandler.sendMessage(message);
    }

    @Override
    public void onFinderInitComplete(long callbackid, String result) {
        Log.i(TAG, "onFinderInit");
        invockJsapiCallback(callbackid, result);
    }

    @Override
    public void onFinderLivePrepareComplete(long callbackid, String result) {
        Log.i(TAG, "onFinderLivePrepare");
        invockJsapiCallback(callbackid, result);
    }

    @Override
    public void onFinderCreateLiveComplete(long callbackid, String result) {
        Log.i(TAG, "onFinderCreateLiveComplete");
        invockJsapiCallback(callbackid, result);
    }

    @Override
    public void onFinderJoinLiveComplete(long callbackid, String result) {
        Log.i(TAG, "onFinderJoinLiveComplete");
        invockJsapiCallback(callbackid, result);
    }

    @Override
    public void onFinderCloseLiveComplete(long callbackid, String result) {
        Log.i(TAG, "onFinderCloseLiveComplete");
        invockJsapiCallback(callbackid, result);
    }

    @Override
    public void onFinderSetAnchorStatusComplete(long callbackid, String result) {
        Log.i(TAG, "onFinderSetAnchorStatusComplete");
        invockJsapiCallback(callbackid, result);
    }

    @Override
    public void onSendTransferRequestComplete(long callbackid, String result) {
        Log.i(TAG, "onSendTransferRequestComplete");
        invockJsapiCallback(callbackid, result);
    }

    @Override
    public void onUploadMediaFileComplete(long callbackid, String result) {
        Log.v(TAG, "onUploadMediaFileComplete");
        invockJsapiCallback(callbackid, result);
    }

    /**
     * Upload progress is not passed to the page; only the final result in
     * onUploadMediaFileComplete is.
     */
    @Override
    public void onUploadMediaFileProgress(long callbackid, long progress, long max) {
        // nothing to do
    }

    @Override
    public void onRequestUploadLogfilesEvent(byte[] resp) {
        Log.i(TAG, "onRequestUploadLogfilesEvent");
    }

    @Override
    public void onAuthorizationExpiredEvent() {
        // Pushes an authorization_expired event to the activity's WebView instead of answering a
        // pending callback.
        WXGameLive.sharedInstance().invokeActivityWebViewJs("{\"type\":\"authorization_expired\"}");
    }

    @Override
    public void onJsAutoLoginComplete(long callbackid, String result) {
        Log.i(TAG, "onJsAutoLoginComplete");
        invockJsapiCallback(callbackid, result);
    }

    @Override
    public void onJsThirdAppLoginComplete(long callbackid, String result) {
        // The page receives the raw result first. Then base_resp.ret == 0 broadcasts a
        // loginComplete event to both JS targets and marks the state logged in, any other ret
        // marks login failed, and an unparsable result leaves the state unchanged.
        Log.i(TAG, "onJsThirdAppLoginComplete");
        invockJsapiCallback(callbackid, result);
        JSONObject loginJs = new JSONObject();
        try {
            JSONObject rslt = new JSONObject(result);
            JSONObject baseResp = rslt.getJSONObject("base_resp");
            int ret = baseResp.getInt("ret");
            if (ret == 0) {
                loginJs.put("type", "loginComplete");
                WXGameLive.sharedInstance().invokeJs(loginJs.toString());
                WXGameLive.sharedInstance().invokeActivityWebViewJs(loginJs.toString());
                WXGameLive.sharedInstance().setmState(WXGameLive.LiveState.LIVE_STATE_LOGINED);
            } else {
                WXGameLive.sharedInstance().setmState(WXGameLive.LiveState.LIVE_STATE_LOGIN_FAILED);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onJsLogoutComplete(long callbackid, String result) {
        invockJsapiCallback(callbackid, result);
    }

    @Override
    public void onJsSendAppRequestComplete(long callbackid, String result) {
        invockJsapiCallback(callbackid, result);
    }

    /**
     * WebView.evaluateJavascript must run on the UI thread, hence runOnUiThread. With no activity
     * WebView the script is dropped, and the WebView is looked up again inside run, where any
     * exception, including a null WebView by then, is only logged.
     */
    public void InvockJsScript(final String jsscript) {

        if (WXGameLive.sharedInstance().getActivityWebView() != null) {

            ((Activity)m_context_).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        WXGameLive.sharedInstance().getActivityWebView().evaluateJavascript(jsscript, null);
                    } catch (Exception e) {
                        Log.e("IlinkLiveImpl", "Exception: " + e.toString());
                    }
                }
            });
        }

    }
}
