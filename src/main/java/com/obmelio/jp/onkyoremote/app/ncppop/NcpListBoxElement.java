/*
 * One entry of a listbox group. It is parsed like a button, needing a uri and text, and serialized
 * as uri, index and selection. setSelected applies the parent's single or multi mode and reports
 * each real change to an optional delegate. toggleSelect changes the flag without notifying
 * anyone.
 */
package com.obmelio.jp.onkyoremote.app.ncppop;

import java.util.HashMap;

public class NcpListBoxElement extends NcpElement {

	static final String ELEMENT = "listbox";

	private String _text;						// text
	private AlignTypeEnum _alignType;			// align
	private int _index;							// index
	private boolean _selected;					// selected

	private NcpListBoxDelegate _delegate;

	public String text() {
		return _text;
	}

	public AlignTypeEnum align() {
		return _alignType;
	}

	public void setDelegate(NcpListBoxDelegate delegate) {
		_delegate = delegate;
	}

	public void removeDelegate() {
		_delegate = null;
	}

	@Override
	protected void serialize(NcpSerializer serializer) {
		serializer.beginElement(ELEMENT, _uri);
		serializer.addAttribute("index", _index);
		serializer.addAttribute("selected", _selected);
		serializer.endElement(ELEMENT);
	}

	@Override
	protected boolean parseAttributes(HashMap<String, String> attributes) {
		if (super.parseAttributes(attributes)) {
			_text = attributes.get("text");
			_alignType = parseAlign(attributes.get("align"));
			_index = parseInt(attributes.get("index"));
			_selected = false;
			if (_text != null) return true;
		}
		return false;
	}

	public boolean selected() {
		return _selected;
	}

	/**
	 * The parent must be a listbox group, because the cast assumes it. In single mode, selecting
	 * an unselected entry walks all siblings, selecting this one and clearing the others, so the
	 * delegate hears every change. Deselecting in single mode does nothing. In multi mode only
	 * this entry changes.
	 */
	public void setSelected(boolean selected) {
		NcpListBoxGroupElement parentElement = (NcpListBoxGroupElement)_parent;
		if (parentElement.multiSelect() == false) {
			if (selected == true && _selected == false) {
				NcpListBoxElement e = (NcpListBoxElement)parentElement._firstChildren;
				while (e != null) {
					if (e == this) e.setSelectedInternal(true);
					else e.setSelectedInternal(false);
					e = (NcpListBoxElement)e._nextSiblings;
				}
			}
		}
		else {
			setSelectedInternal(selected);
		}
	}

	/**
	 * The delegate fires only when the value actually changes, so setting the same value again is
	 * silent.
	 */
	private void setSelectedInternal(boolean selected) {
		if (selected != _selected) {
			_selected = selected;
			if (_delegate != null) {
				_delegate.selectionChanged(this, selected);
			}
		}
	}

	/**
	 * In single mode this sets the flag without clearing the siblings. In multi mode it flips the
	 * flag. Neither path calls the delegate.
	 */
	public void toggleSelect() {
		NcpListBoxGroupElement parentElement = (NcpListBoxGroupElement)_parent;
		if (parentElement.multiSelect() == false) {
			_selected = true;
		}
		else {
			_selected = (_selected ? false : true);
		}
	}

	public static interface NcpListBoxDelegate {
		void selectionChanged(NcpListBoxElement element, boolean selected);
	}

}
