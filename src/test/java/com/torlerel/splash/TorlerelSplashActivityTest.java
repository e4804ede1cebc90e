/*
 * Drives the splash activity's private steps by reflection. splash() rewrites the activity's
 * manifest meta-data in Robolectric's package manager and then builds a fresh instance that has
 * not been created, call and invoke reach private methods, set writes private fields, and await
 * pumps the main looper while background work finishes. The tests cover the refusal checks, how
 * often the splash shows, the play and link intents, the embedded cache install, and the update
 * check. The update check runs against a local HTTP server started per test and stopped in
 * stopServer. Launch state is read back from the splash's preferences file through state().
 */
package com.torlerel.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import updateendpoint.UpdateEndpointStub;

/**
 * Behind the integrity gate: a plain Application, no native library, and the splash built but not
 * created; the steps onCreate runs after its checks are called directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TorlerelSplashActivityTest {
    /**
     * The class name that every game launch is expected to target under the default meta-data.
     */
    private static final String GAME = "org.nordavan.android.MainActivity";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;

    /**
     * Set by updateSplash and stopped after each test; a test that starts several servers stops
     * each one itself before starting the next.
     */
    private HttpServer server;

    @Before
    public void addExternalStorage() {
        // Robolectric has no OBB folder until an external storage volume is added; a new one a test.
        ShadowEnvironment.addExternalDir("storage-" + System.nanoTime());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    // Integrity gate

    @Test
    public void untrustedSignatureAndUncheckedLogoAreRefused() {
        TorlerelSplashActivity splash = splash();
        // Both steps are expected to throw SecurityException; assertRefused unwraps the
        // InvocationTargetException that reflection adds.
        assertRefused(splash, "enforceTrustedSignature");
        assertRefused(splash, "loadLogo");
    }

    // Splash frequency

    @Test
    public void first3CountsLaunchesAndANewBuildIdRestartsTheCount() {
        TorlerelSplashActivity splash = splash("torlerel.splashFrequency", "first3", "torlerel.splashBuildId", "b1");
        // Each shouldShowSplash call counts as a launch, so the fourth call in a row under first3
        // returns false.
        assertTrue(showSplash(splash));
        assertTrue(showSplash(splash));
        assertTrue(showSplash(splash));
        assertFalse(showSplash(splash));

        // A different build id starts the count again from zero.
        splash = splash("torlerel.splashFrequency", "first3", "torlerel.splashBuildId", "b2");
        assertTrue(showSplash(splash));
    }

    @Test
    public void neverAndAlwaysIgnoreTheCount() {
        TorlerelSplashActivity never = splash("torlerel.splashFrequency", "never");
        assertFalse(showSplash(never));
        TorlerelSplashActivity always = splash("torlerel.splashFrequency", "always");
        for (int launch = 0; launch < 4; launch++) {
            assertTrue(showSplash(always));
        }
    }

    @Test
    public void dailyShowsOnceADayAfterLastShown() {
        TorlerelSplashActivity splash = splash("torlerel.splashFrequency", "daily");
        assertTrue(showSplash(splash));
        assertFalse(showSplash(splash));
        // Moving lastShown back one day and one second puts it outside the daily window, so the
        // splash shows again.
        state(splash).edit().putLong("lastShown", System.currentTimeMillis() - DAY - 1000L).commit();
        assertTrue(showSplash(splash));
    }

    // Play and links

    @Test
    public void playAndBackStartTheTargetAsLauncherAndFinish() {
        TorlerelSplashActivity byButton = splash();
        byButton.playGame(null);
        assertGameStarted(byButton);

        TorlerelSplashActivity byBack = splash();
        // Back takes the same path as the Play button.
        byBack.onBackPressed();
        assertGameStarted(byBack);
    }

    @Test
    public void playWithNoTargetOnlyFinishes() {
        // A null value removes the target key, so playing starts nothing but still finishes the
        // splash.
        TorlerelSplashActivity splash = splash("torlerel.targetActivity", null);
        splash.playGame(null);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void countdownEndStartsTheGame() {
        TorlerelSplashActivity splash = splash();
        Button play = new Button(splash);
        set(splash, "playButton", play);
        set(splash, "playButtonText", "Play");
        // The arguments mean the layout is shown and there is no update check; the countdown
        // starts at 5 and writes it into the button label.
        call(splash, "afterCacheReady", true, false);
        assertEquals("Play (5)", play.getText().toString());

        // Four seconds step the label 5→4→3→2→1 without starting anything; the fifth second ends
        // the countdown and starts the game.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("Play (1)", play.getText().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertGameStarted(splash);
    }

    @Test
    public void linksOpenViewPages() {
        TorlerelSplashActivity splash = splash();
        splash.openSite(null);
        assertViewIntent(shadowOf(splash).getNextStartedActivity());
        splash.openTelegram(null);
        assertViewIntent(shadowOf(splash).getNextStartedActivity());
        // Opening a link leaves the splash running, unlike playing.
        assertFalse(splash.isFinishing());
    }

    @Test
    public void pathWithNoLayoutAndNoUpdateCheckStartsTheGameAtOnce() {
        TorlerelSplashActivity splash = splash();
        call(splash, "afterCacheReady", false, false);
        assertGameStarted(splash);
    }

    // Embedded cache

    @Test
    public void installStepUnpacksTheCacheAndLetsThePendingPlayThrough() {
        TorlerelSplashActivity splash = splash();
        assertTrue(TorlerelCacheInstaller.needsInstall(splash));

        // The install runs in the background, so the back press right after it is held rather than
        // finishing at once.
        call(splash, "installEmbeddedCache", false, false);
        splash.onBackPressed();
        assertFalse(splash.isFinishing());

        // await pumps the main looper until the pending play goes through once the cache is ready.
        await(splash::isFinishing);
        assertGameStarted(splash);
        // These sizes match the two entries of the test archive, 3000 and 1000 bytes.
        assertEquals(3000L, new File(splash.getObbDir(), "data/level1.bin").length());
        assertEquals(1000L, new File(splash.getObbDir(), "data/sub/level2.bin").length());
        // The completed install recorded the update time, so no further install is needed.
        assertFalse(TorlerelCacheInstaller.needsInstall(splash));
    }

    @Test
    public void aScreenDestroyedDuringTheInstallDoesNotContinue() {
        TorlerelSplashActivity destroyed = splash();
        call(destroyed, "installEmbeddedCache", false, false);
        // The destroyed screen must start nothing even though its install finishes; only the
        // recreated screen launches the game.
        call(destroyed, "performDestroy");
        TorlerelSplashActivity recreated = splash();
        call(recreated, "installEmbeddedCache", false, false);

        await(recreated::isFinishing);
        assertGameStarted(recreated);
        assertNull(shadowOf(destroyed).getNextStartedActivity());
    }

    @Test
    public void aFileThatCannotBeWrittenGivesAPartialInstallAndNoRecord() {
        Context app = RuntimeEnvironment.getApplication();
        // System assets lack the archive, so needsInstall returns false for a package shipped
        // without it.
        Context noAssets = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        assertFalse(TorlerelCacheInstaller.needsInstall(noAssets));

        // A directory where level1.bin should go makes its FileOutputStream fail, so that entry is
        // skipped and only level2.bin reports progress.
        assertTrue(new File(app.getObbDir(), "data/level1.bin").mkdirs());
        // The slots hold totalFiles, totalBytes, the last fileIndex, the last copiedBytes and
        // skipped, in that order.
        long[] seen = new long[5];
        TorlerelCacheInstaller.install(app, new TorlerelCacheInstaller.ProgressListener() {
            public void onStart(int totalFiles, long totalBytes) {
                seen[0] = totalFiles;
                seen[1] = totalBytes;
            }

            public void onProgress(String relativeName, int fileIndex, int totalFiles, long copiedBytes, long totalBytes) {
                assertEquals("data/sub/level2.bin", relativeName);
                seen[2] = fileIndex;
                seen[3] = copiedBytes;
            }

            public void onDone(int total, int skipped) {
                seen[4] = skipped;
            }
        });
        assertEquals(2L, seen[0]);
        assertEquals(4000L, seen[1]);
        assertEquals(2L, seen[2]);
        // copiedBytes is 1000, not 4000, because the skipped entry added nothing to the running
        // total.
        assertEquals(1000L, seen[3]);
        assertEquals(1L, seen[4]);
        assertEquals(1000L, new File(app.getObbDir(), "data/sub/level2.bin").length());
        // Because one file was skipped, nothing is recorded and the next launch tries again.
        assertTrue(TorlerelCacheInstaller.needsInstall(app));
    }

    // Update check

    @Test
    public void newerVersionShowsTheDialogWhoseButtonsOpenTheUpdatePageOrStartTheGame() {
        // The stub answers news id 101 with version 9.0, which the test expects to be newer than
        // the app's own version.
        TorlerelSplashActivity splash = updateSplash("101");
        assertTrue((Boolean) call(splash, "shouldCheckUpdatesNow"));
        long before = System.currentTimeMillis();
        call(splash, "checkForUpdates", true);
        // The answer arrives off the main thread, so awaitDialog pumps the looper until the dialog
        // shows.
        AlertDialog dialog = awaitDialog();
        SharedPreferences state = state(splash);
        assertEquals("9.0", state.getString("updatePromptedVersion", ""));
        assertEquals("9.0", state.getString("updateLastVersion", ""));
        // The next check lies at least a day ahead, so shouldCheckUpdatesNow turns false right
        // away.
        assertTrue(state.getLong("updateNextCheck", 0L) >= before + DAY);
        assertFalse((Boolean) call(splash, "shouldCheckUpdatesNow"));

        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertViewIntent(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());

        // With the splash visible, an already prompted version is asked again, and the countdown
        // waits for the answer.
        ShadowAlertDialog.reset();
        TorlerelSplashActivity later = updateSplash("101");
        set(later, "playButton", new Button(later));
        call(later, "afterCacheReady", true, true);
        AlertDialog again = awaitDialog();
        // Six seconds is past the five-second countdown, yet nothing starts while the dialog is
        // open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(later).getNextStartedActivity());
        click(again, AlertDialog.BUTTON_NEGATIVE);
        assertGameStarted(later);
    }

    @Test
    public void versionNotNewerContinuesToTheGame() {
        // The stub answers 102 with 0f2c163, which the test expects not to be newer, so the game
        // starts with no dialog.
        TorlerelSplashActivity splash = updateSplash("102");
        call(splash, "checkForUpdates", true);
        await(splash::isFinishing);
        assertGameStarted(splash);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedAnswerBacksOffADayAndStartsTheGame() {
        // Neither id is in the stub's map, and each answer is expected to count as failed: no
        // version stored and the next check pushed a day ahead.
        for (String newsId : new String[] {"404", "news"}) {
            TorlerelSplashActivity splash = updateSplash(newsId);
            long before = System.currentTimeMillis();
            call(splash, "checkForUpdates", true);
            await(splash::isFinishing);
            assertGameStarted(splash);
            assertTrue(state(splash).getLong("updateNextCheck", 0L) >= before + DAY);
            assertFalse(state(splash).contains("updateLastVersion"));
            // updateSplash replaces the server each pass, so the old one is stopped here first.
            stopServer();
        }
    }

    @Test
    public void versionRules() {
        TorlerelSplashActivity splash = splash();
        // Parts compare as numbers, so 10 beats 9 even though "1.10" sorts before "1.9" as text.
        assertTrue((Boolean) call(splash, "isRemoteNewer", "1.10", "1.9"));
        assertFalse((Boolean) call(splash, "isRemoteNewer", "1.9", "1.10"));
        // A leading v is not read as newer than an equal version. An empty remote is never newer,
        // and any remote is newer than an empty local.
        assertFalse((Boolean) call(splash, "isRemoteNewer", "v1.2", "1.2.0"));
        assertFalse((Boolean) call(splash, "isRemoteNewer", "", "1.0"));
        assertTrue((Boolean) call(splash, "isRemoteNewer", "1.0", ""));
    }

    // Helpers

    /** Builds the splash, without creating it, under the given meta-data (a null value removes a key). */
    private static TorlerelSplashActivity splash(Object... meta) {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager packageManager = app.getPackageManager();
        try {
            ActivityInfo info = packageManager.getActivityInfo(
                    new ComponentName(app, TorlerelSplashActivity.class), PackageManager.GET_META_DATA);
            for (int i = 0; i < meta.length; i += 2) {
                String key = (String) meta[i];
                if (meta[i + 1] == null) {
                    info.metaData.remove(key);
                } else if (meta[i + 1] instanceof Boolean) {
                    info.metaData.putBoolean(key, (Boolean) meta[i + 1]);
                } else {
                    info.metaData.putString(key, (String) meta[i + 1]);
                }
            }
            // The change stays in the package manager, so later splash() calls in the same test
            // see earlier keys they don't overwrite.
            shadowOf(packageManager).addOrUpdateActivity(info);
        } catch (PackageManager.NameNotFoundException error) {
            throw new AssertionError(error);
        }
        // get() returns the activity without running onCreate, so the tests call its steps
        // directly.
        return Robolectric.buildActivity(TorlerelSplashActivity.class).get();
    }

    private TorlerelSplashActivity updateSplash(String newsId) {
        try {
            // Port 0 lets the system pick a free port, which is read back for the update URL.
            server = UpdateEndpointStub.start(0, Map.of("101", "9.0", "102", "0f2c163"));
        } catch (java.io.IOException error) {
            throw new AssertionError(error);
        }
        return splash("torlerel.updatesEnabled", true, "torlerel.updateNewsId", newsId,
                "torlerel.updateApiUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * The file name must match the one the activity writes its launch state to.
     */
    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences("torlerel_splash_state", Context.MODE_PRIVATE);
    }

    private static boolean showSplash(TorlerelSplashActivity splash) {
        return (Boolean) call(splash, "shouldShowSplash");
    }

    private static void assertGameStarted(TorlerelSplashActivity splash) {
        // getNextStartedActivity removes the intent it returns, so a second check of the same
        // start finds null.
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(GAME, started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(splash.isFinishing());
    }

    private static void assertViewIntent(Intent intent) {
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getData().getScheme().startsWith("http"));
    }

    private static void assertRefused(Object target, String method) {
        InvocationTargetException error = assertThrows(InvocationTargetException.class,
                () -> invoke(target, method));
        assertTrue(error.getCause() instanceof SecurityException);
    }

    private static AlertDialog awaitDialog() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs whatever the click posted to the main looper, such as starting an activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    private static void await(BooleanSupplier condition) {
        // The deadline is wall-clock time, since background threads don't follow Robolectric's
        // looper clock.
        long end = System.currentTimeMillis() + 10_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives background threads time to post their results.
                Thread.sleep(10L);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    /** Calls a method, private ones too, of the target's class or its superclasses. */
    public static Object call(Object target, String method, Object... args) {
        try {
            return invoke(target, method, args);
        } catch (InvocationTargetException error) {
            // Failures thrown inside the target reach the test as an AssertionError carrying the
            // original cause.
            throw new AssertionError(error.getCause());
        }
    }

    private static Object invoke(Object target, String method, Object... args) throws InvocationTargetException {
        // Methods are matched by name and parameter count only; the first match, searching from
        // the subclass upward, is used. Method.invoke unboxes Boolean arguments into boolean
        // parameters.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method candidate : type.getDeclaredMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    candidate.setAccessible(true);
                    try {
                        return candidate.invoke(target, args);
                    } catch (IllegalAccessException error) {
                        throw new AssertionError(error);
                    }
                }
            }
        }
        throw new AssertionError("no method " + method);
    }

    private static void set(Object target, String name, Object value) {
        try {
            // Only fields declared on the target's own class are found, not inherited ones.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }
}
