package com.symbol.cu;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ApplySystemSettings{
	private static final String TAG = "ApplySystemSettings";
	private static final String mSystemSettingsXML = "system-settings.xml";
	private static final String mSystemSettingsBackupXML = "system-settings-backup.xml";
	private static final String mXMLPath = "/enterprise/usr/";
	private static final String systemSettingsDbLocation = "/data/data/com.android.providers.settings/databases/settings.db";
	private static final String DATABASE = "settings.db";
	private static boolean restore = false;

/*
 * Constructor of system settings component
 */
	public ApplySystemSettings(String xmlLocation) {
		// Check the intent type to apply system settings from backup file
		if(xmlLocation !=null && xmlLocation.equals("restore_system_settings")){
			restore = true;
		} else {
			restore = false;
		}
		return;
	}

/*
 * Utility function to read XML file and update
 * the settings in database
 */

	public void ApplySettings(Context context){
		FileInputStream is = null;		
		XmlPullParser parser;
		int type = XmlPullParser.START_DOCUMENT;
		String tagName;
		GetData database = null;
		String outer_tag = null;

		try{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			if(factory != null){
				factory.setNamespaceAware(true);
				parser = factory.newPullParser();
				if(parser != null){
					if(restore){
						is = new FileInputStream(new File(mXMLPath+mSystemSettingsBackupXML));
					}else{
						is = new FileInputStream(new File(mXMLPath+mSystemSettingsXML));
					} 

					if(is == null)
						return;
					parser.setInput(is, "UTF-8");
					type = parser.getEventType();

					database = new GetData(context, systemSettingsDbLocation);
					if(database != null){
						while (type != XmlPullParser.END_DOCUMENT) {
							if (type == XmlPullParser.START_TAG) {
								tagName = parser.getName();
								// Check whether it is a database instance tag
								if(tagName.equals(DATABASE)){
									// Done with so need to move to the next instance to read the settings
									type = parser.next();
									continue;
								}
								// Get the database table instance
								else if (tagName.equals("system") || tagName.equals("secure")) {
									outer_tag = tagName;
									// Done with so need to move to the next instance to read the settings
									type = parser.next();
									continue;					
								}

								// Get attribute and value pairs of tag
								String keyValue = parser.nextText();
								database.updateValue(outer_tag,tagName,keyValue);		
							}

							type = parser.next();
						}
					}
				}
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG, "XmlPullParserException error:" + e.toString());
		} catch (Exception e) {
			Log.e(TAG, "Exception error:" + e.toString());
		} finally {
			if (is != null) {
				try {
					is.close();
					database.close();
				} catch (Exception e) {
					Log.e(TAG, "Exception error:" + e.toString());
				}
			}
		}
	}


}
