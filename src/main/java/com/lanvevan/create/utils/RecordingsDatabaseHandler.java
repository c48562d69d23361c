/*
 * Keeps the app's local SQLite store of recording metadata, plus small side tables for
 * announcements, in-app purchases, maintenance flags, categories, per-user sync state, replayed
 * server recordings, name/value preferences and subscriptions. The constructor opens a writable
 * database at once. SQLiteOpenHelper therefore runs onCreate for a fresh store, or the chained
 * onUpgrade steps for an older schema, before any other method can be called. All reads and writes
 * then go through the single recordingsDb handle, and most save methods look up a key first to
 * choose between update and insert. Dates are stored as text in one yyyy-MM-dd HH:mm:ss pattern
 * and parsed back with that same pattern, and DTOs are filled from cursors by column name.
 */
package com.lanvevan.create.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvevan.create.dto.Announcement;
import com.lanvevan.create.dto.Category;
import com.lanvevan.create.dto.InAppPurchase;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.RecordingVisibility;
import com.lanvevan.create.dto.ReplayFromServerExternalRec;
import com.lanvevan.create.dto.Subscription;
import com.lanvevan.create.dto.SyncWithServer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordingsDatabaseHandler extends SQLiteOpenHelper
{
	/*
	 * Database schema info
	 */
	private static final int DATABASE_VERSION = 12;
	/**
	 * SQLiteOpenHelper uses this name for the database file. Changing it would open a new, empty
	 * store and leave every existing row in the old file.
	 */
	private static final String RECORDINGS_DATABASE = "lanvevanCreateRecordingsDb";
	private static final String RECORDINGS_TABLE = "recordings";
	/**
	 * Primary key column name reused by every table. The migrations copy it across on each
	 * rebuild, so row ids stay the same and objects that hold an id keep pointing at the same row.
	 */
	public static final String ID = "_id";
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String DURATION = "duration";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String IS_PUBLISHED = "isPublished";
	public static final String UUID = "uuid";	
	public static final String SAVED_ON = "savedOn";
	/**
	 * Holds the ordinal of RecordingVisibility, not its name. See addRecording and
	 * getRecordingFromCursorRow for how the number is written and turned back into a constant.
	 */
	public static final String VISIBILITY = "visibility";
	public static final String PASSWORD = "password";	
	public static final String USER_ID = "userId";
	public static final String USER_FIRST_NAME = "userFirstName";
	public static final String USER_LAST_NAME = "userLastName";
	public static final String USER_EMAIL = "userEmail";
	/**
	 * Written from getIsSyncedWithServer as an int. Rows carried through the version 6 migration
	 * get 1 here.
	 */
	public static final String SYNCED_WITH_SERVER = "syncedWithServer";
	public static final String VERSION = "version";
	
	private static final String PLAYLISTS_TABLE = "playlists";
	public static final String PLAYLIST_UUID = "uuid";
	public static final String PLAYLIST_TITLE = "title";
	public static final String PLAYLIST_DESCRIPTION = "description";
	public static final String PLAYLIST_ITEMS_UUIDS = "items_uuids";
	public static final String PLAYLIST_IS_PUBLISHED = "isPublished";	
	public static final String PLAYLIST_CREATED_ON = "createOn";
	public static final String PLAYLIST_MODIFIED_ON = "modifiedOn";
	public static final String PLAYLIST_VISIBILITY = "visibility";
	public static final String PLAYLIST_CATEGORY_ID = "categoryId";
	public static final String PLAYLIST_USER_ID = "userId";
	public static final String PLAYLIST_USER_FIRST_NAME = "userFirstName";	
	public static final String PLAYLIST_USER_LAST_NAME = "userLastName";	
	public static final String PLAYLIST_ITEM_UUID_SEPARATOR = ",";
	
	/**
	 * Recordings column holding a category id. It is written from Category.getId(), or 0 when a
	 * recording has no category. When a row is read, it is matched against category_id_server, not
	 * against the categories _id.
	 */
	public static final String CATEGORY_ID = "categoryId";
	private static final String CATEGORIES_TABLE = "categories";	
	/**
	 * Holds Category.getId(). Category lookups, updates and existence checks key on this column
	 * rather than on the local _id.
	 */
	public static final String CATEGORY_ID_SERVER = "category_id_server";
	public static final String CATEGORY_NAME = "name";
	public static final String CATEGORY_SLUG = "slug";
	/**
	 * Stored as 1 or 0 from Category.getRemoved(). getAllCategories returns only rows with 0.
	 */
	public static final String CATEGORY_IS_REMOVED = "isRemoved";
	public static final String CATEGORY_CREATE_TIME = "createTime";
	public static final String CATEGORY_MODIFICATION_TIME = "modificationTime";
	public static final String CATEGORY_VERSION = "version";	
	
	/**
	 * Projection used by every full recording read. getRecordingFromCursorRow finds columns by
	 * name, so this array must contain every column that method reads, but the order of its
	 * entries does not matter.
	 */
	public static final String ALL_COLUMNS_RECORDINGS[] = new String[] { ID, TITLE, DESCRIPTION, DURATION, WIDTH, HEIGHT, IS_PUBLISHED, UUID, SAVED_ON, VISIBILITY, PASSWORD, CATEGORY_ID, USER_ID, USER_FIRST_NAME, USER_LAST_NAME, USER_EMAIL, SYNCED_WITH_SERVER };
	public static final String ALL_COLUMNS_PLAYLISTS[] = new String[] { ID, PLAYLIST_TITLE, PLAYLIST_DESCRIPTION, PLAYLIST_IS_PUBLISHED, PLAYLIST_UUID, PLAYLIST_ITEMS_UUIDS, PLAYLIST_CREATED_ON, PLAYLIST_MODIFIED_ON, PLAYLIST_VISIBILITY, PLAYLIST_CATEGORY_ID, PLAYLIST_USER_ID, PLAYLIST_USER_FIRST_NAME, PLAYLIST_USER_LAST_NAME };
	
	// tables for announcements, in app purchases, maintenance and categories - begin	
 	private static final String ANNOUNCEMENTS_TABLE = "announcements";		
 	public static final String ANNOUNCEMENT_TEXT = "announcementText";
 	public final String ALL_COLUMNS_ANNOUNCEMENTS[] = new String[] { ID, ANNOUNCEMENT_TEXT, VERSION };
 	
 	private static final String IN_APP_PURCHASES_TABLE = "in_app_purchases";
 	/**
 	 * Product key for purchase rows. saveInAppPurchase, the lookups and deleteInAppPurchaseByUser
 	 * all select by this column, some of them together with the user id.
 	 */
 	public static final String IN_APP_PRODUCT_SKU = "purchaseItem";
 	public static final String IS_PURCHASED = "isPurchased";
 	/**
 	 * Rows carried through the version 9 migration hold -1 here, so user-scoped lookups for a real
 	 * user id do not match them.
 	 */
 	public static final String PURCHASE_USER_ID = "userId";
 	public static final String ORDER_ID = "orderId";
 	public static final String TOKEN = "token";
 	public final String ALL_COLUMNS_IN_APP_PURCHASES[] = new String[] { ID, IN_APP_PRODUCT_SKU, IS_PURCHASED, PURCHASE_USER_ID, ORDER_ID, TOKEN };
 	
 	private static final String MAINTENANCE_TABLE = "maintenance";
 	public static final String MAINTENANCE_TASK = "maintenanceTask";
 	/**
 	 * Holds 1 for a done task and 0 otherwise. isMaintenanceTaskDone treats anything but 1 as not
 	 * done.
 	 */
 	public static final String MAINTENANCE_TASK_STATUS = "status";
 	
 	public final String ALL_COLUMNS_MAINTENANCE[] = new String[] { ID, MAINTENANCE_TASK, MAINTENANCE_TASK_STATUS };
 	
 	public final String ALL_COLUMNS_CATEGORY[] = new String[] { ID, CATEGORY_ID_SERVER, CATEGORY_NAME, CATEGORY_SLUG, CATEGORY_IS_REMOVED, CATEGORY_CREATE_TIME, CATEGORY_MODIFICATION_TIME, CATEGORY_VERSION };
 	// tables for announcements, in app purchases, maintenance and categories - end	
 	
 	// tables for a new version - syncwithserver - begin	
 	private static final String SYNC_WITH_SERVER_TABLE = "syncWithServer";		
 	/**
 	 * Key for the upsert in saveSyncWithServer. No unique constraint exists, so uniqueness depends
 	 * on every write going through that method.
 	 */
 	public static final String SYNC_WITH_SERVER_USER_ID = "user_id";
 	public static final String SYNC_WITH_SERVER_SYNC_STATUS = "sync_status";
 	public static final String SYNC_WITH_SERVER_LAST_SYNCED_ON = "last_synced_on";	 	
 	public final String ALL_COLUMNS_SYNC_WITH_SERVER[] = new String[] { ID, SYNC_WITH_SERVER_USER_ID, SYNC_WITH_SERVER_SYNC_STATUS, SYNC_WITH_SERVER_LAST_SYNCED_ON }; 	
 	// tables for a new version - syncwithserver - end	
 	
 	// tables for a new version - replayfromservergeneralexternalrecs  - begin	
 	private static final String REPLAY_FROM_SERVER_EXTERNAL_RECS_TABLE = "replayFromServerExternalRecs";		
 	public static final String REPLAY_FROM_SERVER_REC_UUID = "rec_uuid";
 	public static final String REPLAY_FROM_SERVER_REC_SERVER_ID = "rec_server_id";
 	public static final String REPLAY_FROM_SERVER_REC_SERVER_TITLE= "rec_server_title";
 	/**
 	 * isReplayFromServerExternalRecAlreadySynced compares this column with 3, and
 	 * getAllReplayFromServerExternalRecsBySyncStatus filters by whatever value it is given.
 	 */
 	public static final String REPLAY_FROM_SERVER_SYNC_STATUS = "sync_status";	 	
 	public final String ALL_COLUMNS_REPLAY_FROM_SERVER_EXTERNAL_RECS[] = new String[] { ID, REPLAY_FROM_SERVER_REC_UUID, REPLAY_FROM_SERVER_REC_SERVER_ID, REPLAY_FROM_SERVER_REC_SERVER_TITLE, REPLAY_FROM_SERVER_SYNC_STATUS };    	
 	// tables for a new version - replayfromservergeneralexternalrecs  - end
 	
 	// tables for a new version - preferences  - begin	
 	private static final String PREFERENCES_TABLE = "preferences";		
 	/**
 	 * Lookup key for savePreference and getPreference. Uniqueness rests on the upsert, not on a
 	 * constraint.
 	 */
 	public static final String PREFERENCE_NAME = "preferenceName";
 	public static final String PREFERENCE_VALUE = "preferenceValue";	
 	public final String ALL_COLUMNS_PREFERENCE[] = new String[] { ID, PREFERENCE_NAME, PREFERENCE_VALUE };    	
 	// tables for a new version - preferences  - end
 	
 	
 	// tables for a new version - subscriptions  - begin	
 	private static final String SUBSCRIPTIONS_TABLE = "subscriptions";		
 	/**
 	 * Key for the subscription upsert and for all three subscription readers.
 	 */
 	public static final String SUBSCRIPTION_USER_ID = "user_id";
 	public static final String SUBSCRIPTION_ACTIVE = "active";
 	/**
 	 * Text in the shared date pattern. It stays NULL when a subscription is inserted without an
 	 * expiry date.
 	 */
 	public static final String SUBSCRIPTION_EXPIRES_BY = "expires";
 	public static final String SUBSCRIPTION_PERIOD = "subscriptionPeriod";
 	public static final String SUBSCRIPTION_PAYMENT_PROCESSOR = "paymentProcessor";
 	public static final String SUBSCRIPTION_PAYMENT_PROCESSOR_ID = "paymentProcessorID";
 	public final String ALL_COLUMNS_SUBSCRIPTIONS[] = new String[] { ID, SUBSCRIPTION_USER_ID, SUBSCRIPTION_ACTIVE, SUBSCRIPTION_EXPIRES_BY, SUBSCRIPTION_PERIOD, SUBSCRIPTION_PAYMENT_PROCESSOR, SUBSCRIPTION_PAYMENT_PROCESSOR_ID };    	
 	// tables for a new version - subscriptions  - end
 	
 	
 	private final String TABLE_CREATE_RECORDINGS = "CREATE TABLE IF NOT EXISTS " + RECORDINGS_TABLE + "("
 			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
 			+ TITLE + " TEXT,"
 			+ DESCRIPTION + " TEXT,"
 			+ DURATION + " INTEGER,"
 			+ WIDTH + " INTEGER,"
 			+ HEIGHT + " INTEGER,"
 			+ IS_PUBLISHED + " INTEGER,"
 			+ UUID + " TEXT,"
 			+ SAVED_ON + " TEXT,"
 			+ VISIBILITY + " INTEGER,"
 			+ PASSWORD + " TEXT,"
 			+ CATEGORY_ID + " INTEGER,"
 			+ USER_ID + " INTEGER,"
 			+ USER_FIRST_NAME + " TEXT,"
 			+ USER_LAST_NAME + " TEXT,"
 			+ USER_EMAIL + " TEXT,"
 			+ SYNCED_WITH_SERVER + " INTEGER" + ")";
 	
 	/**
 	 * version is REAL, and getCurrentAnnouncement reads it back with getFloat.
 	 */
 	private final String TABLE_CREATE_ANNOUNCEMENTS = "CREATE TABLE IF NOT EXISTS " + ANNOUNCEMENTS_TABLE + "("
 			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
 			+ ANNOUNCEMENT_TEXT + " TEXT,"
 			+ VERSION + " REAL" + ")";
 	
 	/**
 	 * Current six-column layout. Stores upgraded from below version 9 reach it through
 	 * alterInAppPurchasesTableToIncludeNewColumns, which keeps the SKU and status of each old row.
 	 */
 	private final String TABLE_CREATE_IN_APP_PURCHASES = "CREATE TABLE IF NOT EXISTS " + IN_APP_PURCHASES_TABLE + "("
 			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
 			+ IN_APP_PRODUCT_SKU + " TEXT,"
 			+ IS_PURCHASED + " INTEGER,"
 			+ PURCHASE_USER_ID + " INTEGER,"
 			+ ORDER_ID + " TEXT,"
 			+ TOKEN + " TEXT" + ")";
 	
 	private final String TABLE_CREATE_MAINTENANCE = "CREATE TABLE IF NOT EXISTS " + MAINTENANCE_TABLE + "("
 			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
 			+ MAINTENANCE_TASK + " TEXT,"
 			+ MAINTENANCE_TASK_STATUS + " INTEGER" + ")";
 	
 	/**
 	 * category_id_server carries no UNIQUE constraint. Inserting the same server id twice
 	 * therefore leaves two rows.
 	 */
 	private final String TABLE_CREATE_CATEGORIES = "CREATE TABLE IF NOT EXISTS " + CATEGORIES_TABLE + "("
 			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
 			+ CATEGORY_ID_SERVER + " INTEGER ,"
 			+ CATEGORY_NAME + " TEXT,"
 			+ CATEGORY_SLUG + " TEXT,"
 			+ CATEGORY_IS_REMOVED + " INTEGER,"
 			+ CATEGORY_CREATE_TIME + " TEXT,"
 			+ CATEGORY_MODIFICATION_TIME + " TEXT,"
 			+ CATEGORY_VERSION + " INTEGER" + ")";
 	
 	/**
 	 * last_synced_on may be NULL. getSyncWithServerByUserId checks for that before parsing.
 	 */
 	private final String TABLE_CREATE_SYNC_WITH_SERVER = "CREATE TABLE IF NOT EXISTS " + SYNC_WITH_SERVER_TABLE + "("
 			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
 			+ SYNC_WITH_SERVER_USER_ID + " INTEGER ,"
 			+ SYNC_WITH_SERVER_SYNC_STATUS + " INTEGER,"
 			+ SYNC_WITH_SERVER_LAST_SYNCED_ON + " TEXT" + ")";
 	
 	/**
 	 * On upgrades from below version 8 this table is dropped and created again from this string,
 	 * so older rows do not survive.
 	 */
 	private final String TABLE_CREATE_REPLAY_FROM_SERVER_EXTERNAL_RECS = "CREATE TABLE IF NOT EXISTS " + REPLAY_FROM_SERVER_EXTERNAL_RECS_TABLE + "("
 			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
 			+ REPLAY_FROM_SERVER_REC_UUID + " TEXT ,"
 			+ REPLAY_FROM_SERVER_REC_SERVER_ID + " INTEGER ,"
 			+ REPLAY_FROM_SERVER_REC_SERVER_TITLE + " TEXT ,"
 			+ REPLAY_FROM_SERVER_SYNC_STATUS + " INTEGER" + ")"; 
 	
 	private final String TABLE_CREATE_PREFERENCES = "CREATE TABLE IF NOT EXISTS " + PREFERENCES_TABLE + "("
 			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
 			+ PREFERENCE_NAME + " TEXT,"
 			+ PREFERENCE_VALUE + " TEXT" + ")";
 	
 	/**
 	 * expires may stay NULL. getSubscriptionByUser parses it only when it holds text.
 	 */
 	private final String TABLE_CREATE_SUBSCRIPTIONS = "CREATE TABLE IF NOT EXISTS " + SUBSCRIPTIONS_TABLE + "("
 			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
 			+ SUBSCRIPTION_USER_ID + " INTEGER ,"
 			+ SUBSCRIPTION_ACTIVE + " INTEGER ,"
 			+ SUBSCRIPTION_EXPIRES_BY + " TEXT,"
 			+ SUBSCRIPTION_PERIOD + " TEXT,"
 			+ SUBSCRIPTION_PAYMENT_PROCESSOR + " TEXT,"
 			+ SUBSCRIPTION_PAYMENT_PROCESSOR_ID + " TEXT" + ")";
 	
 	private final String TABLE_CREATE_PLAYLISTS = "CREATE TABLE IF NOT EXISTS " + PLAYLISTS_TABLE + "("
 			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
 			+ PLAYLIST_TITLE + " TEXT,"
 			+ PLAYLIST_DESCRIPTION + " TEXT,"
 			+ PLAYLIST_IS_PUBLISHED + " INTEGER,"
 			+ PLAYLIST_UUID + " TEXT,"
 			+ PLAYLIST_ITEMS_UUIDS + " TEXT,"
 			+ PLAYLIST_CREATED_ON + " TEXT,"
 			+ PLAYLIST_MODIFIED_ON + " TEXT,"
 			+ PLAYLIST_VISIBILITY + " INTEGER,"
 			+ PLAYLIST_CATEGORY_ID + " INTEGER,"
 			+ PLAYLIST_USER_ID + " INTEGER,"
 			+ PLAYLIST_USER_FIRST_NAME + " TEXT,"
 			+ PLAYLIST_USER_LAST_NAME + " TEXT" + ")";
 	
 	/**
 	 * The one handle shared by every query and write in this class. openDatabase sets it, and
 	 * closeDatabase closes the database behind it without clearing the field.
 	 */
 	private SQLiteDatabase recordingsDb;
 	
	/**
	 * Opening happens right after super(), so any onCreate or onUpgrade work runs inside the
	 * constructor on the calling thread. A failure there surfaces from the constructor.
	 */
	public RecordingsDatabaseHandler(Context context) 
	{
		super(context, RECORDINGS_DATABASE, null, DATABASE_VERSION);
		
		openDatabase();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{		
		// All nine statements share one try. An SQLException from any of them skips every
		// statement after it and is only printed, so that install lacks the tables that were never
		// created.
		try
		{
			db.execSQL(TABLE_CREATE_RECORDINGS);	
			db.execSQL(TABLE_CREATE_ANNOUNCEMENTS);	
			db.execSQL(TABLE_CREATE_IN_APP_PURCHASES);
			db.execSQL(TABLE_CREATE_MAINTENANCE);
			db.execSQL(TABLE_CREATE_CATEGORIES);
			db.execSQL(TABLE_CREATE_SYNC_WITH_SERVER);
			db.execSQL(TABLE_CREATE_REPLAY_FROM_SERVER_EXTERNAL_RECS);
			db.execSQL(TABLE_CREATE_PREFERENCES);
			db.execSQL(TABLE_CREATE_SUBSCRIPTIONS);
		}
		catch (SQLException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The blocks are separate ifs, not else-ifs, so every step newer than the stored version runs
	 * in ascending order. For example, oldVersion 7 runs the <8, <9, <10, <11 and <12 blocks in
	 * turn. A new step has to be added at the end in the same style, or stores that skip a release
	 * would miss it.
	 */
	@Override
	public  void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// when upgrading from version 1, just drop the recordings table and recreate the tables
		if(oldVersion == 1)
		{
			// After the drop, onCreate builds every current table. The later blocks still run on
			// this path: their CREATE TABLE IF NOT EXISTS statements do nothing here, while the
			// drop-and-rebuild steps rebuild the freshly made, empty tables.
			db.execSQL("DROP TABLE IF EXISTS " + RECORDINGS_TABLE);
			onCreate(db);	
		}
		
		// when upgrading to version 3
		if(oldVersion < 3)
		{
			// Stores older than version 3 have no announcements table. IF NOT EXISTS makes this
			// harmless when one is already present.
			db.execSQL(TABLE_CREATE_ANNOUNCEMENTS);
		}
		
		// when upgrading to version 4
		if(oldVersion < 4)
		{
			db.execSQL(TABLE_CREATE_IN_APP_PURCHASES);
		}
		
		// when upgrading to version 5
		if(oldVersion < 5)
		{
			db.execSQL(TABLE_CREATE_MAINTENANCE);
		}
		
		// when upgrading to version 6
		if(oldVersion < 6)
		{
			// Rebuilds recordings before the categories and sync tables are created. Existing rows
			// are kept, and the new columns get defaults.
			alterRecordingsTableToIncludeNewColumns(db);
			db.execSQL(TABLE_CREATE_CATEGORIES);
			db.execSQL(TABLE_CREATE_SYNC_WITH_SERVER);
		}
		
		// when upgrading to version 7
		if(oldVersion < 7)
		{
		 	db.execSQL(TABLE_CREATE_REPLAY_FROM_SERVER_EXTERNAL_RECS);
		}
		
		// when upgrading to version 8
		if(oldVersion < 8)
		{
			// Dropping first discards the older layout and its rows. Without the drop, IF NOT
			// EXISTS would skip the CREATE below and the table would keep its old columns.
			db.execSQL("DROP TABLE IF EXISTS " + REPLAY_FROM_SERVER_EXTERNAL_RECS_TABLE);
			db.execSQL(TABLE_CREATE_REPLAY_FROM_SERVER_EXTERNAL_RECS);
		 	db.execSQL(TABLE_CREATE_PREFERENCES);
		}
		
		// when upgrading to version 9
		if(oldVersion < 9)
		{
			// The purchases table is rebuilt with the user, order and token columns before the
			// subscriptions table is added in the same step.
			alterInAppPurchasesTableToIncludeNewColumns(db);
			db.execSQL(TABLE_CREATE_SUBSCRIPTIONS);
		}
		
		// when upgrading to version 10
		if(oldVersion < 10)
		{
			// recreate categories table
			db.execSQL("DROP TABLE IF EXISTS " + CATEGORIES_TABLE);
			// The DROP just above it leaves categories empty. Rows come back only when categories
			// are saved again, and until then recordings resolve to a null category.
			db.execSQL(TABLE_CREATE_CATEGORIES);
		}
		
		// when upgrading to version 11
		if(oldVersion < 11)
		{
			// add 'password' column to the recordings table
			alterRecordingsTableToIncludeNewPasswordColumn(db);
		}
		
		// when upgrading to version 12
		if(oldVersion < 12)
		{
			// delete all existing announcements
			deleteExistingAnnouncements(db);
		}
	}
	
	/**
	 * Run by the version 12 step. It deletes every announcement row but keeps the table, so
	 * getCurrentAnnouncement returns null until a new announcement is saved.
	 */
	private void deleteExistingAnnouncements(SQLiteDatabase db)
	{
		String ALTER_TABLE_RECORDINGS_TO_ADD_PASSWORD_COLUMN_STRING = "DELETE FROM " + ANNOUNCEMENTS_TABLE;
		db.execSQL(ALTER_TABLE_RECORDINGS_TO_ADD_PASSWORD_COLUMN_STRING);

	}
	
	/**
	 * Brings a pre-version-6 recordings table to the version 6 layout. The ten old columns are
	 * copied into recordings_temp, recordings is dropped and recreated with the new layout, and
	 * the rows are copied back with defaults for the new columns. The order copy, drop, create,
	 * copy back is required, because dropping first would lose every row.
	 */
	private void alterRecordingsTableToIncludeNewColumns(SQLiteDatabase db)
	{
		String RECORDINGS_TEMP_TABLE = "recordings_temp";		
		String CREATE_TEMPORARY_RECORDINGS_TABLE = "CREATE TABLE IF NOT EXISTS " + RECORDINGS_TEMP_TABLE + "("
	 			+ ID + " INTEGER ,"
	 			+ TITLE + " TEXT,"
	 			+ DESCRIPTION + " TEXT,"
	 			+ DURATION + " INTEGER,"
	 			+ WIDTH + " INTEGER,"
	 			+ HEIGHT + " INTEGER,"
	 			+ IS_PUBLISHED + " INTEGER,"
	 			+ UUID + " TEXT,"
	 			+ SAVED_ON + " TEXT,"
	 			+ VISIBILITY + " INTEGER" + ")";
		// The temp table has no primary key or AUTOINCREMENT, so the _id values copied into it are
		// stored as plain integers and come back unchanged.
		db.execSQL(CREATE_TEMPORARY_RECORDINGS_TABLE);
		
		// Positional INSERT ... SELECT. It relies on the old recordings table having exactly these
		// ten columns under these names.
		String COPY_RECORDINGS_FROM_MAIN_TO_TMP_TABLE = "INSERT INTO " + RECORDINGS_TEMP_TABLE + " SELECT " + ID + "," + TITLE + "," + DESCRIPTION + "," + DURATION + "," + WIDTH + "," + HEIGHT + "," + IS_PUBLISHED + "," + UUID + "," + SAVED_ON + "," + VISIBILITY + " FROM " + RECORDINGS_TABLE;
		db.execSQL(COPY_RECORDINGS_FROM_MAIN_TO_TMP_TABLE);
		
		db.execSQL("DROP TABLE " + RECORDINGS_TABLE);
		
		// recordings schema of version 6, before the password column existed
		String TABLE_CREATE_RECORDINGS_FOR_V6 = "CREATE TABLE IF NOT EXISTS " + RECORDINGS_TABLE + "("
	 			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
	 			+ TITLE + " TEXT,"
	 			+ DESCRIPTION + " TEXT,"
	 			+ DURATION + " INTEGER,"
	 			+ WIDTH + " INTEGER,"
	 			+ HEIGHT + " INTEGER,"
	 			+ IS_PUBLISHED + " INTEGER,"
	 			+ UUID + " TEXT,"
	 			+ SAVED_ON + " TEXT,"
	 			+ VISIBILITY + " INTEGER,"
				+ CATEGORY_ID + " INTEGER,"
				+ USER_ID + " INTEGER,"
				+ USER_FIRST_NAME + " TEXT,"
				+ USER_LAST_NAME + " TEXT,"
				+ USER_EMAIL + " TEXT,"
	 			+ SYNCED_WITH_SERVER + " INTEGER" + ")";
		db.execSQL(TABLE_CREATE_RECORDINGS_FOR_V6);
		
		// The select list must line up with the column order of TABLE_CREATE_RECORDINGS_FOR_V6.
		// Java turns each null into the text null, which SQLite reads as a NULL literal. The name
		// and email columns therefore come out NULL, categoryId and userId get 0, and
		// syncedWithServer gets 1.
		String INSERT_FROM_TEMP = "INSERT INTO " + RECORDINGS_TABLE + " SELECT " 
						+ ID + ","
						+ TITLE + ","
						+ DESCRIPTION + ","
						+ DURATION + ","
						+ WIDTH + ","
						+ HEIGHT + ","
						+ IS_PUBLISHED + ","
						+ UUID + ","
						+ SAVED_ON + ","
						+ VISIBILITY + ","
						+ "0" + ","     // categoryId defaults to 0
						+ "0" + ","     // userId defaults to 0
						+ null + ","    // userFirstName defaults to null
						+ null + ","    // userLastName defaults to null
						+ null + ","    // userEmail defaults to null
						+ "1" 			// syncedWithServer defaults to 1
						+ " FROM "  + RECORDINGS_TEMP_TABLE;
		
		db.execSQL(INSERT_FROM_TEMP);
		
		// once done - remove the temp table
		db.execSQL("DROP TABLE " + RECORDINGS_TEMP_TABLE);		
	}
	
	
	/**
	 * Adds the password column with the same copy, drop, recreate and copy-back pattern. This time
	 * all sixteen version 6 columns are carried through a temp table, and recordings is recreated
	 * with the current schema.
	 */
	private void alterRecordingsTableToIncludeNewPasswordColumn(SQLiteDatabase db)
	{
		String RECORDINGS_TEMP_BEFORE_PASSWORD_TABLE = "recordings_temp_before_pwd";		
		String CREATE_TEMPORARY_RECORDINGS_TABLE_BEFORE_PASSWORD = "CREATE TABLE IF NOT EXISTS " + RECORDINGS_TEMP_BEFORE_PASSWORD_TABLE + "("
	 			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
	 			+ TITLE + " TEXT,"
	 			+ DESCRIPTION + " TEXT,"
	 			+ DURATION + " INTEGER,"
	 			+ WIDTH + " INTEGER,"
	 			+ HEIGHT + " INTEGER,"
	 			+ IS_PUBLISHED + " INTEGER,"
	 			+ UUID + " TEXT,"
	 			+ SAVED_ON + " TEXT,"
	 			+ VISIBILITY + " INTEGER,"
				+ CATEGORY_ID + " INTEGER,"
				+ USER_ID + " INTEGER,"
				+ USER_FIRST_NAME + " TEXT,"
				+ USER_LAST_NAME + " TEXT,"
				+ USER_EMAIL + " TEXT,"
	 			+ SYNCED_WITH_SERVER + " INTEGER" + ")";
		// The temp table keeps an AUTOINCREMENT primary key, and the explicit _id values copied
		// into it are preserved.
		db.execSQL(CREATE_TEMPORARY_RECORDINGS_TABLE_BEFORE_PASSWORD);
		
		String COPY_RECORDINGS_FROM_MAIN_TO_TMP_TABLE_BEFORE_PASSWORD = "INSERT INTO " + RECORDINGS_TEMP_BEFORE_PASSWORD_TABLE + " SELECT "  + ID + "," + TITLE + "," + DESCRIPTION + "," + DURATION + "," + WIDTH + "," + HEIGHT + "," + IS_PUBLISHED + "," + UUID + "," + SAVED_ON + "," + VISIBILITY + "," + CATEGORY_ID + "," + USER_ID + "," + USER_FIRST_NAME + "," + USER_LAST_NAME + "," + USER_EMAIL + "," + SYNCED_WITH_SERVER  + " FROM " + RECORDINGS_TABLE;
		db.execSQL(COPY_RECORDINGS_FROM_MAIN_TO_TMP_TABLE_BEFORE_PASSWORD);
		
		db.execSQL("DROP TABLE " + RECORDINGS_TABLE);
		
		// Uses the current schema, in which password sits between visibility and categoryId. If
		// that CREATE string changes, the positional select below has to change with it.
		db.execSQL(TABLE_CREATE_RECORDINGS);
		
		// The literal null at the password position leaves every migrated recording without a
		// password. All other columns keep their stored values.
		String INSERT_FROM_TEMP = "INSERT INTO " + RECORDINGS_TABLE + " SELECT " 
						+ ID + ","
						+ TITLE + ","
						+ DESCRIPTION + ","
						+ DURATION + ","
						+ WIDTH + ","
						+ HEIGHT + ","
						+ IS_PUBLISHED + ","
						+ UUID + ","
						+ SAVED_ON + ","
						+ VISIBILITY + ","
						+ null + ","
						+ CATEGORY_ID + ","
						+ USER_ID + ","
						+ USER_FIRST_NAME + ","
						+ USER_LAST_NAME + ","
						+ USER_EMAIL + ","
						+ SYNCED_WITH_SERVER
						+ " FROM "  + RECORDINGS_TEMP_BEFORE_PASSWORD_TABLE;
		
		db.execSQL(INSERT_FROM_TEMP);
		
		// once done - remove the temp table
		db.execSQL("DROP TABLE " + RECORDINGS_TEMP_BEFORE_PASSWORD_TABLE);		
	}
	
	/**
	 * Rebuilds in_app_purchases into the current six-column layout with the same temp-table
	 * pattern. Only the id, SKU and purchase status of each old row survive.
	 */
	private void alterInAppPurchasesTableToIncludeNewColumns(SQLiteDatabase db)
	{
		String IN_APP_PURCHASES_PS_TABLE = "in_app_purchases_temp";		
		String CREATE_TEMPORARY_RECORDINGS_TABLE = "CREATE TABLE IF NOT EXISTS " + IN_APP_PURCHASES_PS_TABLE + "("
	 			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
	 			+ IN_APP_PRODUCT_SKU + " TEXT,"
	 			+ IS_PURCHASED + " INTEGER" + ")";
		db.execSQL(CREATE_TEMPORARY_RECORDINGS_TABLE);
		
		// Positional copy of the three columns the pre-version-9 table had.
		String COPY_RECORDINGS_FROM_MAIN_TO_TMP_TABLE = "INSERT INTO " + IN_APP_PURCHASES_PS_TABLE + " SELECT " + ID + "," + IN_APP_PRODUCT_SKU + "," + IS_PURCHASED + " FROM " + IN_APP_PURCHASES_TABLE;
		db.execSQL(COPY_RECORDINGS_FROM_MAIN_TO_TMP_TABLE);
		
		db.execSQL("DROP TABLE " + IN_APP_PURCHASES_TABLE);
		// The current CREATE string is used here, so the positional insert below must match its
		// six-column order.
		db.execSQL(TABLE_CREATE_IN_APP_PURCHASES);
		// existing purchases get user id -1 and no order id or token
		String INSERT_FROM_TEMP = "INSERT INTO " + IN_APP_PURCHASES_TABLE + " SELECT " 
						+ ID + ","
						+ IN_APP_PRODUCT_SKU + ","
						+ IS_PURCHASED + ","
						+ "-1"  + ","
						+ null + ","
						+ null
						+ " FROM "  + IN_APP_PURCHASES_PS_TABLE;
		
		db.execSQL(INSERT_FROM_TEMP);
		
		// once done - remove the temp table
		db.execSQL("DROP TABLE " + IN_APP_PURCHASES_PS_TABLE);		
	}
	
	/**
	 * getWritableDatabase triggers onCreate or onUpgrade when needed and returns the handle that
	 * every other method uses. Call this again after closeDatabase before touching the database.
	 */
	public void openDatabase()
	{		
		recordingsDb = this.getWritableDatabase();
	}
	
	/**
	 * Same as the two-argument form with updateSaveDate true, so savedOn is always overwritten
	 * with the current time. A null id, or an id with no row, leads to an insert, and rec then
	 * carries the new row id. The same object is returned.
	 */
	public RecordingMeta saveRecording(RecordingMeta rec) 
	{	
		if((rec.getId() != null) && isRecordingExists(rec.getId()))
			updateRecording(rec, true);			
		else
			addRecording(rec, true);	
		
		return rec;
	}
	
	/**
	 * With updateSaveDate false, the savedOn already on rec is written instead of the current
	 * time. rec.getSavedOn() must then be non-null, because it is passed straight to the
	 * formatter.
	 */
	public RecordingMeta saveRecording(RecordingMeta rec, boolean updateSaveDate) 
	{	
		if((rec.getId() != null) && isRecordingExists(rec.getId()))
			updateRecording(rec, updateSaveDate);			
		else
			addRecording(rec, updateSaveDate);	
		
		return rec;
	}
	
	/**
	 * Writes every column except _id, then copies the id returned by insert back into rec. insert
	 * returns -1 when the row could not be written, and that -1 would then become the recording's
	 * id.
	 */
	private void addRecording(RecordingMeta rec, boolean updateSaveDate) 
	{
		ContentValues values = new ContentValues();
		values.put(TITLE, rec.getTitle());
		values.put(DESCRIPTION, rec.getDescription());
		values.put(DURATION, rec.getDuration());
		values.put(WIDTH, rec.getWidth());
		values.put(HEIGHT, rec.getHeight());
		values.put(IS_PUBLISHED, rec.getIsPublished());
		values.put(UUID, rec.getUuid());
		// Stores the enum ordinal. Reordering or inserting RecordingVisibility constants would
		// change the meaning of rows already on disk.
		values.put(VISIBILITY, rec.getVisibility().ordinal());
		values.put(PASSWORD, rec.getPassword());
		// A recording with no category stores 0. The Long id is narrowed with intValue, so ids
		// beyond Integer.MAX_VALUE wrap; for example, 2147483648 would be stored as -2147483648.
		if(rec.getCategory() != null)
			values.put(CATEGORY_ID, rec.getCategory().getId().intValue());
		else
			values.put(CATEGORY_ID, 0);
		values.put(USER_ID, rec.getUserId());
		values.put(USER_FIRST_NAME, rec.getUserFirstName());
		values.put(USER_LAST_NAME, rec.getUserLastName());
		values.put(USER_EMAIL, rec.getUserEmail());
		values.put(SYNCED_WITH_SERVER, rec.getIsSyncedWithServer());
		
		// A new SimpleDateFormat is built on every call. It uses the device's default time zone,
		// so the stored text is local wall-clock time with no zone. The zero-padded fields also
		// make the text sort in time order.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		Date date = new Date();
		if(!updateSaveDate)
			date = rec.getSavedOn();		
		values.put(SAVED_ON, dateFormat.format(date));	
		
		long newRecId = recordingsDb.insert(RECORDINGS_TABLE, null, values);
		// The long row id is cast to int to fit RecordingMeta's id.
		rec.setId((int) newRecId);
	}

	/**
	 * Writes the same full set of columns as addRecording, uuid included, and selects the row by
	 * _id.
	 */
	private void updateRecording(RecordingMeta rec, boolean updateSaveDate) 
	{
		ContentValues values = new ContentValues();
		values.put(TITLE, rec.getTitle());
		values.put(DESCRIPTION, rec.getDescription());
		values.put(DURATION, rec.getDuration());
		values.put(WIDTH, rec.getWidth());
		values.put(HEIGHT, rec.getHeight());
		values.put(IS_PUBLISHED, rec.getIsPublished());
		values.put(UUID, rec.getUuid());
		values.put(VISIBILITY, rec.getVisibility().ordinal());
		values.put(PASSWORD, rec.getPassword());
		if(rec.getCategory() != null)
			values.put(CATEGORY_ID, rec.getCategory().getId().intValue());
		else
			values.put(CATEGORY_ID, 0);
		values.put(USER_ID, rec.getUserId());
		values.put(USER_FIRST_NAME, rec.getUserFirstName());
		values.put(USER_LAST_NAME, rec.getUserLastName());
		values.put(USER_EMAIL, rec.getUserEmail());
		values.put(SYNCED_WITH_SERVER, rec.getIsSyncedWithServer());
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		Date date = new Date();
		if(!updateSaveDate)
			date = rec.getSavedOn();		
		values.put(SAVED_ON, dateFormat.format(date));	
		
		// If no row has this id, nothing changes. saveRecording avoids that case by checking
		// isRecordingExists first.
		recordingsDb.update(RECORDINGS_TABLE, values, ID + " = ?", new String[] { String.valueOf(rec.getId()) });
	}
	
	public void deleteRecording(RecordingMeta rec) 
	{
		// Deletes by _id. When rec has no matching row, nothing is deleted and no error is raised.
		recordingsDb.delete(RECORDINGS_TABLE, ID + " = ?", new String[] { String.valueOf(rec.getId()) });		
	}
	
	
	public void deleteRecordingByUuid(String uuid) 
	{
		// Every row carrying this uuid is deleted, not just the first one.
		recordingsDb.delete(RECORDINGS_TABLE, UUID + " = ?", new String[] { uuid });		
	}

	/* get all recordings, newest first */
	public List<RecordingMeta> getAllRecordings() 
	{
		// -1 means no category filter. SAVED_ON text is zero-padded from the year down to seconds,
		// so sorting it descending puts the latest save first.
		return getAllRecordings(-1, SAVED_ON);
	}
	
	/**
	 * categoryId -1 selects every category. sortBy is pasted into ORDER BY with DESC appended, so
	 * it has to be a column name or another ORDER BY expression, and the order is always
	 * descending.
	 */
	public List<RecordingMeta> getAllRecordings(int categoryId, String sortBy) 
	{
		List<RecordingMeta> recordingsList = new ArrayList<RecordingMeta>();
		Cursor cursor;
		
		if(categoryId == -1)
		{
			cursor = recordingsDb.query(RECORDINGS_TABLE, ALL_COLUMNS_RECORDINGS, null, null, null, null, sortBy + " DESC");
		}
		else
		{
			// The id is bound as text. SQLite converts it to a number when comparing with the
			// INTEGER column, so '5' matches 5.
			cursor = recordingsDb.query(RECORDINGS_TABLE, ALL_COLUMNS_RECORDINGS, CATEGORY_ID + " = ?", new String[] { Integer.toString(categoryId) }, null, null, sortBy + " DESC");
		}
		
		// Each row goes through getRecordingFromCursorRow, which runs one extra category query per
		// recording.
		while (cursor.moveToNext()) 
		{
			RecordingMeta rec = getRecordingFromCursorRow(cursor);
			recordingsList.add(rec);	
		}
		
		cursor.close();
		
		return recordingsList;
	}
	
	
	/* get all recordings of the given category (-1 for any) for the default user + the given user */
	public List<RecordingMeta> getAllRecordingsByUser(int categoryId, String sortBy, Integer userId) 
	{
		List<RecordingMeta> recordingsList = new ArrayList<RecordingMeta>();
		Cursor cursor;
		
		if(categoryId == -1)
		{
			// In these queries, userId 0 marks rows shared by everyone. A non-null userId returns
			// that user's rows together with the userId-0 rows. A null userId returns only the
			// userId-0 rows.
			if(userId != null)
				cursor = recordingsDb.query(RECORDINGS_TABLE, ALL_COLUMNS_RECORDINGS, USER_ID + " = ?" + " OR " + USER_ID + " = 0",  new String[] { Integer.toString(userId) }, null, null, sortBy + " DESC");
			else
				cursor = recordingsDb.query(RECORDINGS_TABLE, ALL_COLUMNS_RECORDINGS, USER_ID + " = 0", null, null, null, sortBy + " DESC");
		}
		else
		{
			// Example: categoryId 5 and userId 42 give WHERE categoryId = '5' AND (userId = '42'
			// OR userId = 0). The parentheses keep the OR inside the category filter, since AND
			// binds tighter than OR.
			if(userId != null)
				cursor = recordingsDb.query(RECORDINGS_TABLE, ALL_COLUMNS_RECORDINGS, CATEGORY_ID + " = ?" + " AND (" + USER_ID + " = ?" + " OR " + USER_ID + " = 0 )", new String[] { Integer.toString(categoryId), Integer.toString(userId) }, null, null, sortBy + " DESC");
			else
				cursor = recordingsDb.query(RECORDINGS_TABLE, ALL_COLUMNS_RECORDINGS, CATEGORY_ID + " = ?" + " AND " + USER_ID + " = 0", new String[] { Integer.toString(categoryId)}, null, null, sortBy + " DESC");
		}
		
		while (cursor.moveToNext()) 
		{
			RecordingMeta rec = getRecordingFromCursorRow(cursor);
			recordingsList.add(rec);	
		}
		
		cursor.close();
		
		return recordingsList;
	}
	
	/**
	 * No category filter, with the latest saves first.
	 */
	public List<RecordingMeta> getAllRecordingsByPublishStatus(int isPublished) 
	{
		return getAllRecordingsByPublishStatus(isPublished, -1, SAVED_ON);
	}
	
	/**
	 * isPublished is bound as text and compared with the INTEGER column, in the same way as the
	 * category id.
	 */
	public List<RecordingMeta> getAllRecordingsByPublishStatus(int isPublished, int categoryId, String sortBy) 
	{
		List<RecordingMeta> recordingsList = new ArrayList<RecordingMeta>();
		Cursor cursor;
		
		if(categoryId == -1)
			cursor = recordingsDb.query(RECORDINGS_TABLE, ALL_COLUMNS_RECORDINGS, IS_PUBLISHED + " = ?", new String[] { Integer.toString(isPublished) }, null, null, sortBy + " DESC");
		else
			cursor = recordingsDb.query(RECORDINGS_TABLE, ALL_COLUMNS_RECORDINGS, IS_PUBLISHED + " = ?" + " AND " + CATEGORY_ID + " = ?", new String[] { Integer.toString(isPublished), Integer.toString(categoryId)}, null, null, sortBy + " DESC");
		
		while (cursor.moveToNext()) 
		{
			RecordingMeta rec = getRecordingFromCursorRow(cursor);
			recordingsList.add(rec);	
		}
		
		cursor.close();
		
		return recordingsList;
	}
	
	
	/* Get all recordings with the given publish status and category (-1 for any) for the default user + the given user */
	public List<RecordingMeta> getAllRecordingsByPublishStatusByUser(int isPublished, int categoryId, String sortBy, Integer userId) 
	{
		List<RecordingMeta> recordingsList = new ArrayList<RecordingMeta>();
		Cursor cursor;
		
		if(categoryId == -1)
		{
			// Example: isPublished 3, categoryId -1 and userId 42 give WHERE isPublished = '3' AND
			// (userId = '42' OR userId = 0). The parentheses stop the userId-0 rows from bypassing
			// the publish filter.
			if(userId != null)
				cursor = recordingsDb.query(RECORDINGS_TABLE, ALL_COLUMNS_RECORDINGS, IS_PUBLISHED + " = ?" + " AND (" + USER_ID + " = ?" + " OR " + USER_ID + " = 0 )",  new String[] { Integer.toString(isPublished),  Integer.toString(userId) }, null, null, sortBy + " DESC");
			else
				cursor = recordingsDb.query(RECORDINGS_TABLE, ALL_COLUMNS_RECORDINGS, IS_PUBLISHED + " = ?" + " AND " + USER_ID + " = 0", new String[] { Integer.toString(isPublished)},  null, null, sortBy + " DESC");
		}
		else
		{
			// Three bound values in the order isPublished, categoryId, userId. They must match the
			// order of the question marks in the WHERE text.
			if(userId != null)
				cursor = recordingsDb.query(RECORDINGS_TABLE, ALL_COLUMNS_RECORDINGS, IS_PUBLISHED + " = ?" + " AND " +  CATEGORY_ID + " = ?" + " AND (" + USER_ID + " = ?" + " OR " + USER_ID + " = 0 )", new String[] { Integer.toString(isPublished), Integer.toString(categoryId), Integer.toString(userId) }, null, null, sortBy + " DESC");
			else
				cursor = recordingsDb.query(RECORDINGS_TABLE, ALL_COLUMNS_RECORDINGS, IS_PUBLISHED + " = ?" + " AND " +  CATEGORY_ID + " = ?" + " AND " + USER_ID + " = 0", new String[] { Integer.toString(isPublished), Integer.toString(categoryId)}, null, null, sortBy + " DESC");
		}
		
		while (cursor.moveToNext()) 
		{
			RecordingMeta rec = getRecordingFromCursorRow(cursor);
			recordingsList.add(rec);							
		}
		
		cursor.close();
		
		return recordingsList;
	}
	
	/**
	 * No ORDER BY is given, so rows come back in whatever order SQLite returns them.
	 */
	public List<RecordingMeta> getAllRecordingsBySyncStatus(int isSynced) 
	{
		List<RecordingMeta> recordingsList = new ArrayList<RecordingMeta>();
		
		Cursor cursor = recordingsDb.query(RECORDINGS_TABLE, ALL_COLUMNS_RECORDINGS, SYNCED_WITH_SERVER + " = ?", new String[] { Integer.toString(isSynced) }, null, null, null);
		
		while (cursor.moveToNext()) 
		{
			RecordingMeta rec = getRecordingFromCursorRow(cursor);
			recordingsList.add(rec);	
		}
		
		cursor.close();
		
		return recordingsList;
	}

	/**
	 * Only rows with isPublished 3 and exactly this userId are returned. Unlike the list methods
	 * above, rows with userId 0 are not added. userId must be non-null, because Integer.toString
	 * unboxes it.
	 */
	public List<String> getAllRecordingUuidsThatArePublishedByUser(Integer userId) 
	{
		List<String> recordingsUuidsList = new ArrayList<String>();
		
		Cursor cursor = recordingsDb.query(RECORDINGS_TABLE, new String[] { UUID }, IS_PUBLISHED + " = ?"+ " AND " + USER_ID + " = ?", new String[] {  Integer.toString(3), Integer.toString(userId) }, null, null, null);
		
		while (cursor.moveToNext()) 
		{
			recordingsUuidsList.add(cursor.getString(cursor.getColumnIndex(UUID)));
		}
		
		cursor.close();
		
		return recordingsUuidsList;
	}

	/**
	 * Matches isPublished 3 in the given category for any user. categoryId must be non-null for
	 * Integer.toString.
	 */
	public List<String> getAllRecordingUuidsThatArePublishedByCategory(Integer categoryId) 
	{
		List<String> recordingsUuidsList = new ArrayList<String>();
		
		Cursor cursor = recordingsDb.query(RECORDINGS_TABLE, new String[] { UUID }, IS_PUBLISHED + " = ?"+ " AND " + CATEGORY_ID + " = ?", new String[] {  Integer.toString(3), Integer.toString(categoryId) }, null, null, null);
		
		while (cursor.moveToNext()) 
		{
			recordingsUuidsList.add(cursor.getString(cursor.getColumnIndex(UUID)));
		}
		
		cursor.close();
		
		return recordingsUuidsList;
	}
	

	
	/**
	 * Returns null when no row has the id. The id must be non-null, because toString is called on
	 * it.
	 */
	public RecordingMeta getRecordingById(Integer id) 
	{
		Cursor cursor = recordingsDb.query(RECORDINGS_TABLE, ALL_COLUMNS_RECORDINGS, ID + " = ?", new String[] {id.toString()}, null, null, null);
		RecordingMeta rec = null;
		
			if(cursor.moveToFirst()) 
				rec = getRecordingFromCursorRow(cursor);
			
		cursor.close();
		
		return rec;
	}
	
	/**
	 * When several recordings share a title, only the first row returned is mapped.
	 */
	public RecordingMeta getRecordingByTitle(String title) 
	{
		Cursor cursor = recordingsDb.query(RECORDINGS_TABLE, ALL_COLUMNS_RECORDINGS, TITLE + " = ?", new String[] {title}, null, null, null);
		RecordingMeta rec = null;
		
			if(cursor.moveToFirst()) 
				rec = getRecordingFromCursorRow(cursor);
			
		cursor.close();
		
		return rec;
	}
	
	/**
	 * Takes the first row for the uuid, and returns null when there is none.
	 */
	public RecordingMeta getRecordingByUuid(String uuid) 
	{
		Cursor cursor = recordingsDb.query(RECORDINGS_TABLE, ALL_COLUMNS_RECORDINGS, UUID + " = ?", new String[] {uuid}, null, null, null);
		RecordingMeta rec = null;
		
			if(cursor.moveToFirst()) 
				rec = getRecordingFromCursorRow(cursor);
			
		cursor.close();
		
		return rec;
	}
	
	/**
	 * Matches uuid and owner exactly, so a userId-0 row is not returned for another user id.
	 */
	public RecordingMeta getRecordingByUuidByUser(String uuid, Integer userId) 
	{
		Cursor cursor = recordingsDb.query(RECORDINGS_TABLE, ALL_COLUMNS_RECORDINGS, UUID + " = ?" + " AND " + USER_ID + " = ?", new String[] {uuid, Integer.toString(userId)}, null, null, null);
		RecordingMeta rec = null;
		
			if(cursor.moveToFirst()) 
				rec = getRecordingFromCursorRow(cursor);
			
		cursor.close();
		
		return rec;
	}
	
	/**
	 * Projects only _id, since the row's existence is the only thing checked. The cursor is closed
	 * in both branches before returning.
	 */
	public boolean isRecordingExists(Integer id) 
	{
        Cursor cursor = recordingsDb.query(RECORDINGS_TABLE, new String[] { ID }, ID + " = ?", new String[] { Integer.toString(id) }, null, null, null);
           
        	boolean exists;
        	
            if (cursor.moveToFirst()) 
            {
            	cursor.close();
            	exists = true;
            } 
            else 
            {
            	cursor.close();
            	exists = false;
            }
            
        return exists;
    }
	
	
	/**
	 * True when at least one recording has this exact title.
	 */
	public boolean isRecordingExists(String title) 
	{
        Cursor cursor = recordingsDb.query(RECORDINGS_TABLE, new String[] { ID }, TITLE + " = ?", new String[] { title }, null, null, null);
           
        	boolean exists;
        	
            if (cursor.moveToFirst()) 
            {
            	cursor.close();
            	exists = true;
            } 
            else 
            {
            	cursor.close();
            	exists = false;
            }
            
        return exists;
    }

	
	/**
	 * Expects a cursor positioned on a row that holds every ALL_COLUMNS_RECORDINGS column, and
	 * looks each one up by name.
	 */
	private RecordingMeta getRecordingFromCursorRow(Cursor cursor) 
	{
		RecordingMeta rec = new RecordingMeta();
		rec.setId(cursor.getInt(cursor.getColumnIndex(ID)));
		rec.setTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
		rec.setDescription(cursor.getString(cursor.getColumnIndex(DESCRIPTION)));
		rec.setDuration(cursor.getLong(cursor.getColumnIndex(DURATION)));
		rec.setWidth(cursor.getInt(cursor.getColumnIndex(WIDTH)));
		rec.setHeight(cursor.getInt(cursor.getColumnIndex(HEIGHT)));
		// isPublished is read as a long and narrowed to int.
		rec.setIsPublished((int) cursor.getLong(cursor.getColumnIndex(IS_PUBLISHED)));
		rec.setUuid(cursor.getString(cursor.getColumnIndex(UUID)));
		// The stored number indexes RecordingVisibility.values(). An ordinal outside the enum's
		// range throws ArrayIndexOutOfBoundsException.
		rec.setVisibility(RecordingVisibility.values()[cursor.getInt(cursor.getColumnIndex(VISIBILITY))]);	
		rec.setPassword(cursor.getString(cursor.getColumnIndex(PASSWORD)));	
		// The row's categoryId is looked up against category_id_server. The value 0 written for
		// uncategorized recordings gives a null category unless a category with server id 0
		// exists.
		Category cat = getCategoryByItsServerId((long)cursor.getInt(cursor.getColumnIndex(CATEGORY_ID)));
		rec.setCategory(cat);	
		rec.setUserId(cursor.getInt(cursor.getColumnIndex(USER_ID)));
		rec.setUserFirstName(cursor.getString(cursor.getColumnIndex(USER_FIRST_NAME)));
		rec.setUserLastName(cursor.getString(cursor.getColumnIndex(USER_LAST_NAME)));
		rec.setUserEmail(cursor.getString(cursor.getColumnIndex(USER_EMAIL)));
		rec.setIsSyncedWithServer((int)cursor.getLong(cursor.getColumnIndex(SYNCED_WITH_SERVER)));
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 	
		// When parsing fails, the exception is printed and savedOn stays unset on the returned
		// object.
		try 
		{
			rec.setSavedOn(dateFormat.parse(cursor.getString(cursor.getColumnIndex(SAVED_ON))));
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}
		
		return rec;
	}
	
	/**
	 * Upsert keyed by the announcement's local id. A null id, or an id with no row, leads to an
	 * insert.
	 */
	public void saveAnnouncement(Announcement announcement) 
	{		
		if((announcement.getId() != null) && isAnnouncementExists(announcement.getId()))
			updateAnnouncement(announcement);
		else
			addAnnouncement(announcement);			
	}
	
	/**
	 * The generated row id is not copied back into the announcement object.
	 */
	private void addAnnouncement(Announcement announcement) 
	{
		ContentValues values = new ContentValues();
		values.put(ANNOUNCEMENT_TEXT, announcement.getAnnouncementText());
		values.put(VERSION, announcement.getVersion());
		
		recordingsDb.insert(ANNOUNCEMENTS_TABLE, null, values);
	}
	
	private void updateAnnouncement(Announcement announcement) 
	{
		ContentValues values = new ContentValues();
		values.put(ANNOUNCEMENT_TEXT, announcement.getAnnouncementText());
		values.put(VERSION, announcement.getVersion());
			
		recordingsDb.update(ANNOUNCEMENTS_TABLE, values, ID + " = ?", new String[] { String.valueOf(announcement.getId()) });		
	}
	
	/**
	 * No WHERE or ORDER BY is used, so the first row returned is taken. The result is null when
	 * the table is empty, for example right after the version 12 upgrade.
	 */
	public Announcement getCurrentAnnouncement() 
	{
		Cursor cursor = recordingsDb.query(ANNOUNCEMENTS_TABLE, ALL_COLUMNS_ANNOUNCEMENTS, null, null, null, null, null);
		Announcement announcement = null;
		
		if(cursor.moveToFirst())
		{
			announcement = new Announcement();
			announcement.setId(cursor.getInt(cursor.getColumnIndex(ID)));
			announcement.setAnnouncementText(cursor.getString(cursor.getColumnIndex(ANNOUNCEMENT_TEXT)));
			announcement.setVersion(cursor.getFloat(cursor.getColumnIndex(VERSION)));
		}	
			
		cursor.close();
		
		return announcement;
	}
	
	public boolean isAnnouncementExists(Integer id) 
	{
        // String.valueOf turns a null id into the text null, which matches no row, so the method
        // then returns false.
        Cursor cursor = recordingsDb.query(ANNOUNCEMENTS_TABLE, new String[] { ID }, ID + " = ?", new String[] { String.valueOf(id) }, null, null, null);
        
        boolean exists;
        
        if (cursor.moveToFirst()) 
        {
        	cursor.close();
        	exists = true;
        } 
        else 
        {
        	cursor.close();
        	exists = false;
        }
        
        return exists;
    }
	
	
	/**
	 * An update happens only when isInAppProductPurchased finds the first row for this SKU marked
	 * 1. In every other case, including a stored row with status 0, a new row is inserted.
	 */
	public void saveInAppPurchase(InAppPurchase inAppPurchase) 
	{		
		if(isInAppProductPurchased(inAppPurchase.getInAppProductSKU()))
			updateInAppPurchase(inAppPurchase);
		else
			addInAppPurchase(inAppPurchase);			
	}
	
	private void addInAppPurchase(InAppPurchase inAppPurchase) 
	{
		ContentValues values = new ContentValues();
		values.put(IN_APP_PRODUCT_SKU, inAppPurchase.getInAppProductSKU());
		values.put(IS_PURCHASED, inAppPurchase.getIsPurchased());
		values.put(PURCHASE_USER_ID, inAppPurchase.getUserId());
		values.put(ORDER_ID, inAppPurchase.getOrderId());
		values.put(TOKEN, inAppPurchase.getToken());
		
		recordingsDb.insert(IN_APP_PURCHASES_TABLE, null, values);
	}
	
	/**
	 * Selects by SKU alone. Every row with this SKU, whatever its user, receives these values,
	 * including the user id.
	 */
	private void updateInAppPurchase(InAppPurchase inAppPurchase) 
	{
		ContentValues values = new ContentValues();
		values.put(IN_APP_PRODUCT_SKU, inAppPurchase.getInAppProductSKU());
		values.put(IS_PURCHASED, inAppPurchase.getIsPurchased());
		values.put(PURCHASE_USER_ID, inAppPurchase.getUserId());
		values.put(ORDER_ID, inAppPurchase.getOrderId());
		values.put(TOKEN, inAppPurchase.getToken());
		
		recordingsDb.update(IN_APP_PURCHASES_TABLE, values, IN_APP_PRODUCT_SKU + " = ?", new String[] { inAppPurchase.getInAppProductSKU() });		
	}
	

	/**
	 * Checks only the first row for the SKU, whatever user it belongs to. Returns true only when
	 * that row's status is exactly 1, and false when no row exists.
	 */
	public boolean isInAppProductPurchased(String inAppProductSKU) 
	{
		boolean isPurchased = false;
		
        Cursor cursor = recordingsDb.query(IN_APP_PURCHASES_TABLE, new String[] { IS_PURCHASED }, IN_APP_PRODUCT_SKU + " = ?", new String[] { inAppProductSKU }, null, null, null);
        
        if (cursor.moveToFirst()) 
        {
        	if(cursor.getInt(cursor.getColumnIndex(IS_PURCHASED)) == 1)
        		isPurchased = true;
        } 
        
        cursor.close();
        
        return isPurchased;
    }
	
	
	/**
	 * Same check narrowed to one user. userId must be non-null, because toString is called on it.
	 */
	public boolean isInAppProductPurchasedByUser(String inAppProductSKU, Integer userId) 
	{
		boolean isPurchased = false;
		
        Cursor cursor = recordingsDb.query(IN_APP_PURCHASES_TABLE, new String[] { IS_PURCHASED }, IN_APP_PRODUCT_SKU + " = ?" + " AND " + PURCHASE_USER_ID + " = ?", new String[] { inAppProductSKU, userId.toString() }, null, null, null);
        
        if (cursor.moveToFirst()) 
        {
        	if(cursor.getInt(cursor.getColumnIndex(IS_PURCHASED)) == 1)
        		isPurchased = true;
        } 
        
        cursor.close();
        
        return isPurchased;
    }
	
	
	/**
	 * Returns null when the user has no row for the SKU. Otherwise the first matching row is
	 * mapped in full.
	 */
	public InAppPurchase getInappAppPurchaseByUser(String inAppProductSKU, Integer userId) 
	{
		InAppPurchase inAppPurchase = null;
		
		Cursor cursor = recordingsDb.query(IN_APP_PURCHASES_TABLE, ALL_COLUMNS_IN_APP_PURCHASES, IN_APP_PRODUCT_SKU + " = ?" + " AND " + PURCHASE_USER_ID + " = ?", new String[] { inAppProductSKU, userId.toString() }, null, null, null);
		
		if(cursor.moveToFirst())
		{
			inAppPurchase = new InAppPurchase();
			
			inAppPurchase.setId(cursor.getInt(cursor.getColumnIndex(ID)));
			inAppPurchase.setInAppProductSKU(cursor.getString(cursor.getColumnIndex(IN_APP_PRODUCT_SKU)));
			inAppPurchase.setIsPurchased(cursor.getInt(cursor.getColumnIndex(IS_PURCHASED)));
			inAppPurchase.setUserId(cursor.getInt(cursor.getColumnIndex(PURCHASE_USER_ID)));
			inAppPurchase.setOrderId(cursor.getString(cursor.getColumnIndex(ORDER_ID)));
			inAppPurchase.setToken(cursor.getString(cursor.getColumnIndex(TOKEN)));
		}	
		
		 cursor.close();
		 
		return inAppPurchase;
	}
	

	public void deleteInAppPurchaseByUser(String inAppProductSKU, Integer userId) 
	{
		// Deletes every row matching both the SKU and the user. Rows for other users stay.
		recordingsDb.delete(IN_APP_PURCHASES_TABLE, IN_APP_PRODUCT_SKU + " = ?" + " AND " + PURCHASE_USER_ID + " = ?", new String[] { inAppProductSKU, userId.toString() });
	}
	
	/**
	 * Looks at rows for the three listed product SKUs from any user. Only the first row returned
	 * is examined, and the result is true only when its status is 1.
	 */
	public boolean checkIfAnyUserHasAlreadyPurchasedAnySubscriptionOnThisDeviceAndIsActive() 
	{
		boolean isPurchased = false;
		
		Cursor cursor = recordingsDb.query(IN_APP_PURCHASES_TABLE, new String[] { IS_PURCHASED }, IN_APP_PRODUCT_SKU + " = ?" + " OR " + IN_APP_PRODUCT_SKU + " = ?" + " OR " + IN_APP_PRODUCT_SKU + " = ?", new String[] { "premium_monthly", "premium_yearly", "premium_yearly_offer" }, null, null, null);
		
		if (cursor.moveToFirst()) 
        {
        	if(cursor.getInt(cursor.getColumnIndex(IS_PURCHASED)) == 1)
        		isPurchased = true;
        } 
        
        cursor.close();
        
        return isPurchased;
	}
	
	
	/**
	 * Upsert keyed by task name. The first save inserts a row, and later saves update the status.
	 */
	public void saveMaintenanceTaskStatus(String task, boolean isDone) 
	{		
		if(isMaintenanceTaskExists(task))
			updateMaintenanceTaskStatus(task, isDone);
		else
			addMaintenanceTaskStatus(task, isDone);			
	}
	
	private void addMaintenanceTaskStatus(String task, boolean isDone) 
	{
		ContentValues values = new ContentValues();
		values.put(MAINTENANCE_TASK, task);
		// A boolean is stored as 1 or 0, matching what isMaintenanceTaskDone tests for.
		values.put(MAINTENANCE_TASK_STATUS, isDone ? 1 : 0);
		
		recordingsDb.insert(MAINTENANCE_TABLE, null, values);
	}
	
	private void updateMaintenanceTaskStatus(String task, boolean isDone) 
	{
		ContentValues values = new ContentValues();
		values.put(MAINTENANCE_TASK, task);
		values.put(MAINTENANCE_TASK_STATUS, isDone ? 1 : 0);
		
		recordingsDb.update(MAINTENANCE_TABLE, values, MAINTENANCE_TASK + " = ?", new String[] { task });		
	}
	

	/**
	 * A task that was never recorded reads as not done.
	 */
	public boolean isMaintenanceTaskDone(String task) 
	{
		boolean isDone = false;
		
        Cursor cursor = recordingsDb.query(MAINTENANCE_TABLE, new String[] { MAINTENANCE_TASK_STATUS }, MAINTENANCE_TASK + " = ?", new String[] { task }, null, null, null);
        
        if (cursor.moveToFirst()) 
        {
        	if(cursor.getInt(cursor.getColumnIndex(MAINTENANCE_TASK_STATUS)) == 1)
        		isDone = true;
        } 
        
        cursor.close();
        
        return isDone;
    }
	
	/**
	 * True when any row exists for the task name, whether it is done or not.
	 */
	public boolean isMaintenanceTaskExists(String task) 
	{
		boolean isexists = false;
		
        Cursor cursor = recordingsDb.query(MAINTENANCE_TABLE, new String[] { ID }, MAINTENANCE_TASK + " = ?", new String[] { task }, null, null, null);
        
        if (cursor.moveToFirst()) 
        	isexists = true;
        
        cursor.close();
        
        return isexists;
    }
	
	
	
	/**
	 * Always inserts, without calling isCateogryExists. Saving the same server id twice leaves two
	 * rows, and getCategoryByItsServerId then returns the last one its cursor yields.
	 */
	public void saveCategory(Category cat)
	{		
		addCategory(cat);					 
	}
	
	private void addCategory(Category cat) 
	{
		ContentValues values = new ContentValues();
		// Stores the Category id as the server id key that recordings refer to.
		values.put(CATEGORY_ID_SERVER, cat.getId());
		values.put(CATEGORY_NAME, cat.getName());
		values.put(CATEGORY_SLUG, cat.getSlug());			
		// Stores removed as 1 or 0.
		values.put(CATEGORY_IS_REMOVED, cat.getRemoved() ? 1 : 0);
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		// Both timestamps are formatted directly, so getCreateTime and getModificationTime must be
		// non-null.
		Date createdate = cat.getCreateTime();
		values.put(CATEGORY_CREATE_TIME, dateFormat.format(createdate));	
		
		Date modificationDate = cat.getModificationTime();
		values.put(CATEGORY_MODIFICATION_TIME, dateFormat.format(modificationDate));
		
		values.put(CATEGORY_VERSION, cat.getVersion());
		
		recordingsDb.insert(CATEGORIES_TABLE, null, values);
	}
	
	/**
	 * Selects by server id, so every row sharing that server id receives the new values.
	 */
	private void updateCategory(Category cat) 
	{
		ContentValues values = new ContentValues();
		values.put(CATEGORY_ID_SERVER, cat.getId());
		values.put(CATEGORY_NAME, cat.getName());
		values.put(CATEGORY_SLUG, cat.getSlug());			
		values.put(CATEGORY_IS_REMOVED, cat.getRemoved() ? 1 : 0);
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Date createdate = cat.getCreateTime();
		values.put(CATEGORY_CREATE_TIME, dateFormat.format(createdate));	
		
		Date modificationDate = cat.getModificationTime();
		values.put(CATEGORY_MODIFICATION_TIME, dateFormat.format(modificationDate));
		
		values.put(CATEGORY_VERSION, cat.getVersion());
		
		recordingsDb.update(CATEGORIES_TABLE, values, CATEGORY_ID_SERVER + " = ?", new String[] { cat.getId().toString() });		
	}
	

	/**
	 * The loop reassigns cat for each matching row, so the last row wins. The result is null when
	 * nothing matches. categoryServerId must be non-null.
	 */
	public Category getCategoryByItsServerId(Long categoryServerId) 
	{
		Category cat = null;
		
        Cursor cursor = recordingsDb.query(CATEGORIES_TABLE, ALL_COLUMNS_CATEGORY, CATEGORY_ID_SERVER + " = ?", new String[] { categoryServerId.toString()}, null, null, null);
                      
        while (cursor.moveToNext()) 
        {
        	cat = new Category();       	 
        	
        	cat.setId((long) cursor.getInt(cursor.getColumnIndex(CATEGORY_ID_SERVER)));
        	
        	cat.setName(cursor.getString(cursor.getColumnIndex(CATEGORY_NAME)));   
        	cat.setSlug(cursor.getString(cursor.getColumnIndex(CATEGORY_SLUG))); 
        	
        	// Only 1 maps to true. Any other stored value reads as not removed.
        	cat.setRemoved(cursor.getInt(cursor.getColumnIndex(CATEGORY_IS_REMOVED)) == 1 ? true : false);         	
        	
        	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");                          
    		// Both parses share one try. If the creation time fails to parse, the modification
    		// time is left unset too.
    		try 
    		{
    			cat.setCreateTime(dateFormat.parse(cursor.getString(cursor.getColumnIndex(CATEGORY_CREATE_TIME))));
    			cat.setModificationTime(dateFormat.parse(cursor.getString(cursor.getColumnIndex(CATEGORY_MODIFICATION_TIME))));
    		} 
    		catch (ParseException e) 
    		{
    			e.printStackTrace();
    		}
    		
    		cat.setVersion(cursor.getInt(cursor.getColumnIndex(CATEGORY_VERSION)));         	        	           	 
        } 
        
        cursor.close();
        
        return cat;
	}
	
	
	/**
	 * Returns only categories whose isRemoved is 0, in whatever order SQLite yields them. The
	 * result is an empty list when none match.
	 */
	public List<Category> getAllCategories() 
	{
		List<Category> catList = new ArrayList<Category>();
		
        Cursor cursor = recordingsDb.query(CATEGORIES_TABLE, ALL_COLUMNS_CATEGORY, CATEGORY_IS_REMOVED + " = ?", new String[] { "0" }, null, null, null);
        
        while (cursor.moveToNext()) 
        {
        	Category cat = new Category();       	 
        	
        	cat.setId((long) cursor.getInt(cursor.getColumnIndex(CATEGORY_ID_SERVER)));
        	
        	cat.setName(cursor.getString(cursor.getColumnIndex(CATEGORY_NAME)));   
        	cat.setSlug(cursor.getString(cursor.getColumnIndex(CATEGORY_SLUG)));
        	
        	cat.setRemoved(cursor.getInt(cursor.getColumnIndex(CATEGORY_IS_REMOVED)) == 1 ? true : false);       	
        	
        	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");                             
    		try 
    		{
    			cat.setCreateTime(dateFormat.parse(cursor.getString(cursor.getColumnIndex(CATEGORY_CREATE_TIME))));
    			cat.setModificationTime(dateFormat.parse(cursor.getString(cursor.getColumnIndex(CATEGORY_MODIFICATION_TIME))));
    		} 
    		catch (ParseException e) 
    		{
    			e.printStackTrace();
    		}
    		
    		cat.setVersion(cursor.getInt(cursor.getColumnIndex(CATEGORY_VERSION)));
    		
    		catList.add(cat);
        }
        
        cursor.close();
        
        return catList;
	}
	
	
	/**
	 * Checks by server id, so it reports a duplicate that saveCategory would otherwise insert.
	 */
	public boolean isCateogryExists(Category cat) 
	{
		boolean isexists = false;
		
        Cursor cursor = recordingsDb.query(CATEGORIES_TABLE, new String[] { ID }, CATEGORY_ID_SERVER + " = ?", new String[] { cat.getId().toString() }, null, null, null);
        
        if (cursor.moveToFirst()) 
        	isexists = true;
        
        cursor.close();
        
        return isexists;
    }
	
	/**
	 * Deletes every category row. Recordings keep their categoryId values and resolve to a null
	 * category until matching categories are saved again.
	 */
	public void clearAllCategories()
	{
		recordingsDb.delete(CATEGORIES_TABLE, null,null);
	}	
	
	public void saveSyncWithServer(SyncWithServer syncWithServer)
	{		
		// The existence test reads the full row through getSyncWithServerByUserId, so getUserId
		// must be non-null.
		if(getSyncWithServerByUserId(syncWithServer.getUserId()) !=  null)
			updateSyncWithServer(syncWithServer);
		else
			addSyncWithServer(syncWithServer);					 
	}
	
	/**
	 * Inserts the user id and sync status, with the date added only when present.
	 */
	private void addSyncWithServer(SyncWithServer syncWithServer) 
	{
		ContentValues values = new ContentValues();
		values.put(SYNC_WITH_SERVER_USER_ID, syncWithServer.getUserId());
		values.put(SYNC_WITH_SERVER_SYNC_STATUS, syncWithServer.getSyncStatus());		
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Date date = new Date();
		date = syncWithServer.getLastSyncedOn();
		
		// without a date the column is left null
		if(date != null)
			values.put(SYNC_WITH_SERVER_LAST_SYNCED_ON, dateFormat.format(date));	
		
		recordingsDb.insert(SYNC_WITH_SERVER_TABLE, null, values);
	}
	
	/**
	 * Updates every row with this user id, and leaves the stored last-synced text untouched when
	 * the object has no date.
	 */
	private void updateSyncWithServer(SyncWithServer syncWithServer) 
	{
		ContentValues values = new ContentValues();
		values.put(SYNC_WITH_SERVER_USER_ID, syncWithServer.getUserId());
		values.put(SYNC_WITH_SERVER_SYNC_STATUS, syncWithServer.getSyncStatus());	
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Date date = new Date();
		date = syncWithServer.getLastSyncedOn();
		
		// without a date the column is left unchanged
		if(date != null)
			values.put(SYNC_WITH_SERVER_LAST_SYNCED_ON, dateFormat.format(date));	
		
		recordingsDb.update(SYNC_WITH_SERVER_TABLE, values, SYNC_WITH_SERVER_USER_ID + " = ?", new String[] { syncWithServer.getUserId().toString() });		
	}
	

	/**
	 * The loop keeps the last matching row. The result is null when the user has no row.
	 */
	public SyncWithServer getSyncWithServerByUserId(Integer userId) 
	{
		SyncWithServer syncWithServer = null;
		
        Cursor cursor = recordingsDb.query(SYNC_WITH_SERVER_TABLE, ALL_COLUMNS_SYNC_WITH_SERVER, SYNC_WITH_SERVER_USER_ID + " = ?", new String[] { userId.toString()}, null, null, null);
                      
        while (cursor.moveToNext()) 
        {
        	syncWithServer = new SyncWithServer();       	 
        	
        	syncWithServer.setId(cursor.getInt(cursor.getColumnIndex(ID)));
        	
        	syncWithServer.setUserId(cursor.getInt(cursor.getColumnIndex(SYNC_WITH_SERVER_USER_ID)));
        	
        	syncWithServer.setSyncStatus(cursor.getInt(cursor.getColumnIndex(SYNC_WITH_SERVER_SYNC_STATUS)));
        	
        	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        	try 
        	{
        		String lastSyncdOnString = cursor.getString(cursor.getColumnIndex(SYNC_WITH_SERVER_LAST_SYNCED_ON));
        		// NULL text leaves lastSyncedOn unset instead of sending null to the parser.
        		if(lastSyncdOnString != null)
        			syncWithServer.setLastSyncedOn(dateFormat.parse(lastSyncdOnString));
    		} 
    		catch (ParseException e) 
    		{
    			e.printStackTrace();
    		}
        }
        
        cursor.close();
        
        return syncWithServer;
	}
	
	
	/* -------------------------------------------------------------------------------------------  ReplayFromServerExternalRec Table Actions - begin - -------------------------------------------------------------------------------------------   */	
	public void saveReplayFromServerExternalRec(ReplayFromServerExternalRec replayFromServerExternalRec)
	{		
		// Upsert keyed by recording uuid. The existence check runs before either write.
		if(isExistsReplayFromServerExternalRec(replayFromServerExternalRec.getRecUuid()))
			updateReplayFromServerExternalRec(replayFromServerExternalRec);
		else
			addReplayFromServerExternalRec(replayFromServerExternalRec);					 
	}
	
	/**
	 * The generated row id is not written back to the object.
	 */
	private void addReplayFromServerExternalRec(ReplayFromServerExternalRec replayFromServerExternalRec) 
	{
		ContentValues values = new ContentValues();
		values.put(REPLAY_FROM_SERVER_REC_UUID, replayFromServerExternalRec.getRecUuid());
		values.put(REPLAY_FROM_SERVER_REC_SERVER_ID, replayFromServerExternalRec.getRecServerId());
		values.put(REPLAY_FROM_SERVER_REC_SERVER_TITLE, replayFromServerExternalRec.getRecServerTitle());
		values.put(REPLAY_FROM_SERVER_SYNC_STATUS, replayFromServerExternalRec.getSyncStatus());			
		
		recordingsDb.insert(REPLAY_FROM_SERVER_EXTERNAL_RECS_TABLE, null, values);
	}
	
	/**
	 * Selects by uuid, so every row sharing it receives the new server id, title and status.
	 */
	private void updateReplayFromServerExternalRec(ReplayFromServerExternalRec replayFromServerExternalRec) 
	{
		ContentValues values = new ContentValues();
		values.put(REPLAY_FROM_SERVER_REC_UUID, replayFromServerExternalRec.getRecUuid());
		values.put(REPLAY_FROM_SERVER_REC_SERVER_ID, replayFromServerExternalRec.getRecServerId());
		values.put(REPLAY_FROM_SERVER_REC_SERVER_TITLE, replayFromServerExternalRec.getRecServerTitle());
		values.put(REPLAY_FROM_SERVER_SYNC_STATUS, replayFromServerExternalRec.getSyncStatus());	
				
		recordingsDb.update(REPLAY_FROM_SERVER_EXTERNAL_RECS_TABLE, values, REPLAY_FROM_SERVER_REC_UUID + " = ?", new String[] { replayFromServerExternalRec.getRecUuid().toString() });		
	}
	
	public ReplayFromServerExternalRec getReplayFromServerExternalRecByUuid(String recUuuid) 
	{
		ReplayFromServerExternalRec replayFromServerExternalRec = null;
		
		Cursor cursor = recordingsDb.query(REPLAY_FROM_SERVER_EXTERNAL_RECS_TABLE, ALL_COLUMNS_REPLAY_FROM_SERVER_EXTERNAL_RECS, REPLAY_FROM_SERVER_REC_UUID + " = ?", new String[] { recUuuid }, null, null, null);
		
		// if several rows share the uuid, the first one is taken
		if(cursor.moveToFirst())
		{
			replayFromServerExternalRec = new ReplayFromServerExternalRec();
			
			replayFromServerExternalRec.setId(cursor.getInt(cursor.getColumnIndex(ID)));
			replayFromServerExternalRec.setRecUuid(cursor.getString(cursor.getColumnIndex(REPLAY_FROM_SERVER_REC_UUID)));
			// The server id is read as a long, matching the INTEGER column.
			replayFromServerExternalRec.setRecServerId(cursor.getLong(cursor.getColumnIndex(REPLAY_FROM_SERVER_REC_SERVER_ID)));
			replayFromServerExternalRec.setRecServerTitle(cursor.getString(cursor.getColumnIndex(REPLAY_FROM_SERVER_REC_SERVER_TITLE)));
			replayFromServerExternalRec.setSyncStatus(cursor.getInt(cursor.getColumnIndex(REPLAY_FROM_SERVER_SYNC_STATUS)));
		}	
		
		cursor.close();

		return replayFromServerExternalRec;
	}
	
	/**
	 * Returns every row with the given status, in no set order. The result is an empty list when
	 * none match.
	 */
	public List<ReplayFromServerExternalRec> getAllReplayFromServerExternalRecsBySyncStatus(int isSynced) 
	{
		List<ReplayFromServerExternalRec> replayFromServerExtRecsList = new ArrayList<ReplayFromServerExternalRec>();
		
		Cursor cursor = recordingsDb.query(REPLAY_FROM_SERVER_EXTERNAL_RECS_TABLE, ALL_COLUMNS_REPLAY_FROM_SERVER_EXTERNAL_RECS, REPLAY_FROM_SERVER_SYNC_STATUS + " = ?", new String[] { Integer.toString(isSynced) }, null, null, null);
		
		while (cursor.moveToNext()) 
		{
			ReplayFromServerExternalRec replayFromServerExternalRec = new ReplayFromServerExternalRec();
			
			replayFromServerExternalRec.setId(cursor.getInt(cursor.getColumnIndex(ID)));
			replayFromServerExternalRec.setRecUuid(cursor.getString(cursor.getColumnIndex(REPLAY_FROM_SERVER_REC_UUID)));
			replayFromServerExternalRec.setRecServerId(cursor.getLong(cursor.getColumnIndex(REPLAY_FROM_SERVER_REC_SERVER_ID)));
			replayFromServerExternalRec.setRecServerTitle(cursor.getString(cursor.getColumnIndex(REPLAY_FROM_SERVER_REC_SERVER_TITLE)));
			replayFromServerExternalRec.setSyncStatus(cursor.getInt(cursor.getColumnIndex(REPLAY_FROM_SERVER_SYNC_STATUS)));	
				
			replayFromServerExtRecsList.add(replayFromServerExternalRec);				
		}
			
		cursor.close();
		
		return replayFromServerExtRecsList;
	}
	
	/**
	 * True when at least one row has this uuid. Only the existence of the row is used from the
	 * cursor.
	 */
	public boolean isExistsReplayFromServerExternalRec(String recUuuid)
	{
		boolean isExists = false;
		
		Cursor cursor = recordingsDb.query(REPLAY_FROM_SERVER_EXTERNAL_RECS_TABLE, ALL_COLUMNS_REPLAY_FROM_SERVER_EXTERNAL_RECS, REPLAY_FROM_SERVER_REC_UUID + " = ?", new String[] { recUuuid }, null, null, null);				
		
		if(cursor.moveToFirst())
			isExists = true;
		
		cursor.close();

		return isExists;
	}
	
	
	/**
	 * True only when the first row for the uuid has sync_status 3. No row, or any other status,
	 * gives false.
	 */
	public boolean isReplayFromServerExternalRecAlreadySynced(String recUuuid)
	{
		boolean isExists = false;
		
		Cursor cursor = recordingsDb.query(REPLAY_FROM_SERVER_EXTERNAL_RECS_TABLE, ALL_COLUMNS_REPLAY_FROM_SERVER_EXTERNAL_RECS, REPLAY_FROM_SERVER_REC_UUID + " = ?", new String[] { recUuuid }, null, null, null);				
		
		if(cursor.moveToFirst())
		{
			if(cursor.getInt(cursor.getColumnIndex(REPLAY_FROM_SERVER_SYNC_STATUS)) == 3)
				isExists = true;
			else
				isExists = false;			
		}
		
		cursor.close();

		return isExists;
	}
	/* -------------------------------------------------------------------------------------------  ReplayFromServerExternalRec Table Actions - end - -------------------------------------------------------------------------------------------   */	
	
	
	public void savePreference(String preferenceName, String preferenceValue)
	{		
		// Upsert keyed by preference name. The existence check runs before either write.
		if(isPreferenceExists(preferenceName))
			updatePreference(preferenceName, preferenceValue);
		else
			addPreference(preferenceName, preferenceValue);					 
	}
	
	private void addPreference(String preferenceName, String preferenceValue) 
	{
		ContentValues values = new ContentValues();
		values.put(PREFERENCE_NAME, preferenceName);
		values.put(PREFERENCE_VALUE, preferenceValue);	
				
		recordingsDb.insert(PREFERENCES_TABLE, null, values);
	}
	
	private void updatePreference(String preferenceName, String preferenceValue) 
	{
		ContentValues values = new ContentValues();
		values.put(PREFERENCE_NAME, preferenceName);
		values.put(PREFERENCE_VALUE, preferenceValue);	
		
		// Rewrites the value on every row with this name.
		recordingsDb.update(PREFERENCES_TABLE, values, PREFERENCE_NAME + " = ?", new String[] { preferenceName });		
	}
	

	/**
	 * Returns null both when the name has no row and when the stored value is NULL. Use
	 * isPreferenceExists to tell these cases apart.
	 */
	public String getPreference(String preferenceName) 
	{
		String preferenceValue = null;
		
        Cursor cursor = recordingsDb.query(PREFERENCES_TABLE, new String[] { PREFERENCE_VALUE }, PREFERENCE_NAME + " = ?", new String[] { preferenceName }, null, null, null);
                      
        if (cursor.moveToFirst()) 
        {        	 
        	preferenceValue = cursor.getString(cursor.getColumnIndex(PREFERENCE_VALUE));
        	
        } 
        
        cursor.close();
        
        return preferenceValue;
	}
	
	
	/**
	 * Projects only _id, since only the row's existence matters.
	 */
	public boolean isPreferenceExists(String preferenceName) 
	{
		boolean isexists = false;
		
        Cursor cursor = recordingsDb.query(PREFERENCES_TABLE, new String[] { ID }, PREFERENCE_NAME + " = ?", new String[] { preferenceName }, null, null, null);
        
        if (cursor.moveToFirst()) 
        	isexists = true;
        
        cursor.close();
        
        return isexists;
    }
	
	/**
	 * Upsert keyed by user id, through isSubscriptionExistsForUser, so getUserId must be non-null.
	 */
	public void saveSubscription(Subscription subscription)
	{		
		if(isSubscriptionExistsForUser(subscription))
			updateSubscription(subscription);
		else
			addSubscription(subscription);					 
	}
	
	private void addSubscription(Subscription subscription) 
	{
		ContentValues values = new ContentValues();
		values.put(SUBSCRIPTION_USER_ID, subscription.getUserId());
		// active is stored as 1 or 0, matching the == 1 checks in the readers.
		values.put(SUBSCRIPTION_ACTIVE, subscription.getActive() ? 1 : 0);		
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// With no expiry date, the key is left out of the values, so the new row stores NULL.
		Date date = subscription.getExpiresBy();
		if(date != null)
			values.put(SUBSCRIPTION_EXPIRES_BY, dateFormat.format(date));	
		
		values.put(SUBSCRIPTION_PERIOD, subscription.getSubscriptionPeriod());		
		values.put(SUBSCRIPTION_PAYMENT_PROCESSOR, subscription.getPaymentProcessor());
		values.put(SUBSCRIPTION_PAYMENT_PROCESSOR_ID, subscription.getPaymentProcessorID());
		
		recordingsDb.insert(SUBSCRIPTIONS_TABLE, null, values);
	}
	
	private void updateSubscription(Subscription subscription) 
	{
		ContentValues values = new ContentValues();
		values.put(SUBSCRIPTION_USER_ID, subscription.getUserId());
		values.put(SUBSCRIPTION_ACTIVE, subscription.getActive() ? 1 : 0);		
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = subscription.getExpiresBy();
		// With no expiry date, the key is left out of the values, so the stored expiry text stays
		// as it was.
		if(date != null)
			values.put(SUBSCRIPTION_EXPIRES_BY, dateFormat.format(date));
		
		values.put(SUBSCRIPTION_PERIOD, subscription.getSubscriptionPeriod());		
		values.put(SUBSCRIPTION_PAYMENT_PROCESSOR, subscription.getPaymentProcessor());
		values.put(SUBSCRIPTION_PAYMENT_PROCESSOR_ID, subscription.getPaymentProcessorID());
					
		// Updates every row with this user id.
		recordingsDb.update(SUBSCRIPTIONS_TABLE, values, SUBSCRIPTION_USER_ID + " = ?", new String[] { subscription.getUserId().toString() });		
	}
	
	/**
	 * Reads the first row for the user. It is true only when active is 1, and false when the user
	 * has no row.
	 */
	public boolean isSubscriptionActiveForUser(Integer userId) 
	{
		boolean isActive = false;
		
        Cursor cursor = recordingsDb.query(SUBSCRIPTIONS_TABLE, new String[] { SUBSCRIPTION_ACTIVE }, SUBSCRIPTION_USER_ID + " = ?", new String[] { userId.toString()}, null, null, null);
                      
        if (cursor.moveToFirst()) 
        {
    		if(cursor.getInt(cursor.getColumnIndex(SUBSCRIPTION_ACTIVE)) == 1)
    			isActive = true;   
        } 
        
        cursor.close();
        
        return isActive;
	}
	
	
	/**
	 * True when any subscription row exists for the object's user id.
	 */
	public boolean isSubscriptionExistsForUser(Subscription subscription) 
	{
		boolean exists = false;
		
        Cursor cursor = recordingsDb.query(SUBSCRIPTIONS_TABLE, new String[] { ID }, SUBSCRIPTION_USER_ID + " = ?", new String[] { subscription.getUserId().toString()}, null, null, null);
                      
        if (cursor.moveToFirst()) 
        	exists = true;        
        
        cursor.close();
        
        return exists;
	}
	

	/**
	 * Returns null when the user has no row. Otherwise the first row is mapped, with expiresBy
	 * left unset when the column is NULL or fails to parse.
	 */
	public Subscription getSubscriptionByUser(Integer userId) 
	{
		Subscription subscription = null;
		
        Cursor cursor = recordingsDb.query(SUBSCRIPTIONS_TABLE, ALL_COLUMNS_SUBSCRIPTIONS, SUBSCRIPTION_USER_ID + " = ?", new String[] { userId.toString()}, null, null, null);
                      
        if (cursor.moveToFirst()) 
        {
        	subscription = new Subscription();
        	
        	subscription.setUserId(cursor.getInt(cursor.getColumnIndex(SUBSCRIPTION_USER_ID)));
        	subscription.setActive(cursor.getInt(cursor.getColumnIndex(SUBSCRIPTION_ACTIVE)) == 1 ? true : false);
        	        	
        	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        	try 
        	{
        		String dateString = cursor.getString(cursor.getColumnIndex(SUBSCRIPTION_EXPIRES_BY));
        		if(dateString != null)
        			subscription.setExpiresBy(dateFormat.parse(dateString));
    		} 
    		catch (ParseException e) 
    		{
    			e.printStackTrace();
    		}
        	        	
        	subscription.setSubscriptionPeriod(cursor.getString(cursor.getColumnIndex(SUBSCRIPTION_PERIOD)));
        	subscription.setPaymentProcessor(cursor.getString(cursor.getColumnIndex(SUBSCRIPTION_PAYMENT_PROCESSOR)));
        	subscription.setPaymentProcessorID(cursor.getString(cursor.getColumnIndex(SUBSCRIPTION_PAYMENT_PROCESSOR_ID)));
        }
        
        cursor.close();
        
        return subscription;
	}
	
	
	/**
	 * False when the handle was never set. Otherwise it reports whether that handle is still open,
	 * which it no longer is after closeDatabase.
	 */
	public boolean isDatabaseOpen()
	{
		boolean isOpen = false;
		
		if(recordingsDb != null)
			isOpen = recordingsDb.isOpen();
			
		return isOpen; 
	}
	
	/**
	 * SQLiteOpenHelper.close shuts the open database, but recordingsDb still points at it. Call
	 * openDatabase before using any other method again.
	 */
	public void closeDatabase()
	{
		close();
	}
}
