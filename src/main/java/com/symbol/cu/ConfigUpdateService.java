/*
 * Keeps the device's button remapping in line with a key-config XML under
 * /data/device/settings/keypad/. On each start it reads a persisted boot counter. On the first
 * boot it chains installs of APKs from /enterprise/usr/persist/ and applies a persisted key
 * config. It then creates a new config file if the existing one is missing or invalid, writes a
 * regenerated copy into the default folder, applies the config through ButtonRemap and the
 * settings bookmarks provider, and starts two FileObservers. The observers react to writes,
 * deletions and renames by reapplying or regenerating the config on worker threads, and set static
 * flags that createKeyConfigXml reads to choose a toast.
 */
package com.symbol.cu;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemProperties;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.symbol.ButtonRemap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class ConfigUpdateService extends Service {
	private final String TAG="Config-UpdateService";
	private final String ACTION_KEY_REMAP = "com.symbol.cu.KeyRemap";
	private final String KEY_CONFIG_XML_ROOT = "Button_Remap";
	/**
	 * Index i names the XML element for ButtonRemap key i+1 and pairs with SHORTCUT_KEY[i] and
	 * keyEvent[i]. The headset element is handled separately as key HEADSET_KEY.
	 */
	private final String []TRIGGER = {"trigger_1","trigger_2","trigger_3","trigger_4","app_switch"};
	private final String HEADSET = "headset";
	/**
	 * One-based ButtonRemap index for the headset. Its default code is read from slot
	 * HEADSET_KEY-1, that is index 5, of the key-code tables.
	 */
	private final int HEADSET_KEY = 6;
	private final String APP_SWITCH = "app_switch";
	private final int SEARCH_KEY_INDEX = 5;
	private final String []SHORTCUT_KEY = {"MPA3_TRIGGER_1","MPA3_TRIGGER_2","MPA3_TRIGGER_3","MPA3_TRIGGER_4","MPA3_TRIGGER_5"};

    //****************** Enterprise *********************
    private static final String enterpriseKeyConfigXMLPath  = "/enterprise/device/settings/keypad/";

    private static final String FILE_NAME_KEYPAD = "key-config.xml";
	//****************************************************

	//** Default Auto generated key config xml *******
	private static final String defaultFilePath = "/enterprise/device/settings/default/";
	//****************************************************

	//***************** Configruation files ****************
	private static final String cofigFilePath = "/data/device/settings/keypad/";
	//****************************************************

	private final String XML_TAG_BUTTON_REMAP = KEY_CONFIG_XML_ROOT;

	/**
	 * Only the first five TRIGGER entries are walked in loops; the headset is written and read
	 * after them.
	 */
	private final int NUMBER_OF_KEYS = 5;

	/**
	 * Each onStartCommand assigns a newly built observer to these fields.
	 */
	static private FileObserver observer = null;
	static private FileObserver enterpriseObserver = null;

	private static final String AUTHORITY = "settings";
	private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY +
            "/bookmarks");
	/**
	 * Column order matters: getApplicationShortcutDetails reads the shortcut value by index 0.
	 */
	private static final String[] sProjection = new String[] { "shortcut", "title", "intent" };
	private static final String sShortcutSelection = "shortcut=?";
	private static final String TITLE = "title";
	private static final String SHORTCUT = "shortcut";
	private static final String INTENT = "intent";
	private static final String DEFAULT_BOOKMARK_FOLDER = "@quicklaunch";
	private static final String FOLDER = "folder";
	private static final String ORDERING = "ordering";
	private static final String ID = "_id";

	/**
	 * Shortcut values stored in the bookmarks provider, one per trigger in TRIGGER order. They are
	 * cast to char for addShortcut and back to int for the delete and the stored column.
	 */
	private static final int[] keyEvent = { 223, 224, 225, 226, 229 };
	private static KeyConfigXMLParser keyConfigParser = new KeyConfigXMLParser();

	/**
	 * Set by the observer worker threads, then read and cleared by createKeyConfigXml to choose a
	 * single toast. Invalid takes precedence over deleted, which takes precedence over renamed.
	 */
	private static boolean invalidKeyConfigXML = false;
	private static boolean keyConfigXMLDeleted = false;
	private static boolean newEnterpriseConfigFile = false;
	private static boolean keyConfigXMLRenamed = false;

	/**
	 * Created when the class loads, so it posts to the looper of the thread that loaded the class,
	 * not to the observer worker threads.
	 */
	private static final Handler notify = new Handler();

	/**
	 * Default codes per slot: entries 0 to 4 are the triggers and entry 5 is the headset.
	 * updateKeyPadConfig also overwrites this generic table, so a file regenerated from it carries
	 * the last applied codes. The model tables have a seventh entry that is not read here.
	 */
	public static String[] keyCodeBackup = new String[]{"BUTTON_L1","BUTTON_L2","VOLUME_UP","VOLUME_DOWN","APP_SWITCH","BUTTON_R2"};
	public static String[] keyCodeBackup_MC67 = new String[]{"BUTTON_L1","BUTTON_R1","VOLUME_UP","VOLUME_DOWN","BUTTON_L2","NONE","NONE"};
	public static String[] keyCodeBackup_MC32 = new String[]{"BUTTON_R1","BUTTON_L1","BUTTON_R1","NONE","NONE","NONE","NONE"};
        public static String[] keyCodeBackup_TC7X = new String[]{"BUTTON_L2","BUTTON_R1","VOLUME_UP","VOLUME_DOWN","APP_SWITCH","NONE","NONE"};
	public static String[] keyCodeBackup_TC8K = new String[]{"BUTTON_L2","BUTTON_R1","VOLUME_UP","VOLUME_DOWN","NONE","NONE","NONE"};
	private static final String PROP_REBOOT_COUNT = "persist.sys.reboot_count";
	/**
	 * Minus one until onStartCommand reads the persisted count. Zero there marks first boot, which
	 * changes how updateKeyPadConfig treats keys without a mode.
	 */
	public  static int mRebootCnt = -1;
	/**
	 * mList, mApkCount and mPtr hold the chained APK install state shared by onStartCommand and
	 * mInstallUpdateReceiver: the directory listing, the number of installs still to start, and
	 * the next index to examine.
	 */
	private File[] mList;
	private int mApkCount = 0;
	private int mPtr = 0;
	private final String ACTION_PERSTST_APK_INSTALL_SUCCEEDED="com.motosln.persist_apk_install_succeeded";

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients can start this service but not bind to it.
		return null;
	}

	@Override
	public void onDestroy() {
	}


	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// A missing property reads as 0, so a device that has never stored a count takes the
		// first-boot path.
		mRebootCnt = SystemProperties.getInt(PROP_REBOOT_COUNT, 0);
		Log.d(TAG, "--- :::RebootCount = "+mRebootCnt+":::" +" ---");

		if(mRebootCnt == 0) {
			File persistFolder = new File("/enterprise/usr/persist/");
			if(persistFolder.exists()) {
				mList = persistFolder.listFiles();
				for (File f : mList) {
					if (f.getName().endsWith(".apk")) {
						mApkCount++;
					}
				}

				// install the first persist apk, the rest follow on each install success broadcast
				if(mPtr <= mList.length && mApkCount != 0){
					File packageFile;
					// Advances mPtr past entries that are null, missing or not .apk. For example,
					// a listing of [a.txt, b.apk, c.apk] gives mApkCount 2, and this loop stops on
					// b.apk with mPtr 2.
					do {
						packageFile = mList[mPtr];
						mPtr++;
					} while((packageFile == null || !packageFile.exists() || !packageFile.getName().endsWith(".apk")) && (mList.length >= mPtr));

					Log.i(TAG, "Installing "+packageFile.getName()+"...");

					Intent installIntent = new Intent(Intent.ACTION_VIEW);
					installIntent.setDataAndType(Uri.fromFile(packageFile), "application/vnd.android.package-archive");
					installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					installIntent.putExtra("source", "configUpdateService");
					installIntent.putExtra("rebootRequired", "yes");
					// The count is decremented before being sent, so pendingApkCount gives the
					// number of installs remaining after this one, 1 in the example above.
					mApkCount--;
					installIntent.putExtra("pendingApkCount", ""+mApkCount);
					getApplicationContext().startActivity(installIntent);

					// Once the installer broadcasts success, the receiver continues the chain from
					// mPtr.
					registerReceiver(mInstallUpdateReceiver, new IntentFilter(ACTION_PERSTST_APK_INSTALL_SUCCEEDED));
				}
			}

			// Create default system settings
			Intent intentCreateSysSettings = new Intent();
			intentCreateSysSettings.setAction("com.symbol.cu.create_default_system_settings");
			sendBroadcast(intentCreateSysSettings);

			File persistKeyConfig = new File("/enterprise/usr/persist/key-config.xml");
			if(persistKeyConfig.exists()) {
				// The validity result is not used and the file is applied regardless.
				// updateKeyPadConfig returns early by itself if the root element is not
				// Button_Remap.
				keyConfigParser.isValidKeyConfig("/enterprise/usr/persist/key-config.xml");
				updateKeyPadConfig("/enterprise/usr/persist/key-config.xml");
			}

		}

		// Stored incremented so later starts skip the first-boot block. mRebootCnt keeps the new
		// value, so later updateKeyPadConfig calls no longer stop at keys without a mode.
		mRebootCnt++;
		SystemProperties.set(PROP_REBOOT_COUNT, Integer.toString(mRebootCnt));


		// check key config exists
		if ( (keyConfigParser.isKeyConfigExists(cofigFilePath, FILE_NAME_KEYPAD) == false) ||
				(keyConfigParser.isValidKeyConfig(cofigFilePath+ FILE_NAME_KEYPAD) == false) ){
			// key-config doesnt exit or its not valid
			// create a new xml
			createKeyConfigXml(cofigFilePath, FILE_NAME_KEYPAD);
		}

		// create xml in default folder
		File defaultFile = new File(defaultFilePath);
		// The default copy is regenerated on every start: createNewFile leaves an existing file in
		// place and the output stream then truncates it.
		defaultFile.mkdir();  // create default dir
		createKeyConfigXml(defaultFilePath, FILE_NAME_KEYPAD);

		//apply configuration

		updateKeyPadConfig(cofigFilePath + FILE_NAME_KEYPAD);

		//****************** Enterprise *********************
		enterpriseObserver = new FileObserver(enterpriseKeyConfigXMLPath)
		{
			@Override
			public void onEvent(int event,String file)
			{
				switch(event) {
				case FileObserver.ATTRIB:
					if(newEnterpriseConfigFile)
						Log.d(TAG, "######### Key-Config EnterpriseFileObserver->FileObserver.ATTRIB ###### event=  "+event+"FileName"+file);
					break;
				// A finished write in the enterprise folder broadcasts a request to import its
				// key-config.xml into the working path. Any resulting write to the working file is
				// handled by the second observer. The closed file's name is not checked, so any
				// file closed in that folder triggers this.
				case FileObserver.CLOSE_WRITE:
					Log.d(TAG, "######### Key-Config EnterpriseFileObserver->FileObserver.close_write ###### event=  "+event+"FileName"+file);
					// import new xml
					newEnterpriseConfigFile = true;
					Intent intentImport = new Intent();
					intentImport.setAction("com.symbol.cu.ImportConfigFile");
					intentImport.putExtra("destPath",cofigFilePath + FILE_NAME_KEYPAD);
					intentImport.putExtra("srcPath", enterpriseKeyConfigXMLPath + FILE_NAME_KEYPAD);
					sendBroadcast(intentImport);
					newEnterpriseConfigFile = false;
					break;
				case FileObserver.MOVED_FROM:
					Log.d(TAG, "######### Key-Config EnterpriseFileObserver->FileObserver.ATTRIB ###### event=  "+event+"FileName"+file);
					break;
				default:
				}
			}
		};
		if (enterpriseObserver != null)
			enterpriseObserver.startWatching();
		//****************************************************

		//****************** File change listener *********************
		observer = new FileObserver(cofigFilePath)
		{
			@Override
			public void onEvent(int event, String file)
			{
				Log.d(TAG, "######### Key-Config FileObserver ###### event=  "+event+"FileName"+file);
				switch(event) {
				case FileObserver.CLOSE_WRITE:
					// The lock is held only while the worker thread is started. The worker runs
					// outside it, and updateKeyPadConfig takes the same monitor when it applies.
					synchronized (ConfigUpdateService.this) {
						if (file.equals(FILE_NAME_KEYPAD) == true) {
							Thread thread = new Thread(){
								@Override
								public void run() {
									try {
										// After a 200 ms pause the file is validated. An invalid
										// file is passed to deleteConfigXML and flagged so that
										// regeneration shows the invalid-XML toast; a valid file
										// is applied.
										sleep(200);
										if(keyConfigParser.isValidKeyConfig(cofigFilePath+ FILE_NAME_KEYPAD) == false) {
											keyConfigParser.deleteConfigXML();
											invalidKeyConfigXML = true;
											return;
										}
										updateKeyPadConfig(cofigFilePath + FILE_NAME_KEYPAD);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							};
							thread.start();
						}
					}
					break;
				case FileObserver.DELETE:
				// Both the file's deletion and deletion of the watched directory land here. equals
				// is called on the constant, so a null file name fails the check instead of
				// throwing.
				case FileObserver.DELETE_SELF:
					synchronized (ConfigUpdateService.this) {
						if (FILE_NAME_KEYPAD.equals(file) == true) {

							Thread thread = new Thread() {
								@Override
								public void run() {
									try {
										sleep(200);
										// Regenerates only if the file is still absent after 200
										// ms. If invalidKeyConfigXML is already set, the deleted
										// flag is left alone so the toast reports the invalid file
										// rather than a deletion.
										if(keyConfigParser.isKeyConfigExists(cofigFilePath, FILE_NAME_KEYPAD) == false) {
											if(invalidKeyConfigXML == false){
												keyConfigXMLDeleted = true;
											}
											createKeyConfigXml(cofigFilePath, FILE_NAME_KEYPAD);
											return;
										}
									}
									catch (Exception e) {
										e.printStackTrace();
									}
								}
							};
							thread.start();
						}
					}

					break;
				case FileObserver.MOVED_FROM:
					synchronized (ConfigUpdateService.this) {
						if (file.equals(FILE_NAME_KEYPAD) == true) {

							Thread thread = new Thread() {
								@Override
								public void run() {
									try {
										// Handles key-config.xml being renamed away. Any file
										// present again under that name goes to deleteConfigXML,
										// then a fresh file is generated with the renamed toast.
										if(keyConfigParser.isKeyConfigExists(cofigFilePath, FILE_NAME_KEYPAD) == true) {
											keyConfigParser.deleteConfigXML();
										}
										keyConfigXMLRenamed = true;
										createKeyConfigXml(cofigFilePath, FILE_NAME_KEYPAD);
										return;
									}
									catch (Exception e) {
										e.printStackTrace();
									}
								}
							};
							thread.start();
						}
					}
					break;

				default:
				}
			}
		};
		if (observer != null)
			observer.startWatching();

		// START_STICKY asks the system to restart the service if it is killed, which runs this
		// whole sequence again.
		return START_STICKY;
	}

	/**
	 * Returns the label and package of the activity bound to the bookmark whose shortcut column
	 * equals shortcut. It returns two empty strings if the query throws, no row matches, or the
	 * stored intent resolves to no activity. Rows with shortcut 0 are skipped, and the scan stops
	 * at the first match.
	 */
	private String[] getApplicationShortcutDetails(int shortcut) {
		String[] title = {"", ""};
		Cursor c = null;
		try {
			ContentResolver cr = getContentResolver();
			c = cr.query(CONTENT_URI, sProjection, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(c != null){
			while(c.moveToNext()){
				int shortKey = c.getInt(0);
				if(shortKey != 0){
					if( shortKey == shortcut){
						int intentColumn = c.getColumnIndex(INTENT);
						String intentUri = c.getString(intentColumn);
						PackageManager packageManager = getPackageManager();
						try {
							// Intent.getIntent parses the stored intent URI; a malformed URI
							// leaves the empty strings in place.
							Intent intent = Intent.getIntent(intentUri);
							ResolveInfo info = packageManager.resolveActivity(intent, 0);
							if(info != null){
								title[0] = info.loadLabel(packageManager).toString();
								title[1] = info.activityInfo.packageName;
							}
						} catch (URISyntaxException use) {
							use.printStackTrace();
						}
						break;
					}
				}
			}
			c.close();
		}
		return title;
	}

	/**
	 * Writes a complete Button_Remap document to path+fileName, then shows at most one toast
	 * chosen from the static flags. Each trigger's mode comes from the live ButtonRemap state, its
	 * REMAP_CODE from the device's default table, and its EXTRA_ fields from the bookmarks
	 * provider.
	 */
	private void createKeyConfigXml(String path, String fileName){

		if (( path == null ) || (fileName == null))
			return;

		Log.d(TAG, "######### ENTER createKeyConfigXml ");

		File file = new File(path + fileName);
		String keyCode = null;

		if(file != null)
		{
			try{
				file.createNewFile();
				// Readable and executable by everyone, writable by the owner only.
				file.setReadable(true, false);
				file.setWritable(true, true);
				file.setExecutable(true, false);
				Log.d(TAG, "######### Created new key-config.xml file ");
			}catch (IOException e){
				Log.e("IOException", "Exception in create new File(");
			}

			FileOutputStream  fileos = null;
			try{
				fileos = new FileOutputStream (file);
				if(fileos == null){
					Log.d(TAG, "######### Return error due to FileOutputStream ");
					return ;
				}
			}catch(FileNotFoundException e){
				Log.e("FileNotFoundException",e.toString());
			}

			XmlSerializer xmlSerializer = Xml.newSerializer();
			if(xmlSerializer == null){
				try{
					fileos.close();
				}
				catch (IOException e)
				{	Log.e("Exception","error occurred while creating xml file");	}
				Log.d(TAG, "######### Return error due to xml serializer is NULL ");
				return ;
			}

			try{

				xmlSerializer.setOutput(fileos, "UTF-8");

				xmlSerializer.startDocument(null, true);
				xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

				// The model table is chosen by substring of ro.product.device, checked in this
				// order; for example, a value containing TC7 selects keyCodeBackup_TC7X. The copy
				// is a snapshot, so updates to the static tables from another thread do not change
				// this document mid-write.
				String product = SystemProperties.get("ro.product.device");

				String[] defaultkeycode;

				if(product !=null && product.contains("MC67")){
					defaultkeycode = Arrays.copyOf(keyCodeBackup_MC67,keyCodeBackup_MC67.length);
				}
				else if(product !=null && product.contains("MC32")){
					defaultkeycode = Arrays.copyOf(keyCodeBackup_MC32,keyCodeBackup_MC32.length);
				}
				else if(product !=null && product.contains("TC7")){
					defaultkeycode = Arrays.copyOf(keyCodeBackup_TC7X,keyCodeBackup_TC7X.length);
				}
				else if(product !=null && product.contains("TC8000")){
					defaultkeycode = Arrays.copyOf(keyCodeBackup_TC8K,keyCodeBackup_TC8K.length);
				}

				else{
					defaultkeycode = Arrays.copyOf(keyCodeBackup,keyCodeBackup.length);
				}

				xmlSerializer.startTag("", XML_TAG_BUTTON_REMAP);
				Log.d(TAG, "######### Number of Keys = " + NUMBER_OF_KEYS);

				for(int i=0;i<(NUMBER_OF_KEYS);i++)
				{
					Log.d(TAG, "######### Calling getKeyStrings(%d) " +(i+1));
					// ButtonRemap keys are numbered from 1, so slot i maps to key i+1. If the
					// key's current string equals its SHORTCUT_KEY name, the trigger is written in
					// Shortcut mode.
					keyCode = ButtonRemap.getKeyString(i+1);
					xmlSerializer.startTag("",TRIGGER[i]);
					if(TRIGGER[i].equals(HEADSET) == false) {
						if (keyCode.equals(SHORTCUT_KEY[i])) {
							xmlSerializer.attribute("", "mode", "Shortcut");
						}
						else
							xmlSerializer.attribute("", "mode", "Remap Button");
					}
					else
						xmlSerializer.attribute("", "mode", "Remap Button");

					xmlSerializer.startTag("", "REMAP_CODE");

					// Codes are written in their file spelling: BUTTON_L2 becomes BUTTON_PTT and
					// BUTTON_R1 becomes BUTTON_SCAN, and updateKeyPadConfig maps them back. With
					// the TC7X table, slot 0 is written as BUTTON_PTT and slot 1 as BUTTON_SCAN.
					if(defaultkeycode[i].equals("BUTTON_L2") || defaultkeycode[i].equals("BUTTON_PTT") )
					{
						xmlSerializer.text("BUTTON_PTT");
					}

					else if(defaultkeycode[i].equals("BUTTON_R1") || defaultkeycode[i].equals("BUTTON_SCAN") )
					{
						xmlSerializer.text("BUTTON_SCAN");
					}

					else{
						xmlSerializer.text(defaultkeycode[i]);
					}

					xmlSerializer.endTag("", "REMAP_CODE");
					if(TRIGGER[i].equals(HEADSET) == false) {
						// keyEvent[i] selects the bookmark row, so EXTRA_TITLE and
						// EXTRA_PACKAGE_NAME are empty when no app is bound to that shortcut.
						String[] appShortcutDetails = getApplicationShortcutDetails(keyEvent[i]);
						xmlSerializer.startTag("", "EXTRA_SHORTCUT");
						xmlSerializer.text(SHORTCUT_KEY[i]);
						xmlSerializer.endTag("", "EXTRA_SHORTCUT");
						xmlSerializer.startTag("", "EXTRA_TITLE");
						xmlSerializer.text(appShortcutDetails[0]);
						xmlSerializer.endTag("", "EXTRA_TITLE");
						xmlSerializer.startTag("", "EXTRA_PACKAGE_NAME");
						xmlSerializer.text(appShortcutDetails[1]);
						xmlSerializer.endTag("", "EXTRA_PACKAGE_NAME");
					}
					xmlSerializer.endTag("", TRIGGER[i]);

					Log.d(TAG, "######### keyCode = "+keyCode);

				}

				// The headset element gets no EXTRA_ fields, and its code is written as stored,
				// without the PTT and SCAN renaming used for triggers.
				xmlSerializer.startTag("", HEADSET);
				xmlSerializer.attribute("", "mode", "Remap Button");
				xmlSerializer.startTag("", "REMAP_CODE");
				xmlSerializer.text(defaultkeycode[HEADSET_KEY-1]);
				xmlSerializer.endTag("", "REMAP_CODE");
				xmlSerializer.endTag("", HEADSET);
				xmlSerializer.endTag("", XML_TAG_BUTTON_REMAP);

				xmlSerializer.endDocument();
				xmlSerializer.flush();

				fileos.close();
				Log.d(TAG, "######### flushed xml serializer and closed it");
			}catch (Exception e){
				e.printStackTrace();
			}

			// Only the first set flag produces a toast and is cleared; any other set flag stays
			// for a later regeneration.
			if(invalidKeyConfigXML == true) {
				NotifierToast("Detected invalid key config XML! \nReverting back to last known good state");
				invalidKeyConfigXML = false;
			}
			else if(keyConfigXMLDeleted == true) {
				NotifierToast("Key Config XML has been deleted! \nReverting back to last known good state");
				keyConfigXMLDeleted = false;
			}
			else if(keyConfigXMLRenamed == true) {
				NotifierToast("Key Config XML has been Renamed! \nCreating new config XML");
				keyConfigXMLRenamed = false;
			}
		}

	}

    /**
     * Reads each trigger's mode and code from filePath and maps PTT and SCAN back to BUTTON_L2 and
     * BUTTON_R1. It records the code in keyCodeBackup, remaps the ButtonRemap key when it differs,
     * and re-adds a bookmark for Shortcut triggers, finishing with the headset and a KeyRemap
     * broadcast. It is synchronized on the service, the same monitor the observers take.
     */
    public synchronized void updateKeyPadConfig(String filePath){
        String root = null;
        int i;

    	if (filePath == null)
    		return;

    	root = keyConfigParser.getXMLRoot(filePath);

    	// A null root, or a file whose root is not Button_Remap, is ignored entirely, including
    	// the broadcast.
    	if(root == null || root.equals(KEY_CONFIG_XML_ROOT) == false)
    		return;

        for(i=0; i<NUMBER_OF_KEYS; i++)	{
        	// keys other than headset
        	String keyMode =  keyConfigParser.getOperationMode(filePath, TRIGGER[i]);
        	if((mRebootCnt == 0) && (keyMode == null))	// at first boot, stop at the first key without a mode
        		break;
        	String keycode = keyConfigParser.getKeyCode(filePath, TRIGGER[i]);
        	if("BUTTON_L2".equals(keycode) || "BUTTON_PTT".equals(keycode))
        	{
        		keycode = "BUTTON_L2";
        	}
        	else if("BUTTON_R1".equals(keycode) || "BUTTON_SCAN".equals(keycode))
        	{
        		keycode = "BUTTON_R1";
        	}

			// After first boot, a code with no mode is still recorded in keyCodeBackup but not
			// applied; a null code leaves the slot untouched. Codes are upper-cased only when
			// passed to ButtonRemap.
			if(keycode != null) {
				keyCodeBackup[i] = keycode;
				if( (keyMode != null)
						&& ((keyMode.equals("Shortcut") && !(ButtonRemap.getKeyString(i+1).equals(keycode)))
						|| (keyMode.equals("Remap Button") && !(ButtonRemap.getKeyString(i+1).equals(keycode)))) ) {
					ButtonRemap.setKey(i+1, keycode.toUpperCase());
				}
				// Shortcut mode replaces any bookmark holding keyEvent[i] with one titled from the
				// file's shortcut title.
				if( (keyMode != null) && (keyMode.equals("Shortcut"))) {
					addShortcut(getContentResolver(), keyConfigParser.getShortcutTitle(filePath, TRIGGER[i]),
							DEFAULT_BOOKMARK_FOLDER, SHORTCUT_KEY[i],(char) keyEvent[i],0);
				}
			}
        }

        // first two triggers are applied again on TC7X and TC8000
        String currentDevice = SystemProperties.get("ro.product.device");
        // For these models the first two triggers are set again without the differs check, so
        // ButtonRemap.setKey is called even when the key already holds that code.
        if(currentDevice != null && (currentDevice.contains("TC7") || currentDevice.contains("TC8000"))) {

        	for(i=0; i<2; i++)	{
            	// keys other than headset
            	String keyMode =  keyConfigParser.getOperationMode(filePath, TRIGGER[i]);
            	if((mRebootCnt == 0) && (keyMode == null))	// at first boot, stop at the first key without a mode
            		break;
            	String keycode = keyConfigParser.getKeyCode(filePath, TRIGGER[i]);
            	if("BUTTON_L2".equals(keycode) || "BUTTON_PTT".equals(keycode))
            	{
            		keycode = "BUTTON_L2";
            	}
            	else if("BUTTON_R1".equals(keycode) || "BUTTON_SCAN".equals(keycode))
            	{
            		keycode = "BUTTON_R1";
            	}

				if(keycode != null) {
					keyCodeBackup[i] = keycode;
					if(( (keyMode != null)
							&& ((keyMode.equals("Shortcut")) || (keyMode.equals("Remap Button"))) )) {
						ButtonRemap.setKey(i+1, keycode.toUpperCase());
					}
					if( (keyMode != null) && (keyMode.equals("Shortcut"))) {
						addShortcut(getContentResolver(), keyConfigParser.getShortcutTitle(filePath, TRIGGER[i]),
								DEFAULT_BOOKMARK_FOLDER, SHORTCUT_KEY[i],(char) keyEvent[i],0);
					}

				}
            }
	}

                // headset key is only remapped when its mode and code are present in the xml
    			String keyMode =  keyConfigParser.getOperationMode(filePath, HEADSET);

    			//changes for headset
    			String keycode = keyConfigParser.getKeyCode(filePath, HEADSET);

	            // The headset code gets the same renaming. It is stored in keyCodeBackup slot 5
	            // and applied as key 6 only in Remap Button mode. This step and the broadcast run
	            // for every device.
	            if("BUTTON_L2".equals(keycode) || "BUTTON_PTT".equals(keycode))
	            {
	               keycode = "BUTTON_L2";
	            }
	            else if("BUTTON_R1".equals(keycode) || "BUTTON_SCAN".equals(keycode))
	            {
	               keycode = "BUTTON_R1";
	             }

				 if(keycode != null) {
					 keyCodeBackup[HEADSET_KEY-1] = keycode;
					 if( (keyMode != null) && (keyMode.equals("Remap Button") && !(ButtonRemap.getKeyString(HEADSET_KEY).equals(keycode)))) {
						 ButtonRemap.setKey(HEADSET_KEY, keycode.toUpperCase());
					 }
				 }

                // Sent after every application that reaches this point, whether or not any key
                // changed.
                Intent keyremap = new Intent();
	    		keyremap.setAction(ACTION_KEY_REMAP);
	    		sendBroadcast(keyremap);

    }

	/**
	 * Removes any bookmark with shortcut sc, then inserts one pointing at the launcher activity
	 * whose label equals title. If no such activity exists, the inserted row has an empty title,
	 * folder, intent and shortcut, and ordering 0. A zero sc skips both the delete and the
	 * shortcut column.
	 */
	private Uri addShortcut(ContentResolver cr, String title, String shortcutDiv, String key, char sc, int o) {
		 if(sc != 0) {
	            cr.delete(CONTENT_URI, sShortcutSelection,
	                    new String[] { String.valueOf((int) sc) });
		 }

		 Intent intent = getIntentForResolveInfo(Intent.ACTION_MAIN, title, key);
		 ContentValues values = new ContentValues();

		 if(intent == null || values == null){
			 values.put(TITLE, "");
			 values.put(FOLDER, "");
			 values.put(INTENT, "");
			 values.put(SHORTCUT, "");
			 values.put(ORDERING, 0);
		 }
		 else {
			 if (title != null) {
				 values.put(TITLE, title);
			 }
			 if(shortcutDiv != null) {
				 values.put(FOLDER, shortcutDiv);
			 }
			 values.put(INTENT, intent.toURI());

			 if(sc != 0)
				 values.put(SHORTCUT, (int) sc);

			 values.put(ORDERING, o);
		}
		 return cr.insert(CONTENT_URI, values);
	 }

	/**
	 * Scans launcher activities for the first whose label equals title. It returns an explicit
	 * intent with the given action and quicklaunch extras holding the title, package and keyevent.
	 * It returns null if no label matches, title is null, or the matched entry has no activity
	 * info, since the scan stops at the first match.
	 */
	private Intent getIntentForResolveInfo(String action,CharSequence title,
            String keyevent) {
                Intent intent;
                List<ResolveInfo> mApps;
                intent = new Intent(Intent.ACTION_MAIN,null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                PackageManager pManager = getPackageManager();
                mApps = pManager.queryIntentActivities(intent, 0 );
                for(int i=0;i<mApps.size();i++)
        {
          ResolveInfo resolve = mApps.get(i);
          if(resolve != null)
          {
            String apptitle = resolve.loadLabel(pManager).toString();
            if(apptitle != null && title != null)
            {
               if(apptitle.equals(title))
               {
                 intent = new Intent(action);
                 if(intent != null)
                 {
                   ActivityInfo ai = resolve.activityInfo;
                   if(ai != null){
                         intent.setClassName(ai.packageName,ai.name);
                         intent.addCategory(Intent.CATEGORY_LAUNCHER);
                         intent.putExtra("com.android.settings.quicklaunch.TITLE", title);
                         intent.putExtra("com.android.settings.quicklaunch.PACKAGENAME", resolve.activityInfo.packageName);
                         intent.putExtra("com.android.settings.quicklaunch.SHORTCUT",keyevent);
                         return intent;
                       }
                  }
                        break;
               }
           }
      }
    }
    return null;
    }

	/**
	 * Installs the next APK on each success broadcast, using the same skip loop and countdown as
	 * onStartCommand. When the countdown reaches zero it resets mPtr and unregisters itself. In
	 * the earlier example, the first success installs c.apk with mPtr 3 and pendingApkCount 0.
	 */
	private BroadcastReceiver mInstallUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(ACTION_PERSTST_APK_INSTALL_SUCCEEDED)
					&& mPtr <= mList.length && mApkCount != 0) {
				// install the next persist apk
				File packageFile;
				do {
					packageFile = mList[mPtr];
					mPtr++;
				} while((packageFile == null || !packageFile.exists() || !packageFile.getName().endsWith(".apk")) && (mList.length >= mPtr));

				Log.i(TAG, "Installing "+packageFile.getName()+"...");

				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(Uri.fromFile(packageFile), "application/vnd.android.package-archive");
				installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				installIntent.putExtra("source", "configUpdateService");
				installIntent.putExtra("rebootRequired", "yes");
				mApkCount--;
				installIntent.putExtra("pendingApkCount", ""+mApkCount);
				getApplicationContext().startActivity(installIntent);

				if(mApkCount == 0){
					mPtr = 0;
					unregisterReceiver(mInstallUpdateReceiver);
				}
			}
		}
	};

	/**
	 * Posts the toast to the static Handler, so messages requested from observer worker threads
	 * are shown on that Handler's thread.
	 */
	private void NotifierToast(final String msg) {
		notify.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ConfigUpdateService.this, msg, Toast.LENGTH_SHORT).show();
				}
		});
	}
}
