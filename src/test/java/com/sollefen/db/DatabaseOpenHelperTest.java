/*
 * Checks that DatabaseOpenHelper builds the "masterdata" database at version 6 on a fresh install,
 * and that it upgrades older files one step at a time. Each upgrade test first seeds an older
 * schema through olderDatabase, which writes tables and a stored version straight to the file. It
 * then opens that file through a helper so the helper's upgrade path runs. The first method reads
 * back single cells to prove that rows survived and that added columns carry their defaults. The
 * failure test reopens the raw file afterwards to show that one failing step undoes every step
 * before it.
 */
package com.sollefen.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric stands in for the Android device: each test method gets its own application files.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseOpenHelperTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Makes "masterdata" as an older release left it, at the given version.
	 */
	private void olderDatabase(int version, String... statements) {
		// Opened without the helper, so no create or upgrade logic runs while the old schema is
		// laid down.
		SQLiteDatabase db = context.openOrCreateDatabase("masterdata", Context.MODE_PRIVATE, null);
		for (String sql : statements) {
			db.execSQL(sql);
		}
		// The version is stamped after the statements and the file is closed, so the helper later
		// reads this number as the stored version and upgrades from it.
		db.setVersion(version);
		db.close();
	}

	/**
	 * Reads only column 0 of the first row and closes the cursor. Callers shape each query to
	 * return one value, such as a count(*) or several columns joined with ||.
	 */
	private static String first(SQLiteDatabase db, String sql) {
		try (Cursor cursor = db.rawQuery(sql, null)) {
			cursor.moveToFirst();
			return cursor.getString(0);
		}
	}

	@Test
	public void freshInstallCreatesEveryTableAtVersion6() {
		DatabaseOpenHelper helper = DatabaseOpenHelper.getInstance(context);
		// getInstance must hand back the same helper on a second call with the same context.
		assertSame(helper, DatabaseOpenHelper.getInstance(context));
		SQLiteDatabase db = helper.getWritableDatabase();
		assertEquals(6, db.getVersion());

		db.execSQL("insert into " + DatabaseOpenHelper.TABLE_NAME_SHOP
				+ " (shop_id, update_datetime, brand_ids) values (?, ?, ?)", new Object[] {7, "2026-12-01", "3,4"});
		assertEquals("3,4", first(db, "select brand_ids from " + DatabaseOpenHelper.TABLE_NAME_SHOP));
		db.execSQL("insert into " + DatabaseOpenHelper.TABLE_NAME_BEACON_ACTION
				+ " (beacon_action_id, beacon_id, control_id, action_id, update_datetime, purchase_item_cd)"
				+ " values (?, ?, ?, ?, ?, ?)", new Object[] {1, 2, 3, 4, "2026-12-01", "A1"});
		assertEquals("A1", first(db, "select purchase_item_cd from " + DatabaseOpenHelper.TABLE_NAME_BEACON_ACTION));
		// Only member_id is given, so the expected "1 0" can only come from the column defaults of
		// control_id and action_id.
		db.execSQL("insert into " + DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS + " (member_id) values (?)",
				new Object[] {9});
		assertEquals("1 0", first(db, "select control_id || ' ' || action_id from "
				+ DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS));
		db.execSQL("insert into " + DatabaseOpenHelper.TABLE_NAME_EVENT + " (event_id) values (?)", new Object[] {5});
		assertEquals("0", first(db, "select mypage_non_disp_flg from " + DatabaseOpenHelper.TABLE_NAME_EVENT));

		// These tables get no row checks; a sqlite_master count of "1" proves only that each one
		// was created.
		for (String table : new String[] {DatabaseOpenHelper.TABLE_NAME_BEACON, DatabaseOpenHelper.TABLE_NAME_SHOP_ACTION,
				DatabaseOpenHelper.TABLE_NAME_BEACON_SHOP, DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL,
				DatabaseOpenHelper.TABLE_NAME_NEWS}) {
			assertEquals(table, "1", first(db, "select count(*) from sqlite_master where type = 'table' and name = '"
					+ table + "'"));
		}
	}

	@Test
	public void upgradeFromVersion1KeepsRowsAndAddsColumnsWithDefaults() {
		// This version 1 schema has no event table and lacks every column that later steps add.
		olderDatabase(1,
				"create table " + DatabaseOpenHelper.TABLE_NAME_SHOP + " (shop_id integer)",
				"create table " + DatabaseOpenHelper.TABLE_NAME_BEACON_ACTION + " (beacon_action_id integer)",
				"create table " + DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS + " (member_id integer)",
				"create table " + DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL + " (member_id integer)",
				"insert into " + DatabaseOpenHelper.TABLE_NAME_SHOP + " values (7)",
				"insert into " + DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS + " values (8)",
				"insert into " + DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL + " values (9)");

		// This helper finds version 1 in the file and so runs every upgrade step up to 6.
		SQLiteDatabase db = new DatabaseOpenHelper(context).getWritableDatabase();
		assertEquals(6, db.getVersion());
		// ifnull is needed because || with a NULL gives NULL. "7 null" means the old row was kept
		// and brand_ids was added with no default.
		assertEquals("7 null", first(db, "select shop_id || ' ' || ifnull(brand_ids, 'null') from "
				+ DatabaseOpenHelper.TABLE_NAME_SHOP));
		// Rows that existed before the upgrade must pick up the defaults 1 and 0 in the added
		// columns.
		assertEquals("8 1 0", first(db, "select member_id || ' ' || control_id || ' ' || action_id from "
				+ DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS));
		assertEquals("9 1 0", first(db, "select member_id || ' ' || control_id || ' ' || action_id from "
				+ DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL));
		db.execSQL("insert into " + DatabaseOpenHelper.TABLE_NAME_EVENT + " (event_id) values (?)", new Object[] {5});
		assertEquals("0", first(db, "select mypage_non_disp_flg from " + DatabaseOpenHelper.TABLE_NAME_EVENT));
		// The table has no rows, so the count is 0 either way. The query succeeding is what proves
		// purchase_item_cd exists.
		assertEquals("0", first(db, "select count(purchase_item_cd) from " + DatabaseOpenHelper.TABLE_NAME_BEACON_ACTION));
	}

	@Test
	public void upgradeFromVersion4RunsOnlyTheNewerSteps() {
		// Steps 3 and 4 would fail here if they ran again: the event table and its column exist.
		olderDatabase(4,
				"create table " + DatabaseOpenHelper.TABLE_NAME_SHOP + " (shop_id integer)",
				"create table " + DatabaseOpenHelper.TABLE_NAME_BEACON_ACTION + " (beacon_action_id integer)",
				"create table " + DatabaseOpenHelper.TABLE_NAME_EVENT + " (event_id integer, mypage_non_disp_flg integer)",
				"insert into " + DatabaseOpenHelper.TABLE_NAME_EVENT + " values (5, 1)");

		SQLiteDatabase db = new DatabaseOpenHelper(context).getWritableDatabase();
		assertEquals(6, db.getVersion());
		// "5 1" shows that the stored flag was not reset, because the older steps were skipped.
		assertEquals("5 1", first(db, "select event_id || ' ' || mypage_non_disp_flg from "
				+ DatabaseOpenHelper.TABLE_NAME_EVENT));
		// Both tables are empty, so these counts only prove that brand_ids and purchase_item_cd
		// were added by the newer steps.
		assertEquals("0", first(db, "select count(brand_ids) from " + DatabaseOpenHelper.TABLE_NAME_SHOP));
		assertEquals("0", first(db, "select count(purchase_item_cd) from " + DatabaseOpenHelper.TABLE_NAME_BEACON_ACTION));
	}

	@Test
	public void failedUpgradeRollsBackEveryStepAndKeepsTheVersion() {
		// No beacon action table: step 6 throws after steps 2 to 5 have run.
		olderDatabase(1,
				"create table " + DatabaseOpenHelper.TABLE_NAME_SHOP + " (shop_id integer)",
				"create table " + DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS + " (member_id integer)",
				"create table " + DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL + " (member_id integer)");

		try {
			// Expected to throw from inside the upgrade, before the helper returns a database.
			new DatabaseOpenHelper(context).getWritableDatabase();
			fail("the upgrade should have failed");
		}
		catch (SQLiteException expected) {
			// step 6 found no table
		}

		// Opened directly so that no helper retries the upgrade while the file is inspected.
		SQLiteDatabase db = context.openOrCreateDatabase("masterdata", Context.MODE_PRIVATE, null);
		// The version stays 1, so the next open through the helper starts the whole upgrade over.
		assertEquals(1, db.getVersion());
		assertEquals("0", first(db, "select count(*) from sqlite_master where name = '"
				+ DatabaseOpenHelper.TABLE_NAME_EVENT + "'"));
		try (Cursor cursor = db.rawQuery("select * from " + DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS, null)) {
			// An index of -1 means the column is absent, so the column added by an earlier step
			// was rolled back too.
			assertEquals(-1, cursor.getColumnIndex("control_id"));
		}
		try (Cursor cursor = db.rawQuery("select * from " + DatabaseOpenHelper.TABLE_NAME_SHOP, null)) {
			assertEquals(-1, cursor.getColumnIndex("brand_ids"));
		}
		db.close();
	}
}
