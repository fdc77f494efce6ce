/*
 * Stand-in for Qt's QtActivity, which loads the Qt libraries and runs the C++ side. Here it is a
 * plain Activity: the Qt side is played by the tests (ShadowNativeInterface and calls to the
 * static qt* methods).
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
