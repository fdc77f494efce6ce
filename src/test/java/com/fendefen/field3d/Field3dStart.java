package com.fendefen.field3d;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The start, run by hand (README): Android launches field3dActivity, with a VIEW intent for
 * -Dopen=<file path or content URI> or else the launcher intent; Qt reports itself ready; the
 * activity is destroyed. The app's log and each call into native code print.
 */
@RunWith(RobolectricTestRunner.class)
public class Field3dStart {

    @Test
    public void start() {
        // Sends the log to stdout so a hand run shows it.
        ShadowLog.stream = System.out;
        String open = System.getProperty("open");
        Intent intent;
        if (open == null || open.isEmpty())
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        else
            intent = new Intent(Intent.ACTION_VIEW, open.contains("://") ? Uri.parse(open) : Uri.fromFile(new File(open)));
        ActivityController<field3dActivity> controller = Robolectric.buildActivity(field3dActivity.class, intent).setup();
        // Signals readiness as Qt would once loaded, which releases launch data held until then.
        field3dActivity.qtReady();
        controller.pause().stop().destroy();
    }
}
