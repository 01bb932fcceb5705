/*
 * Runs the main screen from the application's Iscp. onCreate wires the toolbar buttons and adds
 * the sidebar fragment. onResume fetches the Iscp, redirects when there is none or it is
 * disconnected, and otherwise registers this activity as connection listener, state observer,
 * NET/USB list observer and tips delegate; onPause undoes that only if the resume got that far.
 * Power, input and zone changes rebuild the control page and the toolbar. Popups stack in _popups,
 * each wrapped in a HostedPopup that holds one Tips lock until it closes.
 */
package com.obmelio.jp.onkyoremote.view;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.RemoteApplication;
import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ToneInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.ncppop.AppPopup;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbDirectory;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList_2008_09;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbPopupNew;
import com.obmelio.jp.onkyoremote.view.controlpage.AudioControlPage;
import com.obmelio.jp.onkyoremote.view.controlpage.ControlPage;
import com.obmelio.jp.onkyoremote.view.controlpage.DabTunerControlPage;
import com.obmelio.jp.onkyoremote.view.controlpage.DefaultControlPage;
import com.obmelio.jp.onkyoremote.view.controlpage.HdmiPlayerControlPage;
import com.obmelio.jp.onkyoremote.view.controlpage.HdmiTvControlPage;
import com.obmelio.jp.onkyoremote.view.controlpage.NetOldControlPage;
import com.obmelio.jp.onkyoremote.view.controlpage.PowerOffControlPage;
import com.obmelio.jp.onkyoremote.view.controlpage.RadioTunerControlPage;
import com.obmelio.jp.onkyoremote.view.controlpage.RiCdPlayerControlPage;
import com.obmelio.jp.onkyoremote.view.controlpage.netusb.NetUsbSelectorControlPage;
import com.obmelio.jp.onkyoremote.view.controlpage.upnp.UpnpSelectorControlPage;
import com.obmelio.jp.onkyoremote.view.popup.AppPopupView;
import com.obmelio.jp.onkyoremote.view.popup.AudioSettingsPopup;
import com.obmelio.jp.onkyoremote.view.popup.DeviceInfoPopup;
import com.obmelio.jp.onkyoremote.view.popup.PopupCloseDelegate;
import com.obmelio.jp.onkyoremote.view.popup.PopupRootFrame;
import com.obmelio.jp.onkyoremote.view.popup.PopupView;
import com.obmelio.jp.onkyoremote.view.popup.PreoutVolumePopup;
import com.obmelio.jp.onkyoremote.view.popup.RemoteControllerPopup;
import com.obmelio.jp.onkyoremote.view.popup.RiVolumePopup;
import com.obmelio.jp.onkyoremote.view.popup.VolumePopup;
import com.obmelio.jp.onkyoremote.view.settings.SettingsTopActivity;
import com.obmelio.jp.onkyoremote.view.widget.TipsView;

import java.util.ArrayList;

/**
 * The main screen: the control page for the current zone and input, with the sidebar, the input
 * list, the popups and the tips over it. It needs a connected Iscp, and goes back to the startup
 * or connection screen without one.
 */
public class MainActivity extends Activity
	implements Iscp.StateChangeObserver, Iscp.ConnectionListener, NetUsbList.NetUsbListObserver,
		ControlPage.Delegate, TipsService.Delegate
{
	/**
	 * Read again from the application on every onResume; the button listeners and observer
	 * callbacks use it without a null check.
	 */
	private Iscp _iscp;
	private Handler _handler;
	/**
	 * True only when onResume got past both redirects, so onPause unregisters only what was
	 * registered.
	 */
	private boolean _resumed;

	private SidebarFragment _sidebar;
	private SelectorListFragment _selectorList;
	/**
	 * Null until the first updateControlPage, which therefore always installs a page.
	 */
	private ControlPage _page;
	/**
	 * Page class, zone identifier and real input joined by spaces; an equal key means the shown
	 * page is kept.
	 */
	private String _pageKey;
	/**
	 * Kept oldest to newest; toggleToolbarPopup reads the last entry as the popup on top.
	 */
	private final ArrayList<HostedPopup> _popups = new ArrayList<>();
	private TipsView _contentTips;
	/**
	 * Kept so updateContentTips can rebuild the tip over the same row.
	 */
	private View _contentTipsTarget;

	/**
	 * Its visibility doubles as the flag for whether the sidebar is open.
	 */
	private View _sidebarCover;
	private FrameLayout _popupFrame;
	private FrameLayout _tipsOverlay;
	private Button _sidebarButton;
	private Button _selectorButton;
	private Button _backButton;
	private Button _playbackButton;
	private Button _remoteButton;
	private Button _infoButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Every part of this screen is built again from the Iscp, so no fragment is restored: a
		// restored input list would read the Iscp before the redirects below.
		super.onCreate(null);
		Utils.setPreferredOrientation(this);
		setContentView(R.layout.activity_main);
		_handler = new Handler();

		// The phone's own music (the this-phone service) is read only with this permission, which
		// Android 6 and later grant at run time.
		String audio = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(audio) != PackageManager.PERMISSION_GRANTED)
		{
			requestPermissions(new String[] { audio }, 0);
		}

		_sidebarCover = findViewById(R.id.sidebar_cover);
		_popupFrame = (FrameLayout)findViewById(R.id.popup_frame);
		_tipsOverlay = (FrameLayout)findViewById(R.id.tips_overlay);
		_sidebarButton = (Button)findViewById(R.id.sidebar_button);
		_selectorButton = (Button)findViewById(R.id.selector_button);
		_backButton = (Button)findViewById(R.id.nav_back_button);
		_playbackButton = (Button)findViewById(R.id.nav_playback_button);
		_remoteButton = (Button)findViewById(R.id.remote_button);
		_infoButton = (Button)findViewById(R.id.device_info_button);

		// closePopups also hides this cover, so a tap outside the sidebar closes the sidebar and
		// any popups together.
		_sidebarCover.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closePopups();
			}
		});
		_sidebarButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Read before closeAll, which hides the cover, so a second press only closes the
				// sidebar.
				boolean shown = _sidebarCover.getVisibility() == View.VISIBLE;
				closeAll();
				// The current page may refuse the open; the NET/USB page first closes its text
				// input and then always accepts.
				if (!shown && acceptOpen())
				{
					// The sidebar hears no ZONE change, so it is read again for the zone picked last.
					_sidebar.attachDevice();
					_sidebarCover.setVisibility(View.VISIBLE);
				}
			}
		});
		_selectorButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// closeSelectorList nulls the field, so the state must be taken first for the
				// button to toggle.
				boolean shown = _selectorList != null;
				closeAll();
				if (!shown && acceptOpen())
				{
					openSelectorList();
				}
			}
		});
		_backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// updateControlPage disables this button for each new page until that page enables
				// it through onUpdateNavigationButtonEnable.
				_page.backRequest();
			}
		});
		_playbackButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_page.playbackRequest();
			}
		});
		findViewById(R.id.volume_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The popup class is chosen per zone on every press, and toggleToolbarPopup
				// compares classes, so any volume popup on top counts as this button's.
				toggleToolbarPopup(v, volumePopup());
			}
		});
		findViewById(R.id.audio_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleToolbarPopup(v, new AudioSettingsPopup(MainActivity.this, _iscp));
			}
		});
		_remoteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleToolbarPopup(v, new RemoteControllerPopup(MainActivity.this, _iscp));
			}
		});
		_infoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A null marker opens this popup centred instead of anchored to its button.
				toggleToolbarPopup(null, new DeviceInfoPopup(MainActivity.this, _iscp));
			}
		});

		Tips.getSharedInstance().init(this, _tipsOverlay);

		_sidebar = new SidebarFragment();
		FragmentManager fm = getFragmentManager();
		// Executing at once attaches the sidebar before onCreate returns, so attachDevice in
		// onResume and in the sidebar listener reaches a created fragment.
		fm.beginTransaction().add(R.id.sidebar_frame, _sidebar).commit();
		fm.executePendingTransactions();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The same redirects as SettingsBaseActivity.onResume.
		_iscp = ((RemoteApplication)getApplication()).iscp();
		// No Iscp means the startup screen has not created one; the return leaves _resumed false.
		if (_iscp == null)
		{
			RemoteApplication.startStartupActivity(this);
			return;
		}
		else if (!_iscp.isConnected())
		{
			RemoteApplication.startConnectionActivity(this, false);
			return;
		}
		_resumed = true;
		// Registrations go in this order and onPause removes them in reverse.
		_iscp.setConnectionListener(this);
		_iscp.addStateChangeObserver(this);
		_iscp.netUsbList().addObserver(this);
		TipsService.getSharedInstance().setDelegate(this);
		// Tips.init leaves one lock held; it is taken again on every pause.
		Tips.getSharedInstance().unlock();
		// The sidebar drops its observer on every pause.
		_sidebar.attachDevice();
		// Both read currentZone, which may have changed while another screen was shown.
		updateControlPage();
		updateToolbar();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// After a redirect nothing was registered, and _iscp may be null.
		if (_resumed)
		{
			_resumed = false;
			// Closed before Tips is locked again, so no content tip stays over a paused screen.
			closeContentTips();
			// Balances the unlock in onResume, keeping the Tips lock count even across pauses.
			Tips.getSharedInstance().lock();
			TipsService.getSharedInstance().setDelegate(null);
			_iscp.netUsbList().removeObserver(this);
			_iscp.removeStateChangeObserver(this);
			_iscp.setConnectionListener(null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.settings_menu_item)
		{
			startActivity(new Intent(this, SettingsTopActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ---------------------------------------------------------------------------------------------
	// Control page
	//

	/**
	 * A new page replaces the current one when the page kind, the zone or the input differs.
	 */
	private void updateControlPage()
	{
		// A page object is built on every call and simply dropped when the key matches. For
		// example, main zone on CD with CD control gives a key ending in "RiCdPlayerControlPage",
		// the zone identifier and CD; powering off changes the class, so the page is replaced.
		ZoneDevice zone = _iscp.currentZone();
		ControlPage page = newControlPage(zone);
		String key = page.getClass().getName() + " " + zone.identifer() + " " + zone.realSelectorId();
		if (key.equals(_pageKey))
		{
			return;
		}
		_pageKey = key;
		if (_page != null)
		{
			// The old page may still report; clearing its delegate and the page == _page check in
			// onUpdateNavigationButtonEnable keep it from touching the buttons.
			_page.setDelegate(null);
		}
		_page = page;
		page.setDelegate(this);
		// Both stay off until the new page reports what it allows.
		_backButton.setEnabled(false);
		_playbackButton.setEnabled(false);
		// commit is asynchronous; replace drops the previous page fragment when the transaction
		// runs.
		getFragmentManager().beginTransaction().replace(R.id.control_page_frame, page).commit();
	}

	private ControlPage newControlPage(ZoneDevice zone)
	{
		// Checked before the input, so a powered-off zone always gets the power-off page.
		if (!zone.power())
		{
			return new PowerOffControlPage();
		}
		ZoneDevice.Caps caps = zone.caps();
		// A sub-zone on SOURCE plays the main zone's input.
		SelectorId selector = zone.realSelectorId();
		// A case whose capability is missing breaks out instead of returning, so, for example, DVD
		// without CEC control goes on to the audio or default page.
		switch (selector)
		{
		case TUNER_AM:
		case TUNER_FM:
		case TUNER_XM:
			return new RadioTunerControlPage();
		case TUNER_DAB:
			// The DAB page is used only when the zone has a DAB tuner object.
			if (zone.dabTuner() != null)
			{
				return new DabTunerControlPage();
			}
			break;
		case DVD:
			if (caps.cecBdControl())
			{
				return new HdmiPlayerControlPage();
			}
			break;
		case TV:
			if (caps.cecTvControl())
			{
				return new HdmiTvControlPage();
			}
			break;
		case CD:
			if (caps.riCdControl() || caps.cdControl())
			{
				return new RiCdPlayerControlPage();
			}
			break;
		default:
			break;
		}
		if (SelectorInfo.isNetUsbSelector(selector))
		{
			NetUsbList list = _iscp.netUsbList();
			// The oldest list format gets its own page whatever the service.
			if (list instanceof NetUsbList_2008_09)
			{
				return new NetOldControlPage();
			}
			else if (list.currentServiceId() == NetworkServiceId.THIS_DEVICE)
			{
				return new UpnpSelectorControlPage();
			}
			return new NetUsbSelectorControlPage();
		}
		// Front tone info or any listening mode gives the audio page; otherwise the plain default
		// page.
		if (zone.toneInfoOf(ToneInfo.TypeEnum.FRONT) != null || caps.hasListeningMode())
		{
			return new AudioControlPage();
		}
		return new DefaultControlPage();
	}

	@Override
	public void onUpdateNavigationButtonEnable(ControlPage page, boolean backEnable, boolean playbackEnable)
	{
		// Reports from a page already replaced are ignored.
		if (page == _page)
		{
			_backButton.setEnabled(backEnable);
			_playbackButton.setEnabled(playbackEnable);
		}
	}

	private void updateToolbar()
	{
		// Title, zone name and input name are rewritten on every power, input or zone change.
		setTitle(_iscp.displayName());
		ZoneDevice zone = _iscp.currentZone();
		_sidebarButton.setText(zone.info().name());
		SelectorInfo selector = zone.selector();
		// Falls back to the generic input label when the zone reports no selector info.
		_selectorButton.setText(selector != null ? selector.name() : getString(R.string.toolbarInput));
		// Enabled only when the device has at least one remote to show.
		_remoteButton.setEnabled(!RemoteControllerPopup.remotes(_iscp).isEmpty());
		boolean info = _iscp.deviceInfo().hasAudioInfo() || _iscp.deviceInfo().hasVideoInfo();
		_infoButton.setVisibility(info ? View.VISIBLE : View.GONE);
	}

	// ---------------------------------------------------------------------------------------------
	// Iscp
	//
	@Override
	public void notifyStateChanged(Iscp.ChangedState state, boolean current, ZoneId zone)
	{
		// The current and zone arguments are ignored: a change in any zone calls
		// updateControlPage, whose key check keeps the page when nothing it depends on changed.
		switch (state)
		{
		case POWER:
		case SELECTOR:
		case ZONE:
			updateControlPage();
			updateToolbar();
			break;
		case APP_POPUP:
			// Shown centred with no close delegate, and only while an active app popup exists.
			AppPopup popup = AppPopup.activeInstance();
			if (popup != null)
			{
				showPopup(null, new AppPopupView(this, popup), null);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void iscpConnected(Iscp iscp)
	{
	}

	@Override
	public void iscpConnectionFailed(Iscp iscp)
	{
	}

	@Override
	public void iscpDisconnected(Iscp iscp)
	{
		// A lost connection sends the user to the connection screen, as the redirect in onResume
		// does.
		RemoteApplication.startConnectionActivity(this, false);
	}

	/**
	 * The UPnP page and the NET page share the inputs, so a change to or from this phone's
	 * service changes the page too.
	 */
	@Override
	public void netUsbServiceChanged(NetworkServiceInfo oldService, NetworkServiceInfo newService)
	{
		updateControlPage();
	}

	@Override
	public void netUsbServiceError(String sid, String serviceError)
	{
	}

	@Override
	public void usbDeviceChanged(NetUsbList.UsbDeviceType deviceType)
	{
	}

	@Override
	public void netUsbTimeout(NetUsbDirectory directory)
	{
	}

	@Override
	public void netUsbUiChanged(NetUsbList.UiType uiType, NetUsbList.Dir directionType)
	{
	}

	@Override
	public void netUsbShowOverlayPopup(NetUsbPopupNew popup)
	{
	}

	// ---------------------------------------------------------------------------------------------
	// Sidebar, input list and popups
	//
	public void openDeviceInformation()
	{
		showPopup(null, new DeviceInfoPopup(this, _iscp), null);
	}

	public void openServerList()
	{
		// The connection is dropped before the connection screen opens.
		_iscp.disconnect();
		RemoteApplication.startConnectionActivity(this, false);
	}

	private void openSelectorList()
	{
		// Set before the transaction so the selector button listener sees the list as open at
		// once.
		_selectorList = new SelectorListFragment();
		_selectorButton.setSelected(true);
		FragmentManager fm = getFragmentManager();
		// The transition makes the list slide (SelectorListFragment.onCreateAnimator).
		fm.beginTransaction()
			.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
			.add(R.id.selector_list_frame, _selectorList)
			.commit();
		// Runs the add now so getView on the next line returns the list's view rather than null.
		fm.executePendingTransactions();
		_selectorList.getView().setBackgroundColor(getResources().getColor(R.color.selector_table_background));
	}

	public void closeSelectorList()
	{
		if (_selectorList != null)
		{
			getFragmentManager().beginTransaction()
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
				.remove(_selectorList)
				.commit();
			// Cleared at once, while the list still slides out; a list opened meanwhile is a new
			// fragment, which onSelectorListDetach allows for.
			_selectorList = null;
		}
	}

	/**
	 * A closed list detaches once its slide has run; a list opened meanwhile keeps the button on.
	 */
	public void onSelectorListDetach()
	{
		_selectorButton.setSelected(_selectorList != null);
	}

	/**
	 * A null marker is allowed for popups that open centred; the delegate may be null too.
	 */
	public void showPopup(View markerView, PopupView popup, PopupCloseDelegate delegate)
	{
		// Opening a popup always closes the sidebar.
		_sidebarCover.setVisibility(View.GONE);
		popup.setMarkerView(markerView);
		HostedPopup hosted = new HostedPopup(popup, delegate);
		// The wrapper is the close delegate, so the close reaches HostedPopup.onClosed and the
		// popup leaves _popups.
		popup.setCloseDelegate(hosted);
		_popups.add(hosted);
		// One lock per open popup; HostedPopup.onClosed releases it.
		Tips.getSharedInstance().lock();
		View root = hosted._root.createView();
		_popupFrame.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Focus lets the frame take Back and close the popup.
		root.setFocusableInTouchMode(true);
		root.requestFocus();
	}

	/**
	 * Closes the sidebar and every popup; the popups go once their closing animation ends.
	 */
	public void closePopups()
	{
		_sidebarCover.setVisibility(View.GONE);
		// Iterates a copy because a close may end in onClosed, which removes entries from _popups.
		for (HostedPopup hosted : new ArrayList<>(_popups))
		{
			hosted._root.closeRequest();
		}
	}

	private void closeAll()
	{
		closePopups();
		closeSelectorList();
	}

	private boolean acceptOpen()
	{
		return _page == null || _page.acceptOpenMainControlPage();
	}

	/**
	 * A second press on the button of the popup shown closes it.
	 */
	private void toggleToolbarPopup(View button, PopupView popup)
	{
		// With a VolumePopup on top, a press on the volume button gives shown == true, so closeAll
		// runs and the new popup object is dropped unshown.
		boolean shown = !_popups.isEmpty() && _popups.get(_popups.size() - 1)._popup.getClass() == popup.getClass();
		closeAll();
		if (!shown && acceptOpen())
		{
			showPopup(button, popup, null);
		}
	}

	private PopupView volumePopup()
	{
		ZoneDevice zone = _iscp.currentZone();
		if (zone.caps().riAmpControl())
		{
			return new RiVolumePopup(this, _iscp);
		}
		else if (zone.info().enableVolumeControl())
		{
			return new VolumePopup(this, _handler, _iscp);
		}
		return new PreoutVolumePopup(this, _handler, _iscp);
	}

	/**
	 * Hosts one popup and hands its close on to the opener's PopupCloseDelegate. PopupView.scaleOut
	 * can report the end twice, so only the first report counts.
	 */
	private class HostedPopup implements PopupView.CloseDelegate
	{
		private final PopupView _popup;
		private final PopupRootFrame _root;
		private final PopupCloseDelegate _delegate;

		HostedPopup(PopupView popup, PopupCloseDelegate delegate)
		{
			_popup = popup;
			_root = new PopupRootFrame(MainActivity.this, popup);
			_delegate = delegate;
		}

		@Override
		public void onClosed()
		{
			// remove returns false on a repeated report, so view removal, unlock and the delegate
			// call happen once.
			if (_popups.remove(this))
			{
				_popupFrame.removeView(_root.getView());
				Tips.getSharedInstance().unlock();
				if (_delegate != null)
				{
					_delegate.onClosed();
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Content tips (a long press on a list row)
	//
	@Override
	public void showContentTips(View view, String description, TipsService.Type type)
	{
		openContentTips(view, description);
	}

	private void openContentTips(View view, String description)
	{
		// The old tip's delegate removes its own view; the sender check stops it clearing
		// _contentTips once this newer tip is set.
		closeContentTips();
		TipsView tips = new TipsView(this);
		tips.createTips(view, null, description);
		tips.setDelegate(new TipsView.Delegate()
		{
			@Override
			public void onClosed(TipsView sender, boolean isUserAction)
			{
				_tipsOverlay.removeView(sender.getView());
				if (_contentTips == sender)
				{
					_contentTips = null;
				}
			}
		});
		_contentTips = tips;
		_contentTipsTarget = view;
		_tipsOverlay.addView(tips.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void updateContentTips(String description)
	{
		if (_contentTips != null)
		{
			// Rebuilds the tip with the new text only while one is shown.
			openContentTips(_contentTipsTarget, description);
		}
	}

	@Override
	public void closeContentTips()
	{
		if (_contentTips != null)
		{
			// The field is cleared by the tip's delegate when it closes, not here.
			_contentTips.close(false);
		}
	}
}
