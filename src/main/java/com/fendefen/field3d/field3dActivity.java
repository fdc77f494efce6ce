/*
 * Bridges a Qt application and Android: public static qt-prefixed methods act through the single
 * m_instance to start pickers, the camera, a login screen and sharing, and to forward document,
 * attachment and sync work to a CouchBaseController. Results come back in onActivityResult and
 * onNewIntent and are passed on through NativeInterface. Content URIs are first copied into a temp
 * directory under qtGetFilesDir, which is emptied on create and destroy. Shared static state links
 * the steps: m_imageFilePath from camera launch to result, m_tempNoteId from qtAddDocument to its
 * result, and m_qtReady, which holds back intent data until qtReady is called.
 */
package com.fendefen.field3d;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.qtproject.qt5.android.bindings.QtActivity;

public class field3dActivity extends QtActivity
{
    /**
     * Set by the constructor, so it points at the most recently constructed activity; every static
     * qt method dereferences it and fails with a NullPointerException if no activity exists yet.
     */
    private static field3dActivity m_instance;

    private static String TAG = field3dActivity.class.getSimpleName();

    /**
     * Written by createImageFile just before the camera is launched and read back when the
     * REQUEST_IMAGE_CAPTURE result arrives, so the result handler knows which file the camera
     * wrote.
     */
    private static String m_imageFilePath = "";
    /**
     * False until qtReady runs; until then onPostResume and onPause skip their native calls, and
     * onNewIntent hands data to newIntentWaitForQt instead.
     */
    private static boolean m_qtReady = false;

    /**
     * Holds the note id between qtAddDocument and the ADD_DOCUMENT_RESULT_CODE result; only one
     * pending value exists, so a second qtAddDocument before the result overwrites the first.
     */
    private static String m_tempNoteId = "";
    // Temp directory name, relative to the app files directory
    private static String m_tempDirName = "/temp/";

    /**
     * Request codes are distinct so onActivityResult can tell which launch a result belongs to;
     * each code is matched by exactly one branch there.
     */
    private static int RESULT_LOAD_IMAGE = 10;
    private static int REQUEST_IMAGE_CAPTURE = 20;
    private static int PICKFILE_RESULT_CODE = 30;
    private static int ADD_DOCUMENT_RESULT_CODE = 50;
    private static int FENDEFEN_LOGIN = 100;

    /**
     * Created in onCreate and killed in onDestroy; static methods reach it only through
     * m_instance, so calling them before onCreate finds it null.
     */
    private CouchBaseController m_couchBaseController;

    public field3dActivity()
    {
        super();
        // Assigned before onCreate runs, so qtGetFilesDir, which goes through m_instance, already
        // works inside onCreate.
        m_instance = this;
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Request runtime permissions
        askForPermissions();

        // Removes files copied in an earlier run before any new content is copied into the temp
        // directory.
        clearTempFiles();

        // Initialize CouchBase
        m_couchBaseController = new CouchBaseController(this);
    }

    @Override public void onResume()
    {
        super.onResume();
    }

    @Override public void onPostResume()
    {
        super.onPostResume();
        Log.d(TAG, "Resumed");
        // State changes that happen before qtReady are not queued; they are simply not reported.
        if (m_qtReady)
            NativeInterface.activityStateChanged(true);
    }

    @Override public void onPause()
    {
        super.onPause();
        Log.d(TAG, "Paused");
        if (m_qtReady)
            NativeInterface.activityStateChanged(false);
    }

    @Override protected void onDestroy()
    {
        // Temp copies are deleted and the controller stopped before the base class tears the
        // activity down.
        clearTempFiles();
        m_couchBaseController.kill();
        super.onDestroy();
    }


    /**
     * Also called directly by qtReady with the launch intent, so data the app was started with is
     * handled the same way as data that arrives later.
     */
    @Override protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (intent != null)
        {
            setIntent(intent);
            // If intent has data pass it to native code
            if (intent.getDataString() != null)
            {
                String dataLocation;
                // A substring test on the scheme; getData is non-null here because getDataString
                // returned non-null.
                if (intent.getData().getScheme().contains("content"))
                {
                    InputStream is;
                    try
                    {
                        is = getContentResolver().openInputStream(intent.getData());
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, "Error retrieving content stream", e);
                        return;
                    }
                    if (is == null)
                    {
                        Log.e(TAG, "Error retrieving content stream");
                        return;
                    }
                    File file = new File(qtGetFilesDir() + m_tempDirName);
                    file.mkdirs();
                    dataLocation = qtGetFilesDir() + m_tempDirName + Field3dUtils.getContentFileName(getContentResolver(), intent.getData());
                    // Canonical paths resolve "..", so a display name such as "../x" would land
                    // outside the temp directory and is rejected before anything is written.
                    if (!isInsideDir(file, new File(dataLocation)))
                    {
                        Log.e(TAG, "Invalid file name: " + dataLocation);
                        IOUtils.closeQuietly(is);
                        return;
                    }
                    Log.d(TAG, "Saving file temporarily to " + dataLocation);

                    if (!Field3dUtils.copyInputStreamToFile(is, dataLocation))
                    {
                        Log.e(TAG, "Error writing file");
                        IOUtils.closeQuietly(is);
                        return;
                    }
                    else
                        Log.d(TAG, "Success");

                    try
                    {
                        is.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    dataLocation = "file://" + dataLocation;
                }
                else
                    dataLocation = intent.getDataString();

                // When Qt is not ready yet, delivery is retried on a timer rather than dropped.
                if (m_qtReady)
                    NativeInterface.newIntent(dataLocation);
                else
                    newIntentWaitForQt(dataLocation);
            }
        }

    }

    /**
     * Dispatches on the request code; every branch requires RESULT_OK, and all but the camera
     * branch also need a non-null data intent, because the camera writes to the EXTRA_OUTPUT file
     * chosen when it was launched.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "Activity result: " + requestCode + " " + resultCode);
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data)
        {
            Log.d(TAG, "processing image from gallery");
            Uri selectedImage = data.getData();
            // The DATA column gives a file-system path, so native code receives a plain path for a
            // gallery image rather than a content URI.
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = getContentResolver().query(selectedImage,
                                                       filePathColumn, null, null, null);
            // IOUtils.closeQuietly accepts null, so the null-cursor case and the empty-cursor case
            // share this exit.
            if (cursor == null || !cursor.moveToFirst())
            {
                Log.e(TAG, "Picked image not found");
                IOUtils.closeQuietly(cursor);
                return;
            }

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String imagePath = cursor.getString(columnIndex);
            cursor.close();
            if (imagePath == null)
            {
                Log.e(TAG, "Picked image has no file path");
                return;
            }
            Log.d(TAG, "image path: " + imagePath);
            NativeInterface.imagePathFromPhotos(imagePath);
        }
        else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK)
        {
            Log.d(TAG, "new photo captured, path:" + m_imageFilePath);
            // The captured file is rewritten in place with its pixels rotated upright before its
            // path is handed on.
            fixImageOrientation(m_imageFilePath);
            NativeInterface.imagePathFromPhotos(m_imageFilePath);
        }
        else if (requestCode == PICKFILE_RESULT_CODE && resultCode == RESULT_OK && null != data)
        {
            if (data.getData() != null)
            {
                String filePath = data.getData().getPath();
                Log.d(TAG, "Picked file:" + filePath);
                if (data.getScheme().contains("content"))
                {
                    InputStream is;
                    try
                    {
                        is = getContentResolver().openInputStream(data.getData());
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                        return;
                    }
                    File file = new File(qtGetFilesDir() + m_tempDirName);
                    file.mkdirs();
                    filePath = qtGetFilesDir() + m_tempDirName + Field3dUtils.getContentFileName(getContentResolver(), data.getData());
                    if (!isInsideDir(file, new File(filePath)))
                    {
                        Log.e(TAG, "Invalid file name: " + filePath);
                        IOUtils.closeQuietly(is);
                        return;
                    }
                    Log.d(TAG, "Saving model temporarily to " + filePath);

                    if (!Field3dUtils.copyInputStreamToFile(is, filePath))
                    {
                        Log.e(TAG, "Error writing file");
                        IOUtils.closeQuietly(is);
                        return;
                    }
                    else
                        Log.d(TAG, "Success");
                    try
                    {
                        is.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                // Receives either the temp copy path for content URIs or the original URI path for
                // other schemes.
                NativeInterface.filePicked(filePath);
            }
            else
                Log.w(TAG, "File uri is null");

        }
        else if (requestCode == ADD_DOCUMENT_RESULT_CODE && resultCode == RESULT_OK && null != data)
        {
            if (data.getData() != null)
            {
                Log.d(TAG, "Document file: " + data.getScheme() + "://" + data.getData().getPath());
                String documentPath = data.getData().getPath();
                // Content streams go straight to the controller under the provider's display name;
                // no temp copy is made in this branch.
                if (data.getScheme().contains("content"))
                {
                    InputStream is;
                    try
                    {
                        is = getContentResolver().openInputStream(data.getData());
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                        return;
                    }
                    // Uses the note id stored by qtAddDocument before the picker was launched.
                    m_instance.m_couchBaseController.AddAttachmentFromStream(m_tempNoteId, Field3dUtils.getContentFileName(getContentResolver(), data.getData()), is);
                    try
                    {
                        is.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    URL url;
                    try
                    {
                        url = new URL("file://" + documentPath);
                    }
                    catch (MalformedURLException e)
                    {
                        Log.e(TAG, "Error reading file path", e);
                        e.printStackTrace();
                        return;
                    }
                    // The attachment name is the text after the last '/', e.g.
                    // /sdcard/d/report.pdf gives report.pdf; a path with no '/' gives lastIndexOf
                    // -1, so the whole path is used.
                    Log.d(TAG, "onActivityResult " + m_tempNoteId);
                    // Add the local file as an attachment of the note
                    m_instance.m_couchBaseController.AddAttachmentFromFile(m_tempNoteId, documentPath.substring(documentPath.lastIndexOf("/") + 1), url);
                }
            }
            else
                Log.w(TAG, "File uri is null");

        }
        else if (requestCode == FENDEFEN_LOGIN && resultCode == RESULT_OK && null != data)
        {
            // Missing extras come back as null and are passed to native code unchanged.
            String session = data.getStringExtra("fendefenAccountSession");
            String email = data.getStringExtra("email");
            String license = data.getStringExtra("license");
            Log.d(TAG, "FendefenLogin: " + email);
            NativeInterface.fendefenLogin(email, license, session);
        }
    }

    /**
     * Collects only the permissions not yet granted and asks for them in one request;
     * requestPermissions returns before the user answers, so onCreate continues right away.
     */
    private void askForPermissions()
    {
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        List<String> permissions = new ArrayList<>();

        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.CAMERA);

        if (!permissions.isEmpty())
        {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]),
                                              0);
        }
    }

    /**
     * Returns true only if the second check finds CAMERA already granted; while a request is still
     * pending it returns false, and qtNewPhoto then launches nothing.
     */
    private boolean askCameraPermission()
    {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 0);
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }
        return true;
    }

    // Retries every 200 ms until Qt is ready, then passes the intent data on
    public void newIntentWaitForQt(final String intentData)
    {
        // Each attempt makes a new Timer whose task cancels that timer and then recurses, so at
        // most one timer is alive per pending intent; retries have no limit, and the final
        // NativeInterface.newIntent runs on a timer thread rather than the UI thread.
        if (!m_qtReady)
        {
            Log.d(TAG, "Qt not ready, waiting...");
            final Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override public void run()
                {
                    t.cancel();
                    newIntentWaitForQt(intentData);
                }
            }, 200);
        }
        else
            NativeInterface.newIntent(intentData);
    }


    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes of text, or null if the digest or the
     * encoding is unavailable.
     */
    public String MD5(String text)
    {
        try
        {
            java.security.MessageDigest md = java.security.MessageDigest
                                             .getInstance("MD5");
            byte[] array;
            try
            {
                array = md.digest(text.getBytes("UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                return null;
            }
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i)
            {
                // OR with 0x100 forces three hex digits so dropping the first keeps a zero-padded
                // pair, e.g. byte 0x0A gives "10a", then "0a"; 16 bytes yield 32 characters.
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100)
                          .substring(1, 3));
            }
            return sb.toString();
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Compares canonical paths, with ".." and symlinks resolved; the trailing separator keeps a
     * sibling such as /files/temp2/x from matching /files/temp. An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file)
    {
        try
        {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Deletes only the direct entries of the temp directory; File.delete does not remove a
     * non-empty subdirectory, so nested files stay.
     */
    private void clearTempFiles()
    {
        Log.d(TAG, "Removing temporary files..");
        File dir = new File(qtGetFilesDir() + m_tempDirName);
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (String child : children)
            {
                new File(dir, child).delete();
            }
        }
    }

    private static void viewFileViaIntent(String filePath)
    {
        File file = new File(filePath);
        Uri fileUri = Uri.fromFile(file);
        Log.d(TAG, fileUri.toString());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mimeType = URLConnection.guessContentTypeFromName(filePath);
        if (mimeType == null)
            mimeType = "*/*";
        Log.d(TAG, "Viewing file with mimetype " + mimeType);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        m_instance.startActivity(Intent.createChooser(intent, "Choose app"));
    }

    /**
     * Uses one fixed name in the public Pictures directory, deleting any previous file first, so
     * only the latest capture is kept; also records the path in m_imageFilePath.
     */
    private static File createImageFile() throws IOException
    {
        String imageFileName = "note_temp_image.jpg";
        File storageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir,imageFileName);
        image.delete();
        image.createNewFile();
        m_imageFilePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Reads the EXIF orientation and rotates the decoded bitmap by 90, 180 or 270 degrees; any
     * other value, including flips and undefined, keeps the pixels as they are. The file is then
     * re-encoded as JPEG at quality 100 over the original. IOExceptions are only printed.
     */
    private static void fixImageOrientation(String path)
    {
        Bitmap bitmap = BitmapFactory.decodeFile(path);

        try
        {
            ExifInterface ei = new ExifInterface(path);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Bitmap rotatedBitmap;
            switch(orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotatedBitmap = rotateImage(bitmap, 90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotatedBitmap = rotateImage(bitmap, 180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotatedBitmap = rotateImage(bitmap, 270);
                    break;

                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    rotatedBitmap = bitmap;
            }

            FileOutputStream out = new FileOutputStream(path);
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Rotates around the origin, and createBitmap shifts the result back into view with filtering
     * on; for 90 or 270 degrees the dimensions swap, e.g. 4000x3000 becomes 3000x4000.
     */
    private static Bitmap rotateImage(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                                   matrix, true);
    }

    /**
     * Sets the flag first so the replayed launch intent goes straight to NativeInterface.newIntent
     * instead of the retry timer.
     */
    public static void qtReady()
    {
        Log.d(TAG, "Qt Ready");
        m_qtReady = true;
        m_instance.onNewIntent(m_instance.getIntent());
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable; internal storage is
     * used then, so the path is never null.
     */
    public static String qtGetFilesDir()
    {
        File folder = m_instance.getApplicationContext().getExternalFilesDir(null);
        if (folder == null)
            folder = m_instance.getApplicationContext().getFilesDir();
        return folder.getAbsolutePath();
    }

    /**
     * Only an IOException turns into false; other exceptions from unzip propagate to the caller.
     */
    public static boolean qtUnzipFile(String sourceZip, String targetDir)
    {
        boolean success = true;
        try
        {
            Field3dUtils.unzip(new File(sourceZip), new File(targetDir));
        }
        catch (IOException e)
        {
            Log.e(TAG, "Unzip error");
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    public static void qtLoginSuccessful()
    {

    }

    /**
     * The login result is read back in the FENDEFEN_LOGIN branch of onActivityResult.
     */
    public static void qtStartFendefenLogin(String url)
    {
        Intent intent = new Intent(m_instance, FendefenLoginActivity.class);
        intent.putExtra("url", url);
        m_instance.startActivityForResult(intent, FENDEFEN_LOGIN);
    }

    /**
     * Returns "" only when no CookieManager is available; otherwise it returns whatever getCookie
     * gives, which is null when the site has no cookies.
     */
    public static String qtGetCookiesForSite(String url)
    {
        CookieManager cManager = CookieManager.getInstance();
        String cookie = "";
        if (cManager != null)
        {
            Log.d(TAG, "Retrieving cookies for: " + url);
            cookie = cManager.getCookie(url);
        }
        return cookie;
    }

    /**
     * Computes the physical diagonal from real pixel size and dpi, e.g. 1080x1920 at 480 dpi gives
     * 2.25 and 4.0 inches and sqrt(5.0625 + 16) ≈ 4.59; getRealMetrics includes the system bars.
     */
    public static double qtGetScreenSize()
    {
        DisplayMetrics dm = new DisplayMetrics();
        int width;
        int height;
        m_instance.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
        double wi = (double) width / (double) dm.xdpi;
        double hi = (double) height / (double) dm.ydpi;
        double x = Math.pow(wi, 2);
        double y = Math.pow(hi, 2);
        double screenInches = Math.sqrt(x + y);
        Log.d(TAG, "Resolution: " + width + " * " + height);
        Log.d(TAG, "DPI: H " + dm.xdpi + " / V " + dm.ydpi);
        Log.d(TAG, "Screen size: " + screenInches + " inches");
        return screenInches;
    }

    /**
     * Returns the first install time in milliseconds since the epoch, or 0 if the lookup fails;
     * the package name is fixed in the code.
     */
    public static long qtGetInstallTime()
    {
        long firstInstalled = 0;
        try
        {
            PackageInfo packageInfo = m_instance.getApplicationContext()
                                      .getPackageManager()
                                      .getPackageInfo("com.fendefen.field3d", 0);
            firstInstalled = packageInfo.firstInstallTime;
            Log.d(TAG, "App installed on " + firstInstalled);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Cannot get installed time");
            e.printStackTrace();
        }
        return firstInstalled;
    }

    /**
     * Stops replication before clearing every stored cookie, not only those of one site.
     */
    public static void qtLogout()
    {
        m_instance.m_couchBaseController.StopSync();
        Log.d(TAG, "Logged out");
        CookieManager cManager = CookieManager.getInstance();
        if (cManager != null)
        {
            Log.d(TAG, "Removing cookies..");
            cManager.removeAllCookie();
            Log.d(TAG, "Cookies removed");
        }
    }

    /**
     * Parses a JSON object into a map, where Gson turns numbers into Double, and passes it to the
     * controller; returns "" only if closing the readers fails. getBytes and InputStreamReader
     * both use the platform default charset, so the text round-trips.
     */
    public static String qtUpdateDocument(String properties)
    {
        Log.d(TAG, "qtUpdateDocument");
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        Type mapType = new TypeToken<Map<String, Object>>() {
        }.getType();
        InputStream inJson = new ByteArrayInputStream(properties.getBytes());
        InputStreamReader jsonReader = new InputStreamReader(inJson);
        Map<String, Object> documentProperties = gson.fromJson(jsonReader, mapType);
        try
        {
            jsonReader.close();
            inJson.close();
        }
        catch (IOException e)
        {
            Log.e(TAG, "Error closing input stream");
            return "";
        }

        return m_instance.m_couchBaseController.UpdateDocument(documentProperties);
    }

    /**
     * The native side is told about the deletion only after the controller call returns.
     */
    public static void qtDeleteDocument(String docId)
    {
        m_instance.m_couchBaseController.DeleteDocument(docId);
        NativeInterface.noteDeleted(docId);
    }

    public static String qtCreatePrivateIndicator(String project, String email, String noteId)
    {
        Log.d(TAG, "qtCreatePrivateIndicator");
        return m_instance.m_couchBaseController.CreatePrivateIndicatorNote(project, email, noteId);
    }

    public static void qtStartSync(String project, String email, String user, String password, String url)
    {
        Log.d(TAG, "qtStartSync");
        m_instance.m_couchBaseController.StartSync(project, email, user, password, url);
    }

    /**
     * Takes its arguments in a different order from qtStartSync and reorders them for StartSync;
     * the log line includes every argument except the password.
     */
    public static void qtTest(String email, String project, String url, String password, String user)
    {
        Log.d(TAG, "Test function called " + email + " " + project + " " + url + " " + user);
        m_instance.m_couchBaseController.StartSync(project, email, user, password, url);
    }

    public static void qtStartLiveQueryForProject(String project, String email)
    {
        // Views for the project are created before the live query starts; the query itself
        // receives only the email.
        m_instance.m_couchBaseController.CreateViews(project, email);
        m_instance.m_couchBaseController.StartLiveQuery(email);
    }

    public static void qtStopSync()
    {
        m_instance.m_couchBaseController.StopSync();
    }

    /**
     * Reads the whole attachment into memory. Returns an empty array on a read error or when
     * there is no such attachment.
     */
    public static byte[] qtGetAttachment(String docId, String attachmentName)
    {
        InputStream in = m_instance.m_couchBaseController.GetAttachmentStream(docId, attachmentName);
        if (in == null)
            return new byte[0];
        byte[] bytes;
        try
        {
            bytes = IOUtils.toByteArray(in);
            // The stream is closed on both paths: directly after a full read, or quietly in the
            // catch.
            in.close();
        }
        catch (IOException e)
        {
            IOUtils.closeQuietly(in);
            Log.e(TAG, "Cannot convert inputStream to ByteArray", e);
            e.printStackTrace();
            return new byte[0];
        }
        return bytes;
    }


    public static void qtSetAttachment(String docId, String name, byte[] arr)
    {
        // ByteArrayInputStream reads arr directly without copying it.
        InputStream in = new ByteArrayInputStream(arr);
        m_instance.m_couchBaseController.AddAttachmentFromStream(docId, name, in);
    }

    public static void qtRemoveAttachment(String docId, String name)
    {
        m_instance.m_couchBaseController.RemoveAttachment(docId, name);
    }


    public static void qtFromPhotos()
    {
        Log.d(TAG, "Getting image from photos.");
        // The chosen image is handled by the RESULT_LOAD_IMAGE branch, which resolves it to a file
        // path.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        m_instance.startActivityForResult(photoPickerIntent, RESULT_LOAD_IMAGE);
    }

    public static void qtNewPhoto()
    {
        Log.d(TAG, "Taking new photo with camera.");
        if (m_instance.askCameraPermission())
        {
            Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT)
            {
                try
                {
                    Log.d(TAG, "m_imageFilePath: " + m_imageFilePath);
                    Uri imageFileUri = FileProvider.getUriForFile(m_instance.getApplicationContext(), m_instance.getApplicationContext().getPackageName() + ".provider", createImageFile());
                    imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
                    m_instance.startActivityForResult(imageCaptureIntent, REQUEST_IMAGE_CAPTURE);
                }
                catch (IOException e)
                {
                    Log.e(TAG, "Error when creating temp photo file", e);
                }
            }
            else
            {
                File photoFile = null;
                try
                {
                    photoFile = createImageFile();
                }
                catch (IOException e)
                {
                    Log.e(TAG, "Error when creating temp photo file", e);
                }
                if (photoFile != null)
                {
                    Log.d(TAG, "m_imageFilePath: " + m_imageFilePath);
                    imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    m_instance.startActivityForResult(imageCaptureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
        }
    }

    public static void qtPickFile()
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is accepted; the result is handled by the PICKFILE_RESULT_CODE branch.
        intent.setType("*/*");
        m_instance.startActivityForResult(intent, PICKFILE_RESULT_CODE);
    }

    public static void qtAddDocument(String noteId)
    {
        Log.d(TAG, "qtAddDocument " + noteId);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        // Stored before launching the picker, because the result handler only has this static
        // value to find the note.
        m_tempNoteId = noteId;
        m_instance.startActivityForResult(intent, ADD_DOCUMENT_RESULT_CODE);
    }

    public static void qtShareFileViaIntent(String filePath)
    {
        File file = new File(filePath);
        Uri fileUri = Uri.fromFile(file);
        Log.d(TAG, fileUri.toString());
        Intent intent = new Intent(Intent.ACTION_SEND);
        String mimeType = URLConnection.guessContentTypeFromName(filePath);
        if (mimeType == null)
            mimeType = "*/*";
        Log.d(TAG, "Sharing file with mimetype " + mimeType);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        m_instance.startActivity(Intent.createChooser(intent, "Choose app"));
    }

    /**
     * Copies an attachment into the public Documents directory under its own name, replacing any
     * existing file, then opens it in a viewer; it returns silently if the attachment is missing
     * or any step fails.
     */
    public static void qtOpenAttachment(String docId, String name)
    {
        InputStream in = m_instance.m_couchBaseController.GetAttachmentStream(docId, name);
        if (in == null)
            return;
        byte[] bytes;
        try
        {
            bytes = IOUtils.toByteArray(in);
            in.close();
        }
        catch (IOException e)
        {
            IOUtils.closeQuietly(in);
            Log.e(TAG, "Cannot convert inputStream to ByteArray", e);
            e.printStackTrace();
            return;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        dir.mkdirs();
        // A name containing "../" would resolve outside the Documents directory, and isInsideDir
        // rejects it before anything is deleted or written.
        File file = new File(dir.getAbsolutePath() + "/" + name);
        if (!isInsideDir(dir, file))
        {
            Log.e(TAG, "Invalid attachment name: " + name);
            return;
        }
        if (file.exists())
            file.delete();
        try
        {
            file.createNewFile();
        }
        catch (IOException e)
        {
            Log.e(TAG, "Exception while creating file", e);
            return;
        }
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.close();
        }
        catch (IOException e)
        {
            IOUtils.closeQuietly(fos);
            Log.e(TAG, "Exception while writing file", e);
            return;
        }

        viewFileViaIntent(file.getAbsolutePath());
    }

    /**
     * Returns the system-wide available memory in bytes, as reported by ActivityManager.
     */
    public static long qtGetAvailableMemory()
    {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) m_instance.getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.availMem;
    }

}
