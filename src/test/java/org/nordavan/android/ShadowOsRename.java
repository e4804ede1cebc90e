package org.nordavan.android;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric leaves libcore's native rename empty; this one moves the file as Android does. */
@Implements(Os.class)
public class ShadowOsRename {
    @Implementation
    protected static void rename(String oldPath, String newPath) throws ErrnoException {
        if (!new File(oldPath).renameTo(new File(newPath))) {
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }
}
