/*
 * Checks field3dActivity's static qt* entry points for sign-in, cookies, unzipping and device
 * facts, and also its MD5 helper, under Robolectric. Each test gets a freshly set-up activity and
 * an empty record of native calls. tearDown runs the activity through destroy. Sign-in is replayed
 * end to end: the Qt call starts a login activity for result, and the test builds that activity
 * from the started intent. It then feeds the WebView client a redirect and hands any result back
 * to the main activity, so both the result code and what reached native code can be checked.
 */
package com.fendefen.field3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Account sign-in, cookies, unzip, device facts and MD5. */
@RunWith(RobolectricTestRunner.class)
public class AccountAndDeviceTest {

    /**
     * Start page given to qtStartFendefenLogin. signIn asserts that the login WebView loads
     * exactly this URL. The redirects in the tests use the same host, so only the path and query
     * vary.
     */
    private static final String LOGIN = "https://login.example/account/start";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<field3dActivity> controller;

    @Before
    public void setUp() {
        // The native call record is static, so it is cleared so that each test sees only the calls
        // it causes.
        ShadowNativeInterface.clear();
        controller = Robolectric.buildActivity(field3dActivity.class).setup();
        // Drops the activity started during onCreate so it does not show up in later checks of
        // started activities.
        shadowOf(controller.get()).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Starts sign-in from Qt, plays the sign-in page's redirect to url, returns the login activity. */
    private FendefenLoginActivity signIn(String url) {
        field3dActivity.qtStartFendefenLogin(LOGIN);
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(FendefenLoginActivity.class.getName(), started.intent.getComponent().getClassName());
        // Builds the login activity from the exact intent that was started, so whatever the Qt
        // call put into it reaches onCreate.
        FendefenLoginActivity login = Robolectric.buildActivity(FendefenLoginActivity.class, started.intent).setup().get();
        // The WebView is found as the first child of the content view.
        WebView webView = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(LOGIN, shadowOf(webView).getLastLoadedUrl());
        // Plays the redirect by calling the WebView client's onPageStarted directly, as the page
        // moving to url would.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        // Only a finishing login activity has a result to deliver. For an ignored host it stays
        // open and nothing is sent back.
        if (login.isFinishing())
            shadowOf(controller.get()).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        return login;
    }

    @Test
    public void signInHandsNativeEmailLicenseAndToken() {
        // Token, license and email come from the query parameters, and the token's trailing "=="
        // must survive parsing intact.
        FendefenLoginActivity login = signIn("https://login.example/atcLogin.php?fendefenAccountSession=tok==&license=L1&email=a@x");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Exactly one fendefenLogin call reaches native code, with its arguments in the order
        // email, license, token, which differs from their order in the query.
        assertEquals(List.of(List.of("fendefenLogin", "a@x", "L1", "tok==")), ShadowNativeInterface.calls());
    }

    @Test
    public void signInWithAMissingValueCancelsAndAnotherHostIsIgnored() {
        // An empty license counts as missing: the activity cancels and finishes instead of calling
        // native code.
        FendefenLoginActivity login = signIn("https://login.example/atcLogin.php?fendefenAccountSession=tok&license=&email=a@x");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());

        // A callback URL with no query at all also cancels.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn("https://login.example/atcLogin.php")).getResultCode());
        // A redirect to a different host is not taken as the sign-in callback, so the login page
        // stays open.
        assertFalse(signIn("https://elsewhere.example/atcLogin.php?fendefenAccountSession=tok&license=L1&email=a@x").isFinishing());
        // None of the three cases above may call native code.
        assertTrue(ShadowNativeInterface.calls().isEmpty());
    }

    @Test
    public void cookiesOfASiteAreReturned() {
        CookieManager.getInstance().setCookie("https://notes.example/", "session=s1");
        // Uses contains rather than equals because the returned cookie string can hold other
        // cookies for the site.
        assertTrue(field3dActivity.qtGetCookiesForSite("https://notes.example/").contains("session=s1"));
    }

    @Test
    public void unzipExtractsEveryEntryAndFailsOnMissingOrBrokenZip() throws IOException {
        File zip = folder.newFile("models.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // "empty/" is a directory entry with nothing in it, and "parts/wheel.obj" has no entry
            // for its parent folder, so extraction must create "parts" by itself.
            out.putNextEntry(new ZipEntry("empty/"));
            out.putNextEntry(new ZipEntry("parts/wheel.obj"));
            out.write("v 1 2 3".getBytes());
        }
        File target = folder.newFolder("out");
        // Success is reported as a boolean flag, not through an exception.
        assertTrue(field3dActivity.qtUnzipFile(zip.getPath(), target.getPath()));
        assertTrue(new File(target, "empty").isDirectory());
        assertEquals("v 1 2 3", FileUtils.readFileToString(new File(target, "parts/wheel.obj"), "UTF-8"));

        // A zip that does not exist returns false rather than throwing.
        assertFalse(field3dActivity.qtUnzipFile(new File(folder.getRoot(), "missing.zip").getPath(), target.getPath()));
        File broken = folder.newFile("broken.zip");
        FileUtils.writeStringToFile(broken, "not a zip", "UTF-8");
        // A file whose content is not zip data also returns false.
        assertFalse(field3dActivity.qtUnzipFile(broken.getPath(), target.getPath()));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void deviceFactsAreTheDevicesValues() throws Exception {
        Context app = controller.get().getApplicationContext();
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), field3dActivity.qtGetFilesDir());
        // 360x640 dp at xxhdpi (480 dpi, scale 3) is 1080x1920 px, or 2.25 by 4 inches. sqrt(2.25²
        // + 4²) ≈ 4.59, so the value is the screen diagonal in inches.
        assertEquals(4.59, field3dActivity.qtGetScreenSize(), 0.01);

        // The install time is set on the package info before the call, so the returned value must
        // come from the PackageManager.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.fendefen.field3d").firstInstallTime = 1234567L;
        assertEquals(1234567L, field3dActivity.qtGetInstallTime());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 987654321L;
        // The shadow ActivityManager hands out this MemoryInfo, so the result must be its
        // availMem.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(987654321L, field3dActivity.qtGetAvailableMemory());
    }

    @Test
    public void md5IsLowercaseHex() {
        // MD5 is an instance method. The digest of "abc" must come back as 32 lowercase hex
        // digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", controller.get().MD5("abc"));
    }
}
