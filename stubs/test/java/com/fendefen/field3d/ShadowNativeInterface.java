/*
 * Stand-in for the Qt C++ side of NativeInterface: a Robolectric shadow, named in
 * robolectric.properties, that records and prints every call the Java side makes into native
 * code. Calls come from several threads (LiveQuery and replication listeners, timers).
 */
package com.fendefen.field3d;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

@Implements(NativeInterface.class)
public class ShadowNativeInterface {

    private static final List<List<Object>> calls = new ArrayList<List<Object>>();

    private static void record(Object... call) {
        System.out.println("native call: " + Arrays.toString(call));
        synchronized (calls) {
            calls.add(Arrays.asList(call));
            calls.notifyAll();
        }
    }

    /** A copy of every call so far, each as its method name followed by its arguments. */
    public static List<List<Object>> calls() {
        synchronized (calls) {
            return new ArrayList<List<Object>>(calls);
        }
    }

    /** Waits up to timeoutMillis for a call that matches; returns it, or null. */
    public static List<Object> await(long timeoutMillis, Predicate<List<Object>> match) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (calls) {
            while (true) {
                for (List<Object> call : calls)
                    if (match.test(call))
                        return call;
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return null;
                calls.wait(left);
            }
        }
    }

    public static void clear() {
        synchronized (calls) {
            calls.clear();
        }
    }

    @Implementation
    protected static void newIntent(String intentString) {
        record("newIntent", intentString);
    }

    @Implementation
    protected static void filePicked(String fileName) {
        record("filePicked", fileName);
    }

    @Implementation
    protected static void imagePathFromPhotos(String pathWithPrefix) {
        record("imagePathFromPhotos", pathWithPrefix);
    }

    @Implementation
    protected static void noteUpdated(int id, String photoString, String noteString) {
        record("noteUpdated", id, photoString, noteString);
    }

    @Implementation
    protected static void noteDeleted(String noteId) {
        record("noteDeleted", noteId);
    }

    @Implementation
    protected static void noteSyncStatus(boolean active) {
        record("noteSyncStatus", active);
    }

    @Implementation
    protected static void activityStateChanged(boolean paused) {
        record("activityStateChanged", paused);
    }

    @Implementation
    protected static void fendefenLogin(String email, String license, String oauthToken) {
        record("fendefenLogin", email, license, oauthToken);
    }
}
