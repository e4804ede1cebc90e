/*
 * Hosts the nordaVan emulator on top of SDL. Before the native side starts, getArguments can raise
 * the calling thread's priority when a marker asset is present, and it copies the bundled game
 * asset to app-specific external storage, passing that path as the only argument. Orientation
 * hints from the emulator are replaced by the orientation fixed in the manifest, and immersive
 * full-screen mode is reapplied on resume, focus and system bar changes. Movie playback is driven
 * two ways, by SDL user commands and by a command file polled on the UI thread every 100 ms, and
 * both show a passive VideoView over the content.
 */
package org.nordavan.android;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PerformanceHintManager;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.libsdl.app.SDLActivity;

public class MainActivity extends SDLActivity {
    private static final String BUNDLED_GAME_ASSET = "game.ipa";
    private static final String BUNDLED_GAME_DIRECTORY = "nordaVan_apps";
    private static final String BUNDLED_GAME_PREFERENCES = "nordavan_one_game";
    private static final String BUNDLED_GAME_UPDATE_TIME = "bundled_game_update_time";
    private static final String CPU_PERFORMANCE_MODE_ASSET = "nordaVan_cpu_performance_mode";
    private static final String TAG = "nordaVan";
    private static final String NORDAVAN_MOVIE_COMMAND_FILE = "nordaVan_movie_command";
    private static final String NORDAVAN_MOVIE_FILE = "nordaVan_movie_current.m4v";
    /**
     * These legacy flags are set on every API level; API 30 and later also hide the bars through
     * WindowInsetsController in applyImmersiveMode.
     */
    private static final int IMMERSIVE_UI_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    // Custom SDL user command values for movie playback.
    private static final int COMMAND_PLAY_NORDAVAN_MOVIE = 0x8001;
    private static final int COMMAND_STOP_NORDAVAN_MOVIE = 0x8002;
    /**
     * 16,666,667 ns is one 60 Hz frame, the session's target; 33,333,333 ns, two such frames, is
     * the fixed duration reported every 100 ms, so each report exceeds the target.
     */
    private static final long PERFORMANCE_TARGET_NANOS = 16_666_667L;
    private static final long PERFORMANCE_WORK_NANOS = 33_333_333L;

    /**
     * Cached after the first successful install so later getArguments calls skip the copy; while
     * it is null, each call tries the install again.
     */
    private String bundledGamePath;
    private ScheduledExecutorService performanceHintReporter;
    private PerformanceHintManager.Session performanceHintSession;
    /**
     * Set on the first call whether or not the marker asset exists, so the setup runs at most once
     * per activity instance.
     */
    private boolean performanceModeConfigured;
    /**
     * The movie view currently attached, or null; only removeNordaVanMovieView clears it, and only
     * when it still refers to the view being removed.
     */
    private VideoView nordaVanMovieView;
    private int packagedScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * Delayed target of onSystemUiVisibilityChange; it does nothing while the window lacks focus
     * or the activity is ending, and onWindowFocusChanged reapplies the mode once focus returns.
     */
    private final Runnable reapplyImmersiveMode = () -> {
        if (!hasWindowFocus() || isFinishing() || isDestroyed()) {
            return;
        }
        applyImmersiveMode();
    };

    /**
     * Each run consumes at most one command file, then reposts itself with a 100 ms delay until
     * the activity is finishing; onDestroy also removes any pending post.
     */
    private final Runnable pollNordaVanMovieCommands = new Runnable() {
        @Override
        public void run() {
            handleNordaVanMovieCommand();
            if (!isFinishing() && !isDestroyed()) {
                // Runs on the UI thread only; not inside SDL or native emulator code.
                getWindow().getDecorView().postDelayed(this, 100L);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // This is read before super.onCreate, so the value is set before the SDL base activity
            // starts. If the lookup fails it stays UNSPECIFIED, and nordaVan's own hint passes
            // through.
            packagedScreenOrientation = getPackageManager()
                    .getActivityInfo(getComponentName(), 0).screenOrientation;
        } catch (final PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Could not read packaged screen orientation", e);
        }

        // The immersive mode is posted so it runs on a later UI loop pass, after super.onCreate
        // has finished setting up the window.
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().post(this::applyImmersiveMode);
        // A command file left from an earlier run is deleted before polling starts, so a stale
        // play or stop is not acted on at launch.
        final File movieCommandDirectory = getExternalFilesDir(null);
        if (movieCommandDirectory != null) {
            new File(movieCommandDirectory,
                    NORDAVAN_MOVIE_COMMAND_FILE).delete();
        }
        getWindow().getDecorView().post(pollNordaVanMovieCommands);
    }

    @Override
    public void setOrientationBis(
            final int width,
            final int height,
            final boolean resizable,
            final String hint
    ) {
        // Keep Android in the orientation that was frozen into the packaged
        // manifest instead of the orientation requested by nordaVan.
        final String lockedHint;
        // Fixed manifest orientations map to the hint names SDL accepts. Sensor variants allow
        // both directions, and any other value passes nordaVan's hint through unchanged.
        switch (packagedScreenOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                lockedHint = "LandscapeRight";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                lockedHint = "LandscapeLeft";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                lockedHint = "LandscapeRight LandscapeLeft";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                lockedHint = "Portrait";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                lockedHint = "PortraitUpsideDown";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                lockedHint = "Portrait PortraitUpsideDown";
                break;
            default:
                lockedHint = hint;
                break;
        }

        // Width, height and resizable pass through unchanged; only the hint is replaced. Example:
        // with SENSOR_LANDSCAPE in the manifest, a requested Portrait hint becomes LandscapeRight
        // LandscapeLeft.
        super.setOrientationBis(width, height, resizable, lockedHint);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume, since bars hidden before the activity left the foreground can
        // be showing again.
        getWindow().getDecorView().post(this::applyImmersiveMode);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyImmersiveMode();
        }
    }

    @Override
    public void onSystemUiVisibilityChange(final int visibility) {
        super.onSystemUiVisibilityChange(visibility);
        final int requiredVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Acts only when either the hide-navigation or the fullscreen flag is missing; for example
        // a visibility of 0 fails the mask test and schedules a reapply 500 ms later.
        if ((visibility & requiredVisibility) != requiredVisibility) {
            final View decorView = getWindow().getDecorView();
            // Coalesce repeated visibility callbacks without using an
            // unbounded queue.
            decorView.removeCallbacks(reapplyImmersiveMode);
            decorView.postDelayed(reapplyImmersiveMode, 500L);
        }
    }

    @Override
    protected void onDestroy() {
        // Pending immersive and polling callbacks are removed first so neither runs on a destroyed
        // activity; the movie and hint reporter are released before the SDL base class is
        // destroyed.
        getWindow().getDecorView().removeCallbacks(reapplyImmersiveMode);
        getWindow().getDecorView().removeCallbacks(pollNordaVanMovieCommands);
        stopNordaVanMovie();
        stopCpuPerformanceHints();
        super.onDestroy();
    }

    @Override
    protected boolean onUnhandledMessage(
            final int command,
            final Object param
    ) {
        Log.i(TAG, "Received SDL user command " + command + " (param=" + param + ")");
        if (command == COMMAND_PLAY_NORDAVAN_MOVIE) {
            // A null or non-Integer param plays once; an Integer loops when non-zero, so 1 loops
            // and 0 plays once.
            final boolean repeat = param instanceof Integer
                    && ((Integer) param != 0);
            startNordaVanMovie(repeat);
            return true;
        }
        if (command == COMMAND_STOP_NORDAVAN_MOVIE) {
            stopNordaVanMovie();
            return true;
        }
        // Any other command code falls back to SDL's own handling.
        return super.onUnhandledMessage(command, param);
    }

    private void startNordaVanMovie(final boolean repeat) {
        // Any earlier movie is torn down first, so at most one movie view is attached at a time.
        stopNordaVanMovie();

        final File movieDirectory = getExternalFilesDir(null);
        if (movieDirectory == null) {
            Log.e(TAG, "Cannot play movie: external files directory is unavailable");
            return;
        }

        final File movieFile = new File(movieDirectory, NORDAVAN_MOVIE_FILE);
        if (!movieFile.isFile()) {
            Log.e(TAG, "Cannot play missing movie " + movieFile);
            return;
        }

        // The video is added to the activity's content view, layered over whatever it already
        // holds.
        final View content = findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) {
            Log.e(TAG, "Cannot play movie: activity content view is unavailable");
            return;
        }

        final VideoView video = new VideoView(this) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // SDL owns the game's input. The movie is deliberately passive.
                return false;
            }
        };
        // Recorded before setup so stopNordaVanMovie and the error listener can find and detach
        // this view.
        nordaVanMovieView = video;
        video.setClickable(false);
        video.setFocusable(false);
        video.setFocusableInTouchMode(false);
        // The black background covers the game until the player is prepared, when it becomes
        // transparent; media overlay ordering puts this surface above other surface views in the
        // window.
        video.setBackgroundColor(Color.BLACK);
        video.setZOrderMediaOverlay(true);
        video.setOnPreparedListener(player -> {
            player.setLooping(repeat);
            video.setBackgroundColor(Color.TRANSPARENT);
            Log.i(TAG, "Android movie prepared: " + movieFile);
        });
        // With repeat off, completion only logs; the view stays attached until a stop command or
        // the next play removes it.
        video.setOnCompletionListener(player ->
                Log.i(TAG, "Android movie completed: " + movieFile));
        // Returning true marks the error as handled, so the completion listener is not called
        // afterwards.
        video.setOnErrorListener((player, what, extra) -> {
            Log.e(TAG, "Android movie error " + what + "/" + extra + ": " + movieFile);
            removeNordaVanMovieView(video);
            return true;
        });

        final FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        ((ViewGroup) content).addView(video, layout);
        video.setVideoPath(movieFile.getAbsolutePath());
        video.start();
        Log.i(TAG, "Android movie started: " + movieFile + " (repeat=" + repeat + ")");
    }

    private void handleNordaVanMovieCommand() {
        final File commandDirectory = getExternalFilesDir(null);
        if (commandDirectory == null) {
            return;
        }

        final File commandFile = new File(commandDirectory,
                NORDAVAN_MOVIE_COMMAND_FILE);
        if (!commandFile.isFile()) {
            return;
        }

        final String command;
        // Only the first line is read; readLine drops the line ending, and an empty file yields
        // null, which falls to the unknown-command branch.
        try (BufferedReader reader = new BufferedReader(new FileReader(commandFile))) {
            command = reader.readLine();
        } catch (final IOException e) {
            Log.w(TAG, "Could not read Android movie command", e);
            return;
        }

        // The file is deleted even when its command is unknown; if deletion fails, the same
        // command is read and run again on the next poll.
        if (!commandFile.delete()) {
            Log.w(TAG, "Could not delete consumed Android movie command");
        }
        Log.i(TAG, "Received file movie command: " + command);
        // Matching is exact, so surrounding spaces or a different case end up in the unknown
        // branch.
        if ("play:1".equals(command)) {
            startNordaVanMovie(true);
        } else if ("play:0".equals(command)) {
            startNordaVanMovie(false);
        } else if ("stop".equals(command)) {
            stopNordaVanMovie();
        } else {
            Log.w(TAG, "Ignoring unknown Android movie command: " + command);
        }
    }

    private void stopNordaVanMovie() {
        final VideoView video = nordaVanMovieView;
        if (video == null) {
            return;
        }
        // A failure in stopPlayback is logged and the view is still detached and the field
        // cleared.
        try {
            video.stopPlayback();
        } catch (final RuntimeException e) {
            Log.w(TAG, "Could not stop Android movie cleanly", e);
        }
        removeNordaVanMovieView(video);
    }

    /**
     * The identity check lets a late error from an older view detach that view without clearing
     * the reference to a newer movie.
     */
    private void removeNordaVanMovieView(final VideoView video) {
        if (video.getParent() instanceof ViewGroup) {
            ((ViewGroup) video.getParent()).removeView(video);
        }
        if (nordaVanMovieView == video) {
            nordaVanMovieView = null;
        }
    }

    private void applyImmersiveMode() {
        // FORCE_NOT_FULLSCREEN is cleared because it would otherwise override FLAG_FULLSCREEN.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // On API 28 and 29 the cutout mode is SHORT_EDGES; ALWAYS exists only from API 30, so it
        // is chosen only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // Let the window extend into the display cutout area.
            attributes.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
        }
        // Set on every version, so older releases rely on sticky immersive flags and API 30 and
        // later also get the controller calls below.
        getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_UI_FLAGS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Draw edge to edge; system bars only reappear transiently on swipe.
            getWindow().setDecorFitsSystemWindows(false);
            final WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    @Override
    protected String[] getLibraries() {
        // SDL2 is listed first so it loads before the nordaVan library that depends on it.
        return new String[] {
            "SDL2",
            "nordaVan",
        };
    }

    @Override
    protected String[] getArguments() {
        // myTid inside this call is the thread running getArguments, so that thread receives the
        // priority change and the performance hints.
        configureCpuPerformanceMode();

        if (bundledGamePath == null) {
            bundledGamePath = installBundledGame();
        }
        // Without an installed game, SDL's default arguments are used instead of a game path.
        if (bundledGamePath == null) {
            return super.getArguments();
        }
        return new String[] { bundledGamePath };
    }

    /**
     * Shares its lock with the report and stop methods, so the session and executor fields are
     * never replaced while a report is running.
     */
    private synchronized void configureCpuPerformanceMode() {
        if (performanceModeConfigured) {
            return;
        }
        performanceModeConfigured = true;

        // The bundled asset is the activation switch. Opening an asset is an
        // APK-local operation.
        try {
            final InputStream marker = getAssets().open(CPU_PERFORMANCE_MODE_ASSET);
            // Only the asset's existence matters; the stream is closed unread, and a missing asset
            // leaves performance mode off.
            if (marker != null) {
                marker.close();
            }
        } catch (final IOException ignored) {
            return;
        }

        final int emulationThreadId = android.os.Process.myTid();
        try {
            // A failure to raise priority is only logged; on API 31 and later the hint session is
            // still attempted.
            android.os.Process.setThreadPriority(
                    emulationThreadId,
                    android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
            Log.i(TAG, "CPU performance mode: emulator thread priority raised");
        } catch (final IllegalArgumentException | SecurityException e) {
            Log.w(TAG, "CPU performance mode: could not raise thread priority", e);
        }

        // PerformanceHintManager exists from API 31, so older devices keep only the raised
        // priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }

        final PerformanceHintManager manager =
                getSystemService(PerformanceHintManager.class);
        if (manager == null) {
            Log.w(TAG, "CPU performance mode: PerformanceHintManager is unavailable");
            return;
        }

        try {
            // The session covers only the one thread, with a target of one 60 Hz frame per work
            // period.
            performanceHintSession = manager.createHintSession(
                    new int[]{emulationThreadId},
                    PERFORMANCE_TARGET_NANOS);
            if (performanceHintSession == null) {
                Log.w(TAG, "CPU performance mode: hint session was not created");
                return;
            }

            // A daemon thread reports a fixed work duration for the emulator
            // thread every 100 ms.
            performanceHintReporter = Executors.newSingleThreadScheduledExecutor(runnable -> {
                final Thread thread = new Thread(runnable, "nordaVan-ADPF");
                thread.setDaemon(true);
                return thread;
            });
            // The first report runs at once, then every 100 ms on the single daemon thread.
            performanceHintReporter.scheduleAtFixedRate(
                    this::reportCpuPerformanceHint,
                    0L,
                    100L,
                    TimeUnit.MILLISECONDS);
            Log.i(TAG, "CPU performance mode: Android performance hints enabled");
        } catch (final RuntimeException e) {
            // Continue with the thread priority fallback.
            Log.w(TAG, "CPU performance mode: could not start performance hints", e);
            // Releases whatever was created before the failure, leaving only the priority change
            // in effect.
            stopCpuPerformanceHints();
        }
    }

    private synchronized void reportCpuPerformanceHint() {
        // A run that waited for the lock while hints were being stopped finds the session null and
        // returns.
        if (performanceHintSession == null) {
            return;
        }
        try {
            performanceHintSession.reportActualWorkDuration(PERFORMANCE_WORK_NANOS);
        } catch (final RuntimeException e) {
            // A failed report only disables the hints.
            Log.w(TAG, "CPU performance mode: hint report failed", e);
            // Stopping from the reporter's own thread shuts the executor down, so no further
            // reports are scheduled.
            stopCpuPerformanceHints();
        }
    }

    private synchronized void stopCpuPerformanceHints() {
        if (performanceHintReporter != null) {
            performanceHintReporter.shutdownNow();
            performanceHintReporter = null;
        }
        if (performanceHintSession != null) {
            performanceHintSession.close();
            performanceHintSession = null;
        }
    }

    private String installBundledGame() {
        // Extract once and launch from app-private external storage.
        File targetDirectory = null;
        File temporaryGame = null;
        try {
            final File documentsDirectory = getExternalFilesDir(null);
            if (documentsDirectory == null) {
                Log.e(TAG, "External files directory is unavailable");
                return null;
            }

            targetDirectory = new File(documentsDirectory, BUNDLED_GAME_DIRECTORY);
            if (!targetDirectory.isDirectory() && !targetDirectory.mkdirs()) {
                Log.e(TAG, "Could not create " + targetDirectory);
                return null;
            }

            final File installedGame = new File(targetDirectory, BUNDLED_GAME_ASSET);
            temporaryGame = new File(targetDirectory, BUNDLED_GAME_ASSET + ".tmp");
            // The package's lastUpdateTime acts as the install stamp: after an update moves it
            // from T1 to T2, the stored T1 no longer matches and the asset is copied again even
            // though game.ipa exists.
            final long packageUpdateTime = getPackageUpdateTime();
            final SharedPreferences preferences = getSharedPreferences(
                    BUNDLED_GAME_PREFERENCES, MODE_PRIVATE);
            final long installedUpdateTime = preferences.getLong(
                    BUNDLED_GAME_UPDATE_TIME, -1L);
            if (installedGame.isFile() && installedUpdateTime == packageUpdateTime) {
                // If the committed file already exists, install is complete.
                return installedGame.getAbsolutePath();
            }

            // A leftover .tmp from an interrupted copy is removed before a fresh one is written.
            temporaryGame.delete();
            try (InputStream input = getAssets().open(BUNDLED_GAME_ASSET);
                    FileOutputStream output = new FileOutputStream(temporaryGame)) {
                // Copies in 1 MiB chunks; flush and sync push the bytes to storage before the
                // rename commits them.
                final byte[] buffer = new byte[1024 * 1024];
                int length;
                while ((length = input.read(buffer)) != -1) {
                    output.write(buffer, 0, length);
                }
                output.flush();
                output.getFD().sync();
            }

            try {
                // Atomic on the same file system: either the complete old file
                // or the complete new IPA is visible, never a partial write.
                Os.rename(temporaryGame.getAbsolutePath(),
                        installedGame.getAbsolutePath());
            } catch (final ErrnoException e) {
                temporaryGame.delete();
                Log.e(TAG, "Could not move bundled game into " + installedGame, e);
                // After a failed rename, a previously committed game is still used even if it is
                // from the older package; the stamp is not updated, so the copy is retried on the
                // next launch.
                return installedGame.isFile() ? installedGame.getAbsolutePath() : null;
            }

            // Record the successful install only after the atomic rename, so a
            // failed install is retried on the next launch.
            preferences.edit()
                    .putLong(BUNDLED_GAME_UPDATE_TIME, packageUpdateTime)
                    .apply();
            return installedGame.getAbsolutePath();
        } catch (final IOException e) {
            if (temporaryGame != null) {
                temporaryGame.delete();
            }
            Log.e(TAG, "Could not install bundled game", e);
            final SharedPreferences preferences = getSharedPreferences(
                    BUNDLED_GAME_PREFERENCES, MODE_PRIVATE);
            // After a copy failure an existing game.ipa is reused only if some install stamp of 0
            // or more was recorded; with the default of -1 nothing is launched.
            if (preferences.getLong(BUNDLED_GAME_UPDATE_TIME, -1L) >= 0L
                    && targetDirectory != null) {
                final File existing = new File(targetDirectory, BUNDLED_GAME_ASSET);
                if (existing.isFile()) {
                    return existing.getAbsolutePath();
                }
            }
            return null;
        }
    }

    /**
     * Failure returns -1, the same as the preference default, so when the lookup fails and no
     * stamp was stored an existing game.ipa counts as current.
     */
    private long getPackageUpdateTime() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0)
                    .lastUpdateTime;
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not read package version", e);
            return -1L;
        }
    }
}
