/*
 * Robolectric tests of how MainActivity starts and runs. They cover LaunchCheckActivity handing
 * its intent on, the install check and start-up movie in onCreate, lifecycle forwarding to
 * GCloudAppLifecycle and the screenshot observer, and the back key. setUp resets the install
 * flags, clears the static UnityPlayer and lifecycle event lists, and fixes the movie length, so
 * each test sees only its own records. TO_CSHARP and lastToCSharp are also used by
 * MainActivityJobsTest.
 */
package com.jaltalio.hlddz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.tencent.gcloud.plugin.GCloudAppLifecycle;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Prefix of each message sent to the C# receiver; a full message is this prefix, a JSON object
     * and ")".
     */
    static final String TO_CSHARP = "(singleton) NativeMsgReceiver.OnNativeMsg(";
    private Application app;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MainActivity.resetAllNewOrReplaceInstallFlag();
        UnityPlayer.messages.clear();
        GCloudAppLifecycle.Instance.events.clear();
        // The player knows the movie's length as a device's decoder would: the placeholder lasts two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void tearDown() {
        if (MainActivity.mInstance != null) {
            main.destroy();
        }
    }

    static String lastToCSharp() {
        // Idles the main looper first so posted work has sent its messages; returns null when
        // nothing was sent.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = UnityPlayer.messages;
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    @Test
    public void launchStartsMainWithTheExtrasOrHandsTheIntentToIt() {
        // With no MainActivity running, the launcher finishes and starts MainActivity with the
        // same extras.
        Intent launch = new Intent(app, LaunchCheckActivity.class).putExtra("openid", "o1");
        Activity launcher = Robolectric.buildActivity(LaunchCheckActivity.class, launch).setup().get();
        assertTrue(launcher.isFinishing());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("o1", started.getStringExtra("openid"));

        main = Robolectric.buildActivity(MainActivity.class, started).setup();
        // Once MainActivity exists, a second launch starts nothing, and its extras reach the
        // lifecycle hook as onNewIntent.
        Robolectric.buildActivity(LaunchCheckActivity.class, new Intent().putExtra("openid", "o2")).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
        List<String> events = GCloudAppLifecycle.Instance.events;
        assertEquals("onNewIntent Bundle[{openid=o2}]", events.get(events.size() - 1));
    }

    @Test
    public void onCreateChecksTheInstallAndPlaysTheMovieOverUnity() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        assertTrue(MainActivity.getAllNewInstallFlag());
        // A fresh install writes the current version name, "1.0.0", to FirstLaunchPkg.dat.
        assertEquals("1.0.0", new String(Files.readAllBytes(new File(activity.getFilesDir(), "FirstLaunchPkg.dat").toPath())));
        assertTrue(new File(activity.getFilesDir(), "TSDKConfig").isDirectory());
        assertTrue(new File(activity.getFilesDir(), "Config").isDirectory());

        // The UnityPlayer is the first child of the content view and the movie view is its first
        // child.
        UnityPlayer unity = (UnityPlayer) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        VideoSurfaceView movie = (VideoSurfaceView) unity.getChildAt(0);
        // The window creates the movie's surface; the movie plays, and its completion ends it.
        movie.surfaceCreated(movie.getHolder());
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = movie.mediaPlayer;
        assertTrue(player.isPlaying());
        // The media info provider makes the movie last 2000 ms, so after two seconds it has
        // completed: the player is released (END), the view is removed and OnStartUpMoviePlayEnd
        // is sent.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(0, unity.getChildCount());
        assertEquals(TO_CSHARP + "{\"NativeEventName\":\"OnStartUpMoviePlayEnd\"})", lastToCSharp());
    }

    @Test
    public void lifecycleReachesTheSdksAndTheScreenshotObserver() {
        // Granted before start, so resume registers the screenshot observer.
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        // One observer is registered while resumed and none while paused.
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
        main.pause();
        assertEquals(0, shadowOf(app.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
        main.resume();
        // Results are forwarded as they come; RESULT_CANCELED appears as 0 in the event text.
        activity.onActivityResult(9, Activity.RESULT_CANCELED, null);
        activity.onRequestPermissionsResult(7, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        main.pause().stop().destroy();
        // Destroy clears the static instance.
        assertNull(MainActivity.mInstance);
        // Each callback appears once, in the order it ran, including the second pause and resume.
        assertEquals(List.of("onCreate MainActivity", "onStart", "onResume", "onPause", "onResume",
                "onActivityResult 9 0", "onRequestPermissionsResult 7", "onPause", "onStop", "onDestroy"),
                GCloudAppLifecycle.Instance.events);
    }

    @Test
    public void backGoesToUnityAndTheActivityStays() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // true means the key was handled: the back press goes to Unity as
        // OnNotifySystemKeyCodeBack and the activity does not finish.
        assertTrue(main.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(TO_CSHARP + "{\"NativeEventName\":\"OnNotifySystemKeyCodeBack\"})", lastToCSharp());
        assertFalse(main.get().isFinishing());
    }
}
