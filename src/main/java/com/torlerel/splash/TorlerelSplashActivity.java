/*
 * Runs a launcher splash screen that checks the package's signing certificates and its logo asset,
 * may unpack an embedded cache, may ask a remote endpoint for a newer app version, and finally
 * starts the activity named in its own manifest meta-data. onCreate picks a path from meta-data
 * and from the SharedPreferences file STATE_PREFS, which also holds the launch counter, the next
 * update-check time and the last prompted version. The layout is built in code, either as a static
 * scroll column or, for the animated style keys, over a SignatureBackdrop view with staggered
 * fade-ins and a synthesized stereo jingle played once on a worker thread. Cache install and
 * update checks run on background threads and report back through runOnUiThread. Every path ends
 * in playGame, which will not launch until cacheReady is true.
 */
package com.torlerel.splash;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONObject;

import garrirel.k84u3ge7.aw101go.IntegrityGuard;

/**
 * Meta-data keys below are read from this activity's own manifest entry, not the application's,
 * through readMetaValue; a missing key falls back to SplashStyle.fallback or to a per-method
 * default.
 */
public class TorlerelSplashActivity extends Activity {

    private static final String TAG = "TorlerelSplash";
    /**
     * Fully qualified class name of the activity that playGame starts; when it is absent, playGame
     * only finishes the splash.
     */
    private static final String META_TARGET_ACTIVITY = "torlerel.targetActivity";
    private static final String META_SPLASH_TITLE = "torlerel.splashTitle";
    private static final String META_SPLASH_SLOGAN = "torlerel.splashSlogan";
    private static final String META_SPLASH_FOOTER = "torlerel.splashFooter";
    private static final String META_SPLASH_PRIMARY_TEXT = "torlerel.splashPrimaryText";
    private static final String META_SPLASH_TITLE_COLOR = "torlerel.splashTitleColor";
    private static final String META_SPLASH_SLOGAN_COLOR = "torlerel.splashSloganColor";
    private static final String META_SPLASH_FOOTER_COLOR = "torlerel.splashFooterColor";
    private static final String META_SPLASH_PRIMARY_COLOR = "torlerel.splashPrimaryColor";
    private static final String META_SPLASH_PRIMARY_TEXT_COLOR = "torlerel.splashPrimaryTextColor";
    private static final String META_SPLASH_SECONDARY_COLOR = "torlerel.splashSecondaryColor";
    private static final String META_SPLASH_SECONDARY_TEXT_COLOR = "torlerel.splashSecondaryTextColor";
    private static final String META_SPLASH_BG_START = "torlerel.splashBgStart";
    private static final String META_SPLASH_BG_END = "torlerel.splashBgEnd";
    private static final String META_SPLASH_TITLE_SP = "torlerel.splashTitleSp";
    private static final String META_SPLASH_SLOGAN_SP = "torlerel.splashSloganSp";
    private static final String META_SPLASH_LOGO_SIZE = "torlerel.splashLogoSize";
    private static final String META_SPLASH_LOGO_BOTTOM_MARGIN = "torlerel.splashLogoBottomMargin";
    private static final String META_SPLASH_CORNER_RADIUS = "torlerel.splashCornerRadius";
    /**
     * Accepted values are checked in readSplashFrequency; any other value becomes first3.
     */
    private static final String META_SPLASH_FREQUENCY = "torlerel.splashFrequency";
    /**
     * When this differs from the value stored in STATE_PREFS, shouldShowSplash restarts its
     * counting from the first launch and forgets the last-shown time.
     */
    private static final String META_SPLASH_BUILD_ID = "torlerel.splashBuildId";
    /**
     * Read with readMetaBoolean, so only a real boolean true enables the update check; a string
     * value yields false.
     */
    private static final String META_UPDATES_ENABLED = "torlerel.updatesEnabled";
    private static final String META_UPDATE_NEWS_ID = "torlerel.updateNewsId";
    private static final String META_UPDATE_API_URL = "torlerel.updateApiUrl";
    /**
     * Selects the layout: signature, orbit, prism and focus use the animated view, and any other
     * value uses the standard one.
     */
    private static final String META_SPLASH_STYLE = "torlerel.splashStyle";

    /**
     * Keys inside STATE_PREFS; shouldShowSplash also writes launches, lastShown and buildId there
     * under literal names.
     */
    private static final String KEY_ANON_DEVICE_ID = "anonDeviceId";
    private static final String KEY_UPDATE_NEXT_CHECK = "updateNextCheck";
    private static final String KEY_UPDATE_PROMPTED_VERSION = "updatePromptedVersion";
    private static final String KEY_UPDATE_LAST_VERSION = "updateLastVersion";
    private static final String STATE_PREFS = "torlerel_splash_state";
    /**
     * Bundle key that carries signatureSoundPlayed across activity recreation, so the jingle plays
     * once per splash and not once per onCreate.
     */
    private static final String STATE_SIGNATURE_SOUND_PLAYED = "torlerel.signatureSoundPlayed";
    /**
     * Bundle key that carries showSplash across activity recreation, so a launch is counted once.
     */
    private static final String STATE_SHOW_SPLASH = "torlerel.showSplash";
    private static final String SIGNATURE_SOUND_VERSION = "MobsikFlashV1";
    /**
     * Seconds counted down on the play button before playGame runs by itself.
     */
    private static final int AUTO_CLOSE_SECONDS = 5;
    /**
     * Both intervals are 24 hours, that is 86,400,000 ms; fetchUpdate adds one of them to the
     * current time to schedule the next allowed check.
     */
    private static final long UPDATE_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    private static final long UPDATE_ERROR_BACKOFF_MS = 24L * 60L * 60L * 1000L;
    /**
     * Created while the activity is constructed on the main thread, so the countdown and the
     * delayed jingle run on the UI thread and may touch views.
     */
    private final Handler autoCloseHandler = new Handler();
    /**
     * One countdown tick: it decrements first, then either launches at zero or relabels and
     * re-posts itself. From AUTO_CLOSE_SECONDS = 5 the label reads (5) at the start, then (4),
     * (3), (2), (1) one second apart, and the fifth tick reaches 0 and calls playGame about five
     * seconds after the start.
     */
    private final Runnable autoCloseRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the chain once the game has been started or the activity is closing, so a stale
            // post cannot launch a second time.
            if (launchedGame || isFinishing()) {
                return;
            }
            autoCloseRemaining--;
            if (autoCloseRemaining <= 0) {
                playGame(null);
                return;
            }
            updateAutoCloseLabel();
            autoCloseHandler.postDelayed(this, 1000);
        }
    };

    private Button playButton;
    private String playButtonText;
    private TextView cacheStatusView;
    private ProgressBar cacheProgressBar;
    private int autoCloseRemaining;
    private boolean autoCloseStarted;
    /**
     * Starts true so that playGame works when no cache install is needed; installEmbeddedCache
     * clears it and afterCacheReady sets it again.
     */
    private boolean cacheReady = true;
    /**
     * Set when playGame is requested while the cache installs; afterCacheReady then launches at
     * once instead of showing the countdown.
     */
    private boolean pendingPlayAfterCache;
    /**
     * Set once playGame commits to launching; the countdown, the resume logic and the update
     * handler all check it so the game is not started twice. Being volatile, a write on the UI
     * thread is visible to reads on any thread.
     */
    private volatile boolean launchedGame;
    /**
     * The configured title and slogan are kept here because installEmbeddedCache overwrites the
     * views with progress text and restoreSplashText puts these back.
     */
    private String splashTitleText;
    private String splashSloganText;
    private TextView splashTitleView;
    private TextView splashSloganView;
    /**
     * Set only for the animated styles; onDestroy stops it and drops the reference.
     */
    private SignatureBackdrop signatureBackdrop;
    /**
     * Restored from the saved Bundle in onCreate and set to true before the sound thread starts.
     */
    private boolean signatureSoundPlayed;
    private boolean showSplash;

    /**
     * Order matters here: the window feature and flags are set before any setContentView, the
     * integrity checks run before any UI or preference work, and shouldShowSplash is called
     * once per launch, not on recreation, as it increments the launch counter as a side effect.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores whether an earlier instance of this screen already played the jingle.
        signatureSoundPlayed = savedInstanceState != null && savedInstanceState.getBoolean(STATE_SIGNATURE_SOUND_PLAYED, false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // Both checks run before anything is shown; enforceTrustedSignature throws
        // SecurityException out of onCreate when no signing certificate matches.
        IntegrityGuard.enforce(this);
        enforceTrustedSignature();
        showSplash = savedInstanceState != null ? savedInstanceState.getBoolean(STATE_SHOW_SPLASH) : shouldShowSplash();
        boolean checkUpdates = shouldCheckUpdatesNow();
        // Asked before any layout is built, because it decides between the install path and the
        // direct path.
        boolean needsCache = TorlerelCacheInstaller.needsInstall(this);

        // Path with no layout. When an update check is due, the game starts after the result
        // arrives (continuePlay is true); otherwise it starts at once. An update dialog on this
        // path appears over an activity that has no content view.
        if (!needsCache && !showSplash) {
            if (checkUpdates) {
                checkForUpdates(true);
            } else {
                playGame(null);
            }
            return;
        }

        // createContentView also loads the logo, which throws SecurityException if the asset fails
        // its digest check, so a bad asset stops the splash here.
        setContentView(createContentView());
        if (needsCache) {
            installEmbeddedCache(showSplash, checkUpdates);
        } else {
            afterCacheReady(showSplash, checkUpdates);
        }
    }

    /**
     * Back skips the splash and starts the game instead of leaving; during a cache install it only
     * marks the launch as pending.
     */
    @Override
    public void onBackPressed() {
        playGame(null);
    }

    /**
     * Pausing only removes the pending tick; autoCloseRemaining keeps its value, so onResume
     * continues the countdown from where it stopped.
     */
    @Override
    protected void onPause() {
        pauseAutoCloseCountdown();
        super.onPause();
    }

    /**
     * Also runs right after onCreate. If the countdown already started there, resume removes the
     * tick and posts it again, so exactly one stays pending.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumeAutoCloseCountdown();
    }

    /**
     * The link handlers pause the countdown instead of cancelling it, so it continues when the
     * user returns and onResume runs. The URL is rebuilt from its int table by decodeChars.
     */
    public void openSite(View view) {
        pauseAutoCloseCountdown();
        openUrl(decodeChars(SITE_URL_CODES, 1241));
    }

    /**
     * Same as openSite, with a different table and key.
     */
    public void openTelegram(View view) {
        pauseAutoCloseCountdown();
        openUrl(decodeChars(TELEGRAM_URL_CODES, 1847));
    }

    /**
     * The single exit toward the game. While the cache is still installing, it only records the
     * request and pauses the countdown, and afterCacheReady calls it again later. Otherwise it
     * cancels the countdown, marks the launch, starts the target as a MAIN/LAUNCHER intent inside
     * this package and finishes the splash.
     */
    public void playGame(View view) {
        if (!cacheReady) {
            pendingPlayAfterCache = true;
            pauseAutoCloseCountdown();
            if (playButton != null) {
                playButton.setText("Готовим кэш...");
            }
            return;
        }

        cancelAutoCloseCountdown();
        launchedGame = true;
        String targetActivity = readTargetActivity();
        // Without a configured target there is nothing to start, so the splash just closes.
        if (targetActivity == null || targetActivity.length() == 0) {
            finish();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(this, targetActivity);
        startActivity(intent);
        finish();
        // Passing 0 for both animations removes the transition between the splash and the game.
        overridePendingTransition(0, 0);
    }

    /**
     * Removes both handler posts so that neither the countdown nor the delayed jingle fires after
     * destruction, and stops the backdrop animator so it no longer invalidates a detached view.
     */
    @Override
    protected void onDestroy() {
        cancelAutoCloseCountdown();
        autoCloseHandler.removeCallbacks(signatureSoundRunnable);
        if (signatureBackdrop != null) {
            signatureBackdrop.stop();
            signatureBackdrop = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_SIGNATURE_SOUND_PLAYED, signatureSoundPlayed);
        outState.putBoolean(STATE_SHOW_SPLASH, showSplash);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads the style from meta-data; the style key alone decides which layout is built.
     */
    private View createContentView() {
        SplashStyle style = readSplashStyle();
        if (isAnimatedStyle(style.key)) {
            return createSignatureContentView(style);
        }
        return createStandardContentView(style);
    }

    /**
     * These four keys draw over SignatureBackdrop. The default key "selected" from
     * readSplashStyle and the fallback key "classic" both give the standard layout.
     */
    private static boolean isAnimatedStyle(String styleKey) {
        return "signature".equals(styleKey)
                || "orbit".equals(styleKey)
                || "prism".equals(styleKey)
                || "focus".equals(styleKey);
    }

    /**
     * Static layout: a vertical column of logo, title, slogan, play button, hidden cache status
     * and progress bar, link buttons and footer, placed in a ScrollView so it can scroll on short
     * screens. It also sets the fields that the countdown and the cache install update later.
     */
    private View createStandardContentView(SplashStyle style) {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        // Vertical gradient from bgStart at the top to bgEnd at the bottom.
        scrollView.setBackground(style.background());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int horizontalPadding = dp(24);
        root.setPadding(horizontalPadding, horizontalPadding, horizontalPadding, horizontalPadding);
        // setFillViewport makes the column at least as tall as the screen, so CENTER gravity
        // centres the content whenever it fits.
        scrollView.addView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        ImageView logo = new ImageView(this);
        Bitmap logoBitmap = loadLogo();
        if (logoBitmap != null) {
            logo.setImageBitmap(logoBitmap);
        }
        logo.setAdjustViewBounds(true);
        // Logo size and bottom margin come from meta-data in dp and are converted to pixels here.
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(style.logoSize), dp(style.logoSize));
        logoParams.bottomMargin = dp(style.logoBottomMargin);
        root.addView(logo, logoParams);

        splashTitleText = style.title;
        // Unlike the animated layout, an empty title or slogan stays visible here as an empty
        // line.
        splashTitleView = text(style.title, style.titleSp, style.titleColor, true);
        splashTitleView.setGravity(Gravity.CENTER);
        root.addView(splashTitleView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        splashSloganText = style.slogan;
        splashSloganView = text(style.slogan, style.sloganSp, style.sloganColor, false);
        splashSloganView.setGravity(Gravity.CENTER);
        splashSloganView.setPadding(0, dp(8), 0, dp(18));
        root.addView(splashSloganView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // Kept so that updateAutoCloseLabel can append the seconds to the original text and
        // installEmbeddedCache can restore it.
        playButtonText = style.primaryText;
        playButton = button(playButtonText, style.primaryTextColor, style.primaryColor, style.cornerRadius);
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                playGame(view);
            }
        });
        root.addView(playButton, new LinearLayout.LayoutParams(dp(220), dp(52)));

        // Hidden until showCacheProgress makes it visible during an install.
        cacheStatusView = text("Мобсик распаковывает кэш. Не закрывай игру.", 14, style.sloganColor, false);
        cacheStatusView.setGravity(Gravity.CENTER);
        cacheStatusView.setPadding(0, dp(12), 0, dp(8));
        cacheStatusView.setVisibility(View.GONE);
        root.addView(cacheStatusView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        cacheProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is in permille: 0 to 1000 maps to 0.0 to 100.0 percent, matching the values
        // computed in onProgress.
        cacheProgressBar.setMax(1000);
        cacheProgressBar.setProgress(0);
        cacheProgressBar.setVisibility(View.GONE);
        root.addView(cacheProgressBar, new LinearLayout.LayoutParams(dp(260), dp(12)));

        LinearLayout linkRow = new LinearLayout(this);
        linkRow.setOrientation(LinearLayout.HORIZONTAL);
        linkRow.setGravity(Gravity.CENTER);
        linkRow.setPadding(0, dp(14), 0, 0);
        root.addView(linkRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        Button siteButton = smallButton("Сайт", style.secondaryTextColor, style.secondaryColor, style.cornerRadius);
        siteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openSite(view);
            }
        });
        linkRow.addView(siteButton, new LinearLayout.LayoutParams(dp(104), dp(44)));

        // Empty view, 12dp wide, that spaces the two link buttons.
        View gap = new SpaceView(this);
        linkRow.addView(gap, new LinearLayout.LayoutParams(dp(12), 1));

        Button telegramButton = smallButton("Telegram", style.secondaryTextColor, style.secondaryColor, style.cornerRadius);
        telegramButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openTelegram(view);
            }
        });
        linkRow.addView(telegramButton, new LinearLayout.LayoutParams(dp(116), dp(44)));

        TextView footer = text(style.footer, 13, style.footerColor, false);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, dp(18), 0, 0);
        root.addView(footer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        return scrollView;
    }

    /**
     * Animated layout. SignatureBackdrop fills the frame, and on top of it a content row
     * (landscape) or column (portrait) holds the logo and a copy column, with the link row pinned
     * to the bottom. Every animated view starts invisible and shifted down. The fade-ins, the
     * backdrop animation and the jingle all start from one post to the root, so they begin after
     * the view is attached.
     */
    private View createSignatureContentView(SplashStyle style) {
        // Orientation is read once while building; the layout and the backdrop geometry keep that
        // choice for the life of these views.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        FrameLayout root = new FrameLayout(this);
        signatureBackdrop = new SignatureBackdrop(this, style, landscape);
        root.addView(signatureBackdrop, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        int horizontalPadding = dp(landscape ? 48 : 28);
        // The 74dp bottom padding leaves room for the 58dp link row and its 6dp bottom margin,
        // which sit over the bottom edge.
        content.setPadding(horizontalPadding, dp(24), horizontalPadding, dp(74));
        root.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        ImageView logo = new ImageView(this);
        Bitmap logoBitmap = loadLogo();
        if (logoBitmap != null) {
            logo.setImageBitmap(logoBitmap);
        }
        logo.setAdjustViewBounds(true);
        // In landscape the logo is at least 190dp: a configured 180 becomes 190, while 220 stays
        // 220.
        int logoSize = dp(landscape ? Math.max(190, style.logoSize) : style.logoSize);

        LinearLayout copyColumn = new LinearLayout(this);
        copyColumn.setOrientation(LinearLayout.VERTICAL);
        copyColumn.setGravity(landscape ? (Gravity.LEFT | Gravity.CENTER_VERTICAL) : Gravity.CENTER);

        if (landscape) {
            LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(logoSize, logoSize);
            logoParams.rightMargin = dp(52);
            content.addView(logo, logoParams);
            // Weight 1 with zero width lets the copy column take all the width left after the logo
            // and its 52dp margin.
            content.addView(copyColumn, new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f
            ));
        } else {
            LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(logoSize, logoSize);
            logoParams.bottomMargin = dp(12);
            content.addView(logo, logoParams);
            content.addView(copyColumn, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
        }

        splashTitleText = style.title;
        // Landscape raises the title to at least 32sp; the fallback of 34sp is already above that.
        splashTitleView = text(style.title, landscape ? Math.max(32, style.titleSp) : style.titleSp, style.titleColor, true);
        splashTitleView.setGravity(landscape ? Gravity.LEFT : Gravity.CENTER);
        // An empty string hides the view. readMetaStringAllowEmpty is what lets an empty value
        // through instead of the default.
        splashTitleView.setVisibility(style.title.length() == 0 ? View.GONE : View.VISIBLE);
        splashTitleView.setLetterSpacing(0.16f);
        copyColumn.addView(splashTitleView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        splashSloganText = style.slogan;
        splashSloganView = text(style.slogan, style.sloganSp, style.sloganColor, false);
        splashSloganView.setGravity(landscape ? Gravity.LEFT : Gravity.CENTER);
        splashSloganView.setPadding(0, dp(8), 0, dp(18));
        splashSloganView.setVisibility(style.slogan.length() == 0 ? View.GONE : View.VISIBLE);
        copyColumn.addView(splashSloganView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        playButtonText = style.primaryText;
        playButton = button(playButtonText, style.primaryTextColor, style.primaryColor, style.cornerRadius);
        // Keeps the configured letter case instead of the platform's default all-caps button text.
        playButton.setAllCaps(false);
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                playGame(view);
            }
        });
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(dp(landscape ? 196 : 208), dp(50));
        if (!landscape) {
            playParams.gravity = Gravity.CENTER;
        }
        copyColumn.addView(playButton, playParams);

        cacheStatusView = text("Мобсик распаковывает кэш. Не закрывай игру.", 14, style.sloganColor, false);
        cacheStatusView.setGravity(landscape ? Gravity.LEFT : Gravity.CENTER);
        cacheStatusView.setPadding(0, dp(12), 0, dp(8));
        cacheStatusView.setVisibility(View.GONE);
        copyColumn.addView(cacheStatusView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        cacheProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        cacheProgressBar.setMax(1000);
        cacheProgressBar.setProgress(0);
        cacheProgressBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(landscape ? 320 : 260), dp(10));
        if (!landscape) {
            progressParams.gravity = Gravity.CENTER;
        }
        copyColumn.addView(cacheProgressBar, progressParams);

        LinearLayout links = new LinearLayout(this);
        links.setOrientation(LinearLayout.HORIZONTAL);
        links.setGravity(Gravity.CENTER);

        // The visible labels are fixed texts, while the URLs actually opened come from openSite
        // and openTelegram.
        TextView site = signatureLink("site.example", style.footerColor);
        site.setContentDescription("Открыть site.example");
        site.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openSite(view);
            }
        });
        links.addView(site, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dp(44)
        ));

        TextView separator = text("  •  ", 14, style.footerColor, false);
        separator.setGravity(Gravity.CENTER);
        links.addView(separator, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dp(44)
        ));

        TextView telegram = signatureLink("t.me/example_channel", style.footerColor);
        telegram.setContentDescription("Открыть Telegram Torlerel");
        telegram.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openTelegram(view);
            }
        });
        links.addView(telegram, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dp(44)
        ));

        FrameLayout.LayoutParams linksParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp(58),
                Gravity.BOTTOM
        );
        // The margins keep the row off the screen edges. Because root is a FrameLayout,
        // Gravity.BOTTOM places the row over the content's bottom padding.
        linksParams.leftMargin = dp(16);
        linksParams.rightMargin = dp(16);
        linksParams.bottomMargin = dp(6);
        root.addView(links, linksParams);

        // The values are already in pixels from dp(); each view starts at alpha 0, pushed down by
        // that offset.
        prepareSignatureView(logo, dp(18));
        prepareSignatureView(splashTitleView, dp(16));
        prepareSignatureView(splashSloganView, dp(12));
        prepareSignatureView(playButton, dp(10));
        prepareSignatureView(links, dp(8));

        // Posting waits until the root is attached and laid out. The staggered delays show the
        // logo first at 240 ms, then title, slogan, button and links up to 1120 ms, and the jingle
        // is queued 250 ms later.
        root.post(new Runnable() {
            public void run() {
                if (signatureBackdrop != null) {
                    signatureBackdrop.start();
                }
                animateSignatureView(logo, 240, 620, true);
                animateSignatureView(splashTitleView, 650, 420, false);
                animateSignatureView(splashSloganView, 820, 380, false);
                animateSignatureView(playButton, 980, 360, false);
                animateSignatureView(links, 1120, 320, false);
                // Goes through autoCloseHandler so that onDestroy can remove it before it fires.
                autoCloseHandler.postDelayed(signatureSoundRunnable, 250);
            }
        });

        return root;
    }

    /**
     * Bold 13sp clickable text used as a link, focusable so it can be reached without touch.
     */
    private TextView signatureLink(String text, int color) {
        TextView link = text(text, 13, color, true);
        link.setGravity(Gravity.CENTER);
        link.setPadding(dp(8), 0, dp(8), 0);
        link.setClickable(true);
        link.setFocusable(true);
        return link;
    }

    /**
     * The parameter is applied as pixels; callers pass dp() results.
     */
    private void prepareSignatureView(View view, int translationYDp) {
        view.setAlpha(0f);
        view.setTranslationY(translationYDp);
    }

    /**
     * Animates each view back to full alpha, zero offset and unit scale. Only the logo uses
     * scalePop, starting at 74% size; the others are already at scale 1, so their scale part
     * changes nothing.
     */
    private void animateSignatureView(View view, long delay, long duration, boolean scalePop) {
        if (scalePop) {
            view.setScaleX(0.74f);
            view.setScaleY(0.74f);
        }
        view.animate()
                .alpha(1f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(delay)
                .setDuration(duration)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * Wrapped in a field so the delayed post can be removed by identity in onDestroy.
     */
    private final Runnable signatureSoundRunnable = new Runnable() {
        @Override
        public void run() {
            playSignatureSoundOnce();
        }
    };

    /**
     * Plays the jingle at most once per splash. The flag is set on the UI thread before the thread
     * starts, so a second call returns even while the first is still playing. Audio setup, the
     * write loop and any failure stay on a separate thread; errors are only logged, and the track
     * is always stopped and released.
     */
    private void playSignatureSoundOnce() {
        if (signatureSoundPlayed) {
            return;
        }
        signatureSoundPlayed = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                AudioTrack track = null;
                try {
                    int sampleRate = 48000;
                    short[] signature = signaturePcm(sampleRate);
                    int minBuffer = AudioTrack.getMinBufferSize(
                            sampleRate,
                            AudioFormat.CHANNEL_OUT_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT
                    );
                    // The buffer is at least 48,000 bytes. A negative error result from
                    // getMinBufferSize becomes 0 and loses to the max.
                    int bufferSize = Math.max(minBuffer > 0 ? minBuffer : 0, 48000);
                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                    AudioFormat format = new AudioFormat.Builder()
                            .setSampleRate(sampleRate)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                            .build();
                    // MODE_STREAM with session id 0; the whole PCM array is then pushed through
                    // blocking writes.
                    track = new AudioTrack(attributes, format, bufferSize, AudioTrack.MODE_STREAM, 0);
                    if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                        Log.w(TAG, "Signature sound unavailable: AudioTrack initialization failed");
                        return;
                    }
                    track.setStereoVolume(0.86f, 0.86f);
                    track.play();
                    Log.i(TAG, "Signature sound started: " + SIGNATURE_SOUND_VERSION);
                    int offset = 0;
                    // write may accept fewer samples than asked, so the loop advances offset by
                    // the count written until all 113,280 shorts (56,640 stereo frames) are
                    // queued. A zero or negative return is turned into an exception so the loop
                    // cannot spin.
                    while (offset < signature.length) {
                        int written = track.write(signature, offset, signature.length - offset);
                        if (written <= 0) {
                            throw new IllegalStateException("AudioTrack write failed: " + written);
                        }
                        offset += written;
                    }
                    // Let the buffered tail finish before stopping the track.
                    Thread.sleep(360);
                } catch (Throwable error) {
                    Log.w(TAG, "Signature sound failed: " + error.getClass().getSimpleName());
                } finally {
                    if (track != null) {
                        try {
                            track.stop();
                        } catch (Throwable ignored) {
                        }
                        track.release();
                    }
                }
            }
        }, "TorlerelSignatureSound-" + SIGNATURE_SOUND_VERSION).start();
    }

    // Synthesizes the interleaved stereo 16-bit jingle with a simple multi-tap echo.
    private static short[] signaturePcm(int sampleRate) {
        // At 48,000 Hz the 1.18 s length gives 56,640 frames.
        double duration = 1.18;
        int totalFrames = (int) (sampleRate * duration);
        double[] mono = new double[totalFrames];
        // Fixed seed, so the noise, and with it the whole jingle, is identical on every run.
        long seed = 0x5f3759dfL;
        for (int i = 0; i < totalFrames; i++) {
            double t = i / (double) sampleRate;
            // 32-bit linear congruential step; the masked state stays within 0..4294967295.
            seed = (1664525L * seed + 1013904223L) & 0xffffffffL;
            // Takes the top 24 bits (0..16777215) and divides by 8388607.5, giving noise from -1.0
            // up to 1.0.
            double rnd = (((seed >>> 8) & 0xffffffL) / 8388607.5) - 1.0;
            // Fade-out over the last 0.14 s. While more than 0.14 s remain, the argument is at
            // least 1 and smoothstep clamps it to 1; at the very end it reaches 0.
            double fade = signatureSmoothstep((duration - t) / 0.14);
            mono[i] = signatureFlash(t, rnd) * fade;
        }

        // Five echo delays in frames; at 48,000 Hz they are 2256, 3984, 6576, 10128 and 15216.
        int[] delays = new int[] {
                (int) (sampleRate * 0.047),
                (int) (sampleRate * 0.083),
                (int) (sampleRate * 0.137),
                (int) (sampleRate * 0.211),
                (int) (sampleRate * 0.317)
        };
        // Different tap gains per channel make the echoes land unevenly between left and right.
        double[] leftTaps = new double[] {0.17, 0.11, 0.09, 0.055, 0.030};
        double[] rightTaps = new double[] {0.12, 0.16, 0.07, 0.080, 0.044};
        double[] left = new double[totalFrames];
        double[] right = new double[totalFrames];
        // Starting at 0.001 keeps the later division by peak from dividing by zero on silent
        // input.
        double peak = 0.001;
        for (int i = 0; i < totalFrames; i++) {
            double echoLeft = mono[i];
            double echoRight = mono[i];
            // A tap is skipped while its delayed source index is negative, so the first 2256
            // frames carry no echo.
            for (int j = 0; j < delays.length; j++) {
                int source = i - delays[j];
                if (source >= 0) {
                    echoLeft += mono[source] * leftTaps[j];
                    echoRight += mono[source] * rightTaps[j];
                }
            }
            // Slow gain wobble of at most 1.8%, with opposite sign per channel; at 0.74*pi radians
            // per second one cycle lasts about 2.7 s.
            double spatial = Math.sin(i * (Math.PI * 0.74) / sampleRate) * 0.018;
            left[i] = echoLeft * (1.0 + spatial);
            right[i] = echoRight * (1.0 - spatial);
            peak = Math.max(peak, Math.max(Math.abs(left[i]), Math.abs(right[i])));
        }

        // Normalizes so that the loudest sample in either channel lands at 0.88 of full scale.
        double gain = 0.88 / peak;
        // Interleaved stereo: even indexes hold left samples and odd indexes hold right samples.
        short[] pcm = new short[totalFrames * 2];
        for (int i = 0; i < totalFrames; i++) {
            pcm[i * 2] = signaturePcm16(left[i] * gain);
            pcm[i * 2 + 1] = signaturePcm16(right[i] * gain);
        }
        return pcm;
    }

    /**
     * Clamps to -1..1, then scales to 16 bits; 0.88 maps to round(0.88 * 32767) = 28835.
     */
    private static short signaturePcm16(double sample) {
        double clipped = Math.max(-1.0, Math.min(1.0, sample));
        return (short) Math.round(clipped * Short.MAX_VALUE);
    }

    /**
     * Sums the timed layers of the jingle: accent hits at 0.045 s and 0.490 s, a sub drop from 125
     * to 40 Hz at 0.045 s, a brass tone at 0.085 s, glass tones at 0.310 s and 0.510 s, and a
     * shimmer at 0.520 s. Each layer returns 0 before its own start time.
     */
    private static double signatureFlash(double t, double noise) {
        return signatureAccentHit(t, noise, 0.045, 1.00, 73, 1.30)
                + signatureSubDrop(t, 0.045, 0.360, 125, 40)
                + signatureBrass(t, 0.085, 220.00, 0.270, 4.8)
                + signatureGlass(t, 0.310, 659.25, 0.180)
                + signatureAccentHit(t, noise, 0.490, 0.370, 105, 1.50)
                + signatureGlass(t, 0.510, 987.77, 0.130)
                + signatureShimmer(t, 0.520, 0.085, 4200);
    }

    /**
     * Impact body plus a noise crack and a 2800 Hz tick, both decaying within tens of
     * milliseconds; brightness scales only those two added parts.
     */
    private static double signatureAccentHit(double t, double noise, double start, double amp, double root,
                                             double brightness) {
        double local = t - start;
        if (local < 0.0) {
            return 0.0;
        }
        double attack = Math.exp(-local * 72.0);
        double crack = noise * attack * 0.12;
        double tick = Math.sin(local * Math.PI * 5600.0) * Math.exp(-local * 105.0) * 0.055;
        return signatureImpact(t, start, amp, root)
                + amp * brightness * (crack + tick);
    }

    /**
     * Three parts. The first is a chirp whose instantaneous frequency is root*(1 +
     * 1.8*exp(-32*local)), so for root 73 it sweeps from 204.4 Hz down toward 73 Hz. The second is
     * a sine at 0.49*root and the third a short 1950 Hz click.
     */
    private static double signatureImpact(double t, double start, double amp, double root) {
        if (t < start) {
            return 0.0;
        }
        double local = t - start;
        double chirp = Math.sin((2.0 * Math.PI) * root * (local + 1.8 * (1.0 - Math.exp(-local * 32.0)) / 32.0))
                * Math.exp(-local * 10.5)
                * 0.70;
        double sub = Math.sin((2.0 * Math.PI) * root * 0.49 * local + 0.40)
                * Math.exp(-local * 6.8)
                * 0.38;
        double blade = Math.sin((2.0 * Math.PI) * 1950.0 * local) * Math.exp(-local * 85.0) * 0.055;
        return amp * (chirp + sub + blade);
    }

    /**
     * The phase is the integral of a frequency that decays exponentially from startHz to endHz, so
     * the pitch glides without phase jumps; with 125 and 40 it starts at 125 Hz and approaches 40
     * Hz.
     */
    private static double signatureSubDrop(double t, double start, double amp, double startHz, double endHz) {
        double local = t - start;
        if (local < 0.0) {
            return 0.0;
        }
        double phase = 2.0 * Math.PI * (endHz * local + (startHz - endHz) * (1.0 - Math.exp(-local * 8.0)) / 8.0);
        return amp * Math.sin(phase) * Math.exp(-local * 4.8);
    }

    /**
     * Five harmonics, the upper ones slightly detuned; the -1.4*local² term lowers the pitch by
     * 2.8 Hz per second.
     */
    private static double signatureBrass(double t, double start, double root, double amp, double decay) {
        double local = t - start;
        if (local < 0.0) {
            return 0.0;
        }
        double env = signatureEnvelope(local, 0.010, decay);
        double phase = 2.0 * Math.PI * (root * local - 1.4 * local * local);
        return amp * env * (
                Math.sin(phase)
                        + 0.42 * Math.sin(2.0 * phase + 0.34)
                        + 0.22 * Math.sin(3.0 * phase + 0.51)
                        + 0.12 * Math.sin(4.01 * phase + 0.6817)
                        + 0.06 * Math.sin(5.02 * phase + 0.8534)
        );
    }

    /**
     * Bell-like tone with partials at 2.71 and 4.13 times hz that are not whole multiples, a 3 ms
     * attack and a decay rate of 4.9 per second.
     */
    private static double signatureGlass(double t, double start, double hz, double amp) {
        double local = t - start;
        if (local < 0.0) {
            return 0.0;
        }
        double env = amp * signatureEnvelope(local, 0.003, 4.9);
        double w = 2.0 * Math.PI * hz;
        return env * (
                Math.sin(w * local)
                        + 0.38 * Math.sin(2.71 * w * local + 0.55)
                        + 0.22 * Math.sin(4.13 * w * local + 1.1)
        );
    }

    /**
     * Rising sweep: the instantaneous frequency is root + 860*local, so from 4200 Hz it climbs 86
     * Hz every 0.1 s, plus a partial at 1.61 times the phase.
     */
    private static double signatureShimmer(double t, double start, double amp, double root) {
        double local = t - start;
        if (local < 0.0) {
            return 0.0;
        }
        double env = signatureEnvelope(local, 0.006, 7.5);
        double phase = Math.PI * 2.0 * (root * local + 430.0 * local * local);
        return amp * env * (Math.sin(phase) + 0.35 * Math.sin(phase * 1.61 + 0.80));
    }

    /**
     * A smoothstep ramp over the attack time multiplied by an exponential decay; the max guards
     * against an attack of zero.
     */
    private static double signatureEnvelope(double local, double attack, double decay) {
        return signatureSmoothstep(local / Math.max(attack, 0.0001)) * Math.exp(-local * decay);
    }

    /**
     * Clamped cubic 3x²-2x³, which gives 0 below 0, 1 above 1 and 0.5 at 0.5.
     */
    private static double signatureSmoothstep(double value) {
        double x = Math.max(0.0, Math.min(1.0, value));
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * The int size goes through setTextSize(float), which reads it as sp.
     */
    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(true);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    /**
     * Primary button: 18sp bold text on a rounded fill with no stroke.
     */
    private Button button(String text, int textColor, int backgroundColor, int radiusDp) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(textColor);
        button.setTextSize(18);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setBackground(makeShape(backgroundColor, radiusDp, 0));
        return button;
    }

    private Button smallButton(String text, int textColor, int backgroundColor, int radiusDp) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(textColor);
        button.setTextSize(14);
        button.setBackground(makeShape(backgroundColor, radiusDp, 0));
        return button;
    }

    /**
     * Resets to five seconds on every call, then shows the label and posts the first tick.
     */
    private void startAutoCloseCountdown() {
        autoCloseRemaining = AUTO_CLOSE_SECONDS;
        autoCloseStarted = true;
        resumeAutoCloseCountdown();
    }

    /**
     * Does nothing before startAutoCloseCountdown, after the launch, while finishing, or without a
     * play button, as on the path with no layout. Removing before posting keeps a single pending
     * tick when onResume and startAutoCloseCountdown both run.
     */
    private void resumeAutoCloseCountdown() {
        if (!autoCloseStarted || launchedGame || isFinishing() || autoCloseRemaining <= 0 || playButton == null) {
            return;
        }
        updateAutoCloseLabel();
        autoCloseHandler.removeCallbacks(autoCloseRunnable);
        autoCloseHandler.postDelayed(autoCloseRunnable, 1000);
    }

    private void pauseAutoCloseCountdown() {
        autoCloseHandler.removeCallbacks(autoCloseRunnable);
    }

    /**
     * Unlike pause, clearing autoCloseStarted stops a later onResume from restarting the
     * countdown.
     */
    private void cancelAutoCloseCountdown() {
        autoCloseStarted = false;
        pauseAutoCloseCountdown();
    }

    /**
     * The label is the stored button text plus the seconds, e.g. "Играть (3)" with the fallback
     * text.
     */
    private void updateAutoCloseLabel() {
        if (playButton == null || playButtonText == null) {
            return;
        }
        playButton.setText(playButtonText + " (" + autoCloseRemaining + ")");
    }

    /**
     * Shows the progress UI, then runs TorlerelCacheInstaller.install on its own thread. Listener
     * callbacks arrive on that worker and reach the UI through showCacheProgressFromWorker. After
     * install returns, the UI thread re-enables the button, restores the texts and continues with
     * afterCacheReady, which is what sets cacheReady back to true.
     */
    private void installEmbeddedCache(final boolean showSplash, final boolean checkUpdates) {
        cacheReady = false;
        pendingPlayAfterCache = false;
        if (splashTitleView != null) {
            splashTitleView.setText("Мобсик готовит игру");
        }
        if (splashSloganView != null) {
            splashSloganView.setText("Первый запуск может занять пару минут");
        }
        if (playButton != null) {
            playButton.setText("Готовлю кэш...");
            // With the button disabled, taps cannot reach playGame during the install; a back
            // press still does, and playGame records it as pending.
            playButton.setEnabled(false);
        }
        // A total of zero bytes makes the bar indeterminate until onStart or onProgress reports a
        // size.
        showCacheProgress("Мобсик распаковывает кэш. Не закрывай игру.", 0, 0, 0);

        new Thread(new Runnable() {
            public void run() {
                TorlerelCacheInstaller.install(TorlerelSplashActivity.this, new TorlerelCacheInstaller.ProgressListener() {
                    public void onStart(int totalFiles, long totalBytes) {
                        showCacheProgressFromWorker("Подготовка кэша: 0/" + totalFiles, 0, 0, totalBytes);
                    }

                    public void onProgress(String relativeName, int fileIndex, int totalFiles, long copiedBytes, long totalBytes) {
                        // Permille of the bytes copied, clamped to 0..1000, and 0 when the total
                        // is unknown; e.g. 250 MB of 1000 MB gives 250, shown as 25%.
                        int progress = totalBytes <= 0
                                ? 0
                                : (int) Math.max(0, Math.min(1000, (copiedBytes * 1000L) / totalBytes));
                        String shortName = shortCacheName(relativeName);
                        String text = "Распаковываю кэш: "
                                + (progress / 10) + "% · "
                                + formatBytes(copiedBytes) + "/" + formatBytes(totalBytes)
                                + " · файл " + fileIndex + "/" + totalFiles;
                        if (shortName.length() > 0) {
                            text += "\n" + shortName;
                        }
                        showCacheProgressFromWorker(text, progress, copiedBytes, totalBytes);
                    }

                    // Passes 1 of 1 bytes only so that the bar is determinate and full; skipped
                    // picks between the complete and the partial message.
                    public void onDone(int total, int skipped) {
                        String text = skipped == 0
                                ? "Кэш готов. Запускаю игру..."
                                : "Кэш подготовлен частично. Пробую запустить игру...";
                        showCacheProgressFromWorker(text, 1000, 1, 1);
                    }
                });

                runOnUiThread(new Runnable() {
                    public void run() {
                        // Does not continue if the user already left during the install or this
                        // instance was destroyed, as on rotation.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        if (playButton != null) {
                            playButton.setEnabled(true);
                            if (playButtonText != null) {
                                playButton.setText(playButtonText);
                            }
                        }
                        restoreSplashText();
                        afterCacheReady(showSplash, checkUpdates);
                    }
                });
            }
        }, "TorlerelCacheInstaller").start();
    }

    private void restoreSplashText() {
        if (splashTitleView != null && splashTitleText != null) {
            splashTitleView.setText(splashTitleText);
        }
        if (splashSloganView != null && splashSloganText != null) {
            splashSloganView.setText(splashSloganText);
        }
    }

    /**
     * Callbacks run on the install thread, so every UI update is moved to the main thread.
     */
    private void showCacheProgressFromWorker(final String text, final int progress, final long copiedBytes, final long totalBytes) {
        runOnUiThread(new Runnable() {
            public void run() {
                showCacheProgress(text, progress, copiedBytes, totalBytes);
            }
        });
    }

    /**
     * The null checks cover the path where no layout was built.
     */
    private void showCacheProgress(String text, int progress, long copiedBytes, long totalBytes) {
        if (cacheStatusView != null) {
            cacheStatusView.setText(text);
            cacheStatusView.setVisibility(View.VISIBLE);
        }
        if (cacheProgressBar != null) {
            cacheProgressBar.setIndeterminate(totalBytes <= 0);
            cacheProgressBar.setProgress(Math.max(0, Math.min(1000, progress)));
            cacheProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps only the last path segment, treating backslashes as separators too; a\b/c.bin becomes
     * c.bin, and null becomes empty.
     */
    private static String shortCacheName(String relativeName) {
        if (relativeName == null) {
            return "";
        }
        String name = relativeName.replace('\\', '/');
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        return name;
    }

    /**
     * Megabytes round up, so 1,500,000 bytes shows as 2 МБ. From 1024 MB on it prints gigabytes
     * with one truncated decimal: 1536 MB gives 1.5 ГБ and 1100 MB gives 1.0 ГБ.
     */
    private static String formatBytes(long bytes) {
        if (bytes <= 0) {
            return "0 МБ";
        }
        long megabytes = (bytes + (1024L * 1024L - 1L)) / (1024L * 1024L);
        if (megabytes < 1024) {
            return megabytes + " МБ";
        }
        long gigabytes = megabytes / 1024L;
        long tenth = (megabytes % 1024L) * 10L / 1024L;
        return gigabytes + "." + tenth + " ГБ";
    }

    /**
     * Continues once any cache install is done. A launch requested during the install takes
     * precedence. Otherwise, with the splash shown, the countdown starts and any update check
     * passes continuePlay false, leaving the launch to the countdown or the dialog. With no
     * splash, the update check launches when it completes, and with neither, the game starts now.
     */
    private void afterCacheReady(boolean showSplash, boolean checkUpdates) {
        cacheReady = true;
        if (pendingPlayAfterCache) {
            playGame(null);
            return;
        }
        if (showSplash || checkUpdates) {
            if (showSplash) {
                startAutoCloseCountdown();
            }
            if (checkUpdates) {
                checkForUpdates(!showSplash);
            }
        } else {
            playGame(null);
        }
    }

    /**
     * A stroke colour of 0 means no border; every caller here passes 0.
     */
    private GradientDrawable makeShape(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        if (strokeColor != 0) {
            drawable.setStroke(dp(1), strokeColor);
        }
        return drawable;
    }

    // Decodes the masked logo asset and refuses to continue if its digest does not match.
    private Bitmap loadLogo() {
        // The asset name comes from LOGO_ASSET_CODES. Bytes are unmasked in place, so the SHA-256
        // covers the unmasked image bytes, and that same array goes to BitmapFactory. Any I/O,
        // digest or decode failure becomes SecurityException, which reaches createContentView and
        // onCreate.
        try {
            InputStream input = getAssets().open(decodeChars(LOGO_ASSET_CODES, 947));
            byte[] encoded;
            try {
                encoded = readAllBytes(input);
            } finally {
                input.close();
            }

            decodeLogoPayload(encoded);
            byte[] actualDigest = MessageDigest.getInstance("SHA-256").digest(encoded);
            if (!sameBytes(actualDigest, decodeBytes(LOGO_DIGEST_CODES, 0xdb))) {
                throw new SecurityException("Application integrity check failed");
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
            if (bitmap == null) {
                throw new SecurityException("Application integrity check failed");
            }
            return bitmap;
        } catch (SecurityException error) {
            // Rethrown unchanged so the generic catch below does not wrap it again.
            throw error;
        } catch (Exception error) {
            throw new SecurityException("Application integrity check failed");
        }
    }

    private byte[] readAllBytes(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    private static final int[] LOGO_ASSET_CODES = {
            990, 957, 915, 1123, 1094, 1061, 1091, 1262, 1218, 1188
    };

    private static final int[] LOGO_DIGEST_CODES = {
            0x27, 0x8c, 0x81, 0x7c, 0xed, 0x9a, 0x4e, 0x91,
            0xe3, 0xbf, 0xd3, 0xb5, 0xcf, 0xc5, 0xe0, 0xc0,
            0xf5, 0x01, 0x55, 0x5d, 0x68, 0xe4, 0xea, 0x2d,
            0x48, 0xc0, 0x3a, 0xa3, 0xb7, 0xe7, 0x7e, 0x52
    };

    private static final int LOGO_KEY = 19759;

    /**
     * XORs each byte with a mask that depends only on its index, so applying it twice gives back
     * the input.
     */
    private static void decodeLogoPayload(byte[] buffer) {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) (buffer[i] ^ logoMask(i));
        }
    }

    /**
     * Mask built from the index and LOGO_KEY, keeping only the low 8 bits.
     */
    private static int logoMask(int index) {
        return ((index * 73) + LOGO_KEY + ((index >> 4) * 19) + ((index & 7) * 11)) & 0xff;
    }

    private String readTargetActivity() {
        return readMetaString(META_TARGET_ACTIVITY);
    }

    /**
     * Builds the style from meta-data, taking SplashStyle.fallback for every missing value. Title
     * and slogan accept an empty string, while the other texts treat empty as missing. The style
     * key defaults to "selected", not to the fallback's key. Each field costs one PackageManager
     * lookup in readMetaValue.
     */
    private SplashStyle readSplashStyle() {
        SplashStyle defaults = SplashStyle.fallback();
        String styleValue = readMetaString(META_SPLASH_STYLE, "selected");
        return new SplashStyle(
                styleValue,
                readMetaStringAllowEmpty(META_SPLASH_TITLE, defaults.title),
                readMetaStringAllowEmpty(META_SPLASH_SLOGAN, defaults.slogan),
                readMetaString(META_SPLASH_PRIMARY_TEXT, defaults.primaryText),
                readMetaString(META_SPLASH_FOOTER, defaults.footer),
                readMetaColor(META_SPLASH_TITLE_COLOR, defaults.titleColor),
                readMetaColor(META_SPLASH_SLOGAN_COLOR, defaults.sloganColor),
                readMetaColor(META_SPLASH_FOOTER_COLOR, defaults.footerColor),
                readMetaColor(META_SPLASH_PRIMARY_COLOR, defaults.primaryColor),
                readMetaColor(META_SPLASH_PRIMARY_TEXT_COLOR, defaults.primaryTextColor),
                readMetaColor(META_SPLASH_SECONDARY_COLOR, defaults.secondaryColor),
                readMetaColor(META_SPLASH_SECONDARY_TEXT_COLOR, defaults.secondaryTextColor),
                readMetaColor(META_SPLASH_BG_START, defaults.bgStart),
                readMetaColor(META_SPLASH_BG_END, defaults.bgEnd),
                readMetaInt(META_SPLASH_TITLE_SP, defaults.titleSp),
                readMetaInt(META_SPLASH_SLOGAN_SP, defaults.sloganSp),
                readMetaInt(META_SPLASH_LOGO_SIZE, defaults.logoSize),
                readMetaInt(META_SPLASH_LOGO_BOTTOM_MARGIN, defaults.logoBottomMargin),
                readMetaInt(META_SPLASH_CORNER_RADIUS, defaults.cornerRadius)
        );
    }

    /**
     * Unknown or missing values fall back to first3, so an unrecognized value never disables the
     * splash.
     */
    private String readSplashFrequency() {
        String value = readMetaString(META_SPLASH_FREQUENCY);
        if ("first1".equals(value) || "first3".equals(value) || "first5".equals(value)
                || "daily".equals(value) || "weekly".equals(value)
                || "always".equals(value) || "never".equals(value)) {
            return value;
        }
        return "first3";
    }

    /**
     * Decides and records in one call: it increments the launch counter every time, resets state
     * for a new build id, and writes lastShown only when the answer is true. With first3 and an
     * unchanged build, a stored count of 3 becomes 4 and the splash is not shown; after a build id
     * change the count restarts at 1 and it is shown.
     */
    private boolean shouldShowSplash() {
        String mode = readSplashFrequency();
        SharedPreferences prefs = getSharedPreferences(STATE_PREFS, MODE_PRIVATE);
        String buildId = readMetaString(META_SPLASH_BUILD_ID);
        String storedBuild = prefs.getString("buildId", "");
        // A new build id resets the launch counter and the last-shown time.
        boolean newBuild = buildId != null && buildId.length() > 0 && !buildId.equals(storedBuild);
        // Counts the current launch, so the first launch is 1.
        int launches = (newBuild ? 0 : prefs.getInt("launches", 0)) + 1;
        long now = System.currentTimeMillis();
        long lastShown = newBuild ? 0L : prefs.getLong("lastShown", 0L);

        boolean show;
        if ("never".equals(mode)) {
            show = false;
        } else if ("always".equals(mode)) {
            show = true;
        } else if ("first1".equals(mode)) {
            show = launches <= 1;
        } else if ("first5".equals(mode)) {
            show = launches <= 5;
        } else if ("daily".equals(mode)) {
            // Daily and weekly compare against the last time the splash was actually shown, not
            // the last launch.
            show = lastShown == 0L || now - lastShown >= 24L * 60L * 60L * 1000L;
        } else if ("weekly".equals(mode)) {
            show = lastShown == 0L || now - lastShown >= 7L * 24L * 60L * 60L * 1000L;
        } else {
            show = launches <= 3;
        }

        SharedPreferences.Editor editor = prefs.edit().putInt("launches", launches);
        if (newBuild) {
            editor.putString("buildId", buildId);
            // Removed here and, if the splash is shown, added back below in the same editor.
            editor.remove("lastShown");
        }
        if (show) {
            editor.putLong("lastShown", now);
        }
        // apply writes in the background; the in-memory preferences already hold the new values.
        editor.apply();
        return show;
    }

    /**
     * All conditions must hold: a true updatesEnabled flag, a non-empty news id, a non-empty API
     * URL and a nextCheck time that is not in the future. A missing nextCheck reads as 0, so the
     * first eligible launch always checks.
     */
    private boolean shouldCheckUpdatesNow() {
        if (!readMetaBoolean(META_UPDATES_ENABLED)) {
            return false;
        }
        String newsId = readUpdateNewsId();
        String apiUrl = readUpdateApiUrl();
        if (newsId.length() == 0 || apiUrl.length() == 0) {
            return false;
        }
        SharedPreferences prefs = getSharedPreferences(STATE_PREFS, MODE_PRIVATE);
        long nextCheck = prefs.getLong(KEY_UPDATE_NEXT_CHECK, 0L);
        return nextCheck <= System.currentTimeMillis();
    }

    /**
     * The network call runs on its own thread and the result is handled on the UI thread, where
     * continuePlay tells handleUpdateResult whether to launch the game when there is nothing to
     * prompt.
     */
    private void checkForUpdates(final boolean continuePlay) {
        new Thread(new Runnable() {
            public void run() {
                final UpdateResult result = fetchUpdate();
                runOnUiThread(new Runnable() {
                    public void run() {
                        handleUpdateResult(result, continuePlay);
                    }
                });
            }
        }, "TorlerelUpdateCheck").start();
    }

    /**
     * POSTs a JSON object with device_id and a numeric news_id and reads appversion from a 200
     * response. Every outcome schedules the next check 24 hours ahead, including a non-numeric
     * news id, which makes parseInt throw into the catch. Only success stores the reported
     * version.
     */
    private UpdateResult fetchUpdate() {
        SharedPreferences prefs = getSharedPreferences(STATE_PREFS, MODE_PRIVATE);
        long now = System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("device_id", getTorlerelDeviceId());
            body.put("news_id", Integer.parseInt(readUpdateNewsId()));
            byte[] out = body.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(readUpdateApiUrl()).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Fixed-length streaming sends a Content-Length that matches the UTF-8 body.
            connection.setFixedLengthStreamingMode(out.length);

            OutputStream output = connection.getOutputStream();
            try {
                output.write(out);
            } finally {
                output.close();
            }

            if (connection.getResponseCode() != 200) {
                prefs.edit().putLong(KEY_UPDATE_NEXT_CHECK, now + UPDATE_ERROR_BACKOFF_MS).apply();
                return UpdateResult.failed();
            }

            String response = readAllText(connection.getInputStream());
            JSONObject json = new JSONObject(response);
            // A missing appversion gives an empty string, which isRemoteNewer treats as not newer.
            String appVersion = json.optString("appversion", "");
            prefs.edit()
                    .putLong(KEY_UPDATE_NEXT_CHECK, now + UPDATE_INTERVAL_MS)
                    .putString(KEY_UPDATE_LAST_VERSION, appVersion)
                    .apply();
            return UpdateResult.success(appVersion);
        } catch (Exception error) {
            prefs.edit().putLong(KEY_UPDATE_NEXT_CHECK, now + UPDATE_ERROR_BACKOFF_MS).apply();
            return UpdateResult.failed();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Ignored once the splash is closing or the game has started, e.g. when the countdown finished
     * first. When the check failed or the remote version is not newer, the game starts only if
     * continuePlay is set. A version that was already prompted is skipped silently only on the
     * continuePlay path; with the splash visible, the dialog appears again.
     */
    private void handleUpdateResult(UpdateResult result, boolean continuePlay) {
        if (isFinishing() || launchedGame || result == null) {
            return;
        }
        if (!result.success) {
            if (continuePlay) {
                playGame(null);
            }
            return;
        }

        if (!isRemoteNewer(result.appVersion, getLocalVersionName())) {
            if (continuePlay) {
                playGame(null);
            }
            return;
        }

        SharedPreferences prefs = getSharedPreferences(STATE_PREFS, MODE_PRIVATE);
        String prompted = prefs.getString(KEY_UPDATE_PROMPTED_VERSION, "");
        if (result.appVersion.equals(prompted) && continuePlay) {
            playGame(null);
            return;
        }

        // Stored before the dialog is shown, so a later launch with continuePlay true skips the
        // prompt for this version. The countdown stops, so the launch waits for the dialog.
        prefs.edit().putString(KEY_UPDATE_PROMPTED_VERSION, result.appVersion).apply();
        cancelAutoCloseCountdown();
        showUpdateDialog(result.appVersion);
    }

    /**
     * The positive button opens the download page and closes the splash without starting the game;
     * the negative button and cancelling with back or an outside tap start the game.
     */
    private void showUpdateDialog(String remoteVersion) {
        String local = getLocalVersionName();
        String message = "Доступна новая версия: " + remoteVersion
                + "\nУстановлена: " + (local.length() == 0 ? "неизвестно" : local)
                + "\n\nМобсик уже нашёл обнову. Можно перейти на страницу загрузки.";
        new AlertDialog.Builder(this)
                .setTitle("Мобсик нашёл обнову")
                .setMessage(message)
                .setPositiveButton("Обновить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openUrl(readUpdatePageUrl());
                        finish();
                    }
                })
                .setNegativeButton("Потом", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        playGame(null);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        playGame(null);
                    }
                })
                .show();
    }

    /**
     * An empty remote means no update, and an empty local means any remote is newer. Equal
     * strings, after trimming and dropping a leading v, are not newer. Otherwise the numeric
     * comparison decides, and a version that compareNumericVersions cannot read counts as newer.
     */
    private boolean isRemoteNewer(String remote, String local) {
        String remoteNorm = normalizeVersion(remote);
        String localNorm = normalizeVersion(local);
        if (remoteNorm.length() == 0) {
            return false;
        }
        if (localNorm.length() == 0) {
            return true;
        }
        if (remoteNorm.equals(localNorm)) {
            return false;
        }

        // Non-numeric versions that differ are treated as newer.
        Integer compared = compareNumericVersions(remoteNorm, localNorm);
        return compared == null || compared.intValue() > 0;
    }

    /**
     * Splits on runs of non-digits and compares part by part, with missing parts counted as 0.
     * 1.10 against 1.9 gives 1 because 10 > 9, and 1.2 against 1.2.0 gives 0. Returns null when
     * either string does not start with a digit, such as rc1, whose first part is empty.
     */
    private Integer compareNumericVersions(String remote, String local) {
        String[] remoteParts = remote.split("[^0-9]+");
        String[] localParts = local.split("[^0-9]+");
        if (remoteParts.length == 0 || localParts.length == 0 || remoteParts[0].length() == 0 || localParts[0].length() == 0) {
            return null;
        }

        int max = Math.max(remoteParts.length, localParts.length);
        for (int i = 0; i < max; i++) {
            long remotePart = i < remoteParts.length && remoteParts[i].length() > 0 ? parseVersionPart(remoteParts[i]) : 0L;
            long localPart = i < localParts.length && localParts[i].length() > 0 ? parseVersionPart(localParts[i]) : 0L;
            if (remotePart > localPart) {
                return Integer.valueOf(1);
            }
            if (remotePart < localPart) {
                return Integer.valueOf(-1);
            }
        }
        return Integer.valueOf(0);
    }

    /**
     * Only digit runs reach this method, so a failure means the part is too long for a long; it
     * then counts as the largest possible value.
     */
    private long parseVersionPart(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception error) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Trims, drops one leading v or V and trims again, so " v1.2 " becomes "1.2".
     */
    private String normalizeVersion(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim();
        if (normalized.startsWith("v") || normalized.startsWith("V")) {
            normalized = normalized.substring(1).trim();
        }
        return normalized;
    }

    private String getLocalVersionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Prefers ANDROID_ID. When that is unavailable, empty or equal to the one rejected constant, a
     * random UUID is created once and kept in STATE_PREFS for later calls.
     */
    private String getTorlerelDeviceId() {
        try {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null && androidId.length() > 0 && !"9774d56d682e549c".equals(androidId)) {
                return androidId;
            }
        } catch (Exception ignored) {
        }

        SharedPreferences prefs = getSharedPreferences(STATE_PREFS, MODE_PRIVATE);
        String saved = prefs.getString(KEY_ANON_DEVICE_ID, "");
        if (saved.length() == 0) {
            saved = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ANON_DEVICE_ID, saved).apply();
        }
        return saved;
    }

    private String readUpdateNewsId() {
        String value = readMetaString(META_UPDATE_NEWS_ID);
        return value == null ? "" : value.trim();
    }

    private String readUpdateApiUrl() {
        return readMetaString(META_UPDATE_API_URL, decodeChars(UPDATE_API_URL_CODES, 2713));
    }

    /**
     * Without a news id, the site URL is used instead of the per-news page.
     */
    private String readUpdatePageUrl() {
        String newsId = readUpdateNewsId();
        if (newsId.length() == 0) {
            return decodeChars(SITE_URL_CODES, 1241);
        }
        return decodeChars(UPDATE_PAGE_URL_CODES, 3181) + newsId + "#updatelink";
    }

    /**
     * Converts any meta-data value type with String.valueOf, so a number comes back as its decimal
     * text.
     */
    private String readMetaString(String key) {
        Object value = readMetaValue(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Reads this activity's meta-data, not the application's; a missing entry, an absent Bundle or
     * a failed lookup all give null.
     */
    private Object readMetaValue(String key) {
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(
                    getComponentName(),
                    PackageManager.GET_META_DATA
            );
            if (info.metaData == null) {
                return null;
            }
            return info.metaData.get(key);
        } catch (Exception error) {
            return null;
        }
    }

    private String readMetaString(String key, String fallback) {
        String value = readMetaString(key);
        return value == null || value.length() == 0 ? fallback : value;
    }

    private String readMetaStringAllowEmpty(String key, String fallback) {
        String value = readMetaString(key);
        return value == null ? fallback : value;
    }

    /**
     * A number is used directly as an ARGB value; a string goes through Color.parseColor, and
     * anything it rejects falls back.
     */
    private int readMetaColor(String key, int fallback) {
        Object value = readMetaValue(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value == null) {
            return fallback;
        }
        try {
            return Color.parseColor(String.valueOf(value));
        } catch (Exception error) {
            return fallback;
        }
    }

    /**
     * A number is used as is; a string must parse as a decimal int, otherwise the fallback is
     * returned.
     */
    private int readMetaInt(String key, int fallback) {
        Object value = readMetaValue(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (Exception error) {
            return fallback;
        }
    }

    /**
     * Bundle.getBoolean returns the false default unless the stored value is a Boolean true.
     */
    private boolean readMetaBoolean(String key) {
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(
                    getComponentName(),
                    PackageManager.GET_META_DATA
            );
            return info.metaData != null && info.metaData.getBoolean(key, false);
        } catch (Exception error) {
            return false;
        }
    }

    private String readAllText(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        return new String(output.toByteArray(), "UTF-8");
    }

    private void openUrl(String value) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
    }

    /**
     * Called from onCreate before any layout; the exception ends creation of the activity.
     */
    private void enforceTrustedSignature() {
        if (!isTrustedSignature()) {
            throw new SecurityException("Application integrity check failed");
        }
    }

    // Accepts the package only if one of its signing certificates matches a known SHA-256 digest.
    private boolean isTrustedSignature() {
        // Each signature is hashed and compared with three SHA-256 digests rebuilt by decodeBytes,
        // and one match for any signer is enough. Any exception, including a missing SHA-256
        // provider, counts as untrusted.
        try {
            Signature[] signatures = readPackageSignatures();
            if (signatures == null || signatures.length == 0) {
                return false;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] trusted0 = decodeBytes(TRUSTED_DIGEST_CODES_0, 0x5b);
            byte[] trusted1 = decodeBytes(TRUSTED_DIGEST_CODES_1, 0xad);
            byte[] trusted2 = decodeBytes(TRUSTED_DIGEST_CODES_2, 0x2f);
            for (int i = 0; i < signatures.length; i++) {
                // digest() resets the MessageDigest after each call, so one instance serves every
                // signature.
                byte[] actual = digest.digest(signatures[i].toByteArray());
                if (sameBytes(actual, trusted0)
                        || sameBytes(actual, trusted1)
                        || sameBytes(actual, trusted2)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * From API 28, multiple signers report the current APK signers, while a single signer reports
     * its certificate history, so a rotated key still matches when an older certificate in its
     * lineage is accepted. Older releases use the deprecated GET_SIGNATURES field.
     */
    private Signature[] readPackageSignatures() throws Exception {
        if (Build.VERSION.SDK_INT >= 28) {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES
            );
            SigningInfo signingInfo = packageInfo.signingInfo;
            if (signingInfo == null) {
                return null;
            }
            return signingInfo.hasMultipleSigners()
                    ? signingInfo.getApkContentsSigners()
                    : signingInfo.getSigningCertificateHistory();
        }

        @SuppressWarnings("deprecation")
        PackageInfo packageInfo = getPackageManager().getPackageInfo(
                getPackageName(),
                PackageManager.GET_SIGNATURES
        );
        return packageInfo.signatures;
    }

    private static final int[] TRUSTED_DIGEST_CODES_0 = {
            0x1f, 0xaf, 0xc6, 0x02, 0xe1, 0x13, 0x9a, 0xe9,
            0x52, 0xe8, 0xba, 0xb5, 0xe5, 0xcd, 0xce, 0xc8,
            0x2b, 0xa3, 0xa3, 0xd7, 0x4c, 0x58, 0xc7, 0x56,
            0xb0, 0x7f, 0x8d, 0x70, 0xcc, 0xfa, 0xcc, 0x2b
    };

    private static final int[] TRUSTED_DIGEST_CODES_1 = {
            0x6e, 0x71, 0x06, 0x59, 0x3b, 0x4d, 0x78, 0x26,
            0x13, 0xed, 0x5a, 0x14, 0xaa, 0x69, 0x97, 0x9f,
            0xa7, 0x83, 0x89, 0xd6, 0xc5, 0x14, 0xfc, 0x24,
            0xb6, 0x60, 0x50, 0xcd, 0x54, 0x07, 0x29, 0x4b
    };

    private static final int[] TRUSTED_DIGEST_CODES_2 = {
            0xd9, 0xc4, 0x23, 0x84, 0x73, 0x3f, 0x8d, 0x13,
            0x61, 0x88, 0x88, 0x4b, 0xd1, 0xfd, 0x60, 0xf4,
            0x14, 0x1c, 0x76, 0xb7, 0xf6, 0xf2, 0xaa, 0x03,
            0xd0, 0x90, 0xa7, 0xd5, 0x3c, 0x59, 0x54, 0x8e
    };

    private static final int[] SITE_URL_CODES = {
            1201, 1164, 1379, 1350, 1318, 1358, 1468, 1437,
            1456, 1438, 1643, 1628, 1570, 1541, 1775, 1739,
            1721, 1688, 1899, 1871, 1830, 1797, 2039, 1995,
            1966, 1934, 1932, 2096, 2126, 2088, 2068, 2280,
            2268, 2295
    };

    private static final int[] TELEGRAM_URL_CODES = {
            1887, 1826, 1793, 2020, 1984, 2024, 2014, 2111,
            2139, 2144, 2048, 2281, 2180, 2183, 2182, 2410,
            2388, 2351, 2318
    };

    private static final int[] UPDATE_API_URL_CODES = {
            2801, 2764, 2723, 2694, 2918, 2830, 2940, 2909,
            3056, 3038, 2987, 2972, 3170, 3141, 3119, 3083,
            3321, 3288, 3243, 3215, 3430, 3397, 3383, 3339,
            3566, 3534, 3532, 3568, 3470, 3688, 3668, 3624,
            3612, 3767, 3798, 3750, 3740, 3899, 3922, 3874,
            3841, 4047, 4057, 4011, 3999, 4223, 4162, 4133,
            4103, 4262, 4311, 4270, 4245
    };

    private static final int[] UPDATE_PAGE_URL_CODES = {
            3077, 3320, 3295, 3258, 3226, 3378, 3336, 3433,
            3332, 3562, 3527, 3504, 3470, 3689, 3707, 3679,
            3629, 3596, 3831, 3795, 3770, 3737, 3939, 3935,
            3898, 3866, 4064, 3996, 4002, 3972, 4192, 4188,
            4136, 4163, 4322, 4292, 4269, 4237, 4479, 4360,
            4405, 4364, 4595, 4509, 4527, 4485, 4488, 4717,
            4692, 4664, 4678
    };

    /**
     * Rebuilds a string from an int table: each code is XORed with key + 31*i and cut to 16 bits,
     * so the same code yields different characters at different positions.
     */
    private static String decodeChars(int[] codes, int key) {
        char[] chars = new char[codes.length];
        for (int i = 0; i < codes.length; i++) {
            chars[i] = (char) ((codes[i] ^ (key + (i * 31))) & 0xffff);
        }
        return new String(chars);
    }

    /**
     * Same scheme for bytes, with a step of 17 and an 8-bit result.
     */
    private static byte[] decodeBytes(int[] codes, int key) {
        byte[] bytes = new byte[codes.length];
        for (int i = 0; i < codes.length; i++) {
            bytes[i] = (byte) ((codes[i] ^ (key + (i * 17))) & 0xff);
        }
        return bytes;
    }

    // Constant-time comparison.
    private static boolean sameBytes(byte[] left, byte[] right) {
        // Null or a length mismatch returns false at once; arrays of equal length are always
        // compared in full by ORing every XOR difference.
        if (left == null || right == null || left.length != right.length) {
            return false;
        }
        int difference = 0;
        for (int i = 0; i < left.length; i++) {
            difference |= left[i] ^ right[i];
        }
        return difference == 0;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(18) is 49.5 + 0.5 = 50.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }

    /**
     * Immutable set of splash texts, colours and dp/sp sizes filled in by readSplashStyle.
     */
    private static final class SplashStyle {
        final String key;
        final String title;
        final String slogan;
        final String primaryText;
        final String footer;
        final int titleColor;
        final int sloganColor;
        final int footerColor;
        final int primaryColor;
        final int primaryTextColor;
        final int secondaryColor;
        final int secondaryTextColor;
        final int bgStart;
        final int bgEnd;
        final int titleSp;
        final int sloganSp;
        final int logoSize;
        final int logoBottomMargin;
        final int cornerRadius;

        SplashStyle(String key, String title, String slogan, String primaryText, String footer,
                    int titleColor, int sloganColor, int footerColor, int primaryColor,
                    int primaryTextColor, int secondaryColor, int secondaryTextColor,
                    int bgStart, int bgEnd, int titleSp, int sloganSp, int logoSize,
                    int logoBottomMargin, int cornerRadius) {
            this.key = key;
            this.title = title;
            this.slogan = slogan;
            this.primaryText = primaryText;
            this.footer = footer;
            this.titleColor = titleColor;
            this.sloganColor = sloganColor;
            this.footerColor = footerColor;
            this.primaryColor = primaryColor;
            this.primaryTextColor = primaryTextColor;
            this.secondaryColor = secondaryColor;
            this.secondaryTextColor = secondaryTextColor;
            this.bgStart = bgStart;
            this.bgEnd = bgEnd;
            this.titleSp = titleSp;
            this.sloganSp = sloganSp;
            this.logoSize = logoSize;
            this.logoBottomMargin = logoBottomMargin;
            this.cornerRadius = cornerRadius;
        }

        /**
         * Returns a new drawable on each call, running top to bottom from bgStart to bgEnd.
         */
        GradientDrawable background() {
            return new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {bgStart, bgEnd}
            );
        }

        /**
         * Defaults for every meta-data key; its key value never selects the layout, because
         * readSplashStyle uses its own default key.
         */
        static SplashStyle fallback() {
            return new SplashStyle(
                    "classic",
                    "Torlerel",
                    "Лучшие Android-игры в один тап",
                    "Играть",
                    "Torlerel Store",
                    Color.rgb(158, 239, 55),
                    Color.WHITE,
                    Color.rgb(155, 176, 160),
                    Color.rgb(158, 239, 55),
                    Color.rgb(4, 20, 10),
                    Color.rgb(16, 92, 54),
                    Color.WHITE,
                    Color.rgb(5, 12, 8),
                    Color.rgb(4, 28, 16),
                    34,
                    18,
                    180,
                    6,
                    8
            );
        }
    }

    /**
     * Outcome of fetchUpdate; the version is trimmed and never null.
     */
    private static final class UpdateResult {
        final boolean success;
        final String appVersion;

        private UpdateResult(boolean success, String appVersion) {
            this.success = success;
            this.appVersion = appVersion == null ? "" : appVersion.trim();
        }

        static UpdateResult success(String appVersion) {
            return new UpdateResult(true, appVersion);
        }

        static UpdateResult failed() {
            return new UpdateResult(false, "");
        }
    }

    /**
     * Full-screen view that draws the gradient and one of four animated motifs. Two floats drive
     * every drawing: intro goes from 0 to 1 once over 1380 ms after an 80 ms delay, then idle
     * swings from 0 to 1 and back, 2400 ms each way, for as long as the view runs. Each update
     * invalidates the view, and onDraw reads both values.
     */
    private static final class SignatureBackdrop extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final SplashStyle style;
        private final boolean landscape;
        private final float density;
        private ValueAnimator animator;
        private float intro;
        private float idle;
        private boolean stopped;

        SignatureBackdrop(Activity activity, SplashStyle style, boolean landscape) {
            super(activity);
            this.style = style;
            this.landscape = landscape;
            this.density = activity.getResources().getDisplayMetrics().density;
        }

        /**
         * Stops any earlier animator first, so a restart never leaves two running.
         */
        void start() {
            stop();
            stopped = false;
            intro = 0f;
            idle = 0f;
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setStartDelay(80);
            animator.setDuration(1380);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    intro = ((Float) animation.getAnimatedValue()).floatValue();
                    invalidate();
                }
            });
            // The idle loop starts only after the intro ends; the stopped flag guards against a
            // late end callback.
            animator.addListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    if (!stopped) {
                        startIdle();
                    }
                }
            });
            animator.start();
        }

        private void startIdle() {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(2400);
            // Infinite reverse repeat: idle runs from 0 to 1 and then from 1 to 0 without jumps.
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    idle = ((Float) animation.getAnimatedValue()).floatValue();
                    invalidate();
                }
            });
            animator.start();
        }

        /**
         * Listeners are removed before cancel because cancel delivers onAnimationEnd, which would
         * otherwise start the idle loop again.
         */
        void stop() {
            stopped = true;
            if (animator != null) {
                animator.removeAllListeners();
                animator.cancel();
                animator = null;
            }
        }

        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) {
                return;
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setShader(null);
            paint.setAlpha(255);
            paint.setColor(Color.WHITE);
            // Diagonal gradient from the top-left to the bottom-right corner, unlike the vertical
            // one in the standard layout; a new shader is made each frame and cleared after the
            // fill.
            paint.setShader(new LinearGradient(0, 0, w, h, style.bgStart, style.bgEnd, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);

            // Any key other than orbit, prism or focus, signature included, draws the wave motif.
            switch (style.key) {
                case "orbit":
                    drawOrbit(canvas, w, h);
                    break;
                case "prism":
                    drawPrism(canvas, w, h);
                    break;
                case "focus":
                    drawFocus(canvas, w, h);
                    break;
                default:
                    drawSignature(canvas, w, h);
                    break;
            }
        }

        /**
         * A sine wave drawn from the left edge that reaches full width once intro passes about
         * 0.86, strongest near centerX and fading with distance as exp(-distance/sigma). After
         * intro passes 0.24 a ring grows and fades: at intro 0.62, ringProgress is 0.5, the radius
         * is (51 + 8*idle) dp and the alpha is 84, with a centre dot and four triangles spreading
         * out.
         */
        private void drawSignature(Canvas canvas, int w, int h) {
            float centerX = landscape ? w * 0.35f : w * 0.5f;
            float centerY = landscape ? h * 0.50f : h * 0.40f;
            float drawWidth = w * Math.min(1f, intro * 1.16f);
            float phase = intro * 18f + idle * 2f;
            float amplitude = (landscape ? 18f : 14f) * density;
            float sigma = Math.max(70f * density, w * 0.09f);
            path.reset();
            path.moveTo(0, centerY);
            // A step of at least 3 px and at least 2 dp keeps the number of points bounded on
            // dense screens.
            for (float x = 0; x <= drawWidth; x += Math.max(3f, 2f * density)) {
                float distance = Math.abs(x - centerX);
                float envelope = (float) Math.exp(-distance / sigma);
                float y = centerY + (float) Math.sin(x / density * 0.075f + phase) * amplitude * envelope * (0.72f + idle * 0.28f);
                path.lineTo(x, y);
            }

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, 1.25f * density));
            paint.setColor(withAlpha(style.primaryColor, 205));
            canvas.drawPath(path, paint);

            paint.setStrokeWidth(Math.max(1f, 0.55f * density));
            paint.setColor(withAlpha(style.titleColor, 70));
            canvas.drawLine(0, centerY + 8f * density, drawWidth, centerY + 8f * density, paint);

            if (intro > 0.24f) {
                float ringProgress = Math.min(1f, (intro - 0.24f) / 0.76f);
                float ringRadius = (22f + 58f * ringProgress + idle * 8f) * density;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1f, 1.2f * density));
                paint.setColor(withAlpha(style.primaryColor, (int) (24f + 120f * (1f - ringProgress))));
                canvas.drawCircle(centerX, centerY, ringRadius, paint);

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(withAlpha(style.primaryColor, 190));
                canvas.drawCircle(centerX, centerY, (3f + idle * 2f) * density, paint);

                float spread = (18f + ringProgress * 46f) * density;
                drawTriangle(canvas, centerX - spread, centerY - spread * 0.42f, 8f * density, style.primaryColor, 155);
                drawTriangle(canvas, centerX + spread * 0.72f, centerY - spread * 0.70f, 6f * density, style.secondaryColor, 115);
                drawTriangle(canvas, centerX + spread * 0.86f, centerY + spread * 0.52f, 10f * density, style.primaryColor, 82);
                drawTriangle(canvas, centerX - spread * 0.62f, centerY + spread * 0.80f, 5f * density, style.titleColor, 72);
            }
        }

        /**
         * Four rings that grow to 0.54, 0.73, 0.92 and 1.11 of radius as intro reaches 0.8,
         * alternating primary and title colours with alpha falling from 150 to 75, plus a dot that
         * circles 1.4 turns during the intro and drifts slightly with idle. The crosshair lines
         * span the current radius.
         */
        private void drawOrbit(Canvas canvas, int w, int h) {
            float centerX = landscape ? w * 0.31f : w * 0.5f;
            float centerY = landscape ? h * 0.50f : h * 0.37f;
            float radius = Math.min(w, h) * (landscape ? 0.20f : 0.25f);
            float progress = Math.min(1f, intro * 1.25f);

            paint.setStyle(Paint.Style.STROKE);
            for (int i = 0; i < 4; i++) {
                float ring = radius * (0.54f + i * 0.19f) * progress;
                float pulse = (5f + i * 2f) * density * idle;
                paint.setStrokeWidth(Math.max(1f, (1.8f - i * 0.22f) * density));
                paint.setColor(withAlpha(i % 2 == 0 ? style.primaryColor : style.titleColor, 150 - i * 25));
                canvas.drawCircle(centerX, centerY, ring + pulse, paint);
            }

            float angle = (intro * 2.8f + idle * 1.1f) * (float) Math.PI;
            float orbit = radius * (0.93f + idle * 0.03f) * progress;
            float x = centerX + (float) Math.cos(angle) * orbit;
            float y = centerY + (float) Math.sin(angle) * orbit;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(withAlpha(style.primaryColor, 220));
            canvas.drawCircle(x, y, (4f + idle * 2f) * density, paint);
            paint.setColor(withAlpha(style.primaryColor, 36));
            canvas.drawCircle(x, y, (18f + idle * 5f) * density, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, 1f * density));
            paint.setColor(withAlpha(style.secondaryColor, 90));
            canvas.drawLine(centerX - radius * progress, centerY, centerX + radius * progress, centerY, paint);
            canvas.drawLine(centerX, centerY - radius * progress, centerX, centerY + radius * progress, paint);
        }

        /**
         * Three nested triangles that rotate from -0.20 to 0.22 radians during the intro with a
         * small idle wobble, a slanted beam clamped to the view width, and two small triangles
         * that drift with idle.
         */
        private void drawPrism(Canvas canvas, int w, int h) {
            float centerX = landscape ? w * 0.32f : w * 0.5f;
            float centerY = landscape ? h * 0.50f : h * 0.38f;
            float radius = Math.min(w, h) * (landscape ? 0.25f : 0.29f);
            float progress = Math.min(1f, intro * 1.18f);
            float rotation = -0.20f + progress * 0.42f + idle * 0.06f;

            drawRotatedTriangle(canvas, centerX, centerY, radius * progress, rotation, style.primaryColor, 44, Paint.Style.FILL, 1f);
            drawRotatedTriangle(canvas, centerX, centerY, radius * 0.82f * progress, -rotation * 0.72f, style.titleColor, 128, Paint.Style.STROKE, 1.3f * density);
            drawRotatedTriangle(canvas, centerX, centerY, radius * 0.54f * progress, rotation * 1.45f, style.secondaryColor, 125, Paint.Style.STROKE, 1.0f * density);

            float beamLength = w * progress;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, 0.8f * density));
            paint.setColor(withAlpha(style.primaryColor, 95));
            canvas.drawLine(Math.max(0, centerX - beamLength), centerY + radius * 0.18f, Math.min(w, centerX + beamLength), centerY - radius * 0.18f, paint);

            float runnerRadius = radius * (0.30f + idle * 0.35f);
            drawTriangle(canvas, centerX - runnerRadius, centerY + runnerRadius * 0.45f, 7f * density, style.primaryColor, 175);
            drawTriangle(canvas, centerX + runnerRadius * 0.82f, centerY - runnerRadius * 0.62f, 5f * density, style.titleColor, 130);
        }

        private void drawFocus(Canvas canvas, int w, int h) {
            float centerX = landscape ? w * 0.32f : w * 0.5f;
            float centerY = landscape ? h * 0.50f : h * 0.39f;
            float progress = Math.min(1f, intro * 1.30f);
            float lineWidth = w * 0.36f * progress;

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, 1.15f * density));
            paint.setColor(withAlpha(style.primaryColor, 180));
            canvas.drawLine(centerX - lineWidth, centerY, centerX + lineWidth, centerY, paint);

            paint.setStrokeWidth(Math.max(1f, 0.55f * density));
            paint.setColor(withAlpha(style.titleColor, 55));
            canvas.drawLine(centerX - lineWidth * 0.84f, centerY + 8f * density, centerX + lineWidth * 0.84f, centerY + 8f * density, paint);

            float ring = (16f + progress * 48f + idle * 7f) * density;
            paint.setColor(withAlpha(style.primaryColor, 42));
            canvas.drawCircle(centerX, centerY, ring, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(withAlpha(style.primaryColor, 210));
            canvas.drawCircle(centerX, centerY, (2.5f + idle * 1.5f) * density, paint);
        }

        /**
         * Equilateral triangle whose first vertex sits straight above centre at rotation 0,
         * because the angle -pi/2 gives a negative y offset on the downward y axis; it reuses the
         * shared path and paint.
         */
        private void drawRotatedTriangle(Canvas canvas, float centerX, float centerY, float radius, float rotation,
                                         int color, int alpha, Paint.Style paintStyle, float strokeWidth) {
            path.reset();
            for (int i = 0; i < 3; i++) {
                double angle = rotation - Math.PI / 2.0 + i * Math.PI * 2.0 / 3.0;
                float x = centerX + (float) Math.cos(angle) * radius;
                float y = centerY + (float) Math.sin(angle) * radius;
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            path.close();
            paint.setStyle(paintStyle);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(withAlpha(color, alpha));
            canvas.drawPath(path, paint);
        }

        /**
         * Upward-pointing triangle with its apex size above centre, its base 0.62 size below
         * centre and a half-width of 0.88 size.
         */
        private void drawTriangle(Canvas canvas, float centerX, float centerY, float size, int color, int alpha) {
            path.reset();
            path.moveTo(centerX, centerY - size);
            path.lineTo(centerX + size * 0.88f, centerY + size * 0.62f);
            path.lineTo(centerX - size * 0.88f, centerY + size * 0.62f);
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(withAlpha(color, alpha));
            canvas.drawPath(path, paint);
        }

        /**
         * Keeps the RGB of color and replaces its alpha with the given value clamped to 0..255.
         */
        private static int withAlpha(int color, int alpha) {
            return Color.argb(Math.max(0, Math.min(255, alpha)), Color.red(color), Color.green(color), Color.blue(color));
        }
    }

    /**
     * Plain empty view, used only as a fixed-width spacer between the link buttons.
     */
    private static final class SpaceView extends View {
        SpaceView(Activity activity) {
            super(activity);
        }
    }
}
