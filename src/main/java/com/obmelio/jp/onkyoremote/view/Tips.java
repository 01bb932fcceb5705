/*
 * Shows at most one tip overlay at a time inside a parent FrameLayout. It picks the first tip, in
 * AppTips.all() order, that is enabled and registered with an attached target view. Screens
 * register targets with addTips and switch tips on or off with setEnable. lock and unlock nest, so
 * a tip appears only when the count is back at zero. A tip closed by the user is disabled in
 * AppSettings and forgotten here, and the next candidate is shown; a tip closed by code stays
 * eligible.
 */
package com.obmelio.jp.onkyoremote.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.obmelio.jp.onkyoremote.setting.AppSettings;
import com.obmelio.jp.onkyoremote.setting.AppSettings.AppTips;
import com.obmelio.jp.onkyoremote.view.widget.TipsView;

import java.util.HashSet;
import java.util.Hashtable;

public class Tips
{
	public static Tips getSharedInstance()
	{
		return _instance;
	}
	private static final Object _lockObject = new Object();
	private static Tips _instance = new Tips();
	private Context _context;
	private FrameLayout _parent;
	private int _lockCount;
	private TipsView _currentTips;
	private Hashtable<AppTips, View> _exists;
	private HashSet<AppTips> _enables;	//	アプリ側の設定ではないのでアプリデータにコミットする永続化はしない
	private Tips()
	{
	}
	public void init(Context context, FrameLayout parent)
	{
		_context = context;
		_parent = parent;
		// Starts locked, so nothing shows until the first unlock.
		_lockCount = 1;
		_exists = new Hashtable<>();
		_enables = new HashSet<>();
	}
	public void lock()
	{
		synchronized (_lockObject)
		{
			// Only the first lock closes the visible tip. Closing with false keeps it enabled, so
			// it can come back after unlock.
			if (_lockCount == 0)
			{
				if (_currentTips != null)
				{
					_currentTips.close(false);
				}
			}
			_lockCount++;
		}
	}
	public void unlock()
	{
		synchronized (_lockObject)
		{
			assert(_lockCount > 0);
			if (_lockCount > 0)
			{
				_lockCount--;
				showNextTips();
			}
		}
	}
	public void addTips(AppTips tips, View targetView)
	{
		_exists.put(tips, targetView);
		showNextTips();
	}
	public void removeTips(AppTips tips)
	{
		_exists.remove(tips);
	}
	public void setEnable(AppTips tips, boolean enable)
	{
		if (enable)
		{
			if (AppSettings.getSharedInstance().isTipsEnabled(tips))
			{
				_enables.add(tips);
				showNextTips();
			}
		}
		else
		{
			if (_currentTips != null && _currentTips.tips() == tips)
			{
				_currentTips.close(false);
			}
			_enables.remove(tips);
		}
	}
	public void showNextTips()
	{
		if (_lockCount != 0)
		{
			return;
		}
		else if (_enables.isEmpty())
		{
			return;
		}
		else if (_currentTips != null)
		{
			return;
		}
		else
		{
			for (AppTips tips : AppTips.all())
			{
				if (_enables.contains(tips) && _exists.containsKey(tips))
				{
					View targetView = _exists.get(tips);
					// Targets not attached to a view tree are skipped.
					if (targetView.getParent() == null)
					{
						continue;
					}
					if (showTipsForTargetView(targetView, tips))
					{
						return;
					}
				}
			}
		}
	}
	public boolean closeCurrentTips(boolean closedByUser)
	{
		if (_currentTips != null)
		{
			_currentTips.close(closedByUser);
			return true;
		}
		else
		{
			return false;
		}
	}
	public boolean showTipsForTargetView(View targetView, AppTips tips)
	{
		assert(_currentTips == null);
		if (AppSettings.getSharedInstance().isTipsEnabled(tips))
		{
			_currentTips = new TipsView(_context);
			_currentTips.createTips(targetView, tips);
			_currentTips.setDelegate(new TipsView.Delegate()
			{
				@Override
				public void onClosed(TipsView sender, boolean closedByUser)
				{
					_parent.removeView(sender.getView());
					if (_currentTips == sender)
					{
						_currentTips = null;
					}
					if (closedByUser)
					{
						AppSettings.getSharedInstance().disableTips(sender.tips());
						_enables.remove(sender.tips());
						_exists.remove(sender.tips());
						showNextTips();
					}
				}
			});
			_parent.addView(_currentTips.getView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			return true;
		}
		return false;
	}
}
