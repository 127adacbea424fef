package com.jaltalio.mic;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view MyWebViewMgr creates for native code. Its property follows the view's
 * visibility, so a view cloned from it comes back shown or hidden as it was.
 */
public class MyWebView extends WebView {
	public WebViewProperty property = new WebViewProperty();

	public MyWebView(Context context){
		super(context);
	}

	@Override
	public void setVisibility(int visibility){
		super.setVisibility(visibility);
		property.visible = visibility == VISIBLE;
	}
}
