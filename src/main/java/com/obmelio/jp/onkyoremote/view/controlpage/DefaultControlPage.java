/*
 * A fallback control page that only inflates the default layout and adds nothing beyond the base
 * class's view setup.
 */
package com.obmelio.jp.onkyoremote.view.controlpage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obmelio.jp.onkyoremote.R;

public class DefaultControlPage extends ControlPage
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_cp_default, container, false);
	}

	@Override
	protected void onViewCreatedSafe(View view, Bundle savedInstanceState)
	{
		super.onViewCreatedSafe(view, savedInstanceState);
	}
}
