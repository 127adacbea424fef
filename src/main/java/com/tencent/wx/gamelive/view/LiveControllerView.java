/*
 * Runs a live-stream overlay built from two windows: a floating WebView sized in 720x1280 design
 * units, and a separate window holding a VideoView that loops a file. The constructor derives the
 * design-to-pixel scale from the real display size and builds both view trees. show() and
 * playVideoWithPath() add them to the window manager, and dismiss() removes them. lock() and
 * unlock() pass a touch region to an insets listener on the root's view tree, and a stack of
 * scroll rectangles marks the page area that scrolls instead of dragging the window. Most methods
 * post to the UI thread and cast mContext to Activity.
 */
package com.tencent.wx.gamelive.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Region;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.tencent.mars.xlog.Log;

import java.lang.ref.WeakReference;
import java.util.Stack;

/**
 * 微信游戏直播显示区域控制类
 */
public class LiveControllerView{
  public static final int FLOATING_APP = 0;
  public static final int FLOATING_SYSTEM = 1;
  private final WindowManager mWindowManager;
  private final Context mContext;
  private FrameLayout mRootView;
  private WebView mWebView;
  /**
   * Region handed to the insets listener; each lock() or unlock() empties it first, so it holds
   * one rectangle at a time.
   */
  private final Region mTouchRegion = new Region();
  private final int mWindowWidth;
  private final int mWindowHeight;
  private final float mScale;
  private OnComputeInternalInsetsListener mInvocationHandler;
  private VideoView mVideoView;
  private FrameLayout mVideoRootView;
  /**
   * Scroll rectangles kept unscaled in design units; the top entry is the range the drag listener
   * currently uses.
   */
  private Stack<Rect> mScrollRectStack = new Stack<>();
  public WebView getWebView(){
    return mWebView;
  }
  private FloatViewMoveListener mWebviewLisener;
  public LiveControllerView(Context context) {
    this.mContext = context;
    mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    mWindowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
    mWindowWidth = displayMetrics.widthPixels;
    mWindowHeight = displayMetrics.heightPixels;
    float min = Math.min(mWindowWidth,mWindowHeight);
    float max = Math.max(mWindowWidth,mWindowHeight);
    // Screens at 9:16 or longer scale by the short side over 720, squarer ones by the long side
    // over 1280; a 1440x3200 screen gives 1440/720 = 2.0.
    if(min/max <=  0.5625){//(9/16)
      mScale= min/720.0f;
    }
    else{
      mScale= max/1280.0f;
    }
    Log.d("WXGameLive", "LiveControllerView  mWindowWidth: "+mWindowWidth+" mWindowHeight: "+mWindowHeight+"  mScale: "+mScale);
    initView();
  }

  private void initView() {
    mRootView =  new FrameLayout(mContext);
    mWebView = new WebView(mContext);
    mRootView.addView(mWebView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    mVideoRootView = new FrameLayout(mContext);
    mVideoView = new VideoView(mContext);
    mVideoView.setVisibility(View.INVISIBLE);
    // The video view has a fixed 1000 by 1600 px size, not scaled, and stays invisible until a
    // video is played.
    mVideoRootView.addView(mVideoView, new FrameLayout.LayoutParams(
            1000,
            1600));
    mWebView.setInitialScale((int) (mScale * 100));
    mWebView.getSettings().setTextZoom(100);
    mWebView.getSettings().setSupportZoom(false);
    mInvocationHandler = new OnComputeInternalInsetsListener();
  }
  /**
   * The first call adds the video root as a window covering the screen; a later call plays the new
   * path in it. The completion listener reloads the same path, so playback loops.
   */
  public void playVideoWithPath(String filePath){
    final WindowManager.LayoutParams params = buildLayoutParams(FLOATING_APP, 0, 0, mWindowWidth, mWindowHeight);

    // Adding a view that already has a parent throws, so the video window is added only on the
    // first call.
    if (mVideoRootView.getParent() == null) {
      mWindowManager.addView(mVideoRootView,params);
    }

    mVideoView.setVisibility(View.VISIBLE);
    mVideoView.setVideoPath(filePath);
    mVideoView.start();
    // The completion listener is replaced on each call and restarts the path passed most recently.
    mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        mVideoView.setVideoPath(filePath);
        mVideoView.start();
      }
    });
  }

  public void show() {
    // Width and height of 400 by 360 are design units scaled in buildLayoutParams, but x and y are
    // pixels, so the centering scales here. At scale 1.5 on 1080x2340 the window is 600 by 540 px
    // at x = (1080 - 600) / 2 = 240 and y = (2340 - 540) / 2 = 900.
    final WindowManager.LayoutParams params = buildLayoutParams(FLOATING_APP, (int) (mWindowWidth - 400 * mScale) / 2, (int) (mWindowHeight - 360 * mScale) / 2, 400, 360);
    // Dragging is always enabled, and the listener moves the window by editing this same params
    // object.
    mWebviewLisener = new FloatViewMoveListener(mRootView, params);
    mWebView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    mWebView.setOnTouchListener(mWebviewLisener);
    mWindowManager.addView(mRootView,params);
  }

  /**
   * Removes the web view's window and the video's, if one was played. The null check makes a
   * repeated dismiss a no-op. mContext must be an Activity.
   */
  public void dismiss(){
    ((Activity) mContext).runOnUiThread(new Runnable() {
      @Override public void run() {
        if (mWindowManager != null && mRootView != null) {
          Log.d("WXGameLive","remove webview");
          mWebView.loadUrl("about:blank");
          mWebView.clearHistory();
          mWebView.destroy();
          mRootView.removeView(mWebView);
          mWindowManager.removeView(mRootView);
          mVideoView.stopPlayback();
          // The video window exists only after playVideoWithPath(), so its parent is checked
          // before removing it.
          if (mVideoRootView.getParent() != null) {
            mWindowManager.removeView(mVideoRootView);
          }
          Log.d("WXGameLive","remove webview ok");
          mRootView = null;
          mWebView = null;
        }
      }
    });
  }

  public void hide(final boolean hide) {
    ((Activity) mContext).runOnUiThread(new Runnable() {
      @Override public void run() {
        mRootView.setVisibility(hide ? View.GONE : View.VISIBLE);
      }
    });
  }

  /**
   * Restricts where the overlay accepts touches to one rectangle given in design units.
   */
  public void lock(final Rect touchRect) {

    ((Activity) mContext).runOnUiThread(new Runnable() {
      @Override public void run() {

        mTouchRegion.setEmpty();
        Log.i("WXGameLive", "touchRect: "+touchRect.toString());
        // The caller's Rect is scaled in place, so passing the same object twice scales it twice.
        // Each int side is multiplied as a float and truncated, so (10, 20, 110, 220) at scale 1.5
        // becomes (15, 30, 165, 330).
        touchRect.left *= mScale;
        touchRect.top *= mScale;
        touchRect.right *= mScale;
        touchRect.bottom *= mScale;
        mTouchRegion.op(touchRect, Region.Op.UNION);
        // The listener is removed and then added again on the root's view tree observer on every
        // call, and only then gets the new region.
        ViewTreeObserverReflection.removeOnComputeInternalInsetsListener(mRootView.getViewTreeObserver());
        ViewTreeObserverReflection.addOnComputeInternalInsetsListener(mRootView.getViewTreeObserver(),
            mInvocationHandler.getListener());
        mInvocationHandler.setTouchRegion(mTouchRegion);
      }
    });
  }

  public void unlock() {
    ((Activity) mContext).runOnUiThread(new Runnable() {
      @Override public void run() {
        mTouchRegion.setEmpty();

        Log.d("WXGameLive", "==unlock webview regrin left: "+mWebView.getLeft()+" top:"+mWebView.getTop()+"  right: "+mWebView.getRight()+"  Bottom: "+mWebView.getBottom());
        // The region becomes the web view's bounds inside its root. Unlike lock(), this registers
        // nothing and only updates the region the handler holds.
        mTouchRegion.op(mWebView.getLeft(), mWebView.getTop(), mWebView.getRight(), mWebView.getBottom(), Region.Op.UNION);
        mInvocationHandler.setTouchRegion(mTouchRegion);
      }
    });
  }
  /**
   * Resizes the window from design units, so 400 by 360 at scale 1.5 gives 600 by 540 px; the
   * window's x and y stay as they are.
   */
  public void setSize(final int width,final int height){
    if(mContext!=null && mRootView!=null){
      ((Activity)mContext).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ViewGroup.LayoutParams params = mRootView.getLayoutParams();
          params.width = (int) (width*mScale);
          params.height = (int) (height*mScale);
          Log.i("WXGameLive", "setSize width: "+params.width+"  height: "+ params.height);
          mWindowManager.updateViewLayout(mRootView,params);
        }
      });
    }
  }
  /**
   * Replaces the whole flags field, so a caller that still wants FLAG_NOT_TOUCH_MODAL and
   * FLAG_NOT_FOCUSABLE must include them.
   */
  public void updateViewLayoutFlags(final int flags){
    if(mContext!=null && mRootView!=null) {
      ((Activity) mContext).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          WindowManager.LayoutParams params = (WindowManager.LayoutParams) mRootView.getLayoutParams();
          params.flags = flags;
          mWindowManager.updateViewLayout(mRootView, params);
        }
      });
    }
  }
  /**
   * The pushed rect becomes the active range. The stack keeps the caller's object, so changing it
   * later changes what a pop restores.
   */
  public void pushScrollRect(Rect rect){
    mScrollRectStack.push(rect);
    setScrollRange(true,rect);
  }
  /**
   * A pop restores the previous range or clears it when none is left: push A, push B, then pop
   * leaves A active, and another pop leaves no range. Popping an empty stack just clears the
   * range.
   */
  public void popScrollRect(){
    if(!mScrollRectStack.empty()){
      mScrollRectStack.pop();
    }
    else{
      setScrollRange(false,null);
    }
    if(!mScrollRectStack.empty()) {
      setScrollRange(true, mScrollRectStack.peek());
    }
    else{
      setScrollRange(false,null);
    }
  }
  /**
   * Converts the rect to pixels because the listener compares it with touch coordinates local to
   * the web view. The listener exists only after show(), so show() must come first.
   */
  private void setScrollRange(boolean isScroll, Rect rect) {
    if(mContext!=null && mRootView!=null) {
      ((Activity) mContext).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if(isScroll && rect!=null) {
            // scale a copy so the rect kept on the stack stays unscaled
            Rect scaled = new Rect(rect);
            scaled.left *= mScale;
            scaled.top *= mScale;
            scaled.right *= mScale;
            scaled.bottom *= mScale;
            Log.d("WXGameLive", "enableScroll range: "+scaled.toString());
            mWebviewLisener.setScrollRange(true, scaled);
          }
          else{
            mWebviewLisener.setScrollRange(false, null);
          }
        }
      });
    }
  }
  /**
   * FLOATING_SYSTEM selects an overlay window type, TYPE_APPLICATION_OVERLAY from API 26 and
   * TYPE_SYSTEM_ALERT below that, and any other value gives a sub-panel. Top-left gravity makes x
   * and y pixel offsets.
   */
  private WindowManager.LayoutParams buildLayoutParams(int floating, int x, int y, int width, int height) {
    final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    if (floating == FLOATING_SYSTEM) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
      } else {
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
      }
    } else {
      params.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
    }
    params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    params.format = PixelFormat.TRANSLUCENT;
    //左上角对齐
    params.x = x;
    params.y = y;
    // Only the size is converted from design units: 400 at scale 1.5 becomes 600 px, while x and y
    // are used as given.
    params.width = (int) (width * mScale);
    params.height = (int) (height * mScale);
    params.gravity = Gravity.START | Gravity.TOP;

    return params;
  }


  /**
   * 悬浮窗口体验优化
   */
  public class FloatViewMoveListener implements View.OnTouchListener {
    /**
     * A gesture that starts outside the scroll range moves the window by its raw screen travel,
     * clamped to the screen. A gesture that stays under 10 px becomes a click.
     */
    private final WeakReference<View> mView;
    private int mTouchStartX, mTouchStartY;
    private final WindowManager.LayoutParams mFloatParams;
    private int mStartX, mStartY;
    private int mDownRawX, mDownRawY;
    private boolean isMove ;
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
            Log.d("WXGameLive", "mScrollRange: "+mScrollRange.toString());
            // A touch-down strictly inside the range marks the whole gesture as a scroll, and its
            // moves are left to the web view.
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
            mFloatParams.x += (moveX - mTouchStartX);
            mFloatParams.y += (moveY - mTouchStartY);
            // Clamping uses the pixel window size: on a 1080 px screen with a 600 px window, x
            // stays between 0 and 480.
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
            if (Math.abs(deltaX) >= 10 || Math.abs(deltaY) >= 10) {
              isMove = true;
            }
          }
          break;
        case MotionEvent.ACTION_UP:
          if(!isMove){
            view.performClick();
          }
          break;
      }

      // Returning false until the drag threshold lets the web view still see taps; after that the
      // moves are consumed.
      return isMove;
    }
  }


}
