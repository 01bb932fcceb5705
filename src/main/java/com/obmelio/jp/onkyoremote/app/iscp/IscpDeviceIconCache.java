/*
 * Keeps one bitmap per device identifier and merges concurrent requests for it. The first
 * queryImage for an identifier starts one HTTP GET through HttpGetTask, and later callers join
 * that identifier's waiting list. When the response arrives, completed stores the result and posts
 * every waiting handler to the main looper. _icons and _waiting are only touched under the
 * instance lock, while the handlers run outside it. hasEntry and getIcon only read what is stored
 * and never start a download.
 */
package com.obmelio.jp.onkyoremote.app.iscp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.obmelio.jp.onkyoremote.util.HttpGetTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;

/**
 * Device icons by device identifier. An icon not held yet is downloaded once; a failed download is
 * kept as null and not tried again.
 */
public class IscpDeviceIconCache {
	public interface ImageHandler {
		void onCompleted(Bitmap image);
	}

	private final HashMap<String, Bitmap> _icons = new HashMap<>();
	/** Handlers waiting for a download in progress, by identifier. */
	private final HashMap<String, ArrayList<ImageHandler>> _waiting = new HashMap<>();
	private final HttpGetTask _httpGet = new HttpGetTask();
	private final Handler _mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * True also for an identifier whose download failed and was stored as null, so this tells
	 * "tried and failed" apart from "never asked", which getIcon cannot do.
	 */
	public synchronized boolean hasEntry(String identifier) {
		return _icons.containsKey(identifier);
	}

	public synchronized Bitmap getIcon(String identifier) {
		return _icons.get(identifier);
	}

	/**
	 * A held icon is handed over at once; otherwise the handler runs on the main thread when the
	 * download ends, with null if it failed.
	 */
	public void queryImage(final String identifier, String url, String mimeType, ImageHandler handler) {
		synchronized (this) {
			if (_icons.containsKey(identifier)) {
				// A held icon, null included, is given on the calling thread and while the lock is
				// held, not posted to the main thread.
				handler.onCompleted(_icons.get(identifier));
				return;
			}
			ArrayList<ImageHandler> waiting = _waiting.get(identifier);
			if (waiting != null) {
				waiting.add(handler);
				return;
			}
			// The list's presence marks a download in flight, so the request below starts only
			// once per identifier until completed removes it.
			waiting = new ArrayList<>();
			waiting.add(handler);
			_waiting.put(identifier, waiting);
		}
		// The request starts outside the lock, so other identifiers can be queried while it is
		// being set up.
		_httpGet.request(url, mimeType, new HttpGetTask.Delegate() {
			@Override
			public void onResponse(HttpResponse res) {
				Bitmap image = null;
				if (res != null) {
					// HttpGetTask consumes the entity afterwards.
					try {
						image = BitmapFactory.decodeStream(res.getEntity().getContent());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				completed(identifier, image);
			}
		});
	}

	private void completed(String identifier, final Bitmap image) {
		final ArrayList<ImageHandler> waiting;
		synchronized (this) {
			// The map entry and the list removal happen under one lock. A caller arriving in
			// between then sees either the waiting list or the stored icon, never neither, which
			// would start a second download.
			_icons.put(identifier, image);
			waiting = _waiting.remove(identifier);
		}
		// The list was removed under the lock, so no handler can join it afterwards, and iterating
		// it on the main thread needs no locking.
		_mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ImageHandler handler : waiting) {
					handler.onCompleted(image);
				}
			}
		});
	}
}
