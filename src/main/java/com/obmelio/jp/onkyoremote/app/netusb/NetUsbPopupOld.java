/*
 * Keeps the contents of a network popup taken from NPU messages and lets the user answer it.
 * receiveNpu copies the popup's list or message, title, buttons and cursor into the fields, sets
 * _hasData, and then tells the registered observers. reset clears the fields back to an empty
 * state. selectButton moves the device cursor and confirms by sending control commands through the
 * current zone.
 */
package com.obmelio.jp.onkyoremote.app.netusb;

import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpParameterPopup;
import com.obmelio.jp.onkyoremote.util.GenericsObserver;

/**
 * ポップアップの内容
 * 
 * 
 */
@SuppressWarnings("deprecation")
public class NetUsbPopupOld {
  /**
   * Stays false until an NPU message has been applied, and reset sets it back to false.
   */
  private boolean _hasData;
  private boolean _isList;

  private String _title;

  private String _message;
  private int _lineCount;
  /**
   * Has room for six rows; the row count is capped to this length, and slots past _lineCount may
   * keep old rows, which lineAt hides.
   */
  private NetUsbPopupLine[] _lines;
  private int _buttonCount;
  /**
   * Has two slots; when the button count is 1, only slot 0 is rewritten.
   */
  private String[] _buttonText;
  private int _cursorPosition;

  private Iscp _iscp;

  private NetUsbPopupObserverHolder _netUsbPopupObserverHolder = new NetUsbPopupObserverHolder();

  private NetUsbPopupOld(Iscp iscp) {
    _iscp = iscp;

    _lines = new NetUsbPopupLine[6];
    _buttonText = new String[2];
  }

  public void addObserver(NetUsbPopupObserver observer) {
    _netUsbPopupObserverHolder.add(observer);
  }

  public void removeObserver(NetUsbPopupObserver observer) {
    _netUsbPopupObserverHolder.remove(observer);
  }

  private void callContentChanged() {
    _netUsbPopupObserverHolder.netUsbPopupContentChanged();
  }

  /**
   * インスタンスを生成する
   * 
   * @return
   */
  public static NetUsbPopupOld create(Iscp iscp) {
    return new NetUsbPopupOld(iscp);
  }

  /**
   * 内容をクリア
   */
  public void reset() {
    _title = "";
    _isList = false;
    _message = null;
    _lineCount = 0;
    _buttonCount = 0;
    _buttonText[0] = "";
    _buttonText[1] = "";
    // -1 means no button is highlighted, so any later selectButton sends DOWN first.
    _cursorPosition = -1;
    _hasData = false;
  }

  /**
   * データを有するかを返す
   * 
   * @return
   */
  public boolean hasData() {
    return _hasData;
  }

  /**
   * リスト表示かを返す
   * 
   * @return
   */
  public boolean isList() {
    return _isList;
  }

  /**
   * タイトルを返す
   * 
   * @return
   */
  public String title() {
    return _title;
  }

  /**
   * メッセージを返す
   * 
   * @return
   */
  public String message() {
    return _message;
  }

  /**
   * リストの行数を返す
   * 
   * @return
   */
  public int lineCount() {
    return _lineCount;
  }

  /**
   * 指定行の情報を返す
   * 
   * @param index
   *          0～リストの行数-1
   * @return
   */
  public NetUsbPopupLine lineAt(int index) {
    // Returns null outside the current row count, so rows left over from an earlier, longer list
    // are never returned.
    if (index < 0 || index >= _lineCount) {
      return null;
    }

    return _lines[index];
  }

  /**
   * ボタンの個数を返す
   * 
   * @return 1 or 2
   */
  public int buttonCount() {
    return _buttonCount;
  }

  /**
   * ボタンの文字列を返す
   * 
   * @param index
   *          0～(ボタン個数-1)
   * @return
   */
  public String buttonText(int index) {
    // The index is not checked: only 0 and 1 exist, and any other value throws
    // ArrayIndexOutOfBoundsException.
    return _buttonText[index];
  }

  /**
   * カーソル位置を返す
   * 
   * @return 0～(ボタン個数-1)
   */
  public int cursorPosition() {
    return _cursorPosition;
  }

  /**
   * ボタンを選択する
   * 
   * @param index
   *          0-1
   */
  public void selectButton(int index) {
    // Sends at most one UP or DOWN step. For example, with the cursor at 0 and index 1, it sends
    // DOWN and then SELECT.
    if (index != _cursorPosition) {
      if (index < _cursorPosition) {
        _iscp.send(_iscp.currentZone().netControlCommand(), "UP");
      } else {
        _iscp.send(_iscp.currentZone().netControlCommand(), "DOWN");
      }
    }

    _iscp.send(_iscp.currentZone().netControlCommand(), "SELECT");
  }

  /**
   * メッセージを受信する
   * 
   * @param message
   * @return 処理できた場合はtrue
   */
  public boolean receiveNpu(IscpMessage message) {
    boolean result = true;

    if (message.command() == IscpCommand.NPU) {
      IscpParameterPopup param = message.parameterPopup();

      _isList = param.isList();
      _title = param.title();
      // For example, a popup reporting 8 rows is cut to 6, so the copy loop never goes past the
      // array.
      _lineCount = Math.min(param.lineCount(), _lines.length);

      // A list popup leaves _message unchanged, and a message popup leaves _lines unchanged.
      if (_isList) {
        for (int i = 0; i < _lineCount; i++) {
          IscpParameterPopup.PopupItem item = param.lineAt(i);

          _lines[i] = new NetUsbPopupLine(item.title(), item.message());
        }
      } else {
        _message = param.message();
      }

      _buttonCount = param.buttonCount();

      // Any count other than 1, including 0, reads both button texts.
      if (_buttonCount == 1) {
        _buttonText[0] = param.buttonText1();

      } else {
        _buttonText[0] = param.buttonText1();
        _buttonText[1] = param.buttonText2();
      }

      _cursorPosition = param.cursorPosition();

      _hasData = true;

      // Observers are told only after every field has been updated, so they read a complete popup.
      callContentChanged();

    } else {
      // Messages other than NPU change nothing and return false.
      result = false;
    }

    return result;
  }

  // --------------------------------------------------------------------------------------------

  /**
   * ポップアップの行情報
   * 
   * 
   */
  public class NetUsbPopupLine {
    private String _title;
    private String _text;

    /**
     * タイトルを返す
     * 
     * @return
     */
    public String title() {
      return _title;
    }

    /**
     * テキストを返す
     * 
     * @return
     */
    public String text() {
      return _text;
    }

    /**
     * Only the outer class creates rows, once for each list item in receiveNpu.
     */
    protected NetUsbPopupLine(String title, String text) {
      _title = title;
      _text = text;
    }
  }

  // --------------------------------------------------------------------------------------------

  public interface NetUsbPopupObserver {
    void netUsbPopupContentChanged();
  }

  class NetUsbPopupObserverHolder extends GenericsObserver<NetUsbPopupObserver> implements NetUsbPopupObserver {

    @Override
    public void netUsbPopupContentChanged() {
      // Passes one change event on to each observer that enumerate returns.
      for (NetUsbPopupObserver observer : enumerate()) {
        observer.netUsbPopupContentChanged();
      }
    }

  }

}
