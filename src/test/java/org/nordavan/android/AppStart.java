package org.nordavan.android;

import com.torlerel.splash.TorlerelSplashActivity;

import garrirel.k84u3ge7.aw101go.ContentStubProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android starts it: the manifest's Application (created by
 * Robolectric before this runs), its provider, then the launcher activity. Not part of the test
 * run: `mvn test -Pstart` runs it with the native guard's stand-in on java.library.path.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Robolectric.setupContentProvider(ContentStubProvider.class, "org.nordavan.android.contentstub");
        Robolectric.buildActivity(TorlerelSplashActivity.class).setup();
    }
}
