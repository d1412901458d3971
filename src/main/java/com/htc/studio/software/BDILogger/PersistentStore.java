/*
 * Keeps logged payloads as serialized blobs in a SQLite table, one row per hit with an
 * autoincrement id and log time, until a dispatch delivers them. putHit prunes rows past the age
 * limit (at most once a day), then removes the lowest-id rows if the table is at its cap, then
 * inserts. dispatch peeks the oldest rows in id order, passes them to the dispatcher and deletes
 * only the ids it returns. After inserts and deletes the listener is told whether the table is
 * empty. All database access goes through the inner helper, which checks the schema on open and,
 * after a failure, deletes the file and retries once.
 */
package com.htc.studio.software.BDILogger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;

import com.htc.studio.bdi.log.BDIPayload;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * Persistent store for hits. Hits are saved in a SQLite database until they can be successfully delivered to the
 * collection server.
 * </p>
 */
class PersistentStore implements Store {

	static final String BACKEND_LIBRARY_VERSION = "";

	private static final String DATABASE_FILENAME = "lopital.db";
	static final String HITS_TABLE = "hits2";
	static final String HIT_ID = "hit_id";
	static final String HIT_PAYLOAD = "hit_payload";
	static final String HIT_TIME = "hit_time";

	private static final String CREATE_HITS_TABLE = String.format(
			"CREATE TABLE IF NOT EXISTS %s ( '%s' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, '%s' INTEGER NOT NULL, '%s' BLOB NOT NULL" +
			");", HITS_TABLE, HIT_ID, HIT_TIME, HIT_PAYLOAD);

	private final Context mContext;
	private final String mDatabaseName;
	private final DatabaseHelper mDbHelper;
	/**
	 * Created in the constructor and only read afterwards; volatile, so a replacement assigned on
	 * one thread is seen by a dispatch running on another.
	 */
	private volatile Dispatcher mDispatcher;
	private final StoreStateListener mListener;
	/**
	 * Zero makes the first putHit run the stale-hit purge right away.
	 */
	private long mLastDeleteStaleHitsTime;


	PersistentStore(StoreStateListener stateListener, Context context) {
		mContext = context.getApplicationContext();
		mDatabaseName = DATABASE_FILENAME;
		mListener = stateListener;
		mDbHelper = new DatabaseHelper(mContext, mDatabaseName);
		mDispatcher = new SimpleNetworkDispatcher(mContext);
		mLastDeleteStaleHitsTime = 0;
	}

	/**
	 * Returns null instead of throwing, so callers must check for null. This covers a broken
	 * database and the helper's one-hour block after a failed open.
	 */
	private SQLiteDatabase getWritableDatabase(String errorMessage) {
		SQLiteDatabase db = null;
		try {
			db = mDbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			Log.wDebug(errorMessage);
		}
		return db;
	}

	@Override
	public void putHit(BDIPayload.Builder payload, long logTimeInMilliseconds) {
		// The order matters: stale rows are purged before the size check, so old hits count
		// against the cap only if they survive the purge.
		deleteStaleHits();
		removeOldHitIfFull();
		writeHitToDatabase(payload, logTimeInMilliseconds);
	}

	@Override
	public void clearHits() {
		SQLiteDatabase db = getWritableDatabase("Error opening database for clearHits");
		if (db != null) {
			// A null where clause deletes every row.
			db.delete(HITS_TABLE, null, null);
			mListener.reportStoreIsEmpty(getNumStoredHits() == 0);
		}
	}

	@Override
	public void dispatch() {
		Log.dDebug("dispatch running...");
		// With no usable network or battery nothing is read or sent, and the hits stay for a later
		// call.
		if (Utils.checkNetworkAndBattery(mContext)) {
			List<Hit> hits = peekHits(ULoggerConstants.MAX_REQUESTS_PER_DISPATCH);
			if (hits.isEmpty()) {
				Log.dDebug("...nothing to dispatch");
				mListener.reportStoreIsEmpty(true);
			} else {
				Collection<String> hitIdsDispatched = mDispatcher.dispatchHits(hits);
				Log.dDebug("sent " + hitIdsDispatched.size() + " of " + hits.size() + " hits");

				// Only the ids the dispatcher returns are deleted. On a failed send that list is
				// empty, so every peeked hit is kept and retried.
				deleteHits(hitIdsDispatched);
				if (hitIdsDispatched.size() == hits.size()) {
					// all peeked hits were sent; schedule another dispatch if more are waiting
					if (getNumStoredHits() > 0) {
						ULoggerServiceManager.getInstance(mContext).dispatch();
					}
				}
			}
		}
	}

	@Override
	public void close() {
		try {
			mDbHelper.getWritableDatabase().close();
		} catch (SQLiteException e) {
			Log.wDebug("Error opening database for close");
		}
	}

	/**
	 * A failed open or query yields 0, and callers pass that to the listener as "empty".
	 */
	int getNumStoredHits() {
		int numStoredHits = 0;
		Cursor cursor = null;
		SQLiteDatabase db = getWritableDatabase("Error opening database for requestNumHitsPending");
		if (db != null) {
			try {
				cursor = db.rawQuery("SELECT COUNT(*) from " + HITS_TABLE, null);
				if (cursor.moveToFirst()) {
					numStoredHits = (int) cursor.getLong(0);
				}
			} catch (SQLiteException e) {
				Log.wDebug("Error getting numStoredHits");
			} finally {
				Utils.closeQuietly(cursor);
			}
		}
		return numStoredHits;
	}

	// CALLED ONLY FROM PUTHIT()
	private void writeHitToDatabase(BDIPayload.Builder payload, long logTimeInMilliseconds) {
		SQLiteDatabase db = getWritableDatabase("Error opening database for putHit");
		if (db == null) {
			Log.e("Store.writeHitToDatabase(), Error opening database for putHit.");
		} else {
			BDIPayload pl = payload.build();
			ContentValues content = new ContentValues();
			content.put(HIT_PAYLOAD, pl.toByteArray());
			content.put(HIT_TIME, logTimeInMilliseconds);
			try {
				db.insert(HITS_TABLE, null, content);
				// Reports non-empty only when insert did not throw.
				mListener.reportStoreIsEmpty(false);
			} catch (SQLiteException e) {
				Log.wDebug("Error storing hit");
			}
		}
	}

	// Runs at most once a day and removes hits older than 28 days.
	int deleteStaleHits() {
		int rslt = 0;
		long now = System.currentTimeMillis();
		// 86,400,000 ms is one day. If the last purge ran at time T, the next one runs only once
		// now is past T + 86,400,000. Calls before that return 0 without touching the database.
		if (now > mLastDeleteStaleHitsTime + 86400000L) {
			// The timestamp is updated even if the database then fails to open, so a failed purge
			// is not retried for another day.
			mLastDeleteStaleHitsTime = now;
			SQLiteDatabase db = getWritableDatabase("Error opening database for deleteStaleHits");
			if (db != null) {
				long lastGoodTime = System.currentTimeMillis()
						- 2419200000L;
				rslt = db.delete(HITS_TABLE, HIT_TIME + " < ?", new String[] { Long.toString(lastGoodTime) });
				mListener.reportStoreIsEmpty(0 == getNumStoredHits());
			}
		}
		return rslt;
	}

	// CALLED ONLY FROM PUTHIT()
	private void removeOldHitIfFull() {
		// Example: with a cap of 1000 and 1000 rows stored, 1000 - 1000 + 1 = 1, so the single
		// lowest-id row is removed before the insert.
		int hitsOverLimit = getNumStoredHits() - ULoggerConstants.MAX_NUM_STORED_HITS + 1; // leave room for the hit about to be written
		if (hitsOverLimit > 0) {
			// peekHits returns the lowest ids first, so the oldest inserted hits are the ones
			// dropped.
			List<Hit> hitsToDelete = peekHits(hitsOverLimit);
			Log.wDebug("Store full, deleting " + hitsToDelete.size() + " hits to make room");
			List<String> hitIdsToDelete = new ArrayList<String>();
			for (Hit hit : hitsToDelete) {
				hitIdsToDelete.add(Long.toString(hit.getHitId()));
			}
			deleteHits(hitIdsToDelete);
			InternalStatusReport.getInstance().saveCountDeleteHitIfFull(hitsToDelete.size());
		}
	}

	/*
	 * Dispatch related methods
	 */

	public void deleteHits(Collection<String> hits) {
		// A null collection is only logged, and an empty one is a no-op that never opens the
		// database.
		if (hits == null) {
			Log.eDebug("Error: deleteHits(). hits cannot be null");
		} else {
			if (!hits.isEmpty()) {
				SQLiteDatabase db = getWritableDatabase("Error opening database for deleteHit");
				if (db != null) {
					// need to construct a where statement with (hit_id in (x,y,z)) since we have a list of hits
					final String[] whereArgs =  hits.toArray(new String[hits.size()]);
					// Example: with three ids this builds "hit_id in (?,?,?)" and binds the ids as
					// arguments, one per placeholder.
					final String whereClause = String.format("%s in (%s)", HIT_ID,
							TextUtils.join(",", Collections.nCopies(whereArgs.length, "?")));
					try {
						db.delete(HITS_TABLE, whereClause, whereArgs);
						mListener.reportStoreIsEmpty(0 == getNumStoredHits());
					} catch (SQLiteException e) {
						Log.wDebug("Error deleting hit " + hits);
					}
				}
			}
		}
	}


	/**
	 * Reads in two passes with the same ascending order and limit, so the i-th payload row is
	 * matched to the i-th id by position. This relies on the table not changing between the two
	 * queries. If the database cannot be opened, the result is an empty list.
	 */
	public List<Hit> peekHits(int max) {
		List<Hit> hits = null;
		Cursor cursor = null;
		SQLiteDatabase db = getWritableDatabase("Error opening database for peekHits");
		if (db == null) {
			return new ArrayList<Hit>();
		}

		// first read the hit ids
		hits = new ArrayList<Hit>();
		try {
			cursor = db.query(HITS_TABLE, new String[] { HIT_ID }, null, null, null, null, String.format("%s ASC", HIT_ID),
					Integer.toString(max));
			if (cursor.moveToFirst()) {
				do {
					Hit hit = new Hit(null, cursor.getLong(0));
					hits.add(hit);
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
			Log.wDebug("error in peekHits fetching hitIds", e);
			// If reading ids fails, the ids read so far are returned with null payloads.
			return hits;
		} finally {
			Utils.closeQuietly(cursor);
		}

		// then read the payloads in the same order
		int i = 0;
		try {
			cursor = db.query(HITS_TABLE, new String[] { HIT_ID, HIT_PAYLOAD }, null, null, null, null,
					String.format("%s ASC", HIT_ID), Integer.toString(max));
			if (cursor.moveToFirst()) { 
				do {
					if (cursor instanceof SQLiteCursor) {
						CursorWindow cw = ((SQLiteCursor) cursor).getWindow();
						// an empty window means the payload did not fit into it
						if (cw.getNumRows() > 0) {
							hits.get(i).setPayload(cursor.getBlob(1));
						} else { 
							Log.wDebug("hitPayload for hitId " + hits.get(i).getHitId() + " too large.  Hit will be deleted.");
						}
					} else {
						hits.get(i).setPayload(cursor.getBlob(1));
					}
					i++;
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
			// return the hits read so far
		} finally {
			Utils.closeQuietly(cursor);
		}
		return hits;
	}


	/**
	 * Holds the state behind the one-hour block after a failed open. Version 1 is passed to the
	 * superclass and onUpgrade is empty, so no migration runs.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		private boolean mBadDatabase;
		private long mLastDatabaseCheckTime;

		DatabaseHelper(Context context, String databaseName) {
			super(context, databaseName, null, 1);
			mLastDatabaseCheckTime = 0;
		}

		private boolean tablePresent(String table, SQLiteDatabase db) {
			Cursor cursor = null;
			try {
				cursor = db.query("SQLITE_MASTER", new String[] { "name" }, "name=?", new String[] { table }, null, null, null);
				return cursor.moveToFirst();
			} catch (SQLiteException e) {
				Log.wDebug("error querying for table " + table);
			} finally {
				Utils.closeQuietly(cursor);
			}
			return false;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// restrict the database file to the owner
			if (android.os.Build.VERSION.SDK_INT >= 9) {
				File file = new File(db.getPath());
				file.setReadable(false, false);
				file.setWritable(false, false);
				file.setReadable(true, true);
				file.setWritable(true, true);
			}

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		/**
		 * Returns a writable database object. All queries that can result in a database creation or update must use the
		 * object returned by this method. The method also blocks operations for one hour if there was an exception the
		 * last time we tried to write to the database.
		 */
		@Override
		public SQLiteDatabase getWritableDatabase() {
			// Example: if an open failed at time T, any call before T + 3,600,000 ms (one hour)
			// throws at once without touching the file.
			if (mBadDatabase && (mLastDatabaseCheckTime + 3600000L > System.currentTimeMillis())) {
				throw new SQLiteException("Database creation failed");
			}
			SQLiteDatabase db = null;

			// The flag is set before trying, so if both attempts below throw, it stays set with
			// this timestamp and the block applies.
			mBadDatabase = true;
			mLastDatabaseCheckTime = System.currentTimeMillis();

			try {
				db = super.getWritableDatabase();
			} catch (SQLiteException e) {
				// delete the broken database file and try again below
				mContext.getDatabasePath(mDatabaseName).delete();
			}
			if (db == null) {
				db = super.getWritableDatabase();
			}

			mBadDatabase = false;
			return db;
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
	
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("PRAGMA journal_mode=memory", null);
				// Run the PRAGMA statement and ignore the results
				cursor.moveToFirst();
			} finally {
				Utils.closeQuietly(cursor);
			}
			// The table is created here rather than in onCreate, so a missing table in an existing
			// file is also repaired.
			if (!tablePresent(HITS_TABLE, db)) {
				db.execSQL(CREATE_HITS_TABLE);
			} else {
				validateColumnsPresent(db);
			}
		}

		/**
		 * Validates the schema of the hits table.
		 * 
		 * @param db
		 */
		private void validateColumnsPresent(SQLiteDatabase db) {
			Cursor c = null;
			Set<String> columns = new HashSet<String>();
			try {
				// WHERE 0 returns no rows but still yields the column names.
				c = db.rawQuery("SELECT * FROM " + HITS_TABLE + " WHERE 0", null);

				String[] columnNames = c.getColumnNames();
				for (String n : columnNames) {
					columns.add(n);
				}
			} finally {
				Utils.closeQuietly(c);
			}
			// Each expected column must be removed from the set. Anything left over means extra
			// columns. Either case throws, which makes getWritableDatabase delete the file.
			if (!columns.remove(HIT_ID)
					|| !columns.remove(HIT_PAYLOAD)
					|| !columns.remove(HIT_TIME)) {

				throw new SQLiteException("Database column missing");
			}
			
			if (!columns.isEmpty()) {
				throw new SQLiteException("Database has extra columns");
			}
		}

	}

}
