/*
 * Runs each GET on an AsyncTask and tracks live tasks in a locked list so all of them can be
 * cancelled. request wraps the caller's delegate so the task leaves the list before the caller
 * sees the response. The background task sends the request with the given Accept header and
 * reports either the 200 response or null. The delegate is called from doInBackground, so it runs
 * off the main thread.
 */
package com.obmelio.jp.onkyoremote.util;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreProtocolPNames;

/**
 * Runs HTTP GET requests in the background and reports each response.
 */
public class HttpGetTask {
	private final ArrayList<Task> _tasks = new ArrayList<>();
	
	/**
	 * Copies and clears the list under the lock, then cancels outside it, because each task's
	 * completion also takes the lock to remove itself.
	 */
	public void cancelAllTask() {
		ArrayList<Task> tasks;
		synchronized (_tasks) {
			tasks = new ArrayList<>(_tasks);
			_tasks.clear();
		}
		for (Task task : tasks) {
			task.cancel(true);
		}
	}
	
	public interface Delegate {
		/**
		 * @param res the response, or null if the request failed or did not return 200
		 */
		abstract public void onResponse(HttpResponse res);
	}
	
	public void request(String url, String contentType, final Delegate delegate) {
		Task task = new Task(url, contentType, new TaskDelegate(){
			@Override public void onResponse(Task sender, HttpResponse response) {
				synchronized (_tasks) {
					_tasks.remove(sender);
				}
				try {
					delegate.onResponse(response);
				} catch (Exception e) {e.printStackTrace();}
			}});
		
		synchronized (_tasks) {
			_tasks.add(task);
		}
		task.execute(url);
	}
	
	private interface TaskDelegate {
		abstract public void onResponse(Task sender, HttpResponse response);
	}
	
	private class Task extends AsyncTask<String, Integer, Integer> {
		private String _url;
		private String _accept;
		private TaskDelegate _delegate;
		
		public Task(String url, String accept, TaskDelegate delegate) {
			_url = url;
			_accept = accept;
			_delegate = delegate;
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			AndroidHttpClient http = AndroidHttpClient.newInstance("OnkyoRemote3");
			HttpGet req = new HttpGet(_url);
			req.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			req.addHeader("Accept", _accept);
			boolean responseCalled = false;
			
			try {
				HttpResponse res = http.execute(req);
				// Only a 200 response reaches the delegate, and it does so before the body is
				// consumed below and the client is closed, so the delegate must read the body
				// inside the callback.
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					responseCalled = true;
					_delegate.onResponse(this, res);
				}
				// A failed answer such as 404 may come without a body.
				if (res.getEntity() != null) {
					res.getEntity().consumeContent();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
                http.close();
            }
			// A non-200 status or an IOException leads here, so in those cases the delegate gets
			// null.
			if (! responseCalled) {
				_delegate.onResponse(this, null);
			}
			return 0;
		}
	}
}
