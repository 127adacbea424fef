package com.jaltalio.mic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.jaltalio.hlddz.VideoSurfaceView;
import com.jaltalio.hlddz.hlddzActivity;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

/**
 * Starts the Cocos2d-x build as the system would: WebCallActivity, then the activity it starts,
 * brought to resumed; the movie's surface comes up and the movie plays through. Prints the screen and the log.
 * README: mvn -B -q test -Dtest=CocosBuildStart (not in the plain test run: its name is no *Test).
 */
@RunWith(RobolectricTestRunner.class)
public class CocosBuildStart {
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " hidden"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void start() {
        WebCallActivity web = Robolectric.buildActivity(WebCallActivity.class).setup().get();
        Intent next = shadowOf(web).getNextStartedActivity();
        System.out.println("WebCallActivity started " + next.getComponent().getClassName()
                + ", finishing=" + web.isFinishing() + ", isCreateActiviy=" + WebCallActivity.isCreateActiviy());
        ActivityController<hlddzActivity> game = Robolectric.buildActivity(hlddzActivity.class, next).setup();
        System.out.println("screen of " + game.get().getClass().getName() + ":");
        print(MicActivity.relativelayout, "  ");
        VideoSurfaceView movie = (VideoSurfaceView) MicActivity.relativelayout.getChildAt(1);
        // The player knows the movie's length as a device's decoder would: the placeholder lasts two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        movie.surfaceCreated(movie.getHolder());
        ShadowLooper.idleMainLooper();
        System.out.println("after the movie's surface came up, while it plays (playing=" + movie.mediaPlayer.isPlaying() + "):");
        print(MicActivity.relativelayout, "  ");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        System.out.println("after the movie:");
        print(MicActivity.relativelayout, "  ");
        System.out.println("log:");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type >= Log.INFO) {
                System.out.println("  " + item.tag + ": " + item.msg);
            }
        }
        System.out.println("to the engine: " + Cocos2dxGLSurfaceView.events);
        assertEquals(hlddzActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, MicActivity.relativelayout.getChildCount());
        game.pause().stop().destroy();
    }
}
