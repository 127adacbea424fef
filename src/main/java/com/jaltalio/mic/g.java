package com.jaltalio.mic;

/**
 * What MyWebViewMgr keeps of one web view: its id, its rect {x, y, width, height} and whether it
 * is visible.
 */
public class g {
	public int a = 0;
	public int[] b = {0, 0, 0, 0};
	public boolean c = true;
}
