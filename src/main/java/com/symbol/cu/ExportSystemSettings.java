/*
 * Dumps the "system" and "secure" tables of the settings database, read through GetData, into an
 * XML file under /enterprise/usr/; the argument "backup" picks the backup file name and anything
 * else picks the regular one. The file is deleted and recreated, then written as a settings.db
 * root element with one child per table and one element per row. Each row element is named by the
 * row's name column and carries its value column as text, the layout that ApplySystemSettings
 * reads back.
 */
package com.symbol.cu;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class ExportSystemSettings{
	private static final String TAG = "ExportSystemSettings";
	private static final String mSystemSettingsXML = "system-settings.xml";
	private static final String mDefaultSystemSettingsXML = "system-settings-backup.xml";
	private static final String mXMLPath = "/enterprise/usr/";
	private static final String dataBaseLocation = "/data/data/com.android.providers.settings/databases/settings.db";
	private static final String[] dbSettingsTables = new String[]{"system", "secure"};

	public ExportSystemSettings(){
		return;
	}

	/*
	 * Utility function to read from database and create a xml file
	 * for SystemSettings
	 */

	public void createSystemConfigurationXml(Context context
			, String createDefaultSettings){

		// createDefaultSettings must be non-null, since equals is called on it.
		File systemConfigFile = new File(mXMLPath+(createDefaultSettings.equals("backup")?
				mDefaultSystemSettingsXML:mSystemSettingsXML));

		if (systemConfigFile != null) {
			try {
				if (systemConfigFile.exists()) {
					systemConfigFile.delete();
				}
				systemConfigFile.createNewFile();
				// The file is readable and writable by its owner only.
				systemConfigFile.setReadable(true,true);
				systemConfigFile.setWritable(true,true);
			} catch (IOException e) {
				Log.e("IOException", "Exception in create new File(");
			}

			FileOutputStream fileOut = null;

			try {
				fileOut = new FileOutputStream(systemConfigFile);
				if(null == fileOut)
					return;
			} catch (FileNotFoundException e) {
				Log.e("FileNotFoundException", e.toString());
			}

			XmlSerializer serializer = Xml.newSerializer();
			if(null == serializer)
			{
				try {
					fileOut.close();
				} catch (IOException e) {
					Log.e("Exception", "error occurred while creating xml file");
				}

				return;
			}
			GetData database = null;

			try {
				serializer.setOutput(fileOut, "UTF-8");
				serializer.startDocument(null, true); 
				// The indent feature is set after startDocument, before any element is written.
				serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

				// The root name matches the tag that ApplySystemSettings skips when it reads the
				// file back.
				serializer.startTag("","settings.db");


				database = new GetData( context, dataBaseLocation);

				if (null == database) return;

				//Iterate through the list of tables to retrieve their values one by one
				for( int cntr = 0; cntr < dbSettingsTables.length; cntr++)
				{
					serializer.startTag("", dbSettingsTables[cntr]);
					Cursor cursor = database.getTable(dbSettingsTables[cntr]);
					// A null cursor ends the loop over the tables.
					if (cursor == null) break;
					if (cursor.moveToFirst()) do {
						String name = cursor.getString(cursor.getColumnIndex("name"));
						String value = cursor.getString(cursor.getColumnIndex("value"));
						// The row's name becomes the element name. For example, a row with name
						// "screen_brightness" and value "102" is written as
						// <screen_brightness>102</screen_brightness>, and a null value gives an
						// empty element.
						serializer.startTag("", name);
						if (value != null) serializer.text(value);
						serializer.endTag("", name);
					} while (cursor.moveToNext());
					serializer.endTag("", dbSettingsTables[cntr]);
					cursor.close();
				}
				serializer.endTag("", "settings.db");
				serializer.endDocument(); 
				serializer.flush();

				database.close();

				fileOut.close();
				// Owner-only read and write permissions are applied again after the content is
				// written.
				systemConfigFile.setReadable(true,true);
				systemConfigFile.setWritable(true,true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				try {
					if( null != database) database.close();
					if (fileOut != null) fileOut.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
