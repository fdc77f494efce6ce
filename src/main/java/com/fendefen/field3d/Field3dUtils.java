package com.fendefen.field3d;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static helpers for content uris, stream copies and zip extraction.
 */
public class Field3dUtils {

    private static String TAG = Field3dUtils.class.getSimpleName();

    /**
     * Returns the display name that the content provider gives for the uri, or the uri's last
     * path segment when the provider has none.
     */
    public static String getContentFileName(ContentResolver resolver, Uri uri)
    {
        Cursor cursor = resolver.query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null);
        // A null cursor, as when no provider answers the query, falls through to the uri's last
        // path segment.
        if (cursor != null)
        {
            try
            {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // The index is -1 when the provider leaves out the column. An empty cursor or a
                // null name also falls back.
                if (index >= 0 && cursor.moveToFirst() && cursor.getString(index) != null)
                    return cursor.getString(index);
            }
            finally
            {
                // This runs in finally, so the cursor is closed on the early return too.
                cursor.close();
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * Writes the stream to the file. Returns false when it fails. The stream is left open for
     * the caller.
     */
    public static boolean copyInputStreamToFile(InputStream in, String filePath)
    {
        try
        {
            FileUtils.copyToFile(in, new File(filePath));
            return true;
        }
        catch (IOException e)
        {
            // A failed write is logged and reported as false, never thrown.
            Log.e(TAG, "Cannot write " + filePath, e);
            return false;
        }
    }

    /**
     * Extracts every entry of the zip, folders too, into targetDir.
     */
    public static void unzip(File zipFile, File targetDir) throws IOException
    {
        // A missing file or a non-zip throws IOException here and the caller gets it. The zip is
        // closed either way.
        try (ZipFile zip = new ZipFile(zipFile))
        {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                File file = new File(targetDir, entry.getName());
                if (entry.isDirectory())
                {
                    // forceMkdir also makes missing parents and throws if a plain file is in the
                    // way.
                    FileUtils.forceMkdir(file);
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry))
                {
                    // copyToFile makes the parent folders, so "parts/wheel.obj" extracts even with
                    // no "parts/" entry of its own.
                    FileUtils.copyToFile(in, file);
                }
            }
        }
    }
}
