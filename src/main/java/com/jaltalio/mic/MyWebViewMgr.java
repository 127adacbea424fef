/*
 * Keeps a set of WebViews, keyed by integer id, laid over the activity's RelativeLayout. The
 * static methods such as CreateWebView, AdjustLayout and ShowWebView do no view work themselves.
 * Each one packs its arguments into a Message and posts it to MicActivity.s_handler. Later,
 * ProcessMsg receives that message and dispatches it to the matching private lowercase method,
 * which changes the views. The id-to-view map is static and shared by all instances, while the
 * session id and the loading spinner belong to one instance. Each created view exposes this
 * instance to page script.
 */
package com.jaltalio.mic;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MyWebViewMgr {
	/**
	 * Message codes for this class; BEGIN and END below export 27..33 as a range, which only holds
	 * while these codes stay contiguous.
	 */
	private static final int HANDLER_CREATE_WEBVIEW = 27;
	private static final int HANDLER_ADJUST_WEBVIEW = 28;
	private static final int HANDLER_DESTROY_WEBVIEW = 29;
	private static final int HANDLER_HIDE_WEBVIEW = 30;
	private static final int HANDLER_SHOW_WEBVIEW = 31;
	private static final int HANDLER_REQUESTURL_WEBVIEW = 32;
	private static final int HANDLER_SET_SID = 33;

	public static final int HANDLER_WEBVIEW_BEGIN = HANDLER_CREATE_WEBVIEW; 
	public static final int HANDLER_WEBVIEW_END = HANDLER_SET_SID; 

	public static final String TAG = "MyWebViewMgr";

	/**
	 * Value from the last SET_SID message, read by the link rewriting in shouldOverrideUrlLoading,
	 * so it should be set before pages follow game-site links.
	 */
	private String m_strSid;	
    /**
     * Last auto-assigned id; it is incremented before use, so the first auto id is 1 and 0 stays
     * free to mean "assign one".
     */
    private static int s_WebView_ID = 0;
    /**
     * Shared by every instance and created by the first constructor call; the static methods
     * assume it already exists.
     */
    private static HashMap<Integer, MyWebView> s_mWebViewMap;

    /**
     * At most one spinner is tracked; it is shown, hidden and moved together with whichever view
     * the caller names.
     */
    ProgressBar progressBar;
	
	/**
	 * Centres an 80x80 spinner on the view's rect {x, y, width, height}: for {100, 200, 400, 300},
	 * left = 100 + 200 - 40 = 260 and top = 200 + 150 - 40 = 310.
	 */
	public void showLoading(MyWebView webView) {
		// Removes any earlier spinner first, so two never stack on screen.
		closeLoading();
		progressBar = new ProgressBar(MicActivity.s_CurrActivity);
		int xLoc = webView.property.rect[0] + (webView.property.rect[2] >> 1) - 40;
		int yLoc = webView.property.rect[1] + (webView.property.rect[3] >> 1) - 40;
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lParams.addRule(RelativeLayout.ALIGN_LEFT);
		lParams.addRule(RelativeLayout.ALIGN_TOP);
		lParams.leftMargin = xLoc;
		lParams.topMargin = yLoc;
		lParams.width = 80;
		lParams.height = 80;
		MicActivity.relativelayout.addView(progressBar, lParams);
		progressBar.bringToFront();
	}

	/**
	 * Removes the spinner from the layout but keeps the reference, so later show/hide calls still
	 * toggle its visibility and adjustLoading still moves it.
	 */
	public void closeLoading() {
		if (progressBar != null) {
		    	MicActivity.relativelayout.removeView(progressBar);
		}
	}

	/**
	 * Recomputes the same centred position after the view's rect changes; does nothing if no
	 * spinner was ever shown.
	 */
	public void adjustLoading(MyWebView webView) {
		if (progressBar != null) {
		    	int xLoc = webView.property.rect[0] + (webView.property.rect[2] >> 1) - 40;
		    	int yLoc = webView.property.rect[1] + (webView.property.rect[3] >> 1) - 40;
		    	RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lParams.addRule(RelativeLayout.ALIGN_LEFT);
			lParams.addRule(RelativeLayout.ALIGN_TOP);
			lParams.leftMargin = xLoc;
			lParams.topMargin = yLoc;
			lParams.width = 80;
			lParams.height = 80;
			progressBar.setLayoutParams(lParams);
			progressBar.bringToFront();
		}
	}

	public MyWebViewMgr(){
		if(s_mWebViewMap==null){
			s_mWebViewMap = new HashMap<Integer, MyWebView>();
		}
	}
	
	/**
	  * 获取当前WEBVIEWS列表属性
	  * 
	  * @param outMap 属性输出列表
	  * @return 无
	  */
	public void GetWebViewsProperty(HashMap<Integer,WebViewProperty>outMap){
		// A null outMap is ignored; otherwise it is cleared and filled with the live property
		// objects, so changes to a view's rect or id show up in the returned entries.
		if(outMap!=null){
			outMap.clear();
			for (Map.Entry<Integer,MyWebView> entry : s_mWebViewMap.entrySet()) {
				outMap.put(entry.getKey(), entry.getValue().property);
			}
		}
	}
	
	/**
	  * 根据列表重新创建WEBVIEWS
	  * 
	  * @param srcMap 属性列表数据源
	  * @return 无
	  */
	public void CloneWebViewByProperty(HashMap<Integer,WebViewProperty>srcMap){
		// Posts a create, then a show or hide, for each entry; the handler runs them in posting
		// order, so the view exists before its visibility is set. An entry with id 0 gets a fresh
		// id, but its show/hide is posted with 0 and skipped.
		if(srcMap!=null){
			for (Map.Entry<Integer,WebViewProperty> entry : srcMap.entrySet()) {
				int id = entry.getKey();
				WebViewProperty srcProperty = entry.getValue();
				CreateWebView(srcProperty.rect[0], srcProperty.rect[1], srcProperty.rect[2], srcProperty.rect[3], id);
				if(srcProperty.visible){
					ShowWebView(id);
				}else{
					HideWebView(id);
				}
			}
		}
	}
	/**
	  * 调整WEBVIEW布局
	  * 
	  * @param webViewId  WEBVIEW ID
	  * @param x 距离屏幕左侧X轴偏移
	  * @param y 距离屏幕顶部Y轴偏移
	  * @param width 宽度
	  * @param higth  高度
	  * @return 无
	  */
	public static void AdjustLayout(int webViewId,int x,int y,int width,int higth){
		// Ids of 0 or below post nothing; only the log line runs.
		if(webViewId > 0){
			// The array is stored as the view's property.rect once the handler applies it.
			int[] rect ={x,y,width,higth};
			Message msg=MicActivity.s_handler.obtainMessage();;
			msg.what = HANDLER_ADJUST_WEBVIEW;
			msg.arg1 = webViewId;
			msg.obj=rect;
			MicActivity.s_handler.sendMessage(msg);
		}
		String strMsg = "AdjustLayout id="+webViewId;
		Log.i(TAG, strMsg);
	}
	/**
	 * 创建WEBVIEW
	 * @param x 距离屏幕左侧X轴偏移
	 * @param y 距离屏幕顶部Y轴偏移
	 * @param width 宽度
	 * @param higth  高度
	 * @param webViewId  指定ID，为0时自动分配
	 * @return WEBVIEW ID
	 */
	public static int CreateWebView(int x,int y,int width,int higth,int webViewId){
		String strMsg = "CreateWebView("+webViewId+") rect("+x+", "+y+", "+width+", "+higth+")";
		Log.i(TAG, strMsg);
		// Without an activity and layout nothing is posted, yet the id is still returned; for an
		// input of 0 that means 0 comes back and the counter does not move.
		if((MicActivity.s_CurrActivity != null)&&(MicActivity.relativelayout != null)){
			if(webViewId==0){
				// Auto ids run 1, 2, 3... Explicit ids do not advance the counter, and creating
				// with an id already in the map replaces that view.
				s_WebView_ID++;
				webViewId = s_WebView_ID;
			}
			int[] rect ={x,y,width,higth};
			Message msg=MicActivity.s_handler.obtainMessage();;
			msg.what = HANDLER_CREATE_WEBVIEW;
			msg.arg1 = webViewId;
			msg.obj=rect;
			MicActivity.s_handler.sendMessage(msg);
			String strMsgId = "CreateWebView id="+webViewId;
			Log.i(TAG, strMsgId);
		}
		// The id is returned before the view exists; it appears only when the handler processes
		// the message.
		return webViewId;
	}
	
	/**
	 * 隐藏异步WEBVIEW
	 */
	public static void HideWebView(int webViewId){
		if(webViewId > 0){
			Message msg=MicActivity.s_handler.obtainMessage();;
			msg.what = HANDLER_HIDE_WEBVIEW;
			msg.arg1 = webViewId;
			MicActivity.s_handler.sendMessage(msg);
		}
		String strMsg = "HideWebView id="+webViewId;
		Log.i(TAG, strMsg);
	}
	
	/**
	 * 显示异步WEBVIEW
	 */
	public static void ShowWebView(int webViewId){
		if(webViewId > 0){
			Message msg=MicActivity.s_handler.obtainMessage();;
			msg.what = HANDLER_SHOW_WEBVIEW;
			msg.arg1 = webViewId;
			MicActivity.s_handler.sendMessage(msg);
		}
		String strMsg = "ShowWebView id="+webViewId;
		Log.i(TAG, strMsg);
	}
	
	/**
	 * 删除异步WEBVIEW
	 */
	public static void DestroyWebView(int webViewId){
		// Only posts the request; the view, its map entry and its property id are cleared later in
		// destroyWebView.
		if(webViewId > 0){
			Message msg=MicActivity.s_handler.obtainMessage();;
			msg.what = HANDLER_DESTROY_WEBVIEW;
			msg.arg1 = webViewId;
			MicActivity.s_handler.sendMessage(msg);
		}
		String strMsg = "DestroyWebView id="+webViewId;
		Log.i(TAG, strMsg);
	}
	
	/**
	 * 设置SID
	 */
	public static void SetSid(int webViewId,String strSid){
		// The sid is stored per manager, not per view; the id only gates whether the message is
		// posted.
		if(webViewId > 0){
			Message msg=MicActivity.s_handler.obtainMessage();;
			msg.what = HANDLER_SET_SID;
			msg.arg1 = webViewId;
			msg.obj = strSid;
			MicActivity.s_handler.sendMessage(msg);
		}
		String strMsg = "SetSidJni id="+webViewId;
		Log.i(TAG, strMsg);
	}
	
	/**
	 * 请求WEBVIEW加载URL
	 */
	public static void LoadUrl(int webViewId,String strUrl) throws IOException{
		// The URL goes to the view unchanged; only links followed afterwards pass through the
		// rewriting in shouldOverrideUrlLoading.
		if(webViewId > 0){
			Message msg=MicActivity.s_handler.obtainMessage();;
			msg.what = HANDLER_REQUESTURL_WEBVIEW;
			msg.arg1 = webViewId;
			msg.obj = strUrl;
			MicActivity.s_handler.sendMessage(msg);
		}
		String strMsg = "LoadUrl url="+strUrl+"id="+webViewId;
		Log.i(TAG, strMsg);
	}
	
	/**
	 * Does the view work for messages posted by the static methods; it adds and removes views, so
	 * it has to run on the thread that owns the layout. Codes not listed are ignored.
	 */
	public void ProcessMsg(Message msg){
		switch (msg.what) {
        case HANDLER_CREATE_WEBVIEW:
            createWebView(msg.arg1,(int[])msg.obj);
            break;
        case HANDLER_ADJUST_WEBVIEW:
            adjustWebView(msg.arg1,(int[])msg.obj);
            break;
        case HANDLER_HIDE_WEBVIEW:
			hideWebView(msg.arg1);
			break;
        case HANDLER_SHOW_WEBVIEW:
			showWebView(msg.arg1);
			break;
		case HANDLER_DESTROY_WEBVIEW:
			destroyWebView(msg.arg1);
			break;
		case HANDLER_REQUESTURL_WEBVIEW:
			loadURL(msg.arg1,(String)msg.obj);
			break;
		case HANDLER_SET_SID:
			setSid((String)msg.obj);
			break;
        }
	}
	
	private void setSid(String strSid){
		m_strSid = strSid;
		String strMsg = "setSid(String obj)";
		Log.i(TAG, strMsg);
	}
	
	/**
	 * Builds a fully configured view and only then swaps it into the map and layout under the
	 * given id.
	 */
	private void createWebView(int webViewId,int[] rect){

		MyWebView webView = new MyWebView(MicActivity.s_CurrActivity);
	
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lParams.leftMargin = rect[0];
		lParams.topMargin = rect[1];
		lParams.width = rect[2];
		lParams.height = rect[3];
		webView.setLayoutParams(lParams);
	
		webView.property.id = webViewId;
		// Shares the posted array, so the rect read by the spinner methods and GetWebViewsProperty
		// is that same array.
		webView.property.rect = rect;
		
		// A view already under this id is destroyed and detached, so the map holds one view per
		// id.
		MyWebView oldWebView = s_mWebViewMap.get(webViewId);
		if(oldWebView!=null){
			oldWebView.destroy();
			MicActivity.relativelayout.removeView(oldWebView);
		}
	
		webView.setWebChromeClient(new WebChromeClient() {
	
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}
	
		});
		webView.setWebViewClient(new WebViewClient() {
	
			@Override
			public void onPageFinished(WebView view, String url) {
			}
	
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {
				Log.i(TAG, "view.shouldOverrideUrlLoading(strUrl)=" + strUrl);
				boolean isHandle = false;
				// 游戏相关站点的链接附加登录参数后重新加载
				if (isGameSiteUrl(strUrl)) {
					if (!strUrl.contains("?")) {
						if(!m_strSid.equalsIgnoreCase("wx")){
							strUrl += "?sid="+m_strSid+"&accounttype=0"+"&gqq_from=happy&ADTAG=app.happy";
						}else{
							strUrl += "?accounttype=1"+"&gqq_from=happy&ADTAG=app.happy";
						}
					}else{
						if(!m_strSid.equalsIgnoreCase("wx")){
							// If the link already carries "&sid=", only the remaining parameters
							// are appended.
							if(!strUrl.contains("&sid=")){
								strUrl += "&sid="+m_strSid+"&accounttype=0"+"&gqq_from=happy&ADTAG=app.happy";
							}else{
								strUrl += "&accounttype=0"+"&gqq_from=happy&ADTAG=app.happy";
							}
						}else{
							strUrl += "&accounttype=1"+"&gqq_from=happy&ADTAG=app.happy";
						}
					}
					Log.i(TAG, "view.loadUrl(strUrl)");
					view.loadUrl(strUrl);
					isHandle = true;
				}
				return isHandle;
	
			}
	
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}
	
		});
		
		// Downloads are handed to another app through an ACTION_VIEW intent; the view itself saves
		// nothing.
		webView.setDownloadListener(new DownloadListener() {
	
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				MicActivity.s_CurrActivity.startActivity(intent);
	
			}
	
		});
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		// setDisplayZoomControls exists only from API 11, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webSettings.setDisplayZoomControls(false);
		}
		webSettings.setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// A transparent background lets the layout beneath show through until the page paints.
		webView.setBackgroundColor(Color.TRANSPARENT);
		
		
		// Below Android 4.2 a page could reach every public method, by reflection the whole app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// The bridge object is this manager, exposed to script as "hlddz"; only its
			// @JavascriptInterface methods are callable.
			webView.addJavascriptInterface(this,
				"hlddz");
		}
		
		// Stored and attached last, after any old view under this id was removed.
		s_mWebViewMap.put(webViewId, webView);
		MicActivity.relativelayout.addView(webView, lParams);
		final String strMsg = "createWebView("+webViewId+") rect("+rect[0]+", "+rect[1]+", "+rect[2]+", "+rect[3]+")";
		Log.i(TAG, strMsg);
	}
	private static boolean isGameSiteUrl(String strUrl) {
		// Relative or malformed links yield a null host and are never rewritten.
		String host = Uri.parse(strUrl).getHost();
		if (host == null) {
			return false;
		}
		// Lowercased with a fixed locale so the comparison does not depend on the device language.
		host = host.toLowerCase(Locale.US);
		String[] domains = {"adev.qq.com", "at.qq.com", "agame.qq.com"};
		for (String domain : domains) {
			// Matches a listed host exactly or any subdomain of it; the leading dot stops a host
			// that merely ends with the same letters from matching.
			if (host.equals(domain) || host.endsWith("." + domain)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Unknown ids are ignored. The new rect replaces property.rect, but the spinner is not moved
	 * here.
	 */
	private void adjustWebView(int webViewId,int[] rect){
		MyWebView oldWebView = s_mWebViewMap.get(webViewId);
		if(oldWebView!=null){
			RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lParams.leftMargin = rect[0];
			lParams.topMargin = rect[1];
			lParams.width = rect[2];
			lParams.height = rect[3];
			oldWebView.setLayoutParams(lParams);
			oldWebView.property.rect = rect;
			String strMsg = "adjustWebView("+webViewId+") rect("+rect[0]+", "+rect[1]+", "+rect[2]+", "+rect[3]+")";
			Log.i(TAG, strMsg);
		}
	}
	/**
	 * Also hides the spinner, whichever view the id names.
	 */
	private void hideWebView(int webViewId){
		MyWebView webView = s_mWebViewMap.get(webViewId);
		if(webView !=null){
			webView.setVisibility(View.INVISIBLE);
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
		String strMsg = "hideWebView id ="+webViewId;
		Log.i(TAG, strMsg);
	}
	
	/**
	 * Also reshows the spinner, even one that closeLoading has already detached.
	 */
	private void showWebView(int webViewId){
		MyWebView webView = s_mWebViewMap.get(webViewId);
		if(webView !=null){
			webView.setVisibility(View.VISIBLE);
			webView.requestFocus();
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		String strMsg = "showWebView id ="+webViewId;
		Log.i(TAG, strMsg);
	}
	
	/**
	 * Sets the property's id to 0 before the view is dropped, so holders of that property from
	 * GetWebViewsProperty can see it is gone; the spinner is untouched.
	 */
	private void destroyWebView(int webViewId){
		MyWebView webView = s_mWebViewMap.get(webViewId);
		if(webView !=null){
			webView.destroy();
			webView.property.id=0;
			MicActivity.relativelayout.removeView(webView);
			s_mWebViewMap.remove(webViewId);
		}
		String strMsg = "destroyWebView id ="+webViewId;
		Log.i(TAG, strMsg);
	}
	private void loadURL(int webViewId,String strURL){
		MyWebView webView = s_mWebViewMap.get(webViewId);
		if(webView !=null){
			webView.loadUrl(strURL);
			webView.requestFocus();
		}
		String strMsg = "loadURL url="+strURL+"id="+webViewId;
		Log.i(TAG, strMsg);
	}
	
	@JavascriptInterface
	public void startJaltaLioHall() {
		final String strMsg = "startJaltaLioHall";
		Log.i(TAG, strMsg);
		// 启动游戏大厅
		Intent intent = MicActivity.s_CurrActivity.getPackageManager()
				.getLaunchIntentForPackage("com.tencent.jaltalio");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.setAction(Intent.ACTION_VIEW);
		MicActivity.s_CurrActivity.startActivity(intent);
	}

	@JavascriptInterface
	public boolean hasJaltaLioHall() {
		final String strMsg = "hasJaltaLioHall";
		Log.i(TAG, strMsg);
		// 检查游戏大厅是否已安装
		return isPkgInstalled("com.tencent.jaltalio");
	}

	
	/**
	 * getPackageInfo throws NameNotFoundException for a missing package; that is logged and
	 * reported as false.
	 */
	private boolean isPkgInstalled(String pkgName) {
		PackageInfo pi = null;
		try {
			pi = MicActivity.s_CurrActivity.getPackageManager().getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pi == null)
			return false;
		else
			return true;
	}
}
