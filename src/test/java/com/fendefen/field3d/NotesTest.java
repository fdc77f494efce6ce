/*
 * Drives notes through field3dActivity's static qt* calls and checks the outcome in the Couchbase
 * Lite database. setUp takes that database from the activity's m_couchBaseController by
 * reflection. Writes go in as JSON strings and return the document id, with an empty string
 * meaning failure. Live-query results reach native code asynchronously as noteUpdated and
 * noteDeleted calls. Tests therefore wait for them with a predicate, for up to WAIT milliseconds,
 * instead of reading them at once.
 */
package com.fendefen.field3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Notes, attachments (set, get, remove) and live notes, as Qt calls them. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    /**
     * Up to 10 s for live-query calls to arrive.
     */
    private static final long WAIT = 10000;
    private ActivityController<field3dActivity> controller;
    private Database database;

    @Before
    public void setUp() {
        ShadowNativeInterface.clear();
        controller = Robolectric.buildActivity(field3dActivity.class).setup();
        // The database belongs to this activity's controller, so tests read and check documents in
        // it directly.
        CouchBaseController couchBase = ReflectionHelpers.getField(controller.get(), "m_couchBaseController");
        database = couchBase.m_database;
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * more is spliced in before the closing brace, so it must be empty or start with a comma, for
     * example ,"text":"first".
     */
    private static String note(String author, String project, boolean shared, String more) {
        return "{\"project\":\"" + project + "\",\"author\":\"" + author + "\",\"shared\":" + shared
                + ",\"class\":\"note\"" + more + "}";
    }

    /**
     * Matches a noteUpdated call whose fourth argument, the note's JSON, has this _id and contains
     * text. An empty text matches any version. Returns null when no such call arrives within wait,
     * so a wait of 0 checks only what has already been reported.
     */
    private static List<Object> awaitUpdate(String id, String text, long wait) throws InterruptedException {
        return ShadowNativeInterface.await(wait, call -> call.get(0).equals("noteUpdated")
                && call.get(3).toString().contains("\"_id\":\"" + id + "\"")
                && call.get(3).toString().contains(text));
    }

    private static List<Object> awaitDeleted(String id) throws InterruptedException {
        return ShadowNativeInterface.await(WAIT, call -> call.get(0).equals("noteDeleted") && call.get(1).equals(id));
    }

    @Test
    public void notesAreCreatedMergedAndDeleted() {
        String id = field3dActivity.qtUpdateDocument(note("a@x", "p1", false, ",\"text\":\"first\""));
        assertNotEquals("", id);
        // An update with an existing _id merges: fields it leaves out, such as author, are kept,
        // and the same id is returned.
        assertEquals(id, field3dActivity.qtUpdateDocument("{\"_id\":\"" + id + "\",\"text\":\"second\"}"));
        Document stored = database.getExistingDocument(id);
        assertEquals("second", stored.getProperty("text"));
        assertEquals("a@x", stored.getProperty("author"));
        // Documents of other classes are created and merged the same way.
        String project = field3dActivity.qtUpdateDocument("{\"class\":\"project\",\"name\":\"p1\"}");
        assertNotEquals("", project);
        assertEquals(project, field3dActivity.qtUpdateDocument("{\"_id\":\"" + project + "\",\"name\":\"p2\"}"));

        field3dActivity.qtDeleteDocument(id);
        // Deletion leaves a deleted document, and native code is told noteDeleted even though no
        // live query is running.
        assertTrue(database.getDocument(id).isDeleted());
        assertTrue(ShadowNativeInterface.calls().contains(List.of("noteDeleted", id)));
    }

    @Test
    public void missingNoteGetsNewIdWithRevAndGivenIdWithout() {
        // The given _id does not exist but a _rev is sent. A new document with a generated id is
        // created, and "gone" is never made.
        String withRev = field3dActivity.qtUpdateDocument("{\"_id\":\"gone\",\"_rev\":\"1-abc\",\"shared\":false,\"text\":\"x\"}");
        assertNotEquals("", withRev);
        assertNotEquals("gone", withRev);
        assertEquals("x", database.getExistingDocument(withRev).getProperty("text"));
        assertNull(database.getExistingDocument("gone"));

        // Without a _rev, the missing _id is used as given.
        assertEquals("fixed", field3dActivity.qtUpdateDocument("{\"_id\":\"fixed\",\"shared\":false,\"text\":\"y\"}"));
        assertEquals("y", database.getExistingDocument("fixed").getProperty("text"));
    }

    @Test
    public void commentsFollowSharedAndGoWithTheirNoteAndIndicator() {
        field3dActivity.qtStartLiveQueryForProject("p1", "a@x");
        String id = field3dActivity.qtUpdateDocument(note("a@x", "p1", false, ""));
        // A comment is linked to its note through parentNoteId.
        String comment = field3dActivity.qtUpdateDocument("{\"project\":\"p1\",\"author\":\"a@x\",\"shared\":false,"
                + "\"class\":\"comment\",\"parentNoteId\":\"" + id + "\"}");
        String otherComment = field3dActivity.qtUpdateDocument("{\"project\":\"p1\",\"author\":\"a@x\",\"shared\":false,"
                + "\"class\":\"comment\",\"parentNoteId\":\"other\"}");

        // Sharing the note also sets shared on its comments, and only on those whose parentNoteId
        // is this note.
        field3dActivity.qtUpdateDocument("{\"_id\":\"" + id + "\",\"shared\":true}");
        assertEquals(true, database.getExistingDocument(comment).getProperty("shared"));
        assertEquals(false, database.getExistingDocument(otherComment).getProperty("shared"));

        // The indicator points back at the note through note_id_not_shared. The note is then given
        // the indicator's id in notSharedDocumentId.
        String indicator = field3dActivity.qtCreatePrivateIndicator("p1", "a@x", id);
        assertEquals(id, database.getExistingDocument(indicator).getProperty("note_id_not_shared"));
        field3dActivity.qtUpdateDocument("{\"_id\":\"" + id + "\",\"notSharedDocumentId\":\"" + indicator + "\"}");

        // Deleting the note also deletes its comment and its indicator.
        field3dActivity.qtDeleteDocument(id);
        assertTrue(database.getDocument(id).isDeleted());
        assertTrue(database.getDocument(comment).isDeleted());
        assertTrue(database.getDocument(indicator).isDeleted());
        assertFalse(database.getDocument(otherComment).isDeleted());
    }

    @Test
    public void destroyingAnOlderActivityLeavesTheNewerOnesNotes() {
        // The newer activity is set up before the older one is destroyed, so for a while both
        // exist behind the same static entry points.
        ActivityController<field3dActivity> newer = Robolectric.buildActivity(field3dActivity.class).setup();
        controller.pause().stop().destroy();
        // tearDown then destroys the newer one.
        controller = newer;
        // The static calls still reach an open database after the older activity is gone.
        assertNotEquals("", field3dActivity.qtUpdateDocument(note("a@x", "p1", false, "")));
    }

    @Test
    public void attachmentsAreSetReadRemovedAndCompacted() {
        String id = field3dActivity.qtUpdateDocument(note("a@x", "p1", false, ""));
        // Includes 0 and 0xff to show that raw bytes come back unchanged.
        byte[] bytes = {1, 2, 3, 0, (byte) 0xff};
        field3dActivity.qtSetAttachment(id, "photo.jpg", bytes);
        assertArrayEquals(bytes, field3dActivity.qtGetAttachment(id, "photo.jpg"));

        field3dActivity.qtRemoveAttachment(id, "photo.jpg");
        assertNull(database.getExistingDocument(id).getCurrentRevision().getAttachment("photo.jpg"));
        // A removed attachment reads back as an empty array, not null.
        assertArrayEquals(new byte[0], field3dActivity.qtGetAttachment(id, "photo.jpg"));
        // The blob stays in the attachment store until the database is compacted.
        assertEquals(1, database.getAttachmentStore().allKeys().size());
        ReflectionHelpers.<CouchBaseController>getField(controller.get(), "m_couchBaseController").CompactDatabase();
        // After compaction no key is left.
        assertEquals(0, database.getAttachmentStore().allKeys().size());
    }

    @Test
    public void liveQueryReportsTheUsersAndSharedNotesOfTheProject() throws InterruptedException {
        // These are created before the query starts, so the first result must already apply the
        // filter.
        String otherProject = field3dActivity.qtUpdateDocument(note("a@x", "p2", false, ""));
        String othersPrivate = field3dActivity.qtUpdateDocument(note("b@x", "p1", false, ""));
        String dynamic = field3dActivity.qtUpdateDocument("{\"project\":\"p1\",\"author\":\"a@x\",\"class\":\"dynamicProperty\",\"shared\":false}");
        String script = field3dActivity.qtUpdateDocument("{\"project\":\"p1\",\"author\":\"a@x\",\"class\":\"script\",\"shared\":false}");
        String own = field3dActivity.qtUpdateDocument(note("a@x", "p1", false, ",\"text\":\"mine\""));
        String othersShared = field3dActivity.qtUpdateDocument(note("b@x", "p1", true, ",\"text\":\"theirs\""));

        // Only a@x's own p1 notes and other authors' shared p1 notes belong in the result.
        field3dActivity.qtStartLiveQueryForProject("p1", "a@x");
        List<Object> update = awaitUpdate(own, "mine", WAIT);
        assertNotNull(update);
        // The first three arguments of this update are exactly noteUpdated, 1 and an empty string.
        assertEquals(List.of("noteUpdated", 1, ""), update.subList(0, 3));
        assertNotNull(awaitUpdate(othersShared, "theirs", WAIT));
        // The note of another project, another author's private note, and the dynamicProperty and
        // script classes are all left out.
        for (String left : new String[]{otherProject, othersPrivate, dynamic, script})
            assertNull(awaitUpdate(left, "", 0));

        field3dActivity.qtUpdateDocument("{\"_id\":\"" + own + "\",\"text\":\"changed\"}");
        // A later change to a note in the result is reported again with its new content.
        assertNotNull(awaitUpdate(own, "changed", WAIT));
    }

    @Test
    public void notesLeavingTheLiveQueryAreReportedDeleted() throws InterruptedException {
        String own = field3dActivity.qtUpdateDocument(note("a@x", "p1", false, ""));
        String othersShared = field3dActivity.qtUpdateDocument(note("b@x", "p1", true, ""));
        field3dActivity.qtStartLiveQueryForProject("p1", "a@x");
        assertNotNull(awaitUpdate(othersShared, "", WAIT));

        // Unsharing another author's note takes it out of the result, which is reported as
        // noteDeleted.
        field3dActivity.qtUpdateDocument("{\"_id\":\"" + othersShared + "\",\"shared\":false}");
        assertNotNull(awaitDeleted(othersShared));

        // Cleared so that only calls after this point can be seen.
        ShadowNativeInterface.clear();
        field3dActivity.qtDeleteDocument(own);
        // A deleted own note is reported the same way.
        assertNotNull(awaitDeleted(own));

        String hidden = "note-of-b";
        // A private indicator from another author makes that note id reported as deleted, even
        // though no note with that id exists locally.
        field3dActivity.qtCreatePrivateIndicator("p1", "b@x", hidden);
        assertNotNull(awaitDeleted(hidden));
    }
}
