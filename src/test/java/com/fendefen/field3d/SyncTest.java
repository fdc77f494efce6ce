/*
 * Runs the node stub note server as a child process and checks field3dActivity's sync entry points
 * against it over real HTTP. setUp picks a free port, starts the server with database notes and
 * credentials u and p, waits for its first output line to say it is listening, and builds the
 * activity. tearDown stops sync and waits until no replication runs before destroying the activity
 * and the server. Tests write documents on the server through request, wait for native calls, and
 * poll the database's replications until they reach the expected state.
 */
package com.fendefen.field3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.couchbase.lite.Database;
import com.couchbase.lite.replicator.Replication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Sync with the note server (stubs/server), started here on a free port. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Up to 20 s for replications to reach a state or for a call to arrive.
     */
    private static final long WAIT = 20000;
    private Process server;
    private String url;
    private ActivityController<field3dActivity> controller;
    private Database database;

    @Before
    public void setUp() throws IOException {
        int port;
        // Port 0 lets the OS choose a free port. The socket is closed at once so the server can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder("node", "stubs/server/server.js", String.valueOf(port), "notes", "u", "p")
                .redirectErrorStream(true).start();
        // readLine blocks until the server prints its first line. Since stderr is merged into it,
        // a startup error becomes the assertion's message.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line != null && line.contains("listening"));
        url = "http://127.0.0.1:" + port + "/notes";

        ShadowNativeInterface.clear();
        controller = Robolectric.buildActivity(field3dActivity.class).setup();
        database = ReflectionHelpers.<CouchBaseController>getField(controller.get(), "m_couchBaseController").m_database;
    }

    @After
    public void tearDown() throws InterruptedException {
        // Replications are stopped and waited out first, so that none is still running when the
        // activity and its database go away.
        field3dActivity.qtStopSync();
        awaitReplications(SyncTest::noneRunning);
        controller.pause().stop().destroy();
        server.destroy();
    }

    private int request(String method, String id, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/" + id).openConnection();
        connection.setRequestMethod(method);
        // Basic auth with the u:p pair the server was started with.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("u:p".getBytes()));
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the status completes the request. Error statuses are returned, not thrown.
        int code = connection.getResponseCode();
        connection.disconnect();
        return code;
    }

    private void awaitReplications(Predicate<List<Replication>> state) throws InterruptedException {
        // Polls every 50 ms up to WAIT, then asserts, so a timeout fails the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + WAIT;
        while (!state.test(database.getAllReplications()) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertTrue(state.test(database.getAllReplications()));
    }

    private static boolean bothIdle(List<Replication> replications) {
        // True only for exactly two replications that are both idle.
        return replications.size() == 2 && replications.stream()
                .allMatch(r -> r.getStatus() == Replication.ReplicationStatus.REPLICATION_IDLE);
    }

    private static boolean noneRunning(List<Replication> replications) {
        // Also true for an empty list.
        return replications.stream().noneMatch(Replication::isRunning);
    }

    private static List<Object> awaitCall(Object... call) throws InterruptedException {
        // Matches only a call whose arguments equal the given ones, in the same order.
        return ShadowNativeInterface.await(WAIT, c -> c.equals(List.of(call)));
    }

    @Test
    public void serverNotesOfTheUserOrSharedArriveAndLocalNotesGoUp() throws Exception {
        field3dActivity.qtStartLiveQueryForProject("p1", "a@x");
        field3dActivity.qtStartSync("p1", "a@x", "u", "p", url);
        // After starting, a sync status of true must be reported.
        assertNotNull(awaitCall("noteSyncStatus", true));

        // Documents are created directly on the server, which answers HTTP 201.
        assertEquals(201, request("PUT", "other-project", "{\"project\":\"p2\",\"author\":\"a@x\",\"shared\":true}"));
        assertEquals(201, request("PUT", "others-private", "{\"project\":\"p1\",\"author\":\"b@x\",\"shared\":false}"));
        assertEquals(201, request("PUT", "others-shared", "{\"project\":\"p1\",\"author\":\"b@x\",\"shared\":true}"));
        // This one names the user in email rather than author, and it still counts as the user's
        // own.
        assertEquals(201, request("PUT", "own", "{\"project\":\"p1\",\"email\":\"a@x\",\"shared\":false}"));
        // The other author's shared note and the user's own note are pulled and reported through
        // the live query.
        for (String id : new String[]{"others-shared", "own"})
            assertNotNull(ShadowNativeInterface.await(WAIT, c -> c.get(0).equals("noteUpdated")
                    && c.get(3).toString().contains("\"_id\":\"" + id + "\"")));
        // A note of another project and another author's private note never reach the local
        // database.
        assertNull(database.getExistingDocument("other-project"));
        assertNull(database.getExistingDocument("others-private"));

        String local = field3dActivity.qtUpdateDocument("{\"project\":\"p1\",\"author\":\"a@x\",\"shared\":false,\"class\":\"note\"}");
        long end = System.currentTimeMillis() + WAIT;
        // Polls the server until the local note has been pushed.
        while (request("GET", local, null) != 200 && System.currentTimeMillis() < end)
            Thread.sleep(100);
        assertEquals(200, request("GET", local, null));
        // Later a sync status of false is reported.
        assertNotNull(awaitCall("noteSyncStatus", false));
    }

    @Test
    public void stopAndLogoutEndReplicationsAndLogoutRemovesCookies() throws InterruptedException {
        field3dActivity.qtStartSync("p1", "a@x", "u", "p", url);
        awaitReplications(SyncTest::bothIdle);
        // Stopping ends both replications.
        field3dActivity.qtStopSync();
        awaitReplications(SyncTest::noneRunning);

        field3dActivity.qtStartSync("p1", "a@x", "u", "p", url);
        awaitReplications(SyncTest::bothIdle);
        // A session cookie for the sync URL, which logout must remove.
        CookieManager.getInstance().setCookie(url, "SyncGatewaySession=s1");
        field3dActivity.qtLogout();
        awaitReplications(SyncTest::noneRunning);
        // null means no cookies are left for the site.
        assertNull(field3dActivity.qtGetCookiesForSite(url));
    }

    @Test
    public void badUrlStartsNothingAndQtTestTakesItsArgumentsAsWritten() throws InterruptedException {
        // A string that is not a URL starts no replication.
        field3dActivity.qtStartSync("p1", "a@x", "u", "p", "not a url");
        assertTrue(database.getAllReplications().isEmpty());

        // qtTest takes its arguments in the order email, project, url, password, user.
        field3dActivity.qtTest("a@x", "p1", url, "p", "u");
        awaitReplications(replications -> replications.size() == 2);
        Replication pull = database.getAllReplications().stream().filter(Replication::isPull).findFirst().get();
        // The pull goes to the given URL unchanged and filters by project and email.
        assertEquals(url, pull.getRemoteUrl().toString());
        assertEquals(Map.of("project", "p1", "email", "a@x"), pull.getFilterParams());
        awaitReplications(SyncTest::bothIdle);
    }
}
