// Stand-in for Google's support library (not served): android.support.multidex.MultiDexApplication.
// On a device it loads the secondary dex files; on the JVM every class is on the class path already,
// so it is a plain Application.
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
