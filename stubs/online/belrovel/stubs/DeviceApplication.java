/*
 * Stand-in for what the device sets up before the app starts: the application that Robolectric
 * runs (robolectric.properties) installs the Android Keystore stand-in, as the device has it, and
 * starts with a WebView provider that has nothing registered, as a new process does.
 */
package online.belrovel.stubs;

import android.app.Application;

public class DeviceApplication extends Application {
    @Override
    public void onCreate() {
        AndroidKeyStore.install();
        WebViewProvider.reset();
        super.onCreate();
    }
}
