/*
 * run splits the shell property into commands and dispatches each one, and playDevice drains what
 * the app asked Android to do, so each command meets a settled device.
 */
package com.symbol.cu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;

import com.symbol.ShadowFileObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/*
 * The start: runs the commands of -Dshell="CMD; CMD; ..." in order on one device, as a person does
 * with adb shell (am broadcast -a ACTION [--es KEY VALUE]..., setprop KEY VALUE, getprop KEY,
 * sleep SECONDS), and plays the rest of the device after each: the main looper, the services that
 * the app starts, the package installer and the toasts.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceShell {
	private final Application app = RuntimeEnvironment.getApplication();
	private int toasts = 0;

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		// An empty property yields one empty command, which only prints a prompt and plays the
		// device.
		for (String command : System.getProperty("shell", "").split(";")) {
			String[] args = command.trim().split("\\s+");
			System.out.println("$ " + command.trim());
			if (args[0].equals("am") && args[1].equals("broadcast")) {
				Intent intent = new Intent();
				// Tokens are read in pairs from index 2. --es uses three tokens, so the extra i++
				// skips its value.
				for (int i = 2; i + 1 < args.length; i += 2) {
					if (args[i].equals("-a")) {
						intent.setAction(args[i + 1]);
					} else if (args[i].equals("--es")) {
						intent.putExtra(args[i + 1], args[i + 2]);
						i++;
					}
				}
				app.sendBroadcast(intent);
			} else if (args[0].equals("setprop")) {
				SystemProperties.set(args[1], args[2]);
			} else if (args[0].equals("getprop")) {
				System.out.println(SystemProperties.get(args[1]));
			} else if (args[0].equals("sleep")) {
				// "sleep 1.5" waits 1500 ms and plays the device every 100 ms meanwhile, so
				// watcher callbacks posted to the main looper get run.
				for (long end = System.currentTimeMillis() + (long) (Double.parseDouble(args[1]) * 1000);
						System.currentTimeMillis() < end; Thread.sleep(100)) {
					playDevice();
				}
			} else if (!args[0].isEmpty()) {
				System.out.println("unknown command: " + args[0]);
			}
			playDevice();
		}
		// Closing all watchers ends their threads before the test runner moves on.
		ShadowFileObserver.stopAll();
	}

	@SuppressWarnings("unchecked")
	private void playDevice() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// A started service can start others, so the loop runs until none are queued, idling after
		// each one.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(service, intent).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Only APK view intents are answered; any other started activity is taken from the queue
		// and dropped.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (Intent.ACTION_VIEW.equals(intent.getAction())
					&& "application/vnd.android.package-archive".equals(intent.getType())) {
				System.out.println("package installer: installed " + intent.getData().getPath());
				// This sends the same success broadcast the first-boot test sends, which lets the
				// app go on to its next APK.
				app.sendBroadcast(new Intent("com.motosln.persist_apk_install_succeeded"));
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		// toasts holds the count already printed, so each call prints at most the newest new
		// toast.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
