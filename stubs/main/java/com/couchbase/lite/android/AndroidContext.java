/*
 * Stand-in for Couchbase Lite's Android context (couchbase-lite-android). The real one needs
 * native SQLite built for devices; this one keeps the database files in the app's files folder,
 * reports the network as always reachable, and stores through SQLiteJdbcStorageEngine
 * (sqlite-jdbc). Everything above the storage engine runs in the real couchbase-lite-java-core.
 */
package com.couchbase.lite.android;

import com.couchbase.lite.Context;
import com.couchbase.lite.NetworkReachabilityManager;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;

import java.io.File;

public class AndroidContext implements Context {

    private final android.content.Context wrappedContext;
    private NetworkReachabilityManager networkReachabilityManager = new NetworkReachabilityManager() {
        public void startListening() {}
        public void stopListening() {}
        public boolean isOnline() { return true; }
    };

    public AndroidContext(android.content.Context wrappedContext) {
        this.wrappedContext = wrappedContext;
    }

    public File getFilesDir() {
        return wrappedContext.getFilesDir();
    }

    public File getTempDir() {
        return wrappedContext.getCacheDir();
    }

    public void setNetworkReachabilityManager(NetworkReachabilityManager networkReachabilityManager) {
        this.networkReachabilityManager = networkReachabilityManager;
    }

    public NetworkReachabilityManager getNetworkReachabilityManager() {
        return networkReachabilityManager;
    }

    public SQLiteStorageEngineFactory getSQLiteStorageEngineFactory() {
        return SQLiteJdbcStorageEngine::new;
    }

    public String getUserAgent() {
        return "CouchbaseLite/1.4.1 (Java stand-in)";
    }
}
