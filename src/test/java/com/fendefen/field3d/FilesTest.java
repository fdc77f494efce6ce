package com.fendefen.field3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.couchbase.lite.Database;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The Qt handshake, opened and picked files, photos, documents and attachments. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * Another app's files: the display name is the last path segment, MediaStore's DATA a path
     * (none under /scoped/).
     */
    public static class OtherAppFiles extends ContentProvider {
        /**
         * Returning true marks the provider as loaded. It keeps no state.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String name = uri.getLastPathSegment();
            // A null DATA models a file that has no path on disk, as under scoped storage.
            String path = uri.getPath().startsWith("/scoped/") ? null : "/storage/DCIM/" + name;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                row[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? path : name;
            cursor.addRow(row);
            return cursor;
        }
        /**
         * Only queries matter to these tests, so the other operations return empty results.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private ActivityController<field3dActivity> controller;
    private ShadowActivity shadowActivity;

    @Before
    public void setUp() {
        // m_qtReady is static and outlives a test's activity, so it is set back to false.
        // Otherwise one test's qtReady would let the next test's early data straight through.
        ReflectionHelpers.setStaticField(field3dActivity.class, "m_qtReady", false);
        ShadowNativeInterface.clear();
        // Both storage roots point at the temporary folder. That is why photos land in Pictures/
        // and opened attachments in Documents/ under storage.getRoot().
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.getRoot().toPath());
        Robolectric.setupContentProvider(OtherAppFiles.class, "other.app");
    }

    private void launch(Intent intent) {
        // setup() runs create, start and resume.
        controller = Robolectric.buildActivity(field3dActivity.class, intent).setup();
        shadowActivity = shadowOf(controller.get());
        // onCreate asks for the permissions that are not granted
        assertNotNull(shadowActivity.getNextStartedActivity());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private Uri content(String name, byte[] bytes) {
        // The name is encoded so that a name such as "../escaped.obj" stays one path segment. The
        // provider decodes it back as the display name, which is how the escape tests reach the
        // code.
        Uri uri = Uri.parse("content://other.app/files/" + Uri.encode(name));
        // Registers the bytes with the shadow resolver so that opening this URI as a stream yields
        // them.
        shadowOf(controller.get().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        return uri;
    }

    private void answer(Intent data) {
        // Takes the next unanswered start-for-result request and delivers RESULT_OK with data for
        // that same request.
        ShadowActivity.IntentForResult request = shadowActivity.getNextStartedActivityForResult();
        shadowActivity.receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    private File tempDir() {
        // The directory that opened and picked content is copied into, under the files dir
        // reported to Qt.
        return new File(field3dActivity.qtGetFilesDir() + "/temp/");
    }

    @Test
    public void launchDataReachesNativeOnceQtIsReadyThenLifecycleIsReported() {
        // A file: URI is passed on as it is, not copied.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/model.obj")));
        // The URI is held until Qt reports that it is ready.
        assertTrue(ShadowNativeInterface.calls().isEmpty());
        field3dActivity.qtReady();
        // qtReady delivers the held URI as one newIntent call.
        assertEquals(List.of(List.of("newIntent", "file:///sdcard/model.obj")), ShadowNativeInterface.calls());

        // Pause reports false and resume reports true. Both come after the newIntent call at index
        // 0.
        controller.pause().resume();
        assertEquals(List.of("activityStateChanged", false), ShadowNativeInterface.calls().get(1));
        assertEquals(List.of("activityStateChanged", true), ShadowNativeInterface.calls().get(2));
    }

    @Test
    public void dataBeforeQtIsReadyWaits() throws InterruptedException {
        launch(new Intent(Intent.ACTION_MAIN));
        // This intent arrives while m_qtReady is still false.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/early.obj")));
        // Gives any delivery time to happen, to show that the intent is really held.
        Thread.sleep(300);
        assertTrue(ShadowNativeInterface.calls().isEmpty());
        // The flag is set directly, not through qtReady. The call that then arrives within 5 s
        // shows that the held intent is sent once the flag turns true, without qtReady being
        // called.
        ReflectionHelpers.setStaticField(field3dActivity.class, "m_qtReady", true);
        assertNotNull(ShadowNativeInterface.await(5000, call -> call.equals(List.of("newIntent", "file:///sdcard/early.obj"))));
    }

    @Test
    public void openedContentIsCopiedToTempAndNamesEscapingItAreRefused() throws IOException {
        launch(new Intent(Intent.ACTION_MAIN));
        field3dActivity.qtReady();
        byte[] bytes = "v 0 0 0\n".getBytes(StandardCharsets.UTF_8);
        // A content URI is copied into the temp directory under its display name. Native code is
        // told the copy's file: URI, not the content URI.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, content("model.obj", bytes)));
        File copy = new File(tempDir(), "model.obj");
        assertEquals(List.of(List.of("newIntent", "file://" + copy.getPath())), ShadowNativeInterface.calls());
        assertArrayEquals(bytes, FileUtils.readFileToByteArray(copy));

        ShadowNativeInterface.clear();
        // A display name of "../escaped.obj" would resolve outside temp. It must not be written
        // there, and native code must hear nothing.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, content("../escaped.obj", bytes)));
        assertFalse(new File(tempDir().getParentFile(), "escaped.obj").exists());
        assertTrue(ShadowNativeInterface.calls().isEmpty());
    }

    @Test
    public void pickedFileReachesNativeAsTempCopyOrAsItsPath() {
        launch(new Intent(Intent.ACTION_MAIN));
        field3dActivity.qtPickFile();
        // Picked content is copied to temp like opened content, but filePicked gets a bare path,
        // not a file: URI.
        answer(new Intent().setData(content("picked.obj", new byte[]{7})));
        assertEquals(List.of("filePicked", new File(tempDir(), "picked.obj").getPath()), ShadowNativeInterface.calls().get(0));

        field3dActivity.qtPickFile();
        // A picked file: URI is not copied; native code gets its path.
        answer(new Intent().setData(Uri.parse("file:///sdcard/local.obj")));
        assertEquals(List.of("filePicked", "/sdcard/local.obj"), ShadowNativeInterface.calls().get(1));
    }

    @Test
    public void galleryPhotoReachesNativeAsItsMediaStorePath() {
        launch(new Intent(Intent.ACTION_MAIN));
        field3dActivity.qtFromPhotos();
        // Gallery photos are resolved through MediaStore's DATA column. OtherAppFiles returns
        // /storage/DCIM/photo.jpg for this URI.
        answer(new Intent().setData(Uri.parse("content://other.app/images/photo.jpg")));
        assertEquals(List.of(List.of("imagePathFromPhotos", "/storage/DCIM/photo.jpg")), ShadowNativeInterface.calls());

        // no provider, or no path under scoped storage: nothing reaches native
        field3dActivity.qtFromPhotos();
        // No provider is registered for this authority.
        answer(new Intent().setData(Uri.parse("content://no.provider/images/photo.jpg")));
        field3dActivity.qtFromPhotos();
        // OtherAppFiles gives a null DATA path under /scoped/.
        answer(new Intent().setData(Uri.parse("content://other.app/scoped/photo.jpg")));
        // Still only the first call.
        assertEquals(1, ShadowNativeInterface.calls().size());
    }

    @Test
    public void cameraPhotoIsTurnedByItsExifOrientation() throws IOException {
        launch(new Intent(Intent.ACTION_MAIN));
        // The public Pictures folder under the temporary storage must exist before the photo file
        // is created in it.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()).mkdirs();
        // Camera permission is granted before qtNewPhoto. Without it no capture starts, as the
        // next test checks.
        shadowOf(controller.get()).grantPermissions(Manifest.permission.CAMERA);
        field3dActivity.qtNewPhoto();
        ShadowActivity.IntentForResult capture = shadowActivity.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is the app's own provider URI for Pictures/note_temp_image.jpg in external
        // storage, which setUp mapped to the temporary folder.
        assertEquals("content://com.fendefen.field3d.provider/external_files/Pictures/note_temp_image.jpg", output.toString());

        // the camera app writes a 4x2 JPEG through the provider and tags it as turned 90 degrees
        try (OutputStream out = controller.get().getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The file behind that URI is read and tagged directly, so the EXIF orientation is stored
        // in it.
        String path = new File(storage.getRoot(), "Pictures/note_temp_image.jpg").getPath();
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // The camera result carries no data, so the photo can only be found at the output the
        // request named.
        shadowActivity.receiveResult(capture.intent, Activity.RESULT_OK, null);
        Bitmap turned = BitmapFactory.decodeFile(path);
        // The stored 4x2 image is rewritten turned by 90 degrees, so width and height swap to 2x4.
        assertEquals(2, turned.getWidth());
        assertEquals(4, turned.getHeight());
        // Native code gets the path of the turned file.
        assertEquals(List.of(List.of("imagePathFromPhotos", path)), ShadowNativeInterface.calls());
    }

    @Test
    public void withoutCameraPermissionNoCameraStarts() {
        launch(new Intent(Intent.ACTION_MAIN));
        field3dActivity.qtNewPhoto();
        Intent started;
        // Drains every started activity. A permission request may appear, but an image capture
        // must not.
        while ((started = shadowActivity.getNextStartedActivity()) != null)
            assertFalse(MediaStore.ACTION_IMAGE_CAPTURE.equals(started.getAction()));
    }

    @Test
    public void addedDocumentBecomesAttachmentFromStreamOrFile() throws IOException {
        launch(new Intent(Intent.ACTION_MAIN));
        // qtUpdateDocument returns the new note's id.
        String noteId = field3dActivity.qtUpdateDocument("{\"project\":\"p1\",\"shared\":false,\"class\":\"note\"}");
        field3dActivity.qtAddDocument(noteId);
        // The picked content is stored on the note as an attachment named by its display name.
        answer(new Intent().setData(content("plan.pdf", new byte[]{1, 2})));
        assertArrayEquals(new byte[]{1, 2}, field3dActivity.qtGetAttachment(noteId, "plan.pdf"));

        File local = storage.newFile("local.txt");
        FileUtils.writeByteArrayToFile(local, new byte[]{3});
        field3dActivity.qtAddDocument(noteId);
        // A file: URI is read from disk and named by its file name.
        answer(new Intent().setData(Uri.fromFile(local)));
        assertArrayEquals(new byte[]{3}, field3dActivity.qtGetAttachment(noteId, "local.txt"));
    }

    @Test
    public void attachmentOpensInDocumentsFolderAndFilesAreShared() throws IOException {
        launch(new Intent(Intent.ACTION_MAIN));
        String noteId = field3dActivity.qtUpdateDocument("{\"project\":\"p1\",\"shared\":false,\"class\":\"note\"}");
        field3dActivity.qtSetAttachment(noteId, "report.pdf", new byte[]{5, 6});
        // Opening writes the attachment into the public Documents folder before asking Android to
        // view it.
        field3dActivity.qtOpenAttachment(noteId, "report.pdf");
        File opened = new File(storage.getRoot(), "Documents/report.pdf");
        assertArrayEquals(new byte[]{5, 6}, FileUtils.readFileToByteArray(opened));
        // The started intent wraps the VIEW intent in EXTRA_INTENT. Its data is the file: URI of
        // the written copy.
        Intent view = shadowActivity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(opened), view.getData());

        // An attachment that does not exist opens nothing.
        field3dActivity.qtOpenAttachment(noteId, "missing.pdf");
        assertNull(shadowActivity.getNextStartedActivity());
        // Stored under a name that would resolve outside Documents. Opening it must neither write
        // that file nor start anything.
        field3dActivity.qtSetAttachment(noteId, "../escaped.pdf", new byte[]{5});
        field3dActivity.qtOpenAttachment(noteId, "../escaped.pdf");
        assertFalse(new File(storage.getRoot(), "escaped.pdf").exists());
        assertNull(shadowActivity.getNextStartedActivity());

        // Sharing sends the path as a file: URI in EXTRA_STREAM, wrapped the same way.
        field3dActivity.qtShareFileViaIntent(opened.getPath());
        Intent send = shadowActivity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(opened), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
