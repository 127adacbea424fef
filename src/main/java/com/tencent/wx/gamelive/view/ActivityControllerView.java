/*
 * Shows a WebView in a floating panel window, placed and sized from pixel values or density-based
 * defaults. The constructor reads the real display size, derives a page scale from it and builds
 * the view tree. show() adds that tree as a window, hide() toggles its visibility and dismiss()
 * destroys the web view and removes the window. With dragging on, the inner FloatViewMoveListener
 * moves the window by rewriting the same layout params object that show() added, unless a touch
 * starts inside its scroll range.
 */
package com.tencent.wx.gamelive.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.tencent.mars.ilink.xlog.Log;

import java.lang.ref.WeakReference;
import java.util.Stack;

/**
 * 
 * 悬浮窗口支持
 *
 */
public class ActivityControllerView{
  public static final int FLOATING_APP = 0;
  public static final int FLOATING_SYSTEM = 1;
  private final WindowManager mWindowManager;
  private final Context mContext;
  private FrameLayout mActivityRootView;
  private WebView mActivityWebView;
  /**
   * Real display size in pixels, read once at construction; the drag clamp keeps using these
   * values even if the screen later rotates.
   */
  private final int mWindowWidth;
  private final int mWindowHeight;
  private final float mScale;
  private OnComputeInternalInsetsListener mInvocationHandler;
  private final Stack<Rect> mScrollRectStack = new Stack<>();
  public WebView getActivityWebView(){
    return mActivityWebView;
  }
  private FloatViewMoveListener mWebviewLisener;
  public ActivityControllerView(Context context) {
    this.mContext = context;
    mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    mWindowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
    mWindowWidth = displayMetrics.widthPixels;
    mWindowHeight = displayMetrics.heightPixels;
    float min = Math.min(mWindowWidth,mWindowHeight);
    float max = Math.max(mWindowWidth,mWindowHeight);
    // Screens as elongated as 9:16 or more scale by their short side over 720, squarer ones by
    // their long side over 1280. For example, 1080x2340 gives 1080/2340 ≈ 0.46, so the scale is
    // 1080/720 = 1.5, and 1536x2048 gives 0.75, so 2048/1280 = 1.6.
    if(min/max <=  0.5625){//(9/16)
      mScale= min/720.0f;
    }
    else{
      mScale= max/1280.0f;
    }
    Log.d("WXGameLive", "ActivityControllerView  mWindowWidth: "+mWindowWidth+" mWindowHeight: "+mWindowHeight+"  mScale: "+mScale);
    initActivityView();
  }

  private void initActivityView() {
    if (mActivityRootView == null) {
      mActivityRootView = new FrameLayout(mContext);
    }
    mActivityWebView = new WebView(mContext);
    mActivityRootView.addView(mActivityWebView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    // setInitialScale takes a percentage, so a scale of 1.5 becomes 150.
    mActivityWebView.setInitialScale((int) (mScale * 100));
    mActivityWebView.getSettings().setTextZoom(100);
    mActivityWebView.getSettings().setSupportZoom(false);
    mActivityWebView.getSettings().setDomStorageEnabled(true);
    mActivityWebView.getSettings().setDatabaseEnabled(true);
    mActivityWebView.getSettings().setDatabasePath(
        mContext.getExternalFilesDir(null).getAbsolutePath() + "/wxgamelive/webviewDatabases/");
    mInvocationHandler = new OnComputeInternalInsetsListener();
  }

  public void show(int x, int y, int width, int height ,boolean canDrag) {

    // A zero argument selects a default, so a caller cannot place the window at exactly 0. x
    // defaults to the screen width minus 392 dp, y to 32 dp, width to 280 dp and height to 350 dp.
    // At density 3 on a 2340 px wide screen that is x = 2340 - 1176 = 1164, y = 96 and 840 by 1050
    // px. Explicit values are raw pixels.
    final WindowManager.LayoutParams params = buildLayoutParams(WindowManager.LayoutParams.TYPE_PHONE, x == 0 ? (int)(mWindowWidth - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 392, mContext.getResources().getDisplayMetrics())) : x, y == 0 ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, mContext.getResources().getDisplayMetrics()) : y, width == 0 ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, mContext.getResources().getDisplayMetrics()) : width, height == 0 ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, mContext.getResources().getDisplayMetrics()) : height);
    // Dragging is wired only when canDrag is true; otherwise the window stays where it was placed.
    if(canDrag) {
      // The listener keeps this params object and moves the window by changing its x and y in
      // place.
      mWebviewLisener = new FloatViewMoveListener(mActivityRootView, params);
      mActivityWebView.setOnTouchListener(mWebviewLisener);
    }
    mActivityWebView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

    // The root is added only on API 19 and up and only while the web view is not attached, so a
    // repeated show() does not add it twice.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
      if (!mActivityWebView.isAttachedToWindow()) {
        mWindowManager.addView(mActivityRootView, params);
      }
    }
  }
  public void updateViewLayout(){
    if(mContext!=null && mActivityRootView!=null){
      ((Activity)mContext).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          WindowManager.LayoutParams params = (WindowManager.LayoutParams) mActivityRootView.getLayoutParams();
          mWindowManager.updateViewLayout(mActivityRootView,params);
        }
      });
    }
  }
  /**
   * Runs on the UI thread, and mContext must be an Activity or the cast throws. The null check on
   * the root makes a repeated call do nothing.
   */
  public void dismiss(){
    ((Activity) mContext).runOnUiThread(() -> {
      if (mActivityRootView != null) {
        Log.d("WXGameLive","remove ActivityControllerView");
        // The web view is detached and destroyed before the window goes. A destroyed WebView must
        // not be used again, so both fields are nulled at the end.
        mActivityRootView.removeView(mActivityWebView);
        mActivityWebView.loadUrl("about:blank");
        mActivityWebView.clearHistory();
        mActivityWebView.destroy();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          if (mActivityRootView.isAttachedToWindow()) {
            mWindowManager.removeView(mActivityRootView);
          }
        }
        Log.d("WXGameLive","remove ActivityControllerView ok");
        mActivityRootView = null;
        mActivityWebView = null;
      }
    });
  }
  public void hide(boolean hide) {
    ((Activity) mContext).runOnUiThread(() -> mActivityRootView.setVisibility(hide ? View.GONE : View.VISIBLE));
  }

  /**
   * Builds a panel window anchored at the top-left, so x and y are pixel offsets from the screen
   * corner. The window takes no focus and lets touches outside it pass to the windows below.
   */
  private WindowManager.LayoutParams buildLayoutParams(int floating, int x, int y, int width, int height) {
    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
    params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    params.format = PixelFormat.TRANSLUCENT;
    //左上角对齐
    params.x = x;
    params.y = y;
    params.width = width;
    params.height = height;
    params.gravity = Gravity.START | Gravity.TOP;
    return params;
  }


  /**
   * 悬浮窗口体验优化
   */
  public class FloatViewMoveListener implements View.OnTouchListener {
    private final WeakReference<View> mView;
    private int mTouchStartX, mTouchStartY;
    private final WindowManager.LayoutParams mFloatParams;
    private int mStartX, mStartY;
    private int mDownRawX, mDownRawY;
    private boolean isMove ;
    /**
     * Area in the web view's local pixel coordinates where a touch-down scrolls page content
     * instead of dragging; null means the whole view drags.
     */
    private Rect mScrollRange = null;
    private boolean mIsScroll = false;
    public void setScrollRange(boolean isScroll, Rect rect) {
      if(isScroll && rect!=null){
        mScrollRange = new Rect(rect);
      }
      else{
        mScrollRange = null;
      }
    }

    public FloatViewMoveListener(View view, WindowManager.LayoutParams params) {
      this.mView = new WeakReference<>(view);
      this.mFloatParams = params;
    }

    /**
     * Returns true only once the gesture counts as a drag, so until then the WebView also receives
     * the events and taps still work.
     */
    @Override public boolean onTouch(View view, MotionEvent event) {

      int action = event.getAction();
      int x = (int) event.getX();
      int y = (int) event.getY();
      switch (action) {
        case MotionEvent.ACTION_DOWN:
          isMove = false;
          mIsScroll = false;
          mTouchStartX = (int) event.getRawX();
          mTouchStartY = (int) event.getRawY();
          mStartX = x;
          mStartY = y;
          mDownRawX = mTouchStartX;
          mDownRawY = mTouchStartY;
          if(mScrollRange!=null){
            Log.d("WXGameLive", "mScrollRange: "+mScrollRange);
            // The bounds test is strict, so a touch exactly on an edge of the range still drags
            // the window.
            if(mStartX > mScrollRange.left && mStartX < mScrollRange.right && mStartY>mScrollRange.top && mStartY<mScrollRange.bottom) {
              mIsScroll = true;
            }
          }
          break;
        case MotionEvent.ACTION_MOVE:
          //当没有滚动事件时才移动窗口
          if(!mIsScroll) {
            int moveX = (int) event.getRawX();
            int moveY = (int) event.getRawY();
            // Each move adds only the step since the previous event, then the window is clamped
            // inside the screen. With a 1080 px screen and an 840 px window, x = 300 becomes
            // min(300, 240) = 240, and a negative x becomes 0.
            mFloatParams.x += (moveX - mTouchStartX);
            mFloatParams.y += (moveY - mTouchStartY);
            mFloatParams.x = Math.min(mFloatParams.x, mWindowWidth - mFloatParams.width);
            mFloatParams.y = Math.min(mFloatParams.y, mWindowHeight - mFloatParams.height);
            mFloatParams.x = Math.max(0, mFloatParams.x);
            mFloatParams.y = Math.max(0, mFloatParams.y);
            mWindowManager.updateViewLayout(mView.get(), mFloatParams);
            mTouchStartX = moveX;
            mTouchStartY = moveY;
            // The window follows the finger, so the distance moved is measured on the screen.
            float deltaX = moveX - mDownRawX;
            float deltaY = moveY - mDownRawY;
            // Travel of 10 px on either axis since touch-down marks a drag, and the flag stays set
            // until the next touch-down.
            if (Math.abs(deltaX) >= 10 || Math.abs(deltaY) >= 10) {
              isMove = true;
            }
          }
          break;
        case MotionEvent.ACTION_UP:
          // A gesture that never reached the drag threshold is delivered as a click on the web
          // view.
          if(!isMove){
            view.performClick();
          }
          break;
      }

      return isMove;
    }
  }
}
