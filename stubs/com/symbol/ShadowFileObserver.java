/*
 * Stand-in for the device's inotify: a Robolectric shadow of android.os.FileObserver that watches the
 * folder given to the constructor through a java.nio WatchService, on a thread of its own. A written
 * file is reported as CLOSE_WRITE, a removed or renamed-away one as DELETE (java.nio can't tell a
 * rename from a removal). Registered for every run in robolectric.properties.
 */
package com.symbol;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(FileObserver.class)
public class ShadowFileObserver {
	private static final String TAG = "FileObserver";
	private static final List<WatchService> watchers = new CopyOnWriteArrayList<>();

	@RealObject
	private FileObserver realObserver;
	private Path folder;
	private WatchService watcher;

	@Implementation
	protected void __constructor__(List<File> files, int mask) {
		folder = files.get(0).toPath();
	}

	@Implementation
	protected synchronized void startWatching() {
		try {
			watcher = FileSystems.getDefault().newWatchService();
			folder.register(watcher, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE);
		} catch (IOException e) {
			Log.e(TAG, "can't watch " + folder + ": " + e);
			return;
		}
		watchers.add(watcher);
		final WatchService service = watcher;
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					WatchKey key = service.take();
					for (WatchEvent<?> event : key.pollEvents()) {
						if (event.kind() != OVERFLOW) {
							realObserver.onEvent(event.kind() == ENTRY_DELETE ? FileObserver.DELETE : FileObserver.CLOSE_WRITE,
									event.context().toString());
						}
					}
					key.reset();
				}
			} catch (InterruptedException | ClosedWatchServiceException e) {
				// stopped
			}
		}, "FileObserver " + folder);
		thread.setDaemon(true);
		thread.start();
	}

	@Implementation
	protected synchronized void stopWatching() {
		if (watcher != null) {
			close(watcher);
			watcher = null;
		}
	}

	/* stops every watcher, as the device's reboot would */
	public static void stopAll() {
		for (WatchService service : watchers) {
			close(service);
		}
	}

	private static void close(WatchService service) {
		watchers.remove(service);
		try {
			service.close();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
	}
}
