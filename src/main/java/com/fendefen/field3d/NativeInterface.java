/*
 * Declares the static native entry points that the Java side calls; CouchBaseController's
 * listeners report note updates, deletions and sync status through noteUpdated, noteDeleted and
 * noteSyncStatus.
 */
package com.fendefen.field3d;

public class NativeInterface {

    public static native void newIntent(String intentString);
    public static native void filePicked(String fileName);
    public static native void imagePathFromPhotos(String pathWithPrefix);
    public static native void noteUpdated(int id, String photoString, String noteString);
	public static native void noteDeleted(String noteId);
	public static native void noteSyncStatus(boolean active);
    public static native void activityStateChanged(boolean paused);
    
	// User logged in with Fendefen Account
	public static native void fendefenLogin(String email, String license, String oauthToken);

}
