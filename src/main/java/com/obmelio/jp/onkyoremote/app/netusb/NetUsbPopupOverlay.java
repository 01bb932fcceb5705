/*
 * Gives the overlay form of the popup by passing the NcpPopup to setPopupElement when it is built.
 */
package com.obmelio.jp.onkyoremote.app.netusb;

import com.obmelio.jp.onkyoremote.app.ncppop.NcpPopup;

/**
 * オーバーレイで表示する画面のデータ実装
 *
 *
 */
public class NetUsbPopupOverlay extends NetUsbPopupNew {

  protected NetUsbPopupOverlay(NcpPopup ncpPopup) {
    setPopupElement(ncpPopup);
  }

  public static NetUsbPopupOverlay create(NcpPopup ncpPopup) {
    return new NetUsbPopupOverlay(ncpPopup);
  }
}
