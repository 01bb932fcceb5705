/*
 * Keeps a reorderable list in which some items are enabled. _orderedArray holds every item in
 * display order, _enableArray holds the enabled ones in that same relative order, and
 * _originalArray keeps the starting list for resetItem. count and objectAt index only enabled
 * items, and allItems and enabledItems return the live lists.
 */
package com.obmelio.jp.onkyoremote.util;

import java.util.ArrayList;

public class ReorderbleArray<CLASS> {
	private ArrayList<CLASS> _originalArray;
	private ArrayList<CLASS> _orderedArray;
	private ArrayList<CLASS> _enableArray;
	
	public ReorderbleArray(ArrayList<CLASS> array) {
		_originalArray = new ArrayList<CLASS>(array);
		_orderedArray = new ArrayList<CLASS>(array);
		_enableArray = new ArrayList<CLASS>(array);
	}
	
	public int count() {
		return _enableArray.size();
	}
	
	public CLASS objectAt(int index) {
		return _enableArray.get(index);
	}
	
	public ArrayList<CLASS> allItems() {
		return _orderedArray;
	}
	
	public ArrayList<CLASS> enabledItems() {
		return _enableArray;
	}
	
	public boolean isEnable(CLASS item) {
		return (item != null && _enableArray.contains(item));
	}
	
	public void setEnable(CLASS item, boolean enable) {
		// Add to _enableArray for keeping order with _orderedArray
		if (item != null) {
			if (enable) {
				// i walks _orderedArray up to the item while j counts enabled items met before it,
				// matching by ==; e.g. with ordered [A,B,C,D] and enabled [A,D], enabling C stops
				// at i=2, j=1 and inserts to give [A,C,D].
				int i = 0;
				int j = 0;
				while (i < _orderedArray.size()) {
					if (item == _orderedArray.get(i)) {
						break;
					}
					if (j < _enableArray.size() && _orderedArray.get(i) == _enableArray.get(j)) {
						j++;
					}
					i++;
				}
				// Skips the insert when the item already sits at position j.
				if (i >= _orderedArray.size() || j >= _enableArray.size() || _enableArray.get(j) != _orderedArray.get(i)) {
					_enableArray.add(j, item);
				}
			} else if (isEnable(item)) {
				_enableArray.remove(item);
			}
		}
	}
	
	public void moveItem(int from, int to) {
		if (from != to && from >= 0 && from < _orderedArray.size() && to >= 0 && to < _orderedArray.size()) {
			CLASS item = _orderedArray.get(from);
			boolean enable = isEnable(item);
			// Disabling before the move and re-enabling after places the item in the enabled list
			// at its new relative position.
			if (enable) {
				setEnable(item, false);
			}
			_orderedArray.remove(item);
			_orderedArray.add(to, item);
			if (enable) {
				setEnable(item, true);
			}
		}
	}
	
	public void resetItem() {
		_orderedArray = new ArrayList<>(_originalArray);
		_enableArray = new ArrayList<>(_originalArray);
	}
}
