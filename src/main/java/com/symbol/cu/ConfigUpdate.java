/*
 * Receives broadcasts and branches on the action string. On boot it seeds the writable key-config
 * file from the enterprise copy, marks the capacitive keys as enabled through a system property,
 * and starts ConfigUpdateService. The export, import and restore actions copy files named by the
 * intent extras "srcPath", "destPath" and, for export, "exportPath", and report the outcome with
 * toasts. The toggle action flips the touch keys through ButtonRemap and stores the state it reads
 * back in the property. The four system-settings actions hand off to ExportSystemSettings or
 * ApplySystemSettings, and copyFile and fileCompare are the helpers the file branches share.
 */
package com.symbol.cu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.Log;
import android.widget.Toast;

import com.symbol.ButtonRemap;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class ConfigUpdate extends BroadcastReceiver {
	private static final String TAG = "Config-Update";

	/**
	 * Path Used by the Config Update Service
	 */
	private static final String enterpriseKeyConfigXMLPath = "/enterprise/device/settings/keypad/";
	/**
	 * The same file name is joined to the enterprise, data and default directories, so each
	 * location holds its own copy of key-config.xml.
	 */
	private static final String configFile = "key-config.xml";
	/**
	 * This is the writable copy on the data partition; the boot branch fills it only when it is
	 * absent.
	 */
	private static final String configXMLPath = "/data/device/settings/keypad/";
	/**
	 * Restore falls back to this directory when the "srcPath" extra names a file that does not
	 * exist.
	 */
	private static final String defaultFilePath = "/enterprise/device/settings/default/";
	private static final String ACTION_EXPORT = "com.symbol.cu.ExportConfigFile";
	private static final String ACTION_IMPORT = "com.symbol.cu.ImportConfigFile";
	private static final String ACTION_RESTORE_DEFAULT = "com.symbol.cu.RestoreDefaultConfigFile";
	private static final String ACTION_TOGGLE_CAP_KEY_PAD_STATE = "android.intent.action.TOGGLE_CAP_KEY_PAD_STATE";

	/*
	 * Intent for System Settings exports/import
	 */
	private static final String ACTION_EXPORT_SYSTEM_SETTINGS = "com.symbol.cu.create_system_settings";
	private static final String ACTION_IMPORT_SYSTEM_SETTINGS = "com.symbol.cu.apply_system_settings";
	private static final String ACTION_CREATE_DEFAULT_SYSTEM_SETTINGS = "com.symbol.cu.create_default_system_settings";
	private static final String ACTION_RESTORE_SYSTEM_SETTINGS = "com.symbol.cu.restore_system_settings";

	/**
	 * Overwritten on every received broadcast.
	 */
	private Context ctx;

	private static KeyConfigXMLParser keyConfigParser = new KeyConfigXMLParser();

	private static final String CAP_KEY_ON = "true";
	private static final String CAP_KEY_OFF = "false";
	/**
	 * The property holds the string "true" or "false", set at boot and after each toggle.
	 */
	private static final String PROP_CAP_KEY_STATE = "sys.touch.capacitive_key_state";

	/**
	 * This is the entry for intent call
	 */
	public void onReceive(Context context, Intent intent) {

		this.ctx = context;

		if(intent.getAction().equals(android.content.Intent.ACTION_BOOT_COMPLETED)) {
			// get the boot complete intent
			Log.i(TAG,"!!! got boot complete intent !!!");

			try {
				File tmpFile;
				// copy the key config file to the data mount if it is not there yet
				File file1 = new File(configXMLPath+configFile);
				// The copy runs only when the data copy is missing, so a file already on the data
				// partition is kept across reboots.
				if (!file1.exists()){
					// copy only if the enterprise file exists
					tmpFile = new File(enterpriseKeyConfigXMLPath+configFile);
					if (tmpFile.exists())
					{
						file1.createNewFile();
						// The file becomes readable by everyone and writable only by its owner.
						file1.setReadable(true,false);
						file1.setWritable(true,true);
						copyFile(new FileInputStream(tmpFile), new FileOutputStream(file1));
					}
				}

				// Capacitive keys start enabled after boot
				SystemProperties.set(PROP_CAP_KEY_STATE, CAP_KEY_ON);

			} catch(IOException e) {
				e.printStackTrace();
			}

			/* start the config update service */
			Intent service_intent = new Intent(context, ConfigUpdateService.class);
			// The service starts even when the copy threw an IOException, because the catch above
			// only prints and then falls through.
			context.startService(service_intent);
		}
		else
		if(intent.getAction().equals(ACTION_EXPORT)) {
			Log.i(TAG,"!!! got Key ExportConfigFile Intent !!!");

			File exportSource;
			File exportDestination;
			File exportDestinationPath;
			String destPath = intent.getStringExtra("destPath");
            String srcPath = intent.getStringExtra("srcPath");
            String exportPath = intent.getStringExtra("exportPath");
            boolean exportStatus = true;
            // When source and destination are the same path the request is rejected. If either
            // extra is null, neither branch runs and nothing happens.
            if((srcPath != null) && (srcPath.equals(destPath)))
            {
            	Toast.makeText(context, "Export File - "+srcPath+" - Invalid Path.", Toast.LENGTH_SHORT).show();
            }
            else if((destPath != null) && (srcPath != null)) {
            	try {
            		// get the key config file from data mount
            		exportSource = new File(srcPath);
            		if(exportSource != null) {
            			if(exportSource.exists()) {
            			exportDestination = new File(destPath);
            			// Only the existence of exportPath is checked. A missing "exportPath"
            			// extra makes the File constructor throw, and the catch below only prints
            			// that.
            			exportDestinationPath = new File(exportPath);
            			if(exportDestinationPath != null && exportDestinationPath.exists())
            			{
                			if(exportDestination.exists())
                			{
                				// The old destination is deleted and recreated so the copy starts
                				// from an empty file. Unlike the import case, export makes it
                				// writable by everyone.
                				exportDestination.delete();
                			}
            				exportDestination.createNewFile();
            				exportDestination.setReadable(true,false);
            				exportDestination.setWritable(true,false);
            				// exportStatus is false only when copyFile caught an IOException.
            				exportStatus = copyFile(new FileInputStream(exportSource), new FileOutputStream(exportDestination));
            				Thread.sleep(500);
            				// If the file is missing, a failure toast is shown; if it exists and
            				// the copy succeeded, a success toast is shown; if it exists but the
            				// copy failed, no toast is shown.
            				if(!exportDestination.exists()){
            					Toast.makeText(context, "File export failed.", Toast.LENGTH_SHORT).show();
            				}
            				else if(exportStatus){
            					Toast.makeText(context, "Export file - "+destPath+" - successful", Toast.LENGTH_SHORT).show();
            				}
            			}
            			else
            			{
            				// The message shows destPath, while the check above tested exportPath.
            				Toast.makeText(context, "Invalid Directory Path - "+destPath, Toast.LENGTH_SHORT).show();
            			}
                		}
            		}
            	}catch(Exception ex) {
            		ex.printStackTrace();
            	}
            }
		}
		else if(intent.getAction().equals(ACTION_IMPORT)) {
			Log.i(TAG,"!!! got Key ImportConfigFile Intent !!!");

			File importSrc, importDestination;
			String destPath = intent.getStringExtra("destPath");
            String srcPath = intent.getStringExtra("srcPath");
            boolean importStatus = true;
            // This branch has the same same-path and null checks as export, but it does not check
            // that the destination directory exists.
            if((srcPath != null) && (srcPath.equals(destPath)))
            {
            	Toast.makeText(context, "Import File - "+srcPath+" - Invalid Path.", Toast.LENGTH_SHORT).show();
            }
            else if((destPath != null) && (srcPath != null)) {
            	try {
            		// get the key config file from data mount
            		importSrc = new File(srcPath);
            		if(importSrc != null) {
            			if(importSrc.exists()) {
            			importDestination = new File(destPath);
            			// If the destination's parent directory is absent, createNewFile throws an
            			// IOException, and the catch below prints it.
            			if(importDestination != null) {
                			if(importDestination.exists()) {
                				importDestination.delete();
                			}
                			importDestination.createNewFile();
                			importDestination.setReadable(true,false);
                			importDestination.setWritable(true,true);
                			importStatus = copyFile(new FileInputStream(new File(srcPath)), new FileOutputStream(importDestination));
                			Thread.sleep(500);
            				if(!importDestination.exists()) {
            					Toast.makeText(context, "File export failed.", Toast.LENGTH_SHORT).show();
            				} else if(importStatus){
            					Toast.makeText(context, "Import file - "+srcPath+" - successful", Toast.LENGTH_SHORT).show();
            				}
                		}
            			}
            			else {
            				// A missing source produces this toast, and the destination is not
            				// touched.
            				Toast.makeText(context, "Import File - "+srcPath+" - Not Present.", Toast.LENGTH_SHORT).show();
            			}
            		}
            	}
            	catch(Exception ex) {
            		ex.printStackTrace();
            	}
            }
		}
		else if(intent.getAction().equals(ACTION_RESTORE_DEFAULT)) {
			Log.i(TAG,"!!! got Key RestoreConfigFile Intent !!!");

			File importSrcPath, importDestination;
			String destPath = intent.getStringExtra("destPath");
            String srcPath = intent.getStringExtra("srcPath");
            boolean restoreStatus = true;
            // Restore has no same-path check. It runs only when both extras are present.
            if((destPath != null) && (srcPath != null)) {
            	try {
                	importSrcPath = new File(srcPath);
                	if(importSrcPath != null) {
                		//check availability of file under defult folder.
            			if(importSrcPath.exists()) {
            				//check if  both default folder file and present file are the same or not.
            				if(fileCompare(srcPath, destPath)){
        						Toast.makeText(context, "Already in Default State", Toast.LENGTH_SHORT).show();
        						return;
        					}
            			}
            			else {
                			// When the given source is absent, srcPath is replaced by the
                			// default-directory file so the copy below reads that file. For
                			// example, a missing "/x/key-config.xml" becomes
                			// "/enterprise/device/settings/default/key-config.xml".
                			importSrcPath = new File(defaultFilePath+configFile);
                    		if(importSrcPath != null) {
                        		//check availability of file under defult folder.
                    			if(importSrcPath.exists()) {
                    				srcPath = defaultFilePath+configFile;
                    				//check if  both default folder file and present file are the same or not.
                    				if(fileCompare(srcPath, destPath)){
                						Toast.makeText(context, "Already in Default State", Toast.LENGTH_SHORT).show();
                						return;
                					}
                    			}
                    			else {
                        			Toast.makeText(context, "Restore config File - "+importSrcPath+" - Not Present.", Toast.LENGTH_SHORT).show();
                        			return;
                        			}
                    		}
            			}
            		}
                	// This point is reached when the source exists and differs. It is also reached
                	// when fileCompare failed, for example because the destination does not exist
                	// yet; fileCompare then returns false and the copy goes ahead.
                	importDestination = new File(destPath);
                	if(importDestination != null) {
                   			if(importDestination.exists()) {
                   				importDestination.delete();
                   			}
            			importDestination.createNewFile();
            			importDestination.setReadable(true,false);
            			importDestination.setWritable(true,true);
            			restoreStatus = copyFile(new FileInputStream(new File(srcPath)), new FileOutputStream(importDestination));
            			Thread.sleep(500);
            			if(!importDestination.exists()) {
            				Toast.makeText(context, "File restore failed.", Toast.LENGTH_SHORT).show();
            			} else if(restoreStatus){
            				// importSrcPath is whichever file was used as the source, the given
            				// one or the default one.
            				Toast.makeText(context, "Restore from - "+importSrcPath+" - successful", Toast.LENGTH_SHORT).show();
            			}
                	}

            	} catch(Exception ex) {
            		ex.printStackTrace();
            	}
            }
		}
		else if(intent.getAction().equals(ACTION_TOGGLE_CAP_KEY_PAD_STATE)) {
			Log.i(TAG,"!!! got Key ToggleCapKey Intent !!!");
			// Any value other than "true" takes the else branch and calls disableTouchKey(0).
			String curState = SystemProperties.get(PROP_CAP_KEY_STATE);
			if(curState.equals(CAP_KEY_ON)){
				ButtonRemap.disableTouchKey(1);
			} else {
				ButtonRemap.disableTouchKey(0);
			}

			// The property is set from the state read back, not from the requested one. A result
			// of 1 records "false" and 0 records "true"; any other value leaves the property
			// unchanged.
			int newState = ButtonRemap.getTouchKeyState();

			if(1 == newState)
				SystemProperties.set(PROP_CAP_KEY_STATE, CAP_KEY_OFF);
			if(0 == newState)
				SystemProperties.set(PROP_CAP_KEY_STATE, CAP_KEY_ON);

		}
		else if(intent.getAction().equals(ACTION_EXPORT_SYSTEM_SETTINGS)){
			Log.i(TAG,"!!! ACTION_EXPORT_SYSTEM_SETTINGS !!!");
			ExportSystemSettings sysSettings= new ExportSystemSettings();
			// "current" selects system-settings.xml. ExportSystemSettings picks the backup file
			// only for the exact string "backup".
			sysSettings.createSystemConfigurationXml(context, "current");
		}
		else if(intent.getAction().equals(ACTION_IMPORT_SYSTEM_SETTINGS)){
			Log.i(TAG,"!!! ACTION_IMPORT_SYSTEM_SETTINGS !!!");
			// Any argument other than "restore_system_settings" makes ApplySystemSettings read
			// system-settings.xml. Its restore flag is static and is reset by each construction.
			ApplySystemSettings sysSettings= new ApplySystemSettings("new_system_settings");
			sysSettings.ApplySettings(context);
		} 
		else if(intent.getAction().equals(ACTION_CREATE_DEFAULT_SYSTEM_SETTINGS)){
			Log.i(TAG,"!!! ACTION_CREATE_DEFAULT_SYSTEM_SETTINGS !!!");
			ExportSystemSettings sysSettings= new ExportSystemSettings();
			sysSettings.createSystemConfigurationXml(context, "backup");
		}  
		else if(intent.getAction().equals(ACTION_RESTORE_SYSTEM_SETTINGS)){
			Log.i(TAG,"!!! ACTION_RESTORE_SYSTEM_SETTINGS !!!");
			// This argument reads system-settings-backup.xml, the file written by the
			// create-default action.
			ApplySystemSettings sysSettings= new ApplySystemSettings("restore_system_settings");
			sysSettings.ApplySettings(context);
		}
	}

	/* copy the input stream to the output stream, returns true on success */
	private boolean copyFile(InputStream in, OutputStream out) {
		boolean fileCopied = false;
		// The stream is copied in chunks of up to 1024 bytes until read returns -1.
		byte[] buffer = new byte[1024];
		int read;
		if(buffer != null) {
			try {
				while((read = in.read(buffer)) != -1){
					out.write(buffer, 0, read);
				}
				// Both streams are closed only after the whole copy succeeds. On an IOException
				// the method logs it and returns false.
				out.close();
				in.close();
				fileCopied = true;
			}  catch(IOException ioe) {
				Log.e(TAG, "IOException error:" + ioe.toString());
			}
		}
		return fileCopied;
	}

	/* Compares contents of two file line by line. returns false if a line differs, a file is longer or can't be read, otherwise true */
	public static boolean fileCompare (String defaultFile, String srcFile)
	{
		boolean isSame = true;
		String strLine1 = null;
		String strLine2 = null;
		try
		{
			File defaultFileRef = new File(defaultFile);
			File srcFileRef = new File(srcFile);
			// If either file is missing, FileNotFoundException, which is an IOException, leads to
			// the catch below and a result of false.
			FileInputStream fstream1 = new FileInputStream(defaultFileRef);
			FileInputStream fstream2 = new FileInputStream(srcFileRef);
			// Get the object of DataInputStream
			DataInputStream in1 = new DataInputStream(fstream1);
			BufferedReader br1 = new BufferedReader(new InputStreamReader(in1));
			DataInputStream in2 = new DataInputStream(fstream2);
			BufferedReader br2 = new BufferedReader(new InputStreamReader(in2));
			// Because of the &&, the second file is read only while the first still has lines.
			while (((strLine1 = br1.readLine()) != null) && ((strLine2 = br2.readLine()) != null))
			{
				if(!strLine1.equals(strLine2))
				{
					isSame = false;
					break;
				}
			}
			// a file that ends before the other differs too
			if (isSame && (strLine1 != null || br2.readLine() != null))
				isSame = false;
			br1.close();
			br2.close();
		}
		catch (IOException e){
			e.printStackTrace();
			isSame = false;
		}
		// The result is also printed to standard output, not only returned.
		System.out.println("isSame = "+isSame);
		return isSame;
	}

}
