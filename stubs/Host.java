/*
 * Stand-in for the part of the Android host that Robolectric lacks: the application that
 * robolectric.properties names installs the device CA store (AndroidCAStore) before the app runs.
 */
package stubs;

import android.app.Application;

import java.security.Security;

public final class Host extends Application {
    @Override public void onCreate() {
        super.onCreate();
        Security.addProvider(new AndroidCAStore());
    }
}
