/*
 * Shows the DAB tuner of the current zone, with a station name label and a preset number label,
 * and turns taps on the tuning, preset and memory buttons into calls on that tuner.
 * onViewCreatedSafe takes the protocol object from the application and wires every button. The
 * page is a state observer only between resume and pause, and it refreshes its labels on resume
 * and when a station or preset change arrives for the current zone. The memory button opens a
 * number popup and passes the chosen number to presetAssignTo. The open popup is tracked so that
 * pausing can close it.
 */
package com.obmelio.jp.onkyoremote.view.controlpage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.RemoteApplication;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.tuner.DabTuner;
import com.obmelio.jp.onkyoremote.view.MainActivity;
import com.obmelio.jp.onkyoremote.view.popup.NumberSelectPopup;
import com.obmelio.jp.onkyoremote.view.popup.PopupCloseDelegate;
import com.obmelio.jp.onkyoremote.view.popup.PopupView;

public class DabTunerControlPage extends ControlPage
	implements Iscp.StateChangeObserver
{
	private Iscp _iscp;
	private DabTuner _dab;
	private TextView _stationNameLabel;
	private TextView _presetNameLabel;
	private PopupView _popup;

	public DabTunerControlPage()
	{
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_cp_dab_tuner, container, false);
	}

	@Override
	protected void onViewCreatedSafe(View view, Bundle savedInstanceState)
	{
		super.onViewCreatedSafe(view, savedInstanceState);

		RemoteApplication app = (RemoteApplication)view.getContext().getApplicationContext();

		_iscp = app.iscp();
		// The tuner is looked up once here, so the page drives the same tuner object for the whole
		// life of this view.
		_dab = _iscp.currentZone().dabTuner();

		_stationNameLabel = (TextView)view.findViewById(R.id.station_name_label);

		View v;
		v = view.findViewById(R.id.tuning_down_button);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_dab.tuningDown();
			}
		});

		v = view.findViewById(R.id.tuning_up_button);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_dab.tuningUp();
			}
		});

		v = view.findViewById(R.id.preset_down_button);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_dab.presetPrevious();
			}
		});

		v = view.findViewById(R.id.preset_up_button);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_dab.presetNext();
			}
		});

		_presetNameLabel = (TextView)view.findViewById(R.id.preset_name_label);

		v = view.findViewById(R.id.memory_button);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				showPresetMemoryPopup();
			}
		});
	}

	@Override
	protected void onResumeSafe()
	{
		super.onResumeSafe();

		// Registration is paired with the removal in onPauseSafe. The updateUi call right after it
		// picks up any changes that arrived while the page was not observing.
		_iscp.addStateChangeObserver(this);

		updateUi();
	}

	@Override
	protected void onPauseSafe()
	{
		super.onPauseSafe();

		_iscp.removeStateChangeObserver(this);

		// _popup is non-null only while a popup opened by this page is showing, because the close
		// delegate in showPopup sets it back to null.
		if (_popup != null) {
			MainActivity activity = (MainActivity)getActivity();
			activity.closePopups();
		}
	}

	@Override
	public void updateUi()
	{
		_stationNameLabel.setText(_dab.stationName());
		updatePreset();
	}

	@Override
	public void notifyStateChanged(Iscp.ChangedState state, boolean current, ZoneId zone)
	{
		// Notifications flagged as not current are ignored, so events for other zones leave the
		// labels alone.
		if (current) {
			switch (state) {
			case RADIO_STATION:
				_stationNameLabel.setText(_dab.stationName());
				break;

			case TUNER_PRESET:
				updatePreset();
				break;

			default:
				break;
			}
		}
	}

	public void updatePreset()
	{
		// A preset id of 0 means no preset. For example, id 5 shows "5" in the preset colour,
		// while id 0 shows "--" in the no-preset colour.
		if (_dab.presetId() != 0) {
			_presetNameLabel.setText(String.format("%d", _dab.presetId()));
			_presetNameLabel.setTextColor(getResources().getColor(R.color.ctrl_panel_tuner_preset));
		}
		else {
			_presetNameLabel.setText("--");
			_presetNameLabel.setTextColor(getResources().getColor(R.color.ctrl_panel_tuner_no_preset));
		}
	}

	private void showPresetMemoryPopup()
	{
		NumberSelectPopup popup = new NumberSelectPopup(getActivity());
		// The choices start at 1, so a preset count of 40 offers 1 to 40 and never 0, which the
		// label treats as "no preset".
		popup.setRange(1, _dab.presetCount());
		popup.setNumberSelectDelegate(new NumberSelectPopup.NumberSelectDelegate() {
			@Override
			public void onCancelled()
			{
			}
			
			@Override
			public void onSelected(int value)
			{
				_dab.presetAssignTo(value);
			}
		});
		showPopup(null, popup);
	}

	private void showPopup(View markerView, PopupView view)
	{
		MainActivity activity = (MainActivity)getActivity();
		// The field is set before the popup is shown so that onPauseSafe can see it is open. The
		// close delegate clears it again.
		_popup = view;

		activity.showPopup(markerView, view, new PopupCloseDelegate() {
			@Override
			public void onClosed()
			{
				_popup = null;
			}
		});
	}
}
