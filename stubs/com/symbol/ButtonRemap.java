/*
 * Stand-in for the device's keypad driver, written from its callers in com.symbol.cu: it keeps the
 * remap of six keys (1 to 5 the triggers, 6 the headset) and the capacitive keys' state in memory.
 */
package com.symbol;

import android.util.Log;
import android.view.KeyEvent;

import java.util.Arrays;

public class ButtonRemap {
	private static final String TAG = "ButtonRemap";
	private static final String[] keys = new String[6];
	private static int touchKeyState = 0;

	static {
		Arrays.fill(keys, "NONE");
	}

	public static String getKeyString(int key) {
		return keys[key - 1];
	}

	public static void setKey(int key, String code) {
		Log.i(TAG, "key " + key + " -> " + code);
		keys[key - 1] = code;
	}

	/* NONE, a shortcut key or a key code that Android knows */
	public static boolean isValidKeyCode(String code) {
		return code.equals("NONE") || code.matches("MPA3_TRIGGER_[1-5]")
				|| KeyEvent.keyCodeFromString(code) != KeyEvent.KEYCODE_UNKNOWN;
	}

	/* 1 disables the capacitive keys, 0 enables them */
	public static void disableTouchKey(int state) {
		Log.i(TAG, "touch keys " + (state == 1 ? "disabled" : "enabled"));
		touchKeyState = state;
	}

	public static int getTouchKeyState() {
		return touchKeyState;
	}
}
