/*
 * Stand-in for the Android support library's ActivityCompat (not on Maven Central): the one
 * call the app makes, handed to the platform's runtime permission request.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
