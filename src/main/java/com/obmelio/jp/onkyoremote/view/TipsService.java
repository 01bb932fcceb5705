/*
 * Forwards content tip requests to the single Delegate set through setDelegate; while none is set,
 * every call is dropped. The shared instance lets views show, update and close tips without
 * holding a reference to whatever draws them.
 */
package com.obmelio.jp.onkyoremote.view;

import android.view.View;

public class TipsService
{
	private TipsService()
	{
	}
	public static TipsService getSharedInstance()
	{
		return _instance;
	}
	public void setDelegate(Delegate delegate)
	{
		_delegate = delegate;
	}
	public void showContentTips(View view, String description, Type type)
	{
		if (_delegate != null)
		{
			_delegate.showContentTips(view, description, type);
		}
	}
	public void updateContentTips(String description)
	{
		if (_delegate != null)
		{
			_delegate.updateContentTips(description);
		}
	}
	public void closeContentTips()
	{
		if (_delegate != null)
		{
			_delegate.closeContentTips();
		}
	}
	public enum Type
	{
		ContentIInfo(0),
		ValueIndicator(1);

		/**
		 * Fixed numeric code for each type: 0 and 1.
		 */
		public final int Value;
		private Type(int value) { Value = value; }
	}
	public interface Delegate
	{
		public void showContentTips(View view, String description, Type type);
		public void updateContentTips(String description);
		public void closeContentTips();
	}
	private static TipsService _instance = new TipsService();
	private Delegate _delegate;
}
