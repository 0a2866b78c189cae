/*
 * Creates and migrates a local SQLite database of shop, beacon, action, notification history,
 * event and news tables. A fresh install runs every updateDbVersionN step in order inside one
 * transaction. An existing database older than DB_VERSION runs only the steps above its stored
 * version. Later steps alter tables that earlier steps create, so the steps must run in ascending
 * order. getInstance lazily creates and returns one shared helper.
 */
package com.sollefen.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * データベースヘルパー.
 *
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {
	/**
	 * Must match the highest updateDbVersionN step; raising it needs a matching branch in
	 * onUpgrade and a call in onCreate.
	 */
	private static final int DB_VERSION = 6;
	/**
	 * The table names are formatted with "7035", so this yields "t_7035_t_td_shp_shop".
	 */
	public static final String TABLE_NAME_SHOP = String.format("t_%s_t_td_shp_shop", "7035");
	public static final String TABLE_NAME_BEACON = String.format("t_%s_t_td_bcn_beacon", "7035");
	public static final String TABLE_NAME_SHOP_ACTION = String.format("t_%s_t_td_shp_shop_action", "7035");
	public static final String TABLE_NAME_BEACON_ACTION = String.format("t_%s_t_td_bcn_beacon_action", "7035");
	public static final String TABLE_NAME_BEACON_SHOP = String.format("t_%s_t_td_bcn_beacon_shop", "7035");
	public static final String TABLE_NAME_BEACON_NOTIFICATION_HIS = String.format("t_%s_t_tt_bcn_beacon_notification_his", "7035");
	/**
	 * Unlike the other table names, this one is a plain literal with no formatted prefix.
	 */
	public static final String TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL = "t_beacon_notification_his_trans_fil";
	public static final String TABLE_NAME_EVENT = String.format("t_%s_t_td_evt_event", "7035");
	public static final String TABLE_NAME_NEWS = String.format("t_%s_t_td_nws_news", "7035");

	private static final String DB_NAME = "masterdata";

	/**
	 * Set on the first getInstance call with that call's context; contexts passed on later calls
	 * are ignored.
	 */
	private static DatabaseOpenHelper instance = null;

	/**
	 * インスタンスを取得する.
	 * @param context Context
	 * @return DatabaseOpenHelperインスタンス
	 */
	public static synchronized DatabaseOpenHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseOpenHelper(context);
		}
		return instance;
	}

	public DatabaseOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

/* (非 Javadoc)
 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
 */
@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs every migration step so a new install ends with the same schema as an upgraded one;
		// if any step throws, the transaction rolls back and no table is kept.
		db.beginTransaction();
		try {
			updateDbVersion1(db);
			updateDbVersion2(db);
			updateDbVersion3(db);
			updateDbVersion4(db);
			updateDbVersion5(db);
			updateDbVersion6(db);
			// Without this mark, endTransaction rolls the whole schema back.
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}

/* (非 Javadoc)
 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
 */
@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// For example, with oldVersion 3 and newVersion 6, only steps 4, 5 and 6 run, all in one
		// transaction.
		if (oldVersion < newVersion) {
			db.beginTransaction();
			try {
				// There is no branch for step 1 because any stored version already has those
				// tables.
				if (oldVersion < 2) {
					updateDbVersion2(db);
				}

				if (oldVersion < 3) {
					updateDbVersion3(db);
				}

				if (oldVersion < 4) {
					updateDbVersion4(db);
				}

				if (oldVersion < 5) {
					updateDbVersion5(db);
				}

				if (oldVersion < 6) {
					updateDbVersion6(db);
				}

				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * In every table here except the transfer table, delete_flg defaults to 0 and the id column is
	 * unique.
	 */
	private void updateDbVersion1(SQLiteDatabase db) {
		db.execSQL(
			String.format("create table %s (",  TABLE_NAME_SHOP)
			+ "shop_id integer unique not null,"
			+ "latitude text,"
			+ "longitude text,"
			+ "update_datetime text not null,"
			+ "delete_datetime text,"
			+ "delete_flg boolean not null default 0"
			+ ");"
		);

		db.execSQL(
			String.format("create table %s (",  TABLE_NAME_BEACON)
			+ "beacon_id integer unique not null,"
			+ "proximity_uuid text not null,"
			+ "major_val integer not null,"
			+ "minor_val integer not null,"
			+ "update_datetime text not null,"
			+ "delete_datetime text,"
			+ "delete_flg boolean not null default 0"
			+ ");"
		);

		db.execSQL(
			String.format("create table %s (",  TABLE_NAME_SHOP_ACTION)
			+ "shop_action_id integer unique not null,"
			+ "shop_id integer not null,"
			+ "control_id integer not null,"
			+ "action_id integer not null,"
			+ "control_val integer default 0,"
			+ "update_datetime text not null,"
			+ "delete_datetime text,"
			+ "delete_flg boolean not null default 0"
			+ ");"
		);

		db.execSQL(
			String.format("create table %s (",  TABLE_NAME_BEACON_ACTION)
			+ "beacon_action_id integer unique not null,"
			+ "beacon_id integer not null,"
			+ "control_id integer not null,"
			+ "action_id integer not null,"
			+ "control_val integer default 0,"
			+ "update_datetime text not null,"
			+ "delete_datetime text,"
			+ "delete_flg boolean not null default 0"
			+ ");"
		);

		db.execSQL(
			String.format("create table %s (",  TABLE_NAME_BEACON_SHOP)
			+ "beacon_shop_id integer unique not null,"
			+ "beacon_id integer not null,"
			+ "shop_id integer not null,"
			+ "update_datetime text not null,"
			+ "delete_datetime text,"
			+ "delete_flg boolean not null default 0"
			+ ");"
		);

		// Only member_id is required here; the notification id, beacon_id and shop_id may be null.
		db.execSQL(
			String.format("create table %s (",  TABLE_NAME_BEACON_NOTIFICATION_HIS)
			+ "beacon_notification_id integer unique,"
			+ "beacon_id integer,"
			+ "shop_id integer,"
			+ "member_id integer not null,"
			+ "notification_datetime text,"
			+ "delete_datetime text,"
			+ "delete_flg boolean not null default 0"
			+ ");"
		);

		db.execSQL(
			String.format("create table %s (",  TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL)
			+ "beacon_id integer,"
			+ "shop_id integer,"
			+ "member_id integer not null,"
			+ "update_datetime text not null"
			+ ");"
		);
	}

	/**
	 * SQLite rejects adding a NOT NULL column without a non-null default, so existing rows get
	 * control_id 1 and action_id 0.
	 */
	private void updateDbVersion2(SQLiteDatabase db) {
		db.execSQL(
			String.format("alter table %s", TABLE_NAME_BEACON_NOTIFICATION_HIS)
			+ " add control_id integer not null default 1"
		);
		db.execSQL(
			String.format("alter table %s", TABLE_NAME_BEACON_NOTIFICATION_HIS)
			+ " add action_id integer not null default 0"
		);

		db.execSQL(
			String.format("alter table %s", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL)
			+ " add control_id integer not null default 1"
		);
		db.execSQL(
			String.format("alter table %s", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL)
			+ " add action_id integer not null default 0"
		);
	}

	/**
	 * The event and news tables hold only an id and a text period, with no delete columns.
	 */
	private void updateDbVersion3(SQLiteDatabase db) {
		db.execSQL(
			String.format("create table %s (",  TABLE_NAME_EVENT)
			+ "event_id integer unique,"
			+ "period_start text,"
			+ "period_end text"
			+ ");"
		);

		db.execSQL(
			String.format("create table %s (",  TABLE_NAME_NEWS)
			+ "news_id integer unique,"
			+ "period_start text,"
			+ "period_end text"
			+ ");"
		);
	}

	private void updateDbVersion4(SQLiteDatabase db) {
		// Existing event rows receive 0 for the new flag.
		db.execSQL(
			String.format("alter table %s add mypage_non_disp_flg integer not null default 0",  TABLE_NAME_EVENT)
		);
	}

	private void updateDbVersion5(SQLiteDatabase db) {
		// The new column is nullable, so existing shop rows read null for brand_ids.
		db.execSQL(
			String.format("alter table %s add brand_ids text",  TABLE_NAME_SHOP)
		);
	}

	private void updateDbVersion6(SQLiteDatabase db) {
		// This is the last step; existing beacon action rows read null for purchase_item_cd.
		db.execSQL(
			String.format("alter table %s add purchase_item_cd text",  TABLE_NAME_BEACON_ACTION)
		);
	}
}
