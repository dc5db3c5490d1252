/*
 * Tries at process start to restore push setup without forcing a reset.
 */
package dev.belvario.workspace;

import android.app.Application;

public final class PrevoziApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        NativePushStore.enable(this, false);
    }
}
