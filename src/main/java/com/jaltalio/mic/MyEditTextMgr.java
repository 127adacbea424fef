/*
 * Native code calls these static methods from its own thread, and ProcessMsg later builds or
 * changes the matching EditText inside MicActivity.relativelayout. State lives in two maps. The
 * view map is touched only by ProcessMsg. The concurrent text map is written both by the callers
 * and by each box's watcher, so a read never waits on the UI thread. A box must be created before
 * other calls for its id take effect, which the handler's queue keeps as long as the calls arrive
 * in that order.
 */
package com.jaltalio.mic;

import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Edit boxes over the game for native code. The static entry points post messages 10 to 15 to
 * MicActivity's handler, which hands them to ProcessMsg on the UI thread. GetEditText answers at
 * once from the text each box last held.
 */
public class MyEditTextMgr {
	private static final int HANDLER_CREATE_EDIT = 10;
	private static final int HANDLER_ADJUST_EDIT = 11;
	private static final int HANDLER_SHOW_EDIT = 12;
	private static final int HANDLER_HIDE_EDIT = 13;
	private static final int HANDLER_DESTROY_EDIT = 14;
	private static final int HANDLER_SET_TEXT = 15;

	public static final String TAG = "MyEditTextMgr";

	/**
	 * Pre-incremented, so the first box gets id 1.
	 */
	private static int s_EditText_ID = 0;
	private static HashMap<Integer, EditText> s_mEditTextMap = new HashMap<Integer, EditText>();
	private static Map<Integer, String> s_mTextMap = new ConcurrentHashMap<Integer, String>();

	static void post(int what, int id, Object obj){
		// The id rides in arg1, which is where both ProcessMsg methods read it back.
		Message msg = MicActivity.s_handler.obtainMessage(what, id, 0, obj);
		MicActivity.s_handler.sendMessage(msg);
	}

	/** Layout params that place a view at rect {x, y, width, height} in MicActivity.relativelayout. */
	static RelativeLayout.LayoutParams rectParams(int[] rect){
		// Example: rect {10, 20, 300, 40} gives a 300 by 40 view whose top-left corner sits 10
		// right of and 20 below the layout's top-left corner.
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(rect[2], rect[3]);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lParams.leftMargin = rect[0];
		lParams.topMargin = rect[1];
		return lParams;
	}

	/** Returns the id of the new edit box. */
	public static int CreateEditText(int x, int y, int width, int height){
		int editTextId = ++s_EditText_ID;
		// Entered before posting, so GetEditText answers "" at once and the box's watcher, which
		// only updates ids present here, can record typing.
		s_mTextMap.put(editTextId, "");
		post(HANDLER_CREATE_EDIT, editTextId, new int[]{x, y, width, height});
		return editTextId;
	}

	public static void AdjustEditText(int editTextId, int x, int y, int width, int height){
		post(HANDLER_ADJUST_EDIT, editTextId, new int[]{x, y, width, height});
	}

	public static void ShowEditText(int editTextId){
		post(HANDLER_SHOW_EDIT, editTextId, null);
	}

	public static void HideEditText(int editTextId){
		post(HANDLER_HIDE_EDIT, editTextId, null);
	}

	public static void DestroyEditText(int editTextId){
		// Removed first, so later text changes from the dying box are not written back and this id
		// answers "" from now on.
		s_mTextMap.remove(editTextId);
		post(HANDLER_DESTROY_EDIT, editTextId, null);
	}

	public static void SetEditText(int editTextId, String text){
		// Stored here as well as posted, so GetEditText sees the new text before the UI thread
		// applies it.
		s_mTextMap.put(editTextId, text);
		post(HANDLER_SET_TEXT, editTextId, text);
	}

	/** The box's text, or "" for an unknown id. */
	public static String GetEditText(int editTextId){
		String text = s_mTextMap.get(editTextId);
		return text == null ? "" : text;
	}

	public void ProcessMsg(Message msg){
		// Final because the watcher created below captures it.
		final int editTextId = msg.arg1;
		EditText editText = s_mEditTextMap.get(editTextId);
		if(msg.what == HANDLER_CREATE_EDIT){
			editText = new EditText(MicActivity.s_CurrActivity);
			editText.setSingleLine(true);
			editText.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void afterTextChanged(Editable s) {
					if(s_mTextMap.containsKey(editTextId))
						s_mTextMap.put(editTextId, s.toString());
				}
			});
			s_mEditTextMap.put(editTextId, editText);
			MicActivity.relativelayout.addView(editText, rectParams((int[])msg.obj));
		}else if(editText == null){
			// Any message other than create for an id missing from the map, such as one already
			// destroyed, is logged and dropped.
			Log.i(TAG, "no edit box " + editTextId + " for message " + msg.what);
		}else if(msg.what == HANDLER_ADJUST_EDIT){
			editText.setLayoutParams(rectParams((int[])msg.obj));
		}else if(msg.what == HANDLER_SHOW_EDIT){
			editText.setVisibility(View.VISIBLE);
			editText.requestFocus();
		}else if(msg.what == HANDLER_HIDE_EDIT){
			// INVISIBLE keeps the box's place in the layout.
			editText.setVisibility(View.INVISIBLE);
		}else if(msg.what == HANDLER_DESTROY_EDIT){
			MicActivity.relativelayout.removeView(editText);
			s_mEditTextMap.remove(editTextId);
		}else if(msg.what == HANDLER_SET_TEXT){
			editText.setText((String)msg.obj);
		}
	}
}
