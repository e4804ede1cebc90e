/*
 * Starts MainActivity and a variant with no assets through Robolectric's full setup plus window
 * focus, then checks what the activity sets up. The checks cover the bundled game file copied
 * under external files and passed as the engine's argument, thread priority, requested
 * orientation, immersive flags, and a movie view driven by a polled command file or by engine
 * messages. Every test goes through start(), which idles the main looper so posted work runs.
 * ShadowOsRename is installed so Os.rename moves files in this environment.
 */
package org.nordavan.android;

import static com.torlerel.splash.TorlerelSplashActivityTest.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.VideoView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** MainActivity as the engine starts it, through the SDL stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowOsRename.class)
public class MainActivityTest {
    /**
     * The flags the decor view should carry whenever immersive mode is in force.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /** MainActivity as a package ships it without any asset. */
    public static class WithoutAssets extends MainActivity {
        /**
         * System assets contain no game file or marker, so the activity behaves as a package with
         * no assets of its own.
         */
        @Override
        public AssetManager getAssets() {
            return Resources.getSystem().getAssets();
        }
    }

    @Test
    public void bundledGameIsInstalledOnceAPackageUpdateAndItsPathIsTheEnginesArgument() throws Exception {
        MainActivity activity = start(MainActivity.class);
        File game = new File(activity.getExternalFilesDir(null), "nordaVan_apps/game.ipa");
        byte[] asset;
        try (InputStream input = activity.getAssets().open("game.ipa")) {
            asset = input.readAllBytes();
        }
        assertArrayEquals(asset, Files.readAllBytes(game.toPath()));
        // The engine's only argument is the absolute path of the copied game.
        assertArrayEquals(new String[] {game.getAbsolutePath()}, (String[]) call(activity, "getArguments"));

        // Overwriting the copy and starting again with an unchanged update time shows the copy is
        // made only once per package update.
        Files.write(game.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        start(MainActivity.class);
        assertEquals("kept", new String(Files.readAllBytes(game.toPath()), StandardCharsets.UTF_8));

        // A different lastUpdateTime makes the next start copy the asset again, replacing "kept".
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .lastUpdateTime = 42L;
        start(MainActivity.class);
        assertArrayEquals(asset, Files.readAllBytes(game.toPath()));
    }

    @Test
    public void withoutAssetsTheEngineGetsItsDefaultArgumentsAndNoPerformanceMode() {
        MainActivity activity = start(WithoutAssets.class);
        // Without assets there are no arguments, and the thread priority stays at the default 0.
        assertEquals(0, ((String[]) call(activity, "getArguments")).length);
        assertEquals(0, android.os.Process.getThreadPriority(android.os.Process.myTid()));
    }

    @Test
    public void cpuPerformanceModeMarkerRaisesTheEngineThreadPriority() {
        start(MainActivity.class);
        // THREAD_PRIORITY_URGENT_DISPLAY is -8, which the test expects when the marker asset is
        // present.
        assertEquals(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY,
                android.os.Process.getThreadPriority(android.os.Process.myTid()));
    }

    @Test
    public void manifestOrientationWinsOverTheEnginesHint() {
        MainActivity activity = start(MainActivity.class);
        // The engine asks for portrait, but the landscape orientation requested for the activity
        // stays in force.
        activity.setOrientationBis(720, 1280, false, "Portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void immersiveModeIsAppliedAndReappliedWhenBarsShow() {
        MainActivity activity = start(MainActivity.class);
        View decor = activity.getWindow().getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // The bars show: the decor view tells its listener, the engine's activity.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // After 100 ms the bars are still visible; the test expects immersive mode back within one
        // more second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }

    @Test
    public void commandFilePlaysAndStopsTheMovieAndDropsUnknownCommands() throws Exception {
        MainActivity activity = start(MainActivity.class);
        File movie = writeMovie(activity);

        // play:1 starts a looping movie from the current movie file and deletes the command file
        // once it has been read.
        command(activity, "play:1");
        VideoView video = movieView(activity);
        assertNotNull(video);
        assertEquals(movie.getAbsolutePath(), shadowOf(video).getVideoPath());
        assertTrue(looping(video));
        assertFalse(new File(activity.getExternalFilesDir(null), "nordaVan_movie_command").exists());

        // An unknown command leaves the same view in place.
        command(activity, "rewind");
        assertEquals(video, movieView(activity));

        command(activity, "stop");
        assertNull(movieView(activity));
    }

    @Test
    public void sdlCommandsPlayAndStopTheMovie() throws Exception {
        MainActivity activity = start(MainActivity.class);
        writeMovie(activity);

        // 0x8001 with argument 0 plays without looping, 0x8002 stops, and 0x8003 is not handled,
        // so the call returns false.
        assertTrue((Boolean) call(activity, "onUnhandledMessage", 0x8001, 0));
        assertFalse(looping(movieView(activity)));
        assertTrue((Boolean) call(activity, "onUnhandledMessage", 0x8002, null));
        assertNull(movieView(activity));
        assertFalse((Boolean) call(activity, "onUnhandledMessage", 0x8003, null));
    }

    private static <T extends MainActivity> T start(Class<T> type) {
        // setup runs the activity through to resume, focus is given as on a device, and idle runs
        // what those steps posted.
        T activity = Robolectric.buildActivity(type).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static File writeMovie(MainActivity activity) throws Exception {
        File movie = new File(activity.getExternalFilesDir(null), "nordaVan_movie_current.m4v");
        // Four arbitrary bytes are enough, because the shadow VideoView only records the path.
        Files.write(movie.toPath(), new byte[] {0, 0, 0, 24});
        return movie;
    }

    /** Writes a command file and lets the 100 ms poll read it. */
    private static void command(MainActivity activity, String command) throws Exception {
        Files.write(new File(activity.getExternalFilesDir(null), "nordaVan_movie_command").toPath(),
                (command + "\n").getBytes(StandardCharsets.UTF_8));
        // 100 ms covers one poll period, so the command has been read when this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static VideoView movieView(MainActivity activity) {
        // Only the direct children of the content view are searched.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof VideoView) {
                return (VideoView) content.getChildAt(i);
            }
        }
        return null;
    }

    /** Prepares the movie as the player would and tells whether it was set to repeat. */
    private static boolean looping(VideoView video) {
        // A fresh player goes to the view's prepared listener, and isLooping then shows what that
        // listener set.
        MediaPlayer player = new MediaPlayer();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        return player.isLooping();
    }
}
