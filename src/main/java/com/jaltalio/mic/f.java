package com.jaltalio.mic;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view MyWebViewMgr creates for native code. Its property `a` follows the view's
 * visibility, so a view cloned from it comes back shown or hidden as it was.
 */
public class f extends WebView {
	public g a = new g();

	public f(Context context){
		super(context);
	}

	@Override
	public void setVisibility(int visibility){
		super.setVisibility(visibility);
		a.c = visibility == VISIBLE;
	}
}
