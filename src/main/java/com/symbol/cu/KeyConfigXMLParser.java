/*
 * Reads and checks a button-remap XML configuration kept in device storage. Every getter opens the
 * given file afresh with a namespace-aware XmlPullParser and scans for the first element whose
 * local name equals the trigger name. It then returns that element's "mode" attribute or the text
 * of one of its child elements, and closes the stream in a finally block. A missing file, a parse
 * error or an absent element all yield null, because exceptions are logged and swallowed.
 * isValidKeyConfig ties the getters together: it checks the root, then the five triggers in array
 * order, then the headset entry.
 */
package com.symbol.cu;

import android.util.Log;

import com.symbol.ButtonRemap;

import java.io.File;
import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds only constants and keeps no state between calls, so any instance behaves the same and
 * calls may come in any order.
 */
public class KeyConfigXMLParser {

	// Debug
	private static final String TAG = "KeyConfigParser";
	// XML name
	private final String FILE_NAME_KEYPAD = "key-config.xml";
	// XML root name
	private static final String KEY_CONFIG_XML_ROOT = "Button_Remap";
	// Trigger name's
	private static final String[] TRIGGER = {
		"trigger_1",
		"trigger_2",
		"trigger_3",
		"trigger_4",
		"app_switch",
	};
	// Headset trigger name
	private static final String HEADSET = "headset";
	// Default shortcut value's
	private static final String[] SHORTCUT_KEY = {
		"MPA3_TRIGGER_1",
		"MPA3_TRIGGER_2",
		"MPA3_TRIGGER_3",
		"MPA3_TRIGGER_4",
		"MPA3_TRIGGER_5",
	};
	// number of keys
	private static final int NUMBER_OF_KEYS = 5;
	// Trigger key code
	private static final int[] keyEvent = {
		223, 224, 225, 226, 229,
	};
	// configuration file path
	private static String cofigFilePath = "/data/device/settings/keypad/";
	// KeyRemap intent
	private final String ACTION_KEY_REMAP = "com.symbol.cu.KeyRemap";


	public KeyConfigXMLParser()
	{
	}

	/**
	 * The two strings are joined with no separator, so path must end with "/" (for example
	 * "/data/device/settings/keypad/" plus "key-config.xml"); a null for either argument gives
	 * false without touching the file system.
	 */
	public boolean isKeyConfigExists(String path, String filename)
	{
		boolean keyConfigXMLExits = false;

		if(path != null && filename != null)
		{
			File keyConfigFile = new File(path + filename);

			keyConfigXMLExits = keyConfigFile.exists();
		}

		return keyConfigXMLExits;
	}

	/**
	 * Returns true only when every check passes, and the first failure ends the method. Only the
	 * root-name check reads keyConfigFilePath; every per-key read below uses the fixed
	 * cofigFilePath + FILE_NAME_KEYPAD.
	 */
	public boolean isValidKeyConfig(String keyConfigFilePath)
	{
		String tempRoot = getXMLRoot(keyConfigFilePath);
		String inputOperationMode;
		String inputKeyCode;
		String inputShortcutKey;

		if(tempRoot == null || !tempRoot.equals(KEY_CONFIG_XML_ROOT))
		{
			Log.e(TAG,"Validating[KeyConfig]:: invalid root name!!! "+"\n" );
			return false;
		}

		// TRIGGER and SHORTCUT_KEY are read as parallel arrays with the same index, and
		// NUMBER_OF_KEYS bounds both, so it must not exceed their length of 5.
		for(int i=0;i<NUMBER_OF_KEYS;i++)
		{
			inputOperationMode = getOperationMode(cofigFilePath + FILE_NAME_KEYPAD, TRIGGER[i]);

			if(ConfigUpdateService.mRebootCnt == 0 && SHORTCUT_KEY[i].equals("MPA3_TRIGGER_5") && inputOperationMode == null)
			{
				break;
			}

			if(inputOperationMode != null)
			{
				// Both accepted modes go through the same key-code and shortcut checks. So a
				// "Remap Button" trigger must also carry an EXTRA_SHORTCUT that matches.
				if(inputOperationMode.equals("Shortcut") || inputOperationMode.equals("Remap Button"))
				{
					inputKeyCode = getKeyCode(cofigFilePath + FILE_NAME_KEYPAD, TRIGGER[i]);

					// The aliases only change the value that is validated; the file itself is not
					// rewritten. A file may therefore name BUTTON_PTT or BUTTON_SCAN and still
					// pass if BUTTON_L2 or BUTTON_R1 is accepted.
					if("BUTTON_PTT".equals(inputKeyCode))
					{
						inputKeyCode = "BUTTON_L2";
					}
					else if("BUTTON_SCAN".equals(inputKeyCode))
					{
						inputKeyCode = "BUTTON_R1";
					}

					// A null key code, meaning the expected child element is absent, skips this
					// check rather than failing it.
					if(inputKeyCode != null && !ButtonRemap.isValidKeyCode(inputKeyCode))
					{
						return false;
					}

					inputShortcutKey = getExtraShortcut(cofigFilePath + FILE_NAME_KEYPAD, TRIGGER[i]);

					// The saved shortcut must equal the entry at the same index; for example,
					// trigger_2 must hold exactly "MPA3_TRIGGER_2".
					if(inputShortcutKey == null || !inputShortcutKey.equals(SHORTCUT_KEY[i]))
					{
						return false;
					}
				}
				else
				{
					Log.e(TAG,"Validating[KeyConfig]:: invalid mode detected!!! "+"\n" );

					return false;
				}
			}
			else
			{
				Log.e(TAG,"Validating[KeyConfig]:: mode not present!!! "+"\n" );

				return false;
			}
		}

		// headset
		inputOperationMode = getOperationMode(cofigFilePath + FILE_NAME_KEYPAD, HEADSET);

		if(inputOperationMode != null)
		{
			// The headset entry is required and accepts only "Remap Button"; no shortcut value is
			// checked for it.
			if(inputOperationMode.equals("Remap Button"))
			{
				inputKeyCode = getKeyCode(cofigFilePath + FILE_NAME_KEYPAD, HEADSET);

				if("BUTTON_PTT".equals(inputKeyCode))
				{
					inputKeyCode = "BUTTON_L2";
				}
				else if("BUTTON_SCAN".equals(inputKeyCode))
				{
					inputKeyCode = "BUTTON_R1";
				}

				if(inputKeyCode != null && !ButtonRemap.isValidKeyCode(inputKeyCode))
				{
					return false;
				}
			}
			else
			{
				Log.e(TAG,"Validating[KeyConfig]:: invalid mode detected!!! "+"\n" );

				return false;
			}
		}
		else
		{
			Log.e(TAG,"Validating[KeyConfig]:: mode not present!!! "+"\n" );

			return false;
		}

		return true;
	}

	/**
	 * Always targets the fixed configuration path, whatever file the earlier checks were given.
	 * The boolean returned by delete is ignored, so a failed delete goes unreported.
	 */
	public void deleteConfigXML()
	{
		File keyConfigFile = new File(cofigFilePath + FILE_NAME_KEYPAD);

		if(keyConfigFile != null)
		{
			keyConfigFile.delete();
		}
	}

	/* Get Key-config.xml root name */
	public String getXMLRoot(String filePath)
	{
		// Returns the local name of the first start tag, which is the document's root element.
		// With namespace processing on, a prefixed root such as x:Button_Remap yields
		// "Button_Remap".
		if(filePath == null)
		{
			return null;
		}

		XmlPullParserFactory factory;
		XmlPullParser mParser;
		FileInputStream fis = null;
		String tempVal = null;

		try
		{
			factory = XmlPullParserFactory.newInstance();

			if(factory == null)
			{
				return null;
			}

			factory.setNamespaceAware(true);
			mParser = factory.newPullParser();

			if(mParser == null)
			{
				return null;
			}

			fis = new FileInputStream(new File(filePath));

			if(fis == null)
			{
				return null;
			}

			mParser.setInput(fis, "UTF-8");

			int event = mParser.getEventType();

			// Stops at the first START_TAG, so only the document prolog and the root's opening tag
			// are parsed.
			while(event != XmlPullParser.END_DOCUMENT)
			{
				if(event == XmlPullParser.START_TAG)
				{
					tempVal = mParser.getName();

					break;
				}

				event = mParser.next();
			}
		}
		catch(XmlPullParserException e)
		{
			Log.e(TAG, "XmlPullParserException error:"+ e.toString());
		}
		catch(Exception e)
		{
			Log.e(TAG, "Exception error:"+ e.toString());
		}
		finally
		{
			if(fis != null)
			{
				try
				{
					fis.close();
				}
				catch(Exception e)
				{
					Log.e(TAG, "Exception error:"+ e.toString());
				}
			}
		}

		return tempVal;
	}

	/* Return the operation mode of trigger */
	public String getOperationMode(String filePath, String triggerName)
	{
		// Finds the first element anywhere in the document whose local name equals triggerName and
		// returns its un-namespaced "mode" attribute. Later elements with the same name are never
		// looked at, and a missing attribute gives null.
		if(filePath == null || triggerName == null)
		{
			return null;
		}

		XmlPullParserFactory factory;
		XmlPullParser mParser;
		FileInputStream fis = null;
		String operationMode = null;

		try
		{
			factory = XmlPullParserFactory.newInstance();

			if(factory == null)
			{
				return null;
			}

			factory.setNamespaceAware(true);
			mParser = factory.newPullParser();

			if(mParser == null)
			{
				return null;
			}

			fis = new FileInputStream(new File(filePath));

			if(fis == null)
			{
				return null;
			}

			mParser.setInput(fis, "UTF-8");

			int event = mParser.getEventType();

			while(event != XmlPullParser.END_DOCUMENT)
			{
				if(event == XmlPullParser.START_TAG)
				{
					String name = mParser.getName();

					if(name.equals(triggerName))
					{
						operationMode = mParser.getAttributeValue(null, "mode");

						break;
					}
				}

				event = mParser.next();
			}
		}
		catch(XmlPullParserException e)
		{
			Log.e(TAG, "XmlPullParserException error:"+ e.toString());
		}
		catch(Exception e)
		{
			Log.e(TAG, "Exception error:"+ e.toString());
		}
		finally
		{
			if(fis != null)
			{
				try
				{
					fis.close();
				}
				catch(Exception e)
				{
					Log.e(TAG, "Exception error:"+ e.toString());
				}
			}
		}

		return operationMode;
	}

	/* Return the keycode */
	public String getKeyCode(String filePath, String triggerName)
	{
		if(filePath == null || triggerName == null)
		{
			return null;
		}

		XmlPullParserFactory factory;
		XmlPullParser mParser;
		FileInputStream fis = null;
		String keyCode = null;
		String tags = null;

		try
		{
			factory = XmlPullParserFactory.newInstance();

			if(factory == null)
			{
				return null;
			}

			factory.setNamespaceAware(true);
			mParser = factory.newPullParser();

			if(mParser == null)
			{
				return null;
			}

			fis = new FileInputStream(new File(filePath));

			if(fis == null)
			{
				return null;
			}

			mParser.setInput(fis, "UTF-8");

			int event = mParser.getEventType();

			while(event != XmlPullParser.END_DOCUMENT)
			{
				if(event == XmlPullParser.START_TAG)
				{
					String name = mParser.getName();

					if(name.equals(triggerName))
					{
						// Opens and parses the same file a second time to learn the mode, while
						// this parser stays positioned inside the trigger element.
						String mode = getOperationMode(filePath, triggerName);

						if(mode == null)
						{
							break;
						}

						// The mode picks the child to read: "Shortcut" reads EXTRA_SHORTCUT and
						// "Remap Button" reads REMAP_CODE. Any other mode returns null at once,
						// and the finally block still closes the stream.
						if(mode.equals("Shortcut"))
						{
							tags = "EXTRA_SHORTCUT";
						}
						else if(mode.equals("Remap Button"))
						{
							tags = "REMAP_CODE";
						}
						else
						{
							return null;
						}

						event = mParser.next();

						// Walks the events after the trigger's start tag until the chosen child
						// appears or the trigger's own end tag is reached. A start tag with the
						// child's name at any depth inside the trigger counts as a match.
						while(true)
						{
							if(event == XmlPullParser.START_TAG)
							{
								if(mParser.getName().equals(tags))
								{
									// nextText leaves the parser on the child's END_TAG, so the
									// next() calls that follow resume after the child.
									keyCode = mParser.nextText();

									if(tags.equals("REMAP_CODE"))
									{
										for(int i =0;i<NUMBER_OF_KEYS;i++)
										{
											if(triggerName.equals(TRIGGER[i]))
											{
												break;
											}
										}
									}

									break;
								}
							}
							else if(event == XmlPullParser.END_TAG)
							{
								if(mParser.getName().equals(triggerName))
								{
									break;
								}
							}
							else if(event == XmlPullParser.END_DOCUMENT)
							{
								// Reaching the end of the document inside the trigger element,
								// which means the input is truncated, returns null even if a value
								// was read earlier.
								return null;
							}

							event = mParser.next();
						}
					}
				}

				// Unlike the other child readers, this outer scan keeps going after the inner loop
				// ends. A later element with the same trigger name is therefore searched too, and
				// a value it yields replaces the earlier one.
				event = mParser.next();
			}
		}
		catch(XmlPullParserException e)
		{
			Log.e(TAG, "XmlPullParserException error:"+ e.toString());
		}
		catch(Exception e)
		{
			Log.e(TAG, "Exception error:"+ e.toString());
		}
		finally
		{
			if(fis != null)
			{
				try
				{
					fis.close();
				}
				catch(Exception e)
				{
					Log.e(TAG, "Exception error:"+ e.toString());
				}
			}
		}

		return keyCode;
	}

	/* Return the shortcut item title */
	public String getShortcutTitle(String filePath, String triggerName)
	{
		// Returns the text of the first EXTRA_TITLE element inside the first element named
		// triggerName. Any non-null mode is enough to read it, so the title is returned for both
		// modes alike.
		if(filePath == null || triggerName == null)
		{
			return null;
		}

		XmlPullParserFactory factory;
		XmlPullParser mParser;
		FileInputStream fis = null;
		String shortcutTitle = null;

		try
		{
			factory = XmlPullParserFactory.newInstance();

			if(factory == null)
			{
				return null;
			}

			factory.setNamespaceAware(true);
			mParser = factory.newPullParser();

			if(mParser == null)
			{
				return null;
			}

			fis = new FileInputStream(new File(filePath));

			if(fis == null)
			{
				return null;
			}

			mParser.setInput(fis, "UTF-8");

			int event = mParser.getEventType();

			while(event != XmlPullParser.END_DOCUMENT)
			{
				if(event == XmlPullParser.START_TAG)
				{
					String name = mParser.getName();

					if(name.equals(triggerName))
					{
						String mode = getOperationMode(filePath, triggerName);

						if(mode == null)
						{
							break;
						}

						event = mParser.next();

						// The inner scan ends at the child, at the trigger's end tag, or at the
						// end of the document; the break that follows then stops the outer scan.
						// Only the first trigger element is ever searched.
						while(true)
						{
							if(event == XmlPullParser.START_TAG)
							{
								if(mParser.getName().equals("EXTRA_TITLE"))
								{
									shortcutTitle = mParser.nextText();

									break;
								}
							}
							else if(event == XmlPullParser.END_TAG)
							{
								if(mParser.getName().equals(triggerName))
								{
									break;
								}
							}
							else if(event == XmlPullParser.END_DOCUMENT)
							{
								break;
							}

							event = mParser.next();
						}

						break;
					}
				}

				event = mParser.next();
			}
		}
		catch(XmlPullParserException e)
		{
			Log.e(TAG, "XmlPullParserException error:"+ e.toString());
		}
		catch(Exception e)
		{
			Log.e(TAG, "Exception error:"+ e.toString());
		}
		finally
		{
			if(fis != null)
			{
				try
				{
					fis.close();
				}
				catch(Exception e)
				{
					Log.e(TAG, "Exception error:"+ e.toString());
				}
			}
		}

		return shortcutTitle;
	}

	/* Return the package name */
	public String getShortcutPackage(String filePath, String triggerName)
	{
		// Same scan as getShortcutTitle, but it returns the text of the EXTRA_PACKAGE_NAME child,
		// or null if the trigger element has none or has no mode.
		if(filePath == null || triggerName == null)
		{
			return null;
		}

		XmlPullParserFactory factory;
		XmlPullParser mParser;
		FileInputStream fis = null;
		String packageName = null;

		try
		{
			factory = XmlPullParserFactory.newInstance();

			if(factory == null)
			{
				return null;
			}

			factory.setNamespaceAware(true);
			mParser = factory.newPullParser();

			if(mParser == null)
			{
				return null;
			}

			fis = new FileInputStream(new File(filePath));

			if(fis == null)
			{
				return null;
			}

			mParser.setInput(fis, "UTF-8");

			int event = mParser.getEventType();

			while(event != XmlPullParser.END_DOCUMENT)
			{
				if(event == XmlPullParser.START_TAG)
				{
					String name = mParser.getName();

					if(name.equals(triggerName))
					{
						String mode = getOperationMode(filePath, triggerName);

						if(mode == null)
						{
							break;
						}

						event = mParser.next();

						while(true)
						{
							if(event == XmlPullParser.START_TAG)
							{
								if(mParser.getName().equals("EXTRA_PACKAGE_NAME"))
								{
									packageName = mParser.nextText();

									break;
								}
							}
							else if(event == XmlPullParser.END_TAG)
							{
								if(mParser.getName().equals(triggerName))
								{
									break;
								}
							}
							else if(event == XmlPullParser.END_DOCUMENT)
							{
								break;
							}

							event = mParser.next();
						}

						break;
					}
				}

				event = mParser.next();
			}
		}
		catch(XmlPullParserException e)
		{
			Log.e(TAG, "XmlPullParserException error:"+ e.toString());
		}
		catch(Exception e)
		{
			Log.e(TAG, "Exception error:"+ e.toString());
		}
		finally
		{
			if(fis != null)
			{
				try
				{
					fis.close();
				}
				catch(Exception e)
				{
					Log.e(TAG, "Exception error:"+ e.toString());
				}
			}
		}

		return packageName;
	}

	/* Return the saved shortcut */
	public String getExtraShortcut(String filePath, String triggerName)
	{
		// Same scan again, returning the EXTRA_SHORTCUT child's text whatever the mode is.
		// isValidKeyConfig compares this value with the SHORTCUT_KEY entry for the same trigger.
		if(filePath == null || triggerName == null)
		{
			return null;
		}

		XmlPullParserFactory factory;
		XmlPullParser mParser;
		FileInputStream fis = null;
		String savedShortcut = null;

		try
		{
			factory = XmlPullParserFactory.newInstance();

			if(factory == null)
			{
				return null;
			}

			factory.setNamespaceAware(true);
			mParser = factory.newPullParser();

			if(mParser == null)
			{
				return null;
			}

			fis = new FileInputStream(new File(filePath));

			if(fis == null)
			{
				return null;
			}

			mParser.setInput(fis, "UTF-8");

			int event = mParser.getEventType();

			while(event != XmlPullParser.END_DOCUMENT)
			{
				if(event == XmlPullParser.START_TAG)
				{
					String name = mParser.getName();

					if(name.equals(triggerName))
					{
						String mode = getOperationMode(filePath, triggerName);

						if(mode == null)
						{
							break;
						}

						event = mParser.next();

						while(true)
						{
							if(event == XmlPullParser.START_TAG)
							{
								// Only the first EXTRA_SHORTCUT inside the trigger is read; any
								// later one is ignored.
								if(mParser.getName().equals("EXTRA_SHORTCUT"))
								{
									savedShortcut = mParser.nextText();

									break;
								}
							}
							else if(event == XmlPullParser.END_TAG)
							{
								if(mParser.getName().equals(triggerName))
								{
									break;
								}
							}
							else if(event == XmlPullParser.END_DOCUMENT)
							{
								break;
							}

							event = mParser.next();
						}

						break;
					}
				}

				event = mParser.next();
			}
		}
		catch(XmlPullParserException e)
		{
			Log.e(TAG, "XmlPullParserException error:"+ e.toString());
		}
		catch(Exception e)
		{
			Log.e(TAG, "Exception error:"+ e.toString());
		}
		finally
		{
			if(fis != null)
			{
				try
				{
					fis.close();
				}
				catch(Exception e)
				{
					Log.e(TAG, "Exception error:"+ e.toString());
				}
			}
		}

		return savedShortcut;
	}
}
