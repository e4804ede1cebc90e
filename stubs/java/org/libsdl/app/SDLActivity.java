/*
 * Stand-in for SDL2's Java activity. SDL and the native nordaVan emulator form the engine and are
 * not rebuilt here: this class only lets MainActivity run. It holds just what MainActivity calls or
 * overrides, and does the engine's start in plain form (it names the libraries and the arguments
 * the engine's main would get, without loading or running anything native).
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.Arrays;
import java.util.List;

public class SDLActivity extends Activity implements View.OnSystemUiVisibilityChangeListener {
    private static final String TAG = "SDL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        Log.i(TAG, "Libraries: " + Arrays.toString(getLibraries()));
        Log.i(TAG, "Arguments: " + Arrays.toString(getArguments()));
    }

    /** Applies the engine's orientation hint, a space-separated list of SDL orientation names. */
    public void setOrientationBis(int width, int height, boolean resizable, String hint) {
        final List<String> names = Arrays.asList(hint == null ? new String[0] : hint.trim().split("\\s+"));
        final boolean right = names.contains("LandscapeRight");
        final boolean left = names.contains("LandscapeLeft");
        final boolean portrait = names.contains("Portrait");
        final boolean upsideDown = names.contains("PortraitUpsideDown");
        final int orientation;
        if (right && left) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else if (right) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (left) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if (portrait && upsideDown) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        } else if (portrait) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (upsideDown) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        setRequestedOrientation(orientation);
    }

    /** A user command the engine does not handle itself; none is handled here. */
    protected boolean onUnhandledMessage(int command, Object param) {
        return false;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
    }

    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }
}
