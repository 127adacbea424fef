package com.jaltalio.mic;

/**
 * What MyWebViewMgr keeps of one web view: its id, its rect {x, y, width, height} and whether it
 * is visible.
 */
public class WebViewProperty {
	public int id = 0;
	public int[] rect = {0, 0, 0, 0};
	public boolean visible = true;
}
