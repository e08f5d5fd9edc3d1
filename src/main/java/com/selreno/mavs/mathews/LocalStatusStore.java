/*
 * Tracks each submission in SQLite by the absolute path of its submission.json, with sync_state
 * "pending" or "synced". markPending and markSynced update single rows as drafts are saved and
 * uploaded. refreshFromWorkStore rebuilds the set of pending rows from the files LocalWorkStore
 * reports as pending, and pendingSyncCount counts those rows.
 */
package com.selreno.mavs.mathews;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

/**
 * One SQLite table of submissions and their sync state, kept in line with the work store's
 * pending submission.json files.
 */
final class LocalStatusStore extends SQLiteOpenHelper {
    private static final String TABLE = "submissions";

    LocalStatusStore(Context context) {
        // Holds the application context so the helper does not keep an Activity alive. The
        // database file name and schema version 1 are fixed here.
        super(context.getApplicationContext(), "mavs_status.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // metadata_path is the primary key, so each submission.json has at most one row.
        // client_uuid and parcel_id may be null.
        db.execSQL("CREATE TABLE " + TABLE + " (metadata_path TEXT PRIMARY KEY, client_uuid TEXT, "
                + "parcel_id TEXT, sync_state TEXT NOT NULL, updated_at TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    void markPending(Models.SubmissionDraft draft) {
        // The key is built as the absolute path of the draft's submission.json, the same form
        // pendingMetadataFiles returns. That match is what lets refreshFromWorkStore recognise
        // this row later.
        insertPending(getWritableDatabase(), new File(draft.folder, LocalWorkStore.METADATA).getAbsolutePath(),
                draft.clientUuid, draft.parcel.parcelId);
    }

    private static void insertPending(SQLiteDatabase db, String metadataPath, String clientUuid, String parcelId) {
        ContentValues values = new ContentValues();
        values.put("metadata_path", metadataPath);
        values.put("client_uuid", clientUuid);
        values.put("parcel_id", parcelId);
        values.put("sync_state", "pending");
        values.put("updated_at", Instant.now().toString());
        // CONFLICT_REPLACE means marking an existing path again replaces the whole row. A synced
        // row becomes pending again with a fresh updated_at.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void markSynced(File metadataFile) {
        ContentValues values = new ContentValues();
        values.put("sync_state", "synced");
        values.put("updated_at", Instant.now().toString());
        // Only an existing row changes; a path with no row is left without one.
        getWritableDatabase().update(TABLE, values, "metadata_path = ?", new String[]{metadataFile.getAbsolutePath()});
    }

    /**
     * Pending rows become exactly the work store's pending files: missing ones are added, and
     * pending rows whose file is no longer pending are dropped.
     */
    void refreshFromWorkStore(LocalWorkStore store) {
        Set<String> pending = new HashSet<>();
        for (File file : store.pendingMetadataFiles()) pending.add(file.getAbsolutePath());
        Set<String> stale = new HashSet<>();
        SQLiteDatabase db = getWritableDatabase();
        // The deletes and inserts commit together, so the pending count never shows a half-rebuilt
        // set.
        db.beginTransaction();
        try {
            try (Cursor cursor = db.query(TABLE, new String[]{"metadata_path"}, "sync_state = ?", new String[]{"pending"}, null, null, null)) {
                while (cursor.moveToNext()) {
                    // Each pending row found on disk is removed from the set. What is left in
                    // pending afterwards are files without a row, and rows not found on disk are
                    // stale. Synced rows are not queried, so they stay untouched.
                    if (!pending.remove(cursor.getString(0))) stale.add(cursor.getString(0));
                }
            }
            for (String path : stale) db.delete(TABLE, "metadata_path = ?", new String[]{path});
            // Rows added here take the draft folder's name as client_uuid, since drafts are stored
            // in a folder named after their client uuid. They have no parcel_id.
            for (String path : pending) insertPending(db, path, new File(path).getParentFile().getName(), null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    int pendingSyncCount() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE sync_state = ?", new String[]{"pending"})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }
}
