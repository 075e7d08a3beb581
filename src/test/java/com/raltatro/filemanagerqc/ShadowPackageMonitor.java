package com.raltatro.filemanagerqc;

import android.content.Context;
import android.os.Looper;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: Robolectric's package manager can't register package monitors, which the
 * framework's ShareActionProvider asks for; here there are no package changes to hear of.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

    @Implementation
    protected void register(Context context, Looper thread, UserHandle user, boolean externalStorage) {
    }

    @Implementation
    protected void unregister() {
    }
}
