/*
 * Lists the children of one media-library directory in a ListView, choosing a row layout from the
 * directory type and, when a filter is set, narrowing the rows to a search result. createView
 * builds a ContentsAdapter that serves rows from the search result while one is held and from the
 * original directory otherwise. Row selections pass through the adapter's index mapping before
 * they reach the base class. scrollToDefaultPosition places the row given to setDefaultIndex near
 * the top of the list.
 */
package com.obmelio.jp.onkyoremote.view.controlpage.upnp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.medialib.MediaLibrary;

public class UpnpMediaDirectoryPage extends UpnpMediaDirectoryBase {

	public UpnpMediaDirectoryPage(Context context, Iscp iscp, UpnpSelectorControlPage selectorControlPage) {
		super(context, iscp, selectorControlPage);
	}
	
	/**
	 * Row offset within the directory, not counting list header views; scrollToDefaultPosition
	 * adds the header count.
	 */
	private int _defaultIndex;
	
	public void setDefaultIndex(int idx) {
		_defaultIndex = idx;
	}
	
	public View createView() {
		View view = inflateResourceLayout(R.layout.layout_upnp_media_directory);
		ListView contentList = (ListView)view.findViewById(R.id.content_list);
		// subtitle options depend on the directory type and its parent's type
		int subtitleOptions = 0;
		// Only a directory of type 6 gets subtitle options: 1 when its parent is of type 3,
		// otherwise 3. Every other directory passes 0.
		if (_dir.type() == 6) {
			if (_dir.parent().type() == 3) {
				subtitleOptions = 1;
			} else {
				subtitleOptions = 3;
			}
		}
		ContentsAdapter adapter = new ContentsAdapter(this, _dir, subtitleOptions);
		
		initContentList(contentList, adapter);
		
		// return value
		return setView(view);
	}
	
	@Override
	protected void scrollToDefaultPosition() {
		// Example: with one header view and a default index of 4, position is 5. With no headers
		// and index 0, position is 0 and the list is left where it is.
		final int position = _contentList.getHeaderViewsCount() + _defaultIndex;
		if (position > 0) {
			float density = getContext().getResources().getDisplayMetrics().density;
			// The 1 dp offset is converted to pixels, for example 3 px at density 3.
			_contentList.setSelectionFromTop(position, (int)(1*density));
		}
	}
	
	@Override
	protected void onDirectorySelectedAtIndex(int idx) {
		// While a filter is active the tapped row is a position in the search result, so it is
		// mapped through the search result before the base class handles it.
		super.onDirectorySelectedAtIndex(((ContentsAdapter)_adapter).mapSelectedIndexToItemIndex(idx));
	}
	
	@Override
	protected void onContentSelectedAtIndex(int idx) {
		super.onContentSelectedAtIndex(((ContentsAdapter)_adapter).mapSelectedIndexToItemIndex(idx));
	}
	
	private static final class ContentsAdapter extends MediaDirectoryAdapter {
		private UpnpMediaDirectoryPage _owner;
		private MediaLibrary.MediaDirectory _searchResult = null;
		private int _subtitleOptions = 0;
		
		protected ContentsAdapter(UpnpMediaDirectoryPage owner, MediaLibrary.MediaDirectory dir, int subtitleOptions) {
			super(owner.getContext(), dir);
			_owner = owner;
			_subtitleOptions = subtitleOptions;
		}
		
		@Override
		public boolean setFilter(String filter) {
			// Work is done only when the base setFilter returns true. The old search result is
			// unregistered and detached before a new one is made, so at most one is held and
			// listened to.
			if (super.setFilter(filter)) {
				boolean updated = false;
				
				if (_searchResult != null) {
					_searchResult.removeDirectoryChangeListener(_searchResultChangeListener);
					_searchResult.detach();
					_searchResult = null;
					updated = true;
				}
				
				// A null filter leaves _searchResult null, which makes currentDir fall back to the
				// original directory.
				if (getFilter() != null) {
					_searchResult = _originalDir.search(filter);
					_searchResult.addDirectoryChangeListener(_searchResultChangeListener);
					_searchResult.attach();
					updated = true;
				}
				
				if (updated) {
					notifyDataSetChanged();
				}
				
				return true;
			}
			return false;
		}
		
		/**
		 * Changes from any directory other than the current search result, such as a replaced one,
		 * are ignored.
		 */
		private MediaLibrary.DirectoryChangeListener _searchResultChangeListener = new MediaLibrary.DirectoryChangeListener() {
			@Override
			public void onDirectoryChanged(MediaLibrary.MediaDirectory sender) {
				if (sender == _searchResult) {
					notifyDataSetChanged();
				}
			}
		};
		
		protected MediaLibrary.MediaDirectory currentDir() {
			return _searchResult != null ? _searchResult : _originalDir;
		}
		
		@Override
		public int getCount() {
			return currentDir().count();
		}

		@Override
		protected View getView(LayoutInflater inflator, int idx, View convertView) {
			// get corresponding item
			MediaLibrary.MediaItem item = currentDir().itemAt(idx);
			
			// get view
			int layoutId = 0;
			// Types 6 and 7 use the song cell, type 0 uses the root cell, and all other types use
			// the media cell.
			switch (currentDir().type()) {
			case 6:
			case 7:
				layoutId = R.layout.layout_upnp_song_cell;
				break;
			default:
				if (currentDir().type() == 0) {
					layoutId = R.layout.layout_upnp_root_cell;
				} else {
					layoutId = R.layout.layout_upnp_media_cell;
				}
				break;
			}
			
			// A recycled view is reused as is and only a missing one is inflated. The inflated
			// layout must be a MediaItemCell for the cast below.
			if (convertView == null) {
				convertView = inflator.inflate(layoutId, null);
			}
			
			// assign data
			MediaItemCell cell = (MediaItemCell)convertView;
			cell.assignItem(_owner, idx, item);
			cell.setSubtitle(item, _subtitleOptions);
			
			// return value
			return cell;
		}
		
		public int mapSelectedIndexToItemIndex(int idx) {
			// Without a search result the index is returned unchanged.
			return _searchResult != null ? _searchResult.mapParentItemIndex(idx) : idx;
		}
	}
}
