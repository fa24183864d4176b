/*
 * makeSettingsDb builds a fresh settings.db at the provider path with a system and a secure table,
 * including one row whose value is null. Tests broadcast actions and then read the XML or the rows
 * back, and clear deletes the database, the XML and the backup after each test.
 */
package com.symbol.cu;

import static com.symbol.cu.ConfigUpdateServiceTest.othersMayWrite;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/* settings.db's system and secure tables to XML and back */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingsTest {
	private static final File DB = new File("/data/data/com.android.providers.settings/databases/settings.db");
	private static final File XML = new File("/enterprise/usr/system-settings.xml");
	private static final File BACKUP = new File("/enterprise/usr/system-settings-backup.xml");

	/**
	 * Idling lets the receiver finish before the caller reads the file or the database.
	 */
	private static void send(String action) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each call opens the database read-only and closes it in finally. moveToFirst assumes the
	 * named row exists.
	 */
	private static String value(String table, String name) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor row = db.rawQuery("SELECT value FROM " + table + " WHERE name=?", new String[] {name})) {
			row.moveToFirst();
			return row.getString(0);
		} finally {
			db.close();
		}
	}

	@Before
	public void makeSettingsDb() {
		DB.getParentFile().mkdirs();
		XML.getParentFile().mkdirs();
		// Deleting first means the UNIQUE names cannot clash with rows left by an earlier run.
		DB.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB, null);
		for (String table : new String[] {"system", "secure"}) {
			db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, value TEXT)");
		}
		// The null next_alarm_formatted value checks that export and apply cope with an empty
		// value.
		db.execSQL("INSERT INTO system (name, value) VALUES (?, ?), (?, ?), (?, ?)",
				new Object[] {"screen_brightness", "102", "volume_ring", "5", "next_alarm_formatted", null});
		db.execSQL("INSERT INTO secure (name, value) VALUES (?, ?), (?, ?)",
				new Object[] {"adb_enabled", "1", "location_providers_allowed", "gps"});
		db.close();
	}

	@After
	public void clear() {
		DB.delete();
		XML.delete();
		BACKUP.delete();
	}

	@Test
	public void exportWritesEveryRowOfBothTables() throws Exception {
		send("com.symbol.cu.create_system_settings");

		String xml = Files.readString(XML.toPath());
		assertFalse(othersMayWrite(XML));
		for (String row : new String[] {"<screen_brightness>102</screen_brightness>", "<volume_ring>5</volume_ring>",
				"<adb_enabled>1</adb_enabled>", "<location_providers_allowed>gps</location_providers_allowed>"}) {
			assertTrue(row, xml.contains(row));
		}
		// Each row must appear after the opening tag of its own table.
		assertTrue(xml.indexOf("<system>") < xml.indexOf("<volume_ring>") && xml.indexOf("<secure>") < xml.indexOf("<adb_enabled>"));
	}

	@Test
	public void applyChangesNamedRowsOnlyAndRestoreBringsBackupBack() throws Exception {
		// The backup is made first from the untouched rows, so restore has 102 and 1 to return to.
		send("com.symbol.cu.create_default_system_settings");
		// The XML names only two rows. The other rows must keep their values.
		Files.writeString(XML.toPath(), "<settings.db><system><screen_brightness>200</screen_brightness></system>"
				+ "<secure><adb_enabled>0</adb_enabled></secure></settings.db>");

		send("com.symbol.cu.apply_system_settings");
		assertEquals("200", value("system", "screen_brightness"));
		assertEquals("0", value("secure", "adb_enabled"));
		assertEquals("5", value("system", "volume_ring"));
		assertEquals("gps", value("secure", "location_providers_allowed"));

		// Restore must undo both changes made by apply.
		send("com.symbol.cu.restore_system_settings");
		assertEquals("102", value("system", "screen_brightness"));
		assertEquals("1", value("secure", "adb_enabled"));
	}
}
