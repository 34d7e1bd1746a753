/*
 * Persists the app's local state in one SQLite database: per-friend options, per-message flags
 * with an attached string, offline pickups, friends, avatars, chat messages, unsent outgoing
 * messages and story comments. Every public read and write goes through the synchronized access
 * method. It lazily opens one shared writable handle, can wrap the callback in a transaction, and
 * closes the handle once it sits idle. Friend options and message flags are also cached in hash
 * maps that fill on first use and are written through on change. Most writers retry once after
 * creating a missing table, or after dropping and recreating one whose columns no longer match.
 */
package com.velrorix.odigo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import com.velrorix.odigo.net.CommCore;
import com.velrorix.odigo.tools.Debug;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Interfaces;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class DB extends SQLiteOpenHelper {

	public DB(Context context) {
		// Database version 3; onCreate builds all eight tables, while onUpgrade only handles steps
		// from versions 1 and 2.
		super(context, "odi_db", null, 3);
	}

	/**
	 * Callback that receives the open database; access passes it the shared handle with an extra
	 * reference held for the duration of the call.
	 */
	public interface dbdb {
		void invoke(SQLiteDatabase db);
	}

	/**
	 * Shared handle, opened on the first access and closed by the idle check; null while closed.
	 */
	SQLiteDatabase dbopen=null;
	/**
	 * Uptime of the most recent call to access that carried work, compared against the clock by
	 * the idle check.
	 */
	long lastaccess=0;

	/**
	 * Cached mflags row: a bit set of flags plus the string stored in the trt column, keyed by did
	 * in the mflags map.
	 */
	static class MessageFlags {
		long flags;
		String trt;

		MessageFlags(long flags, String trt) {
			this.flags=flags;
			this.trt=trt;
		}
	}

	/**
	 * A null callback performs the idle check instead of running work. The first real call after
	 * the handle is closed reopens it and starts the check, which reposts itself until lastaccess
	 * is more than 7000 ms old. With locked true the callback runs in a transaction that is
	 * committed only if it returns normally. Any exception it throws is caught and reported via
	 * Debug.BR, and the transaction ends unmarked, so its changes roll back. The method is
	 * synchronized and reentrant, so a callback may call access again on the same thread.
	 */
	public final synchronized void access(boolean locked, dbdb a) {
		if (a==null) {
			// idle check: close the shared database after 7 seconds without use
			if (SystemClock.uptimeMillis()-lastaccess>7000) {
				dbopen.close();
				dbopen=null;
			} else {
				CallProxy.post(999, ()->{
					access(false, null);
				});
			}
			return;
		}
		if (dbopen==null) {
			dbopen=getWritableDatabase();
			CallProxy.post(999, ()->{
				access(false, null);
			});
		}
		lastaccess=SystemClock.uptimeMillis();
		SQLiteDatabase db=dbopen;
		// The extra reference keeps the handle usable during this call; the close below releases
		// only that reference.
		db.acquireReference();
		boolean success;
		try {
			if (locked)
				db.beginTransaction();
			a.invoke(db);
			// Without a transaction, success stays false, so setTransactionSuccessful is never
			// called on an unlocked handle.
			success=locked;
		} catch (Exception x) {
			Debug.BR();
			success=false;
		}
		if (db!=null) {
			if (success)
				db.setTransactionSuccessful();
			if (locked) db.endTransaction();
			db.close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creates all eight tables for a fresh install; the friends schema is generated from the
		// fields of Data.FriendDB.
		make_opts(db);
		make_pickups(db);
		make_friends(db);
		make_avatars(db);
		make_messages(db);
		make_unsent(db);
		make_comments(db);
		make_mflags(db);
	}

	private void make_opts(SQLiteDatabase db) {
		db.execSQL("create table opts ("+
				"id integer primary key autoincrement,"+
				"fid TEXT NOT NULL,"+
				"lng TEXT NOT NULL,"+
				"mylng TEXT NOT NULL,"+
				"opts integer NOT NULL"+
				");");
		db.execSQL("CREATE INDEX opt_byfid ON opts (fid);");
	}

	private void make_mflags(SQLiteDatabase db) {
		db.execSQL("create table mflags ("+
				"id integer primary key autoincrement,"+
				"fid TEXT NOT NULL,"+
				"did TEXT NOT NULL,"+
				"trt TEXT NOT NULL,"+
				"flags INTEGER NOT NULL"+
				");");
		db.execSQL("CREATE INDEX mf_byfid ON mflags (fid);");
		db.execSQL("CREATE INDEX mf_bydid ON mflags (did);");
	}

	private void make_pickups(SQLiteDatabase db) {
		// Uses if not exists, so running it when the table is already present does not fail.
		db.execSQL("create table if not exists pickups ("+
				"id integer primary key autoincrement,"+
				"did TEXT NOT NULL,"+
				"body TEXT NOT NULL"+
				");");
		db.execSQL("CREATE INDEX if not exists pickups_bydid ON pickups (did);");
	}

	private void make_friends(SQLiteDatabase db) {
		// Columns come from Bench.sqlCreateTableString over Data.FriendDB; the unique fid index
		// makes a second row for the same friend fail to insert.
		db.execSQL(Bench.sqlCreateTableString(TABLE_FRIENDS, Data.FriendDB.class));
		db.execSQL("CREATE UNIQUE INDEX f_byfid ON "+TABLE_FRIENDS+" (fid);");
	}

	private void make_avatars(SQLiteDatabase db) {
		db.execSQL("create table if not exists "+TABLE_AVATARS+" ("+
				"id integer primary key autoincrement,"+
				"did TEXT NOT NULL,"+
				"ref TEXT,"+
				"sd INTEGER,"+
				"body BLOB"+
				");");
		// Unique did index: when saveAvatar's insert hits this conflict, it deletes the old row
		// and retries.
		db.execSQL("CREATE UNIQUE INDEX a_bydid ON "+TABLE_AVATARS+" (did);");
	}

	private void make_messages(SQLiteDatabase db) {
		db.execSQL("create table "+TABLE_MESSAGES+" ("+
				"id integer primary key autoincrement,"+
				"fid TEXT NOT NULL,"+
				"mid TEXT NOT NULL,"+
				"options INTEGER NOT NULL,"+
				"date integer NOT NULL,"+
				"body BLOB"+
				");");
		db.execSQL("CREATE INDEX msgs_byfid ON "+TABLE_MESSAGES+" (fid);");
		// Unique mid index; saveMessages deletes any row with the same mid before inserting, so
		// re-saving a message replaces it.
		db.execSQL("CREATE UNIQUE INDEX msgs_bymid ON "+TABLE_MESSAGES+" (mid);");
	}

	private void make_comments(SQLiteDatabase db) {
		db.execSQL("create table "+TABLE_COMMENTS+" ("+
				"id integer primary key autoincrement,"+
				"sid TEXT NOT NULL,"+
				"mid TEXT NOT NULL,"+
				"login TEXT NOT NULL,"+
				"userid TEXT NOT NULL,"+
				"avajson TEXT NOT NULL,"+
				"options INTEGER NOT NULL,"+
				"date integer NOT NULL,"+
				"body BLOB,"+
				"from_id TEXT,"+
				"from_login TEXT,"+
				"from_text TEXT"+
				");");
		// Comments are looked up by story id (sid) in readComments and onDelStory, and are kept
		// unique per mid.
		db.execSQL("CREATE INDEX cmnts_byfid ON "+TABLE_COMMENTS+" (sid);");
		db.execSQL("CREATE UNIQUE INDEX cmnts_bymid ON "+TABLE_COMMENTS+" (mid);");
	}

	private void make_unsent(SQLiteDatabase db) {
		db.execSQL("create table unsent ("+
				"id integer primary key autoincrement,"+
				"fid TEXT NOT NULL,"+
				"mid TEXT NOT NULL,"+
				"t TEXT,"+
				"tm TEXT,"+
				"mt integer,"+
				"crt integer,"+
				"box TEXT"+
				");");
		db.execSQL("CREATE INDEX u_byfid ON unsent (fid);");
		db.execSQL("CREATE UNIQUE INDEX u_bymid ON unsent (mid);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each branch matches one exact old version, so an upgrade from 1 to 3 creates pickups,
		// friends and avatars but skips the version-2 branch. Upgrading from 2 drops friends
		// without recreating it; updateFriend recreates it through its no-such-table retry.
		if (oldVersion==1 && newVersion>1) {
			make_pickups(db);
			make_friends(db);
			make_avatars(db);
		}
		if (oldVersion==2 && newVersion>2) {
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_FRIENDS);
		}
	}

	/**
	 * Replaces the default downgrade handling with a no-op, so opening with a lower version leaves
	 * the schema as it is.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Friend options cache keyed by fid; null until opts loads it, and afterwards only cleared or
	 * edited, never reset to null.
	 */
	HashMap<String, Data.FriendOptions> options=null;

	/**
	 * Fills options from every opts row; for a repeated fid the last row wins. The map is only
	 * created when a row is read, so an empty or unreadable table leaves options null for opts to
	 * detect.
	 */
	private void loadopts() {
		access(false, db -> {
			Cursor cursor=db.query("opts", new String[] { "id, fid, opts, lng, mylng"}, null, null, null, null, null);
			if (cursor!=null && cursor.moveToFirst()) {
				String fid;
				do {
					long dbid=cursor.getInt(0);
					fid=cursor.getString(1);
					long opts=cursor.getInt(2);
					String lng=cursor.getString(3);
					String trlng=cursor.getString(4);
					if (options==null)
						options=new HashMap<>();
					options.put(fid, new Data.FriendOptions(dbid, opts, lng, trlng));
				} while (cursor.moveToNext());
			}
			if (cursor!=null)
				cursor.close();
		});
	}
	private void loadmflags() {
		// Reset first so that a failed or empty read leaves mflags null, which preparemflags takes
		// as the signal to drop the table.
		mflags=null;
		access(false, db -> {
			Cursor cursor=db.query("mflags", new String[] { "did", "flags", "trt"}, null, null, null, null, null);
			if (cursor!=null && cursor.moveToFirst()) {
				String did;
				do {
					did=cursor.getString(0);
					long flags=cursor.getInt(1);
					String trt=cursor.getString(2);
					if (mflags==null)
						mflags=new HashMap<>();
					mflags.put(did, new MessageFlags(flags, trt));
				} while (cursor.moveToNext());
			}
			if (cursor!=null)
				cursor.close();
		});
	}

	/**
	 * Clears both caches in place and empties all eight tables in one transaction. Each delete has
	 * its own catch, so a missing table neither stops the others nor rolls back deletes already
	 * made.
	 */
	public final void onKillLogin() {
		if (options!=null)
			options.clear();
		if (mflags!=null)
			mflags.clear();
		access(true, db -> {
			String[] tnames=new String[] { TABLE_OPTS, TABLE_MFLAGS, TABLE_PICKUPS, TABLE_FRIENDS,
			TABLE_AVATARS, TABLE_MESSAGES, TABLE_UNSENT, TABLE_COMMENTS};
			for (int i=0; i<tnames.length; i++) {
				final String tn=tnames[i];
				try {
					db.delete(tn, null, null);
				} catch (Exception x) {
				}
			}
		});
	}

	/**
	 * Removes the friend's options row by its stored row id. It then removes the friend's flags,
	 * friend row, messages and unsent rows by fid, guarding each step separately. Afterwards the
	 * flag cache is discarded and reloaded, because in memory it is keyed by did, not fid.
	 */
	public final void onDelFriend(Data.Friend f) {
		if (options!=null)
			options.remove(f.fid);
		access(true, db -> {
			try {
				if (f.options!=null && f.options.dbid>=0)
					db.delete(TABLE_OPTS, "id="+f.options.dbid, null);
			} catch (Exception x) {
			}
			try {
				db.delete(TABLE_MFLAGS, "fid=?", new String[] { f.fid });
			} catch (Exception x) {
			}
			try {
				db.delete(TABLE_FRIENDS, "fid=?", new String[] { f.fid });
			} catch (Exception x) {
			}
			try {
				db.delete(TABLE_MESSAGES, "fid=?", new String[] { f.fid });
			} catch (Exception x) {
			}
			try {
				db.delete(TABLE_UNSENT, "fid=?", new String[] { f.fid });
			} catch (Exception x) {
			}
		});
		mflags=null;
		preparemflags();
	}

	/**
	 * Updates the cache first, then writes through: a known row id means update, otherwise insert
	 * and keep the new id. A negative insert id, or a first-pass no-such-table error, creates the
	 * table and the loop tries once more; a second failure is ignored.
	 */
	public final void saveOptions(Data.Friend f) {
		if (f.options==null)
			return;
		if (options==null)
			options=new HashMap<>();
		options.put(f.fid, f.options);
		access(true, db -> {
			for (int loop=0; loop<2; loop++) {
				try {
					if (f.options.dbid>=0) {
						db.update(TABLE_OPTS, f.options.getCV(f.fid), "id="+f.options.dbid, null);
						return;
					} else {
						f.options.dbid=db.insert(TABLE_OPTS, null, f.options.getCV(f.fid));
						if (f.options.dbid >= 0) return;
						make_opts(db);
					}
				} catch (Exception x) {
					if (loop!=0) return;
					if (x.getMessage().contains(ERROR_S_NO_SUCH_TABLE))
						make_opts(db);
				}
			}
		});
	}

	private static final String TABLE_OPTS = "opts";
	private static final String TABLE_MFLAGS = "mflags";
	private static final String TABLE_FRIENDS = "friends";
	private static final String TABLE_AVATARS = "avatars";
	private static final String TABLE_MESSAGES = "messages";
	private static final String TABLE_PICKUPS = "pickups";
	private static final String TABLE_UNSENT = "unsent";
	private static final String TABLE_COMMENTS = "comments";

	private static final String ERROR_S_NO_SUCH_TABLE = "no such table";

	/**
	 * Loads the cache on first use. If loading produced nothing, the cache becomes an empty map so
	 * later calls skip loading, and the opts table is dropped; saveOptions then rebuilds it
	 * through its retry path. Returns null for a friend with no saved options.
	 */
	public final Data.FriendOptions opts(String fid) {
		if (options==null) {
			loadopts();
			if (options==null) {
				options=new HashMap<String, Data.FriendOptions>();
				access(true, db -> {
					db.execSQL("DROP TABLE IF EXISTS " + TABLE_OPTS);
				});
			}
		}
		return options.get(fid);
	}

	/**
	 * Per-message flag cache keyed by did, shared by the mflags accessors and decodeAndAddMessage.
	 */
	HashMap<String, MessageFlags> mflags=null;

	/**
	 * Same load-or-drop rule as opts: an empty or unreadable mflags table is dropped and the cache
	 * starts empty; mflags_trt recreates the table on its next write.
	 */
	private void preparemflags() {
		if (mflags==null) {
			loadmflags();
			if (mflags==null) {
				mflags=new HashMap<>();
				access(true, db -> {
					db.execSQL("DROP TABLE IF EXISTS " + TABLE_MFLAGS);
				});
			}
		}
	}

	/**
	 * True when any bit of fl is set for did; for example, stored flags 5 with fl 4 gives true,
	 * and with fl 2 gives false.
	 */
	public final boolean mflags(String did, long fl) {
		preparemflags();
		MessageFlags f=mflags.get(did);
		return (null!=f && 0!=(f.flags & fl));
	}

	public final String mflags_trt(String did, long fl) {
		preparemflags();
		MessageFlags ff = mflags.get(did);
		// Returns the stored string, passed through Bench.emptyNull, only when a bit of fl is set
		// for did; otherwise null.
		return (null!=ff && 0!=(fl & ff.flags)) ? Bench.emptyNull(ff.trt) : null;
	}

	/**
	 * Sets (onoff true) or clears the mask bits for did and stores trt with them; for example, old
	 * flags 3, mask 1 and onoff false give 2. Nothing is written when neither the flags nor trt
	 * change. The cache is updated before the database. The row is rewritten by deleting any row
	 * for did and inserting a new one, retrying once after creating a missing table.
	 */
	public final void mflags_trt(String fid, String did, long mask, boolean onoff, String trt) {
		preparemflags();
		MessageFlags ff=mflags.get(did);
		long oldFlags=(ff!=null)?ff.flags:0;
		long flags=onoff?(oldFlags | mask):(oldFlags & ~mask);
		if (flags==oldFlags && Bench.same(trt, null!=ff?ff.trt:null))
			return;
		if (ff!=null) {
			ff.flags=flags;
			ff.trt=trt;
		} else {
			mflags.put(did, new MessageFlags(flags, trt));
		}
		long finalFlags = flags;
		access(true, db -> {
			ContentValues cv=new ContentValues();
			cv.put("fid", fid);
			cv.put("did", did);
			cv.put("flags", finalFlags);
			// The trt column is NOT NULL; the value passes through Bench.notNull before it is
			// stored.
			cv.put("trt", Bench.notNull(trt));
			for (int i=0; i<2; i++) {
				try {
					db.delete(TABLE_MFLAGS, "did=?", new String[] { did });
					if (db.replace(TABLE_MFLAGS, null, cv)>=0) {
						return;
					}
					make_mflags(db);
				} catch (Exception x) {
					if (i!=0) break;
					if (x.getMessage().contains(ERROR_S_NO_SUCH_TABLE)) {
						make_mflags(db);
					}
				}
			}
		});
	}

	public final void addOfflinePickup(CommCore.ActualPickup p) {
		// Pickups marked fromDB are not inserted again, so a pickup read back from the table is
		// not stored twice.
		if (p.fromDB) return;
		access(true,db -> {
			ContentValues cv=new ContentValues();
			cv.put("did", p.did);
			cv.put("body", p.saveJson().toString());
			db.insert(TABLE_PICKUPS, null, cv);
		});
	}

	/**
	 * Stores a row whose body is an empty JSON object for did; readOfflinePickups hands it to its
	 * callback like any other row.
	 */
	public final void addOfflinePickupDel(String did) {
		access(true, db -> {
			ContentValues cv=new ContentValues();
			cv.put("did", did);
			cv.put("body", "{}");
			db.insert(TABLE_PICKUPS, null, cv);
		});
	}

	public final void delOfflinePickup(String did) {
		access(true, db -> {
			db.delete(TABLE_PICKUPS, "did=?", new String[] { did });
		});
	}

	/**
	 * Passes every stored (did, body) pair to r in table order. When tab is true, or the read or
	 * the callback throws, all pickups are deleted afterwards through a nested access call on the
	 * same thread.
	 */
	public final void readOfflinePickups(boolean tab, Interfaces.String2Result r) {
		access(false, db -> {
			boolean resettab=tab;
			Cursor cursor=null;
			try {
				cursor=db.query(TABLE_PICKUPS, new String[] { "did","body"}, null, null, null, null, null);
				if (cursor!=null && cursor.moveToFirst()) {
					do {
						r.rslt(cursor.getString(0), cursor.getString(1));
					} while (cursor.moveToNext());
				}
			} catch (Exception x) {
				resettab=true;
			}
			if (cursor!=null)
				cursor.close();
			if (resettab) {
				access(true, ddb -> {
					ddb.delete(TABLE_PICKUPS, null, null);
				});
			}
		});
	}

	/**
	 * Writes only the lastMessage column of the friend row with this row id; a missing table is
	 * created once and the update retried.
	 */
	public final void updateFriendLastMessage(long dbid, String lastMessage) {
		access(true, db -> {
			ContentValues cv=new ContentValues();
			cv.put("lastMessage", lastMessage);
			for (int i=0; i<2; i++) {
				try {
					db.update(TABLE_FRIENDS, cv, "id="+dbid, null);
					break;
				} catch (Exception x) {
					if (i!=0) break;
					if (x.getMessage().contains(ERROR_S_NO_SUCH_TABLE))
						make_friends(db);
				}
			}
		});
	}

	/**
	 * Inserts when the friend has no row id yet and keeps the new id; otherwise updates by id. On
	 * a first failure, a missing table is created, and a message containing code 2067 deletes rows
	 * with this fid. Any other error drops and recreates the table. A second failure is dropped
	 * silently.
	 */
	public final void updateFriend(Data.FriendDB f) {
		access(true, db -> {
			for (int i=0; i<2; i++) {
				try {
					if (f.dbid<0)
						f.dbid = db.insertOrThrow(TABLE_FRIENDS, null, Bench.genContentValues(f, Data.FriendDB.class));
					else
						db.update(TABLE_FRIENDS, Bench.genContentValues(f, Data.FriendDB.class), "id=" + f.dbid, null);
					break;
				} catch (Exception x) {
					if (i!=0) break;
					if (x.getMessage().contains(ERROR_S_NO_SUCH_TABLE))
						make_friends(db);
					else if (x.getMessage().contains("code 2067"))
						db.delete(TABLE_FRIENDS, "fid=?", new String[] { f.fid });
					else {
						db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRIENDS);
						make_friends(db);
					}
				}
			}
		});
	}

	public static interface FriendResult {
		void invoke(Data.Friend f);
	}

	/**
	 * Builds a Data.Friend for each friends row, using the column list generated from
	 * Data.FriendDB, attaches its cached options and passes it to r. A missing table makes the
	 * query throw, which access catches, so r is never called.
	 */
	public final void readFriends(FriendResult r) {
		access(false, db -> {
			Cursor cursor;
			cursor=db.query(TABLE_FRIENDS, Bench.genColumns(Data.FriendDB.class), null, null, null, null, null);
			if (cursor!=null && cursor.moveToFirst()) {
				do {
					Data.Friend f=new Data.Friend();
					Bench.loadFromDB(f, Data.FriendDB.class, cursor);
					f.options=App.db().opts(f.fid);
					r.invoke(f);
				} while (cursor.moveToNext());
			}
			if (cursor!=null)
				cursor.close();
		});
	}

	/**
	 * Named dbdb implementation so getAvatar can read the result field after access returns;
	 * avatarBody stays null when no row matches or the query fails.
	 */
	private static class AvatarLoader implements dbdb {
		String did;
		byte[] avatarBody=null;

		AvatarLoader(String did) {
			this.did=did;
		}

		@Override
		public void invoke(SQLiteDatabase db) {
			Cursor cursor=db.query(TABLE_AVATARS, new String[] { "body" }, "did=?", new String[] { did }, null, null, null);
			if (cursor!=null && cursor.moveToFirst()) {
				avatarBody = cursor.getBlob(0);
			}
			if (cursor!=null)
				cursor.close();
		}
	}

	public final byte[] getAvatar(String did) {
		AvatarLoader l=new AvatarLoader(did);
		access(false, l);
		return l.avatarBody;
	}

	public static interface ReadAvatar {
		void avatar(String did, String hash, long sorttime);
	}

	/**
	 * Reports did, ref and sd for every avatar without loading the image blobs.
	 */
	public final void readAvatars(ReadAvatar r) {
		access(false, db -> {
			Cursor cursor=db.query(TABLE_AVATARS, new String[] { "did", "ref","sd"}, null, null, null, null, null);
			if (cursor!=null && cursor.moveToFirst()) {
				do {
					r.avatar(cursor.getString(0), cursor.getString(1), cursor.getLong(2));
				} while (cursor.moveToNext());
			}
			if (cursor!=null)
				cursor.close();
		});
	}

	/**
	 * Relies on the unique did index: when the insert fails for any reason other than a missing
	 * table or column, the existing row for did is deleted and the insert retried once. A missing
	 * table is created; a missing column drops and recreates the table, discarding every stored
	 * avatar.
	 */
	public final void saveAvatar(String did, String hash, byte[] img, long sorttime) {
		access(true, db -> {
			for (int loop=0; loop<2; loop++) {
				try {
					ContentValues cv = new ContentValues();
					cv.put("did", did);
					cv.put("ref", hash);
					cv.put("sd", sorttime);
					cv.put("body", img);
					db.insertOrThrow(TABLE_AVATARS, null, cv);
					break;
				} catch (Exception x) {
					if (loop!=0) return;
					if (x.getMessage().contains(ERROR_S_NO_SUCH_TABLE))
						make_avatars(db);
					else if (x.getMessage().contains("has no column")) {
						db.execSQL("DROP TABLE IF EXISTS " + TABLE_AVATARS);
						make_avatars(db);
					} else {
						db.delete(TABLE_AVATARS, "did=?", new String[] { did });
					}

				}
			}
		});
	}

	/**
	 * Only a missing table is retried, and then the update matches nothing in the new empty table.
	 */
	public final void updateAvatarSort(String did, long st) {
		access(true, db -> {
			for (int loop=0; loop<2; loop++) {
				try {
					ContentValues cv = new ContentValues();
					cv.put("sd", st);
					db.update(TABLE_AVATARS, cv, "did=?", new String[] { did });
					break;
				} catch (Exception x) {
					if (loop!=0) return;
					if (x.getMessage().contains(ERROR_S_NO_SUCH_TABLE))
						make_avatars(db);
					else {
						return;
					}
				}
			}
		});
	}

	/**
	 * Reverses makeMessageOptions: the low 8 bits minus 100 give deliverst, and the higher bits
	 * choose how body is decoded. Media (2048) is read as a data stream. Button messages (4096)
	 * are UTF-8 text of the form header|message, split at the first bar. Plain incoming or system
	 * messages, and all story comments, are plain UTF-8. Anything else is decrypted with the
	 * sender's key, dropping text up to the first bar. Then the error flag is applied, a null
	 * message becomes empty, and any stored string for flag bit 1 is decoded.
	 */
	private static void decodeAndAddMessage(Data.ChatHub hub, Data.ChatMessage m, byte[] body, int options) {
		// Example: options 1382 gives 1382 & 255 = 102, so deliverst is 2; bits 256 and 1024 are
		// also set, meaning self and plain.
		int deliverst=(options & 255)-100;
		m.deliverst=(byte)deliverst;
		boolean self=0!=(options & 256);
		if (self)
			m.setSelf();
		m.system(0!=(options & 512));
		if (0!=(options & 2048)) {
			m.setMedia(Data.ChatMedia.load(m, new DataInputStream(new ByteArrayInputStream(body))));
		} else if (0!=(options & 4096)) {
			if (m.extra==null)
				m.extra=new Data.MessageExtra();
				m.message=new String(body, StandardCharsets.UTF_8);
				int i=m.message.indexOf('|');
				if (i>=0) {
					m.parseHeader(m.message.substring(0, i), null);
					m.message=m.message.substring(i+1);
				}
		} else if ((!self && 0!=(options & 1024)) || hub instanceof Data.Story) {
			try {
				m.message=new String(body, StandardCharsets.UTF_8);
			} catch (Exception x) {
				m.message="error";
			}
		} else {
			Data.Sender s=m.getSender();
			byte[] pk=(s!=null)?s.pk():null;
			m.uncrypt(pk, body);
			int i=m.message.indexOf('|');
			if (i>=0)
				m.message=m.message.substring(i+1);
		}
		if (0!=(options & 8192)) {
			m.errorSend();
		}
		if (m.message==null)
			m.message="";
		String trt=App.db().mflags_trt(m.docid, 1);
		if (null!=trt) {
			if (m.extra==null)
				m.extra=new Data.MessageExtra();
			m.extra.trid=-1;
			m.decodetr(trt);
		}
		hub.getCommon().add(m, false);
	}

	/**
	 * Pending write for one chat message. ready4save means the body is available. Stored messages
	 * (dbid > 0) are also marked saved, and button messages store src|message text. Other text
	 * needs a non-empty body, while media asks prepareSave, whose callback may later set
	 * ready4save and replace the body. upd bit 1 requests an options-only update of a saved row.
	 */
	public static class Message4Save {
		String fid;
		Data.ChatMessage m;
		byte[] body;
		int options;
		int upd;
		boolean ready4save=false;
		boolean saved=false;

		Message4Save(String friendid, Data.ChatMessage message, byte[] enbody, int updflags) {
			upd=updflags;
			fid=friendid;
			m=message;
			body=enbody;
			options=makeMessageOptions(m);
			if (message.dbid>0) {
				ready4save=true;
				saved=true;
			} else if (!message.hasMedia()) {
				if (message.extra!=null && message.extra.button!=null) {
					body=(message.extra.button.src.toString()+"|"+message.message).getBytes(StandardCharsets.UTF_8);
					ready4save=true;
				} else {
					ready4save=body!=null && body.length>0;
				}
			} else {
				ready4save=message.getMedia().prepareSave(b -> {
					ready4save=true;
					if (b!=null)
						body=b;
				});
			}
		}

		final void updateOptions() {
			options=makeMessageOptions(m);
		}

		/**
		 * Keeps an existing body and only fills a missing one; the update flags are ORed in.
		 * Always returns true.
		 */
		public final boolean update(byte[] b, int updflags) {
			if (body==null && b!=null)
				body=b;
			upd|=updflags;
			return true;
		}

		final boolean prepare()
		{
			return ready4save;
		}
	}

	/**
	 * Packs deliverst+100 into the low byte, so deliverst must stay within -100..155 to decode
	 * back unchanged. It then sets 256 for self, 512 for system, 1024 for system or plain, 2048
	 * for media, 4096 for a button and 8192 for a send error. Example: deliverst 2 on a plain self
	 * message gives 102|256|1024 = 1382.
	 */
	private static int makeMessageOptions(Data.ChatMessage m) {
		int options=(int)(m.deliverst+100);
		if (m.self())
			options|=256;
		if (m.system())
			options|=512;
		if (m.system() || m.plain())
			options|=1024;
		if (m.hasMedia())
			options|=2048;
		if (m.extra!=null && m.extra.button!=null)
			options|=4096;
		if (m.isErrorSend())
			options|=8192;
		return options;
	}

	/**
	 * Writes each ready entry in one transaction. Entries with a row id get an options-only update
	 * when upd bit 1 is set; new messages replace any row with the same mid and record the new row
	 * id. Saved entries are then removed from pending, so entries still waiting on media stay for
	 * the next call. A first-pass failure creates or rebuilds the table for a missing table or
	 * column, and the pass runs again.
	 */
	public final void saveMessages(ArrayList<Message4Save> pending) {
		access(true, db -> {
			for (int loop=0; loop<2; loop++) {
				try {
					int sz=pending.size();
					for (int i=0; i<sz; i++) {
						Message4Save pm=pending.get(i);
						if (pm.ready4save || pm.prepare()) {
							if (pm.saved && 0==(pm.upd & 1))
								continue;
							if (pm.m.dbid>=0) {
								ContentValues cv=new ContentValues();
								cv.put("options", pm.options);
								db.update(TABLE_MESSAGES, cv, "id="+pm.m.dbid, null);
								pm.saved=true;
								pm.upd&=~1;
							} else {
								db.delete(TABLE_MESSAGES, "mid=?", new String[] { pm.m.docid });
								ContentValues cv=new ContentValues();
								cv.put("fid", pm.fid);
								cv.put("mid", pm.m.docid);
								cv.put("body", pm.body);
								cv.put("date", pm.m.created);
								cv.put("options", pm.options);
								pm.m.dbid=db.insertOrThrow(TABLE_MESSAGES, null, cv);
								pm.saved=true;
								pm.upd=0;
							}
						}
					}
					// Walks backwards so removing an index does not shift entries not yet checked.
					for (int i=pending.size()-1; i>=0; i--) {
						Message4Save s=pending.get(i);
						if (s.saved)
							pending.remove(i);
					}
					break;
				} catch (Exception x) {
					if (loop!=0) return;
					if (x.getMessage().contains(ERROR_S_NO_SUCH_TABLE))
						make_messages(db);
					else if (x.getMessage().contains("has no column")) {
						db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
						make_messages(db);
					}
				}
			}
		});
	}

	/**
	 * Loads up to maxcnt of the newest rows for the friend dated at or before dateto, skipping
	 * message ids already in the friend's in-memory list. Skipped rows still count toward maxcnt,
	 * so fewer messages may be added even when older rows exist.
	 */
	public final void readMessages(Data.Friend f, long dateto, int maxcnt) {
		HashSet<String> dids=new HashSet<>();
		f.getCommon().forEach(m -> {
			dids.add(m.docid);
			return 1;
		});
		access(false, db -> {
			Cursor cursor=db.query(TABLE_MESSAGES, new String[] { "id", "mid","date", "body", "options"}, "fid=? and date <= ?", new String[] { f.fid, ""+dateto }, null, null, "date desc", ""+maxcnt);
			if (cursor!=null && cursor.moveToFirst()) {
				do {
					String did=cursor.getString(1);
					if (!dids.contains(did)) {
						long date=cursor.getLong(2);
						Data.ChatMessage m=new Data.ChatMessage(f, cursor.getLong(0), did);
						m.updateDate(date);
						decodeAndAddMessage(f, m, cursor.getBlob(3), cursor.getInt(4));
					}
				} while (cursor.moveToNext());
			}
			if (cursor!=null)
				cursor.close();
		});
	}

	public final void removeUnsent(String did) {
		access(true, db -> {
			db.delete(TABLE_UNSENT, "mid=?", new String[] { did });
		});
	}

	/**
	 * Appends each stored unsent message whose id is not already in the list, using a linear scan
	 * per row. A non-null box gives a file-type message when mt is 1, or a box-size message
	 * otherwise; a null box gives a text message with t and tm as its texts. A no-such-column
	 * error drops the table, and saveUnsent recreates it on its next missing-table retry.
	 */
	public final void readUnsent(ArrayList<CommCore.MessageBase> unsent) {
		access(false, db -> {
			Cursor cursor = null;
			try {
				cursor = db.query(TABLE_UNSENT, new String[]{"id, mid, fid, t, tm, mt, crt, box"}, null, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						String did = cursor.getString(1);
						boolean found = false;
						for (CommCore.MessageBase u : unsent) {
							if (u.id.equals(did)) {
								found = true;
								break;
							}
						}
						if (!found) {
							int msgType = cursor.getInt(5);
							String box=cursor.getString(7);
							CommCore.MessageBase m;
							if (null!=box) {
								if (msgType==1) {
									m=new CommCore.MessagePreFile(cursor.getLong(0), box);
								} else {
									m=new CommCore.MessageWithBoxSize(cursor.getLong(0), box);
								}
							} else {
								m=new CommCore.Message(cursor.getLong(0));
							}
							m.crtime = cursor.getLong(6);
							m.id = did;
							m.friendId = cursor.getString(2);
							if (m instanceof CommCore.Message) {
								((CommCore.Message)m).messageText = cursor.getString(3);
								((CommCore.Message)m).messageTextMy = cursor.getString(4);
							}
							m.msgType = msgType;
							unsent.add(m);
						}
					} while (cursor.moveToNext());
				}
				if (cursor != null)
					cursor.close();
			} catch (Exception x) {
				if (cursor != null)
					cursor.close();
				if (x.getMessage().contains("no such column")) {
					access(true, ddb -> {
						ddb.execSQL("DROP TABLE IF EXISTS " + TABLE_UNSENT);
					});
				}
			}
		});
	}

	/**
	 * Inserts only entries without a row id and stores each new id, so calling it again with the
	 * same list writes only new messages. Non-text messages store empty strings for t and tm; box
	 * is set only for the two box-carrying types.
	 */
	public final void saveUnsent(ArrayList<CommCore.MessageBase> unsent) {
		access(true, db -> {
			for (int loop=0; loop<2; loop++) {
				try {
					int cnt=unsent.size();
					for (int i=0; i<cnt; i++) {
						CommCore.MessageBase m=unsent.get(i);
						if (m.dbid>=0)
							continue;
						ContentValues cv=new ContentValues();
						cv.put("mid", m.id);
						cv.put("fid", m.friendId);
						if (m instanceof CommCore.Message) {
							cv.put("t", ((CommCore.Message)m).messageText);
							cv.put("tm", ((CommCore.Message)m).messageTextMy);
						} else {
							cv.put("t", "");
							cv.put("tm", "");
						}
						cv.put("mt",m.msgType);
						cv.put("crt",m.crtime);
						if (m instanceof CommCore.MessageWithBoxSize)
							cv.put("box", ((CommCore.MessageWithBoxSize)m).boxSize);
						else if (m instanceof CommCore.MessagePreFile)
							cv.put("box", ((CommCore.MessagePreFile)m).boxSize);
						m.dbid=db.insertOrThrow(TABLE_UNSENT, null, cv);
					}
					break;
				} catch (Exception x) {
					if (loop!=0) return;
					if (x.getMessage().contains(ERROR_S_NO_SUCH_TABLE))
						make_unsent(db);
					else if (x.getMessage().contains("has no column")) {
						db.execSQL("DROP TABLE IF EXISTS " + TABLE_UNSENT);
						make_unsent(db);
					}
				}
			}
		});
	}

	/**
	 * Removes one message id from comments, messages, unsent and the flags table, guarding each
	 * delete on its own.
	 */
	public void removeMessage(String did) {
		access(true, db -> {
			try {
				db.delete(TABLE_COMMENTS, "mid=?", new String[] { did });
			} catch (Exception xx) {
			}
			try {
				db.delete(TABLE_MESSAGES, "mid=?", new String[] { did });
			} catch (Exception xx) {
			}
			try {
				db.delete(TABLE_UNSENT, "mid=?", new String[] { did });
			} catch (Exception xx) {
			}
			try {
				db.delete(TABLE_MFLAGS, "did=?", new String[] { did });
			} catch (Exception xx) {
			}
		});

	}

	/**
	 * Deletes by friend id; comments are keyed by story id and are not touched here.
	 */
	public void removeMessages(String fid) {
		access(true, db -> {
			try {
				db.delete(TABLE_MESSAGES, "fid=?", new String[] { fid });
			} catch (Exception xx) {
			}
			try {
				db.delete(TABLE_UNSENT, "fid=?", new String[] { fid });
			} catch (Exception xx) {
			}
			try {
				db.delete(TABLE_MFLAGS, "fid=?", new String[] { fid });
			} catch (Exception xx) {
			}
		});
	}

	/**
	 * Mirrors readMessages for a story. The sender is rebuilt from the stored login, user id and
	 * avatar JSON unless the user id is empty, and a non-empty from_id restores the quoted
	 * message. After decoding, self comments get deliverst 3 and others show sender info.
	 */
	public final void readComments(Data.Story s, long dateto, int maxcnt) {
		HashSet<String> dids=new HashSet<>();
		s.getCommon().forEach(m -> {
			dids.add(m.docid);
			return 1;
		});
		access(false, db -> {
			Cursor cursor=db.query(TABLE_COMMENTS, new String[] { "id", "mid", "login", "userid", "avajson", "date", "body", "options", "from_id", "from_login", "from_text"}, "sid=? and date <= ?", new String[] { ""+s.id, ""+dateto }, null, null, "date desc", ""+maxcnt);
			if (cursor!=null && cursor.moveToFirst()) {
				do {
					String did=cursor.getString(1);
					if (!dids.contains(did)) {
						long date=cursor.getLong(5);
						String userid=cursor.getString(3);
						Data.Sender sender=Bench.isEmpty(userid)?null:s.senderBy(userid, cursor.getString(2), cursor.getString(4));
						Data.ChatMessage m=new Data.ChatMessage(sender, cursor.getLong(0), did);
						String fid=cursor.getString(8);
						if (!Bench.isEmpty(fid))
							m.setFrom(new Data.FromMessage(fid, cursor.getString(9), cursor.getString(10)));
						m.updateDate(date);
						decodeAndAddMessage(s, m, cursor.getBlob(6), cursor.getInt(7));
						if (m.self())
							m.deliverst=3;
						else
							m.showSenderInfo();
					}
				} while (cursor.moveToNext());
			}
			if (cursor!=null)
				cursor.close();
		});
	}

	/**
	 * Pending write for one story comment. On an existing row, upd bits choose what is written: 4
	 * the body and options, 1 options, 8 the date, 16 the quoted-from fields. The body is only
	 * built when bit 4 is set, from UTF-8 message text or through the media's prepareSave
	 * callback.
	 */
	public static class Comment4Save {
		String sid;
		Data.ChatMessage m;
		byte[] body;
		int options;
		int upd;
		boolean ready4save=false;
		boolean saved=false;

		Comment4Save(String storyid, Data.ChatMessage message, int updflags) {
			upd=updflags;
			sid=storyid;
			m=message;
			options=makeMessageOptions(m);
			if (message.dbid>0) {
				ready4save=true;
				saved=true;
			}
			if (0!=(updflags & 4))
				prepareBody();
		}

		private void prepareBody() {
			Data.ChatMedia media=m.getMedia();
			if (null==media) {
				body = m.message.getBytes(StandardCharsets.UTF_8);
				ready4save = true;
			} else
				ready4save=media.prepareSave(b->{
					ready4save=true;
					if (b!=null)
						body=b;
				});
		}

		/**
		 * Rebuilds the body whenever bit 4 is still pending, so media that was not ready before
		 * gets another prepareSave attempt.
		 */
		final boolean prepare()
		{
			if (0!=(upd & 4))
				prepareBody();
			return ready4save;
		}
	}

	/**
	 * Writes empty strings rather than nulls when there is no quoted message; readComments treats
	 * an empty from_id as having none.
	 */
	private static void putFrom(ContentValues cv, Data.ChatMessage m) {
		Data.FromMessage fm=m.getFrom();
		if (fm!=null) {
			cv.put("from_id", fm.id);
			cv.put("from_login", fm.name);
			cv.put("from_text", fm.message);
		} else {
			cv.put("from_id", "");
			cv.put("from_login", "");
			cv.put("from_text", "");
		}
	}

	/**
	 * Same flow as saveMessages, but an existing row is updated only in the columns chosen by upd,
	 * which is then cleared. For example, upd 12 writes options (12 & 5 = 4), the date and the
	 * body. New comments replace any row with the same mid and store the sender's login, user id
	 * and avatar JSON, or empty strings when there is no sender.
	 */
	public final void saveComments(ArrayList<Comment4Save> pending) {
		access(true, db -> {
			for (int loop=0; loop<2; loop++) {
				try {
					int sz=pending.size();
					for (int i=0; i<sz; i++) {
						Comment4Save pm=pending.get(i);
						if (pm.ready4save || pm.prepare()) {
							if (pm.saved && pm.upd==0)
								continue;
							if (pm.m.dbid>=0) {
								ContentValues cv = new ContentValues();
								if (0!=(pm.upd & 5))
									cv.put("options", pm.options);
								if (0!=(pm.upd & 8))
									cv.put("date", pm.m.created);
								if (0!=(pm.upd & 0x10))
									putFrom(cv, pm.m);
								if (0!=(pm.upd & 4))
									cv.put("body", pm.body);
								pm.upd=0;
								db.update(TABLE_COMMENTS, cv, "id=" + pm.m.dbid, null);
								pm.saved = true;
							} else {
								db.delete(TABLE_COMMENTS, "mid=?", new String[] { pm.m.docid });
								ContentValues cv = new ContentValues();
								cv.put("sid", pm.sid);
								cv.put("mid", pm.m.docid);
								Data.Sender s=pm.m.getSender();
								cv.put("login", (s!=null)?s.login():"");
								cv.put("userid", (s!=null)?s.userId():"");
								cv.put("avajson", (s!=null)?s.saveAva():"");
								cv.put("body", pm.body);
								cv.put("date", pm.m.created);
								cv.put("options", pm.options);
								putFrom(cv, pm.m);
								pm.m.dbid = db.insertOrThrow(TABLE_COMMENTS, null, cv);
								pm.saved = true;
							}
						}
					}
					for (int i=pending.size()-1; i>=0; i--) {
						Comment4Save s=pending.get(i);
						if (s.saved)
							pending.remove(i);
					}
					break;
				} catch (Exception x) {
					if (loop!=0) return;
					if (x.getMessage().contains(ERROR_S_NO_SUCH_TABLE)) {
						make_comments(db);
					} else if (x.getMessage().contains("has no column")) {
						db.execSQL("DROP TABLE IF EXISTS "+TABLE_COMMENTS);
						make_comments(db);
					}
				}
			}
		});
	}

	/**
	 * Deletes all comments for the story; messages and flags are not affected.
	 */
	public final void onDelStory(String sid) {
		access(true, db -> {
			db.delete(TABLE_COMMENTS, "sid=?", new String[] { sid });
		});
	}
}
