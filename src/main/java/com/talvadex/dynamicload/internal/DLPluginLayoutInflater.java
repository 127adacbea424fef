/*
 * Inflates layouts against the context of one loaded plugin package instead of the caller's
 * context, through a shared instance. Short tag names are tried with each listed prefix in turn,
 * then with the base inflater's own lookup.
 */
package com.talvadex.dynamicload.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

public class DLPluginLayoutInflater extends LayoutInflater {
	private static DLPluginLayoutInflater sInstance = null;
	// 控件完整包名前缀表
	private static final String[] sClassPrefixList = { "android.widget.", "android.view.",
		"android.support.v4.view.",         };
	
	public DLPluginLayoutInflater(Context context) {
		// The given context is used only to reach the plugin manager; the inflater itself is bound
		// to the plugin context of the package named here.
		super(DLPluginManager.getInstance(context).getPackage("com.tencent.tga.plugin").getPluginContext());
	}
	
	
	
	public static DLPluginLayoutInflater getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DLPluginLayoutInflater(context);
		}
		return sInstance;
	}
	
	@Override
	public LayoutInflater cloneInContext(Context newContext) {
		// Returning this keeps the plugin context whatever context is asked for.
		return this;
	}

	@Override
	protected View onCreateView(String name, AttributeSet attrs)
			throws ClassNotFoundException {
		View view;
		// createView either builds the view or throws ClassNotFoundException, which is caught so
		// the next prefix is tried with the same tag name.
		for (String classPrefix : sClassPrefixList) {
			try {
				view = createView(name, classPrefix, attrs);
				if (view != null) {
					return view;
				}
			} catch (ClassNotFoundException e) {
			}
		}
		// When no prefix matched, the base lookup decides and may throw ClassNotFoundException.
		view = super.onCreateView(name, attrs);
		
		return view;
	}
}
