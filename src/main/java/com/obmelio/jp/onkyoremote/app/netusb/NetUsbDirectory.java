/*
 * Holds one level of a browsable list whose entries arrive in blocks. The list is pre-sized with
 * null slots. setBlockContents fills those slots, counts the filled ones in _numContents, and sets
 * the complete flag once no slot is empty. It then reports each change and a progress fraction to
 * the delegate.
 */
package com.obmelio.jp.onkyoremote.app.netusb;

import java.util.ArrayList;

public class NetUsbDirectory {

	public interface Delegate {
		public void netUsbDirectoryChanged(NetUsbDirectory directory, int position, int count, float progress);
		public void netUsbDirectoryCursorPositionChanged(NetUsbDirectory directory);
	};

	protected Delegate _delegate;
	protected String _title;
	protected int _level;
	protected NetUsbList.UiType _uiType;
	protected boolean _complete;

	protected ArrayList<NetUsbContent> _contents;
	protected int _numContents;

	static public NetUsbDirectory create(String title, int level, NetUsbList.UiType uiType, int count) {
		return new NetUsbDirectory(title, level, uiType, count);
	}

	protected NetUsbDirectory(String title, int level, NetUsbList.UiType uiType, int count) {
		_title = title;
		_level = level;
		_uiType = uiType;
		// With count 0 there is nothing to wait for, so the directory starts complete.
		_complete = (count == 0);

		_contents = new ArrayList<NetUsbContent>();
		for(int i = 0; i < count; ++i) {
			_contents.add( null );
		}
		_numContents = 0;
	}

	public Delegate delegate() {
		return _delegate;
	}

	public void setDelegate(Delegate delegate) {
		_delegate = delegate;
	}

	public String title() {
		return _title;
	}

	public int level() {
		return _level;
	}

	public NetUsbList.UiType uiType() {
		return _uiType;
	}

	public int count() {
		return _contents.size();
	}

	public boolean queryCompleted() {
		return _complete;
	}

	public NetUsbContent contentAt(int index) {
		NetUsbContent ret = null;
		if(0 <= index && index < _contents.size()) {
			ret = _contents.get(index);
		}
		return ret;
	}

	/**
	 * Writes the block into slots starting at at. A slot just past the end is appended, and any
	 * later index stops the loop. Filling a null slot or appending counts a new entry. Replacing
	 * an entry marks a change only when isEqualContent reports a difference. E.g. 10 slots with 4
	 * filled, plus a block of 3 written at 4, gives progress 0.7.
	 */
	public void setBlockContents(ArrayList<NetUsbContent> contents, int at) {
		boolean changed = false;
		for(int i = 0; i < contents.size(); ++i) {
			int p = at + i;
			if(p > _contents.size()) {
				break;
			}
			else if(p == _contents.size()) {
				++_numContents;
				_contents.add(contents.get(i));
				changed = true;
			}
			else {
				if(_contents.get(p) == null) {
					++_numContents;
					changed = true;
				}
				else if(!changed) {
					if(!_contents.get(p).isEqualContent( contents.get(i) )) {
						changed = true;
					}
				}
				_contents.set(p, contents.get(i));
			}
		}

		_complete = (_numContents == _contents.size());

		if(changed && _delegate != null) {
			_delegate.netUsbDirectoryChanged(this, at, contents.size(), (float)((double)_numContents / _contents.size()));
		}
	}

	/**
	 * Keeps the list size, so count() is unchanged while every slot becomes null, and the query
	 * is complete again only once they are filled.
	 */
	public void clearAllItems() {
		_numContents = 0;
		for(int i = 0; i < _contents.size(); ++i) {
			_contents.set(i, null);
		}
		_complete = (_numContents == _contents.size());
	}
}
