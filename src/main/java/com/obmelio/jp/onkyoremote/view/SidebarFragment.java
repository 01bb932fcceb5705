/*
 * Shows the sidebar for the connected receiver: device icon and names, one row per zone with a
 * select area and a power button, and the NET STANDBY controls. Taps are forwarded to the Iscp
 * controller or to MainActivity. onViewCreated must run before attachDevice, which fetches the
 * controller from the application, registers this fragment as a state observer and fills the
 * views. Later state notifications refresh single zone rows or the standby switch. Power and
 * standby changes show at once and are re-read from the device after three seconds through slots
 * of a shared UiTimer.
 */
package com.obmelio.jp.onkyoremote.view;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.Resources;
import com.obmelio.jp.onkyoremote.app.RemoteApplication;
import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.setting.AppSettings;

import java.util.ArrayList;

public class SidebarFragment extends Fragment implements Iscp.StateChangeObserver
{
	public SidebarFragment()
	{
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_sidebar, container, false);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		_deviceIconView = (ImageView)view.findViewById(R.id.device_icon);
		_deviceNameLabel = (TextView)view.findViewById(R.id.device_name_label);
		_modelNameLabel = (TextView)view.findViewById(R.id.model_name_label);
		_infoButton = (ImageButton)view.findViewById(R.id.info_button);
		_infoButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View view)
			{
				((MainActivity)getActivity()).openDeviceInformation();
			}
		});
		
		_scrollView = (ScrollView)view.findViewById(R.id.sidebar_scroll_view);
		_sidebarItemParent = (LinearLayout)_scrollView.findViewById(R.id.sidebar_item_parent_frame);

		_netStandbySwitchCell = view.findViewById(R.id.net_standby_switch_cell);
		_netStandbySwitch = (Switch)_netStandbySwitchCell.findViewById(R.id.net_standby_switch);
		_netStandbySwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked)
			{
				// Any pending resync from an earlier toggle is dropped, so only the latest change
				// gets its three-second check.
				if (_timer != null)
				{
					_timer.cancel(TIMER_NET_STANDBY_SWITCH);
				}
				if (_iscp != null)
				{
					// setChecked calls from setupNetStandbyCells, notifyStateChanged and the
					// resync below also land here. When the switch already matches the device
					// state nothing is sent, which keeps those updates from echoing back as
					// commands.
					if (_netStandbySwitch.isChecked() == _iscp.netStandbyEnable())
					{
						return;
					}
					_iscp.setNetStandbyEnable(_netStandbySwitch.isChecked());
					// After three seconds the switch is reset to the state the controller reports,
					// so a change the device did not take is undone on screen.
					_timer.schedule(TIMER_NET_STANDBY_SWITCH, 3000, new Runnable()
							{
								@Override
								public void run()
								{
									_netStandbySwitch.setChecked(_iscp.netStandbyEnable());
								}
							});
				}
			}
		});
		_netStandbyNotifyCell = view.findViewById(R.id.net_standby_notify_cell);
		_aboutNetStandbyCell = view.findViewById(R.id.about_net_standby_cell);
		Button aboutButton = (Button)_aboutNetStandbyCell.findViewById(R.id.about_net_standby_button);
		aboutButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Kept in _activeAlert so onPause can dismiss the dialog; the close button and
				// cancel both clear it.
				_activeAlert = new AlertDialog.Builder(v.getContext())
									.setTitle(Resources.string(R.string.whatIsNetStandbyTitle))
									.setMessage(Resources.string(R.string.whatIsNetStandbyMessage))
									.setPositiveButton(Resources.string(R.string.close), new AlertDialog.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											_activeAlert = null;
										}
									})
									.setOnCancelListener(new DialogInterface.OnCancelListener()
									{
										@Override
										public void onCancel(DialogInterface dialog)
										{
											_activeAlert = null;
										}
									})
									.show();
			}
		});
		_otherDeviceButton = (Button)view.findViewById(R.id.change_device_button);
		_otherDeviceButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View view)
			{
				((MainActivity)getActivity()).openServerList();
			}
		});
		
		// Five slots: 0 to 3 hold the per-zone power resync (TIMER_ZONE_POWER_1 plus the zone
		// index) and 4 holds the standby switch resync.
		_timer = new UiTimer(new Handler(), NUM_TIMER);

		//	create cell views
		LayoutInflater localInflater = (LayoutInflater)view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_zoneCells = new ArrayList<>();
		// All four rows are built once here, and setupZoneCells only shows or hides them; a device
		// with two zones keeps rows 2 and 3 hidden with GONE.
		for (int i = 0; i < 4; i++)
		{
			ZoneCell cell = new ZoneCell();
			View cellView = cell.createView(localInflater);
			_sidebarItemParent.addView(cellView, i);
			_zoneCells.add(cell);
		}
	}

	/**
	 * Needs the views from onViewCreated. Removing the old registration first keeps the fragment
	 * from being registered twice when a device is attached again. This is the only place in this
	 * class that registers the observer, so after onPause it stays unregistered until attachDevice
	 * runs again.
	 */
	public void attachDevice()
	{
		if (_iscp != null)
		{
			_iscp.removeStateChangeObserver(this);
		}
		_iscp = ((RemoteApplication)getActivity().getApplication()).iscp();
		_iscp.addStateChangeObserver(this);
		
		setupDeviceInfo();
		setupZoneCells();
		setupNetStandbyCells();
	}
	private void setupDeviceInfo()
	{
		_deviceIconView.setImageBitmap(_iscp.deviceInfo().icon());
		_deviceNameLabel.setText(_iscp.displayName());
		// The model name line is dropped when it would only repeat the display name.
		if (_iscp.displayName().equals(_iscp.deviceInfo().modelName()))
		{
			_modelNameLabel.setVisibility(View.GONE);
		}
		else
		{
			_modelNameLabel.setText(_iscp.deviceInfo().modelName());
			_modelNameLabel.setVisibility(View.VISIBLE);
		}
		// The info button appears only when there is audio or video information to open.
		if (_iscp.deviceInfo().hasAudioInfo() || _iscp.deviceInfo().hasVideoInfo())
		{
			_infoButton.setVisibility(View.VISIBLE);
		}
		else
		{
			_infoButton.setVisibility(View.GONE);
		}
	}
	private void setupZoneCells()
	{
		int zoneCount = _iscp.zoneCount();
		for (int i = 0; i < 4; i++)
		{
			ZoneCell cell = _zoneCells.get(i);
			
			// Rows with an index below zoneCount get the zone for that index; for example,
			// zoneCount 3 fills rows 0 to 2 and hides row 3.
			if (i < zoneCount)
			{
				cell.setZone(_iscp.zoneOf(ZoneId.toEnum(i)));
				cell.getView().setVisibility(View.VISIBLE);
			}
			else
			{
				cell.getView().setVisibility(View.GONE);
			}
		}
	}
	private void setupNetStandbyCells()
	{
		if (_iscp.deviceInfo().hasNetStandby())
		{
			if (_iscp.deviceInfo().canNetStandbyEnable())
			{	//	NET STANDBY をコントロールできるＡＶアンプ
				_netStandbySwitchCell.setVisibility(View.VISIBLE);
				// Setting the switch to the device value fires the change listener, which returns
				// early because the two values match.
				_netStandbySwitch.setChecked(_iscp.netStandbyEnable());
				_netStandbyNotifyCell.setVisibility(View.GONE);
				
				//	ＡＶアンプ側の NET STANDBY の状態を取得しておく
				_iscp.updateNetStandbyStatus();
			}
			else
			{	//	NET STANDBY を有効化できないＡＶアンプ
				_netStandbySwitchCell.setVisibility(View.GONE);
				_netStandbyNotifyCell.setVisibility(View.VISIBLE);
			}
			_aboutNetStandbyCell.setVisibility(View.VISIBLE);
		}
		else
		{	//	NET STANDBY をコントロールできないＡＶアンプ
			_netStandbySwitchCell.setVisibility(View.GONE);
			_netStandbyNotifyCell.setVisibility(View.GONE);
			_aboutNetStandbyCell.setVisibility(View.GONE);
		}
	}
	@Override
	public void onResume()
	{
		super.onResume();
	}
	@Override
	public void onPause()
	{
		super.onPause();
		// Pending resync runnables are cancelled so none of them touches the views while the
		// fragment is paused.
		_timer.cancelAll();
		if (_iscp != null)
		{
			_iscp.removeStateChangeObserver(this);
		}
		if (_activeAlert != null)
		{
			_activeAlert.dismiss();
			_activeAlert = null;
		}
	}	
	@Override
	public void notifyStateChanged(Iscp.ChangedState state, boolean current, ZoneId zone)
	{
		// The zone index picks the matching row in _zoneCells; any state not listed below is
		// ignored.
		int zoneIdx = zone.index();
		switch (state)
		{
		case POWER:
		case SELECTOR:
			_zoneCells.get(zoneIdx).updateZoneStatus();
			break;
		case NET_STANDBY:
			// Only devices that can enable NET STANDBY show the switch cell, so other devices need
			// no update.
			if (_iscp.deviceInfo().canNetStandbyEnable())
			{
				_netStandbySwitch.setChecked(_iscp.netStandbyEnable());
			}
			break;
		}
	}
	
	private void selectZone(ZoneDevice zone)
	{
		// The current zone is changed only when a different zone was tapped; either way the popups
		// close.
		if (zone.identifer() != _iscp.currentZoneId())
		{
			_iscp.setCurrentZoneId(zone.identifer());
		}
		closeSelf();
	}	
	private void toggleZonePower(final ZoneDevice zone, final ImageButton powerButton)
	{
		if (zone != null)
		{
			// The target state is the opposite of the zone's present power. Only switching the
			// main zone off can raise a warning; every other case goes straight to
			// setPowerInternal.
			boolean power = !zone.power();
			if (!power && zone.identifer() == ZoneId.MAIN)
			{
				/*	パワーオフにしようとしている	*/
				if (_iscp.deviceInfo().hasNetStandby())
				{
					/*	NET STANDBY に対応したＡＶアンプ	*/
					if (_iscp.deviceInfo().canNetStandbyEnable() &&
						!_iscp.netStandbyEnable() &&
						AppSettings.getSharedInstance().netStandbyNotifyForDevice(_iscp.deviceInfo().deviceIdentifier()))
					{	/*	NET STANDBY を有効化できるが無効になっていて、且つ、このデバイスへの警告が有効	*/
						// Warns before standby because NET STANDBY could be on but is off. The
						// positive button turns this warning off for the device and then powers
						// off; cancel leaves the power unchanged.
						_activeAlert = new AlertDialog.Builder(getActivity())
										.setTitle(getString(R.string.netStandbyOffTitle))
										.setMessage(getString(R.string.netStandbyOffMessage))
										.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												_activeAlert = null;
											}
										})
										.setPositiveButton(getString(R.string.standbyAndDoNotShowAgain), new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												_activeAlert = null;
												AppSettings.getSharedInstance().setNetStandbyNotify(false, _iscp.deviceInfo().deviceIdentifier());
												setPowerInternal(zone, powerButton, false);
											}
										})
										.setOnCancelListener(new DialogInterface.OnCancelListener()
										{
											@Override
											public void onCancel(DialogInterface dialog)
											{
												_activeAlert = null;
											}
										})
										.show();
					}
					else
					{	//	警告不要なパターン
						setPowerInternal(zone, powerButton, false);
					}
				}
				else
				{	//	NET STANDBY を操作できないＡＶアンプ
					if (AppSettings.getSharedInstance().netStandbyNotifyForDevice(_iscp.deviceInfo().deviceIdentifier()))
					{	//	警告が必要なパターン
						// Same warning flow for devices without NET STANDBY, gated only by the
						// per-device notify setting.
						_activeAlert = new AlertDialog.Builder(getActivity())
										.setMessage(getString(R.string.netStandbyUnsupportedNotify))
										.setNegativeButton(getString(R.string.cancel), null)
										.setPositiveButton(getString(R.string.standbyAndDoNotShowAgain), new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												_activeAlert = null;
												AppSettings.getSharedInstance().setNetStandbyNotify(false, _iscp.deviceInfo().deviceIdentifier());
												setPowerInternal(zone, powerButton, false);
											}
										})
										.setOnCancelListener(new DialogInterface.OnCancelListener()
										{
											@Override
											public void onCancel(DialogInterface dialog)
											{
												_activeAlert = null;
											}
										})
										.show();
					}
					else
					{	//	警告不要なパターン
						setPowerInternal(zone, powerButton, false);
					}
				}
			}
			else
			{
				setPowerInternal(zone, powerButton, power);
			}
		}
	}	
	/**
	 * The button shows the requested state at once, and after three seconds it is reset from
	 * zone.power(). Each zone has its own slot, so a second tap on the same zone restarts only
	 * that zone's check; zone index 1, for example, uses slot 1.
	 */
	private void setPowerInternal(final ZoneDevice zone, final ImageButton powerButton, boolean power)
	{
		zone.setPower(power);
		powerButton.setSelected(power);
		_timer.schedule(TIMER_ZONE_POWER_1 + zone.identifer().index(), 3000, new Runnable()
		{
			@Override
			public void run()
			{
				powerButton.setSelected(zone.power());
			}
		});
	}	
	private void closeSelf()
	{
		// getActivity returns null once the fragment is detached, so a late tap then does nothing.
		MainActivity act = (MainActivity)getActivity();
		if (act != null)
		{
			act.closePopups();
		}
	}

	/**
	 * One sidebar row bound to a ZoneDevice. _press tracks a touch in progress on the name area,
	 * so the row can be highlighted before the finger lifts.
	 */
	private class ZoneCell
	{
		private View _cell;
		private TextView _zoneNameLabel;
		private TextView _selectorNameLabel;
		private View _zoneNameFrame;
		private View _zonePowerSeparator;
		private ImageButton _powerButton;
		private ZoneDevice _zone;
		private boolean _press;
		
		public View getView()
		{
			return _cell;
		}
		
		public ZoneCell()
		{
		}
		public View createView(LayoutInflater inflater)
		{
			// Inflated without a parent; the fragment adds it to the sidebar list. The
			// updateZoneStatus call at the end does nothing until setZone supplies a zone.
			View view = inflater.inflate(R.layout.layout_sidebar_zone, null);
			_cell = view;
			_zoneNameLabel = (TextView)view.findViewById(R.id.zone_name_label);
			_selectorNameLabel = (TextView)view.findViewById(R.id.selector_name_label);
			_zoneNameFrame = view.findViewById(R.id.zone_name_frame);
			_zoneNameFrame.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Touches are ignored until a zone is bound. The zone is selected only when a
					// press ends with the finger still inside the name frame's bounds; lifting
					// outside only clears the highlight.
					if (_zone != null)
					{
						switch (event.getAction())
						{
						case MotionEvent.ACTION_DOWN:
							_press = true;
							updateCurrentStatus();
							return true;
						case MotionEvent.ACTION_UP:
							if (_press)
							{
								_press = false;
								updateCurrentStatus();
								if (_zone != null &&
									0.f <= event.getX() && event.getX() < v.getWidth() &&
									0.f <= event.getY() && event.getY() < v.getHeight())
								{
									selectZone(ZoneCell.this._zone);
								}
							}
							return true;
						case MotionEvent.ACTION_MOVE:
							// Keeps the gesture only while a press is in progress.
							return _press;
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_OUTSIDE:
							_press = false;
							updateCurrentStatus();
							return true;
						}
					}
					return false;
				}
			});
			_zonePowerSeparator = view.findViewById(R.id.zone_power_separator);
			_powerButton = (ImageButton)view.findViewById(R.id.zone_power_button);
			_powerButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					toggleZonePower(ZoneCell.this._zone, ZoneCell.this._powerButton);
				}
			});
			
			_press = false;
			updateZoneStatus();
			
			return view;
		}
		public void setZone(ZoneDevice zone)
		{
			_zone = zone;
			updateZoneStatus();
		}
		public void updateZoneStatus()
		{
			if (_zone != null)
			{
				_zoneNameLabel.setText(_zone.info().name());
				SelectorInfo selectorInfo = _zone.selector();
				// The input name shows only for a powered zone with a known selector. INVISIBLE
				// keeps its space, so the row height does not change.
				if (_zone.power() && selectorInfo != null)
				{
					_selectorNameLabel.setVisibility(View.VISIBLE);
					_selectorNameLabel.setText(selectorInfo.name());
				}
				else
				{
					_selectorNameLabel.setVisibility(View.INVISIBLE);
				}
				updateCurrentStatus();
			}
		}
		private void updateCurrentStatus()
		{
			if (_cell != null)
			{
				// A row is highlighted when it is the current zone or while it is being pressed.
				boolean s = _iscp.currentZoneId() == _zone.identifer() ? true : _press == true;
				_cell.setSelected(s);
				_zoneNameLabel.setSelected(s);
				_selectorNameLabel.setSelected(s);
				_zonePowerSeparator.setSelected(s);
				_powerButton.setSelected(_zone.power());
			}
		}
	}

	/**
	 * Slot numbers for _timer. The zone slots must stay consecutive because setPowerInternal adds
	 * the zone index to TIMER_ZONE_POWER_1.
	 */
	public final int TIMER_ZONE_POWER_1 = 0;
	public final int TIMER_ZONE_POWER_2 = 1;
	public final int TIMER_ZONE_POWER_3 = 2;
	public final int TIMER_ZONE_POWER_4 = 3;
	public final int TIMER_NET_STANDBY_SWITCH = 4;
	public final int NUM_TIMER = 5;

	private ScrollView _scrollView;
	private LinearLayout _sidebarItemParent;
	
	private ImageView _deviceIconView;
	private TextView _deviceNameLabel;
	private TextView _modelNameLabel;
	private ImageButton _infoButton;
	private View _netStandbySwitchCell;
	private Switch _netStandbySwitch;
	private View _netStandbyNotifyCell;
	private View _aboutNetStandbyCell;
	private Button _otherDeviceButton;
	
	private Iscp _iscp;
	private ArrayList<ZoneCell> _zoneCells;
	private UiTimer _timer;
	/**
	 * Dismissed and cleared by onPause if it is still set.
	 */
	private AlertDialog _activeAlert;
}
