/*
 * Keeps a Couchbase Lite database named "notes" in step with a sync server and reports note
 * changes to the native layer. The constructor opens the manager and database. CreateViews defines
 * a per-user view and a comments view for one project. StartSync runs a continuous filtered pull
 * and an unfiltered push. StartLiveQuery watches the user view and forwards updates and deletions
 * through NativeInterface, using the static m_lastLiveQuery map of note id to last seen revision.
 * CreateViews must run before StartLiveQuery, UpdateDocument and DeleteDocument, which read its
 * views, and kill stops everything before closing the database.
 */
package com.fendefen.field3d;

import android.content.Context;
import android.util.Log;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.Revision;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.auth.Authenticator;
import com.couchbase.lite.auth.BasicAuthenticator;
import com.couchbase.lite.replicator.Replication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CouchBaseController {

	protected static String TAG = "CouchBase Lite";
	protected static String USER_VIEW_NAME = "user_view_default";
	protected static String COMMENTS_VIEW_NAME = "comments_view";
	/**
	 * Static, so every instance shares one map, and each constructor run replaces it; it maps note
	 * id to the revision string last handled by the live query, and stays null if the manager
	 * cannot be created.
	 */
	protected static Map<String, String> m_lastLiveQuery;
	protected Database m_database;
	protected Manager m_manager;

	protected LiveQuery.ChangeListener m_lqChangeListener;
	protected LiveQuery m_liveQuery = null;
	/**
	 * Last pull status sent to the native side, so that only changes between active and idle are
	 * forwarded.
	 */
	protected boolean m_syncIsActive = false;
	/**
	 * Set right after both replications start; the pull listener subtracts it from the current
	 * time to log how long a sync took before going idle.
	 */
	protected long syncStartTime = 0;

	/**
	 * Constructor
	 */
	public CouchBaseController(Context ctx) {

		// create manager object
		Manager manager = null;
		// If the manager cannot be created, the constructor returns at once and leaves m_manager,
		// m_database and m_lastLiveQuery null.
		try {
			AndroidContext aContext = new AndroidContext(ctx);
			manager = new Manager(aContext, Manager.DEFAULT_OPTIONS);
		} catch (IOException e) {
			Log.e(TAG, "Cannot create manager object", e);
			return;
		}
		m_manager = manager;

		String databaseName = "notes";

		if (!Manager.isValidDatabaseName(databaseName)) {
			Log.e(TAG, "'" + databaseName + "' Bad database name");
			return;
		}
		// A failure here is only logged, so construction carries on with m_database left null
		// while the live query map is still created.
		try {
			m_database = m_manager.getDatabase(databaseName);
		} catch (CouchbaseLiteException e) {
			Log.e(TAG, "Cannot get database", e);

		}

		m_lastLiveQuery = new HashMap<String, String>();

		Log.d(TAG, "CouchBaseController initialized");
	}

	/**
	 * Starts replication for one project and user; any running replications on the database are
	 * stopped first so repeated calls do not stack replicators, and an unparsable url returns
	 * before anything is started.
	 */
	public void StartSync(final String project, final String email, String user,
			String password, final String url) {

		StopSync();

		Log.d(TAG, "Start replication for project: " + project
				+ " with e-mail " + email);

		URL syncUrl;
		try {
			syncUrl = new URL(url);
		} catch (MalformedURLException e) {
			Log.e(TAG, "Error parsing note server url: " + url, e);
			return;
		}

		// Basic Authenticator
		final Authenticator auth = new BasicAuthenticator(user, password);

		// Pull Replication
		final Replication pullReplication = m_database
				.createPullReplication(syncUrl);
		final Replication pushReplication = m_database
				.createPushReplication(syncUrl);

		// Only the pull is filtered, on the server side, with the project and email as parameters;
		// the push has no filter, so all local changes are sent up.
		pullReplication.setFilter("filter/userfilterNoDelete");

		Map<String, Object> filterParams = new HashMap<String, Object>();
		filterParams.put("project", project);
		filterParams.put("email", email);
		pullReplication.setFilterParams(filterParams);
		pullReplication.setAuthenticator(auth);
		pullReplication.setContinuous(true);

		pushReplication.setContinuous(true);
		pushReplication.setAuthenticator(auth);

		/*
		 * Set up our replication listener to report when we are active or idle.
		 * When change occurs, notify the Qt thread
		 */
		pullReplication.addChangeListener(new Replication.ChangeListener() {
			public void changed(final Replication.ChangeEvent event) {

				final Replication replication = event.getSource();
				boolean syncActive = replication.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE;

				// Only transitions are reported: consecutive events with the same status do
				// nothing, and a change from active to idle also logs the duration.
				if (syncActive != m_syncIsActive) {
					NativeInterface.noteSyncStatus(syncActive);
					m_syncIsActive = syncActive;

					if (m_syncIsActive == false) {
						// For example, a diff of 2500 ms logs 2.5 seconds; the time counts from
						// the last StartSync call, not from the last change to active.
						long diff = System.currentTimeMillis() - syncStartTime;
						double secDuration = diff / 1000.0;
						Log.d(TAG, "Sync idle, duration: " + secDuration
								+ " seconds.");
					}

				}
			}
		});

		pullReplication.start();
		pushReplication.start();

		syncStartTime = System.currentTimeMillis();
	}

	/**
	 * The views are deleted with their indexes and then defined again, so the map functions
	 * capture the new project and email and every document is indexed again under them.
	 */
	public void CreateViews(final String project, final String email) {

		View userView = m_database.getExistingView(USER_VIEW_NAME);
		View commentsView = m_database.getExistingView(COMMENTS_VIEW_NAME);

		if (userView != null) {
			userView.deleteIndex();
			userView.delete();
			Log.d(TAG, "Deleted old user view");
		}
		if (commentsView != null) {
			commentsView.deleteIndex();
			commentsView.delete();
			Log.d(TAG, "Deleted old comments view");
		}

		userView = m_database.getView(USER_VIEW_NAME);
		commentsView = m_database.getView(COMMENTS_VIEW_NAME);

		userView.setMap(new Mapper() {
			public void map(Map<String, Object> document, Emitter emitter) {

				// check is it our project
				Object documentProject = document.get("project");

				// Check if it is our document or if it is someone else's
				// If either email or author document property matches,
				// it is ours
				Object documentEmail = document.get("author");
				
				// The author property takes precedence, and email is only used when there is no
				// author.
				if (documentEmail == null)
					documentEmail = document.get("email");
				Object shared = document.get("shared");
				// A missing shared flag counts as not shared; only a value whose text is "true"
				// marks a document as shared.
				if (shared == null)
					shared = "";

				// Emits note id as key and revision as value for documents in this project that
				// are owned by the user or shared; a document with no project never matches,
				// because project.equals(null) is false.
				if (project.equals(documentProject)
						&& (email.equals(documentEmail) || shared.toString()
								.equals("true")))
					emitter.emit(document.get("_id").toString(), document.get(
							"_rev").toString());
			}
		}, "8");

		commentsView.setMap(new Mapper() {
			public void map(Map<String, Object> document, Emitter emitter) {

				// check is it our project
				Object documentProject = document.get("project");
				Object documentClass = document.get("class");
				// Emits every comment in the project whatever its author or shared flag;
				// DeleteDocument looks comments up by this key.
				if (project.equals(documentProject)
				&& "comment".equals(documentClass)) {
					emitter.emit(document.get("_id"), document.get("_rev").toString());
				}

			}
		}, "8");
	}

	/**
	 * The email tells the user's own private indicator notes apart from other users'; if
	 * CreateViews has not run, this returns after logging and no live query is started.
	 */
	public void StartLiveQuery(final String email) {

		// stop old live query
		StopLiveQuery();

		Log.d(TAG, "Starting LiveQuery..");

		/* Also start LiveQuery to catch changes to notes (_id, _rev ) */
		// Launch a view and register our listener on the results.
		View userView = m_database.getExistingView(USER_VIEW_NAME);
		if (userView == null) {
			Log.d(TAG,
					"Warning: user view not created, cannot create livequery");
			return;
		}

		m_liveQuery = userView.createQuery().toLiveQuery();
		m_lqChangeListener = new LiveQuery.ChangeListener() {

			public void changed(LiveQuery.ChangeEvent event) {

				final GsonBuilder gsonBuilder = new GsonBuilder()
						.disableHtmlEscaping();
				final Gson gson = gsonBuilder.create();
				final Type mapType = new TypeToken<Map<String, Object>>() {
				}.getType();

				List<String> updatedNotes = new ArrayList<String>();
				List<String> deletedNotes = new ArrayList<String>();

				// Each row's key is a note id and its value is that note's revision, as emitted by
				// the user view.
				if (event.getRows() != null) {
					Iterator<QueryRow> it = event.getRows();
					while (it.hasNext()) {
						QueryRow row = it.next();
						// Now row contains revID for notes
						String noteId = row.getKey().toString();
						updatedNotes.add(noteId);

						// Do not process notes that are identical to the last seen revision
						if (m_lastLiveQuery.containsKey(noteId)
								&& m_lastLiveQuery.get(noteId).equals(
										row.getValue())) {
							continue;
						}

						Log.d(TAG + " LiveQuery", "Note update: " + noteId);
						// The revision is recorded before the class checks below, so scripts and
						// dynamic properties are also remembered and are not reported deleted on
						// the next event.
						m_lastLiveQuery.put(noteId, row.getValue().toString());

						Map<String, Object> document = row.getDocument()
								.getProperties();

                            // Skip dynamic properties & scripts
                            if (document.containsKey("class")
                                            && ((document
                                            .get("class")
                                            .toString()
                                            .equals(
                                                            "dynamicProperty") || document
                                            .get("class").toString()
                                            .equals("script"))))
                                    continue;

                            // Processing does not stop after a deletion is reported, so the
                            // document still goes through the author and indicator checks below.
                            if (document.containsKey("_deleted")
                                            && document.get("_deleted")
                                            .toString().equals("true")) {
                                    Log.d(TAG, "Note " + noteId
                                                    + " was deleted.");
                                    NativeInterface.noteDeleted(noteId);

                                    deletedNotes.add(noteId);
                            }

						// The owner is the author, else the email, else an empty string.
						String author = "";
						if (document.containsKey("author"))
							author = document.get("author").toString();
						else if (document.containsKey("email"))
							author = document.get("email").toString();

						// private indicator note of a note that is not shared
						if (document.containsKey("note_id_not_shared")) {

							// Delete note instead of notSharedDocumentId
							// if this is not our note
							if (!email.equals(author)) {
								Log.d(TAG,
										"Note "
												+ document.get(
														"note_id_not_shared")
														.toString()
												+ " is no longer shared, removing...");
								// TODO: Replace noteDeleted with something like
								// noteUnShared
								NativeInterface.noteDeleted(document.get(
										"note_id_not_shared").toString());
							}

						} else {

							// A fixed id of 1 and an empty photo string are sent; the whole
							// document goes across as JSON with HTML escaping off, so characters
							// such as < and = stay literal.
							int createdId = 1;

							String fotoString = "";

							String documentString = gson.toJson(document,
									mapType);

							NativeInterface.noteUpdated(createdId,
									fotoString, documentString);
						}
					}

					// Any remembered note missing from this result set is reported deleted. For
					// example, map {a, b} and rows {a} report b.
					for (String noteId : m_lastLiveQuery.keySet())
						if (!updatedNotes.contains(noteId)) {
							Log.d(TAG, "Note " + noteId + " was deleted.");
							NativeInterface.noteDeleted(noteId);

							deletedNotes.add(noteId);
						}

					// Removal waits until after the loop over keySet, because removing from a
					// HashMap during that loop would throw ConcurrentModificationException.
					for (String noteId : deletedNotes)
						m_lastLiveQuery.remove(noteId);

				}
			}
		};

		m_liveQuery.addChangeListener(m_lqChangeListener);

		m_liveQuery.start();

	}

	/*
	 * Stop live query
	 */
	private void StopLiveQuery() {

		// Clearing the map makes the next live query forward every note again as an update.
		Log.d(TAG, "Stopping LiveQuery..");
		if (m_liveQuery != null) {
			m_liveQuery.stop();
			m_liveQuery.removeChangeListener(m_lqChangeListener);

			m_lastLiveQuery.clear();
		}
	}

	/**
	 * Stops every running replication on the database, including ones not started by StartSync.
	 */
	public void StopSync() {

		Log.d(TAG, "Stopping all CouchBase Lite replications..");

		List<Replication> replications = m_database.getAllReplications();
		for (Replication r : replications) {
			if (r.isRunning()) {
				if (r.isPull())
					Log.d(TAG, "Stopping pull replication to "
							+ r.getRemoteUrl().toString());
				else
					Log.d(TAG, "Stopping push replication to "
							+ r.getRemoteUrl().toString());
				r.stop();
			}
		}
	}

	/**
	 * Compacts database After attachments are added or removed, database
	 * includes all attachments that has ever been added or removed. This would
	 * quickly make database file huge, even though all revisions don't have any
	 * attachments.
	 */
	public void CompactDatabase() {
		try {
			Log.d(TAG, "Running compact on Couchbase Lite database");
			m_database.compact();
		} catch (CouchbaseLiteException e) {
			Log.e(TAG, "Error compacting database", e);
		}
	}

	/**
	 * Add an attachment to a document
	 */
	public void AddAttachmentFromStream(String noteID, String fileName,
			InputStream attachmentStream) {

		// The attachment is stored as application/octet-stream under fileName in a new revision; a
		// missing note or a failed save only logs and returns.
		Document doc = m_database.getExistingDocument(noteID);

		Log.d(TAG, "Adding attachment for note " + noteID);

		if (doc == null) {
			Log.e(TAG, "Cannot find note to add attachment for " + noteID);
			return;
		}

		try {

			UnsavedRevision newRev = doc.createRevision();
			newRev.setAttachment(fileName, "application/octet-stream",
					attachmentStream);
			newRev.save();

		} catch (CouchbaseLiteException e) {
			Log.e(TAG, "Cannot save attachment", e);
			return;
		}
		Log.d(TAG, "Attachment added");
	}

	/**
	 * Add an attachment to a document
	 */
	public void AddAttachmentFromFile(String noteID, String fileName,
			URL attachmentFile) {

		Document doc = m_database.getExistingDocument(noteID);

		Log.d(TAG, "Adding attachment for note " + noteID);

		if (doc == null) {
			Log.e(TAG, "Cannot find note to add attachment for " + noteID);
			return;
		}

		try {

			UnsavedRevision newRev = doc.createRevision();
			// The file path comes from the URL's path part, and a missing file returns before
			// saving, so the new revision is dropped.
			File file = new File(attachmentFile.getFile());
			if (!file.exists()) {
				Log.w(TAG, "Cannot find file " + file.getAbsolutePath());
				return;
			}

			Log.d(TAG, "File exists, adding attachment..");
			newRev.setAttachment(fileName, "application/octet-stream",
					attachmentFile);
			newRev.save();

		} catch (CouchbaseLiteException e) {
			Log.e(TAG, "Cannot save attachment", e);
			return;
		}
		Log.d(TAG, "Attachment added");
	}

	/**
	 * Remove an attachment from a document
	 */
	public void RemoveAttachment(String noteID, String attachmentName) {

		Log.d(TAG, "removing attachment " + attachmentName + " from document "
				+ noteID);

		// Unlike the add methods, this uses getDocument and makes no check for a missing note.
		Document doc = m_database.getDocument(noteID);

		UnsavedRevision newRev = doc.createRevision();
		newRev.removeAttachment(attachmentName);
		try {
			newRev.save();
		} catch (CouchbaseLiteException e) {
			Log.e(TAG, "Cannot remove attachment", e);
		}

	}

	/**
	 * Returns the content of the named attachment in the document's current revision, or null if
	 * the database is not open or any step throws, for example when there is no attachment of that
	 * name.
	 */
	public InputStream GetAttachmentStream(String attachmentID,
			String attachmentName) {

		InputStream is = null;

		if (m_database == null) {
			Log.e(TAG, "database not initialized");
			return is;
		}

		Log.d(TAG, "Retrieving attachment with id " + attachmentID
				+ " and with name " + attachmentName);

		try {

			Document document = m_database.getDocument(attachmentID);

			// Get the current revision
			Revision rev = document.getCurrentRevision();

			Attachment att = rev.getAttachment(attachmentName);

			is = att.getContent();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * Saves a note by merging the given properties over the document's current user properties, so
	 * keys not given keep their old values; returns the document id, or "" on error.
	 */
	public String UpdateDocument(final Map<String, Object> properties) {

		// Holds the shared value from before the save as text, for example "false" or "null"; for
		// a new document it holds the incoming value, so the comment update below never runs for
		// it.
		String shared_status_for_comments = "";

		// is the note created or updated
		Document doc;
		try {

			if (properties.containsKey("_id")) {

				Log.d(TAG,
						"Updating document "
								+ properties.get("_id").toString());

				// Get the document for updating
				doc = m_database.getExistingDocument(properties.get("_id")
						.toString());

				// If old document is not found
				if (doc == null) {
					Log.d(TAG,
							"Unable to get old document. "
									+ "Perhaps it has been deleted? Creating new document instead...");

					// if properties contains _rev, create a new document
					// with a generated id instead
					if (properties.containsKey("_rev")) {

						// Given a revision but no stored document, the note is saved under a new
						// generated id; removing _id changes the caller's map.
						properties.remove("_id");
						doc = m_database.createDocument();
						shared_status_for_comments = String.valueOf(properties
								.get("shared"));

					} else {

						// Create document with fixed _id
						Log.d(TAG, "Adding document with fixed id");
						// Without a revision, the document is created under the requested id.
						doc = m_database.getDocument(properties.get("_id")
								.toString());
					}

				} else {

					shared_status_for_comments = String.valueOf(doc
							.getProperty("shared"));
				}

			} else {

				Log.d(TAG, "Creating new document");

				doc = m_database.createDocument();
				shared_status_for_comments = String.valueOf(properties
						.get("shared"));
			}

		} catch (Exception e) {
			Log.e(TAG, "Error generating document", e);
			e.printStackTrace();
			return "";
		}

		// create an updater
		try {

			doc.update(new Document.DocumentUpdater() {

				public boolean update(UnsavedRevision newRev) {

					Map<String, Object> properties_in = newRev
							.getUserProperties();

					for (Map.Entry<String, Object> entry : properties.entrySet()) {
						properties_in.put(entry.getKey(), entry.getValue());
					}
					newRev.setUserProperties(properties_in);
					return true;
				}
			});

		} catch (Exception e) {
			Log.e(TAG, "Error updating database", e);
			e.printStackTrace();
			return "";
		}

		// Update comments shared values if note was changed
		if (doc.getProperty("class") != null
				&& doc.getProperty("shared") != null
				&& doc.getProperty("class").toString().equals("note")
				&& !doc.getProperty("shared").toString()
						.equals(shared_status_for_comments)) {

			String parentNoteId = doc.getId();

			try {
				Query query = m_database.getView(COMMENTS_VIEW_NAME)
						.createQuery();
				QueryEnumerator result = query.run();
				while (result.hasNext()) {

					QueryRow row = result.next();
					Document comment = row.getDocument();

					// A comment without parentNoteId throws here; the catch below logs it and the
					// remaining comments are not visited.
					if (comment.getProperty("parentNoteId").equals(parentNoteId)) {
						Map<String, Object> commentProperties = new HashMap<String, Object>(
								comment.getProperties());
						commentProperties.put("shared", doc
								.getProperty("shared"));
						// The copied map still holds the comment's current _rev, so putProperties
						// saves it as the next revision.
						comment.putProperties(commentProperties);
						Log.d(TAG, "updated comment " + comment.getId()
								+ " (parentNote: " + doc.getId()
								+ ") shared status to "
								+ comment.getProperty("shared"));
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Error changing comments shared status", e);
				e.printStackTrace();
			}
		}

		Log.d(TAG, "updated note with id: " + doc.getId());
		return doc.getId();
	}

	// Deletes a document
	public void DeleteDocument(String id) {

		// Deletes a note's comments first, then its private indicator note if it names one, and
		// finally the document itself.
		String parentNoteId = id;
		Document doc = m_database.getDocument(id);

		// Delete comments of note
		Map<String, Object> properties = doc.getProperties();
		if (properties.containsKey("class")
				&& doc.getProperty("class").toString().equals("note")) {

			try {
				Query query = m_database.getView(COMMENTS_VIEW_NAME)
						.createQuery();
				QueryEnumerator result = query.run();
				while (result.hasNext()) {

					QueryRow row = result.next();
					// The comments view key is the comment's _id, so the document is fetched by
					// that key.
					Document comment = m_database.getDocument(row.getKey()
							.toString());

					if (comment.getProperty("parentNoteId").equals(parentNoteId)) {
						Log.d(TAG, "Deleting comment " + comment.getId()
								+ " with parent note " + parentNoteId);
						SetDocumentDeleted(comment);
					}
				}
			} catch (CouchbaseLiteException e) {
				Log.e(TAG, "Error deleting comments");
				e.printStackTrace();
			}
		}

		// Also delete the not shared indicator note if one exists
		if (properties.containsKey("notSharedDocumentId")
				&& !properties.get("notSharedDocumentId").toString().isEmpty()) {
			SetDocumentDeleted(m_database.getDocument(properties
					.get("notSharedDocumentId").toString()));
		}

		SetDocumentDeleted(doc);

	}

	/**
	 * Saves a deletion revision that keeps only project, email (taken from author, else email) and
	 * shared, and drops all other user properties.
	 */
	private void SetDocumentDeleted(Document doc) {

		try {
			doc.update(new Document.DocumentUpdater() {

					public boolean update(UnsavedRevision newRev) {

					newRev.setIsDeletion(true);

					// need to strip properties of something that needs to
					// be filtered
					Map<String, Object> old_properties = newRev
							.getUserProperties();
					Map<String, Object> new_properties = new HashMap<String, Object>();

					Object project = old_properties.get("project");
					Object email = old_properties.get("author");
					if (email == null)
						email = old_properties.get("email");
					Object shared = old_properties.get("shared");

					new_properties.put("project", project);
					new_properties.put("email", email);
					new_properties.put("shared", shared);

					newRev.setUserProperties(new_properties);
					return true;
				}
			});

		} catch (CouchbaseLiteException e) {
			Log.e(TAG, "Error deleting note");
			e.printStackTrace();
		}

	}

	/*
	 * Creates an empty indicator note signifying there is a note that hasn't
	 * been sent forth to update db
	 */
	public String CreatePrivateIndicatorNote(String project, String email,
			String documentId) {
		Log.d(TAG, "Creating private note indicator for note " + documentId);

		// The indicator is marked shared so it reaches other users' live queries, where
		// note_id_not_shared makes them report the named note deleted; its id is returned even if
		// saving failed.
		Document indicatorDocument = m_database.createDocument();

		Map<String, Object> dummyProperties = new HashMap<String, Object>();
		dummyProperties.put("project", project);
		dummyProperties.put("author", email);
		dummyProperties.put("shared", true);
		dummyProperties.put("note_id_not_shared", documentId);

		try {
			indicatorDocument.putProperties(dummyProperties);
		} catch (CouchbaseLiteException e) {
			Log.e(TAG, "Error creating private indicator note");
			e.printStackTrace();
		}

		return indicatorDocument.getId();
	}

	public void kill() {
		StopLiveQuery();
		StopSync();
		// The live query and replications are stopped before the database is closed, and the
		// database before the manager.
		m_database.close();
		m_manager.close();
	}
}
