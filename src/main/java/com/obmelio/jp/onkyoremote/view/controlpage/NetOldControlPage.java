/*
 * A control page that only inflates its own net layout and relies on the base class for view
 * setup, with no listeners or state of its own.
 */
package com.obmelio.jp.onkyoremote.view.controlpage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obmelio.jp.onkyoremote.R;

public class NetOldControlPage extends ControlPage
{
	public NetOldControlPage()
	{
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_cp_net_old, container, false);
	}

	@Override
	protected void onViewCreatedSafe(View view, Bundle savedInstanceState)
	{
		super.onViewCreatedSafe(view, savedInstanceState);
	}
}
