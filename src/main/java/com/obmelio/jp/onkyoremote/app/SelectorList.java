/*
 * Keeps the device's input selectors in a reorderable list with per-item enable flags, together
 * with each selector's user-chosen icon and name, and saves and restores these with Java
 * serialization. The AIRPLAY selector is created on demand and kept outside the list.
 */
package com.obmelio.jp.onkyoremote.app;

import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorIcon;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorInfo;
import com.obmelio.jp.onkyoremote.util.ReorderbleArray;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;

public class SelectorList {
  ReorderbleArray<SelectorInfo> _selectors;
  SelectorInfo _airplaySelectorInfo;

  private SelectorList() {
  }

  public static SelectorList create(ArrayList<SelectorInfo> selectorInfoList) {
    SelectorList selectorList = new SelectorList();
    selectorList._selectors = new ReorderbleArray<>(selectorInfoList);
    return selectorList;
  }

  public int count() {
    return _selectors.count();
  }

  public SelectorInfo selectorAt(int i) {
    return _selectors.objectAt(i);
  }

  public ArrayList<SelectorInfo> allSelectors() {
    return _selectors.allItems();
  }

  public ArrayList<SelectorInfo> items() {
    return _selectors.enabledItems();
  }

  public boolean isEnable(SelectorId selectorId) {
    SelectorInfo selectorInfo = findSelector(selectorId);
    return _selectors.isEnable(selectorInfo);
  }

  public void setEnable(SelectorId selectorId, boolean enable) {
    SelectorInfo selectorInfo = findSelector(selectorId);
    _selectors.setEnable(selectorInfo, enable);
  }

  public void moveSelectorAt(int sourcePoint, int destPoint) {
    _selectors.moveItem(sourcePoint, destPoint);
  }

  /**
   * Restores order and enable flags through resetItem, then passes null to setIcon and setName on
   * every listed selector.
   */
  public void resetSelectors() {
    _selectors.resetItem();
    for (SelectorInfo selectorInfo : allSelectors()) {
      selectorInfo.setIcon(null);
      selectorInfo.setName(null);
    }
  }

  /**
   * AIRPLAY is created once and reused, and never appears in count, items or allSelectors; other
   * ids are found by linear search, with null when absent.
   */
  public SelectorInfo findSelector(SelectorId selectorId) {
    if (selectorId == SelectorId.AIRPLAY) {
      if (_airplaySelectorInfo == null) {
        _airplaySelectorInfo = SelectorInfo.createAirplaySelector();
      }
      return _airplaySelectorInfo;
    } else {
      for (SelectorInfo selectorInfo : _selectors.allItems()) {
        if (selectorInfo.selectorId() == selectorId) {
          return selectorInfo;
        }
      }
      return null;
    }
  }

  /**
   * Every listed selector needs a non-null icon and name, since these calls sit outside the try. A
   * name equal to originalName is stored as an empty string, so only a renamed selector keeps its
   * own text, and a write failure is printed and swallowed.
   */
  public void archive(ObjectOutput output) {
    ArrayList<SelectorListArchive> array = new ArrayList<>();
    for (SelectorInfo item : _selectors.allItems()) {
      SelectorListArchive archive = new SelectorListArchive();
      archive._selectorId = item.selectorId();
      archive._enable = _selectors.isEnable(item);
      archive._iconKey = item.icon().key();
      if (item.name().equals(item.originalName())) {
        archive._name = "";
      } else {
        archive._name = item.name();
      }
      array.add(archive);
    }
    try {
      output.writeObject(array);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Name and icon are applied before the move, with the icon rebuilt from its stored key. As in
   * the network service list, i counts only found selectors, so unknown saved ids take no
   * position, and a read failure leaves everything as it was.
   */
  public void unarchive(ObjectInput input) {
    ArrayList<SelectorListArchive> array = null;
    try {
      array = (ArrayList<SelectorListArchive>)input.readObject();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    if (array != null) {
      int i = 0;
      for (SelectorListArchive archive : array) {
        SelectorInfo selector = findSelector(archive._selectorId);
        if (selector != null) {
          selector.setName(archive._name);
          selector.setIcon(SelectorIcon.iconFromKey(archive._iconKey));
          _selectors.moveItem(_selectors.allItems().indexOf(selector), i);
          _selectors.setEnable(selector, archive._enable);
          ++i;
        }
      }
    }
  }

  /**
   * Stored format; its fields and serialVersionUID must stay compatible with archives already
   * written.
   */
  private static class SelectorListArchive implements Serializable {
    private static final long serialVersionUID = 1L;
    SelectorId _selectorId;
    boolean _enable;
    String _iconKey;
    String _name;
  }
}
