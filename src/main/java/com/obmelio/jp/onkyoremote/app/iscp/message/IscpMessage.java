/*
 * Holds one decoded ISCP message: its unit code, three-character command and parameter, plus popup
 * or setup data for certain commands. The constructor is private, so the two factories are the
 * only way in, and both return null on failure. create decodes the payload bytes that follow an
 * ISCP header, starting at the '!' start character. commandWithUnitCode builds an outgoing message
 * from a unit code and a command string.
 */
package com.obmelio.jp.onkyoremote.app.iscp.message;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;

public class IscpMessage {

  private InetAddress _host;
  private char _unitCode;
  private IscpCommand _command;
  private String _commandRaw;
  private IscpParameter _parameter;
  private IscpParameterPopup _parameterPopup;
  private IscpParameterSetup _parameterSetup;

  private IscpMessage() {
  }

  public static IscpMessage create(byte[] buf, int ofs, int size, InetAddress host) {
    IscpMessage msg= new IscpMessage();
    if (msg.parse(buf, ofs, size, host)) {
      return msg;
    }
    else {
      return null;
    }
  }

  private boolean parse(byte[] data, int ofs, int size, InetAddress host) {
    // Needs at least 5 bytes: '!', the unit code and three command characters. For "!1PWR01" (size
    // 7), the command is "PWR" and a 2-byte parameter "01" starts at ofs+5.
    if (size-5<0 || data[ofs]!=0x21) { // size<5 || not start char
      return false;
    }

    _host= host;
    _unitCode= (char)data[ofs+1];
    // The raw three characters are kept beside the enum so that callers can see the exact text
    // received.
    _commandRaw = new String(data, ofs + 2, 3);

    try {
      _command= IscpCommand.toEnum(new String(data, ofs+2, 3, "UTF-8"));
    }
    catch (UnsupportedEncodingException ex) {
      return false;
    }

    // DSN payloads go through their own parameter parser; every other command uses the generic
    // one.
    if (_command==IscpCommand.DSN) {
      _parameter= IscpParameter.createDsn(data, ofs+5, size-5);
    }
    else {
      _parameter= IscpParameter.create(data, ofs+5, size-5);
    }

    if (_parameter==null) {
      return false;
    }

    switch (_command) {
      case NPU:
        // NPU payloads are also parsed as a popup from the same bytes; if that fails, the whole
        // message is rejected.
        _parameterPopup= IscpParameterPopup.create(data, ofs+5, size-5);
        if (_parameterPopup==null) {
          return false;
        }
        break;

      case sMN:
      case sNT:
      case sTN:
      case sPS:
        // For these setup commands, setup data is built from the parameter that was already
        // parsed, and a null result rejects the message.
        _parameterSetup= IscpParameterSetup.create(_command, _parameter);
        if (_parameterSetup==null) {
          return false;
        }
        break;
    }

    return true;
  }

  public static IscpMessage commandWithUnitCode(char unit_code, String command) {
    IscpMessage msg= new IscpMessage();
    if (msg.parseMessage(unit_code, command)) {
      return msg;
    }
    else {
      return null;
    }
  }

  /**
   * The first three characters are the command and the rest is the parameter, so "MVLQSTN" gives
   * "MVL" and "QSTN". The message must be at least three characters long. The host stays null, and
   * the popup and setup fields are never set on this path.
   */
  private boolean parseMessage(char unit_code, String message) {
    _host= null;
    _unitCode= unit_code;
    _command= IscpCommand.toEnum(message.substring(0, 3));
    _commandRaw = message.substring(0, 3);
    _parameter= IscpParameter.create(message.substring(3));
    return true;
  }

  public InetAddress host() {
    return _host;
  }

  public char unitCode() {
    return _unitCode;
  }

  public IscpCommand command() {
    return _command;
  }

  public IscpParameter parameter() {
    return _parameter;
  }

  public IscpParameterPopup parameterPopup() {
    return _parameterPopup;
  }

  public IscpParameterSetup parameterSetup() {
    return _parameterSetup;
  }

  public String commandRaw() {
    return _commandRaw;
  }

  /**
   * Returns null when the message carries no setup data.
   */
  public String setupParameterOf(IscpParameterSetup.SetupParam tag) {
    return _parameterSetup==null ? null : _parameterSetup.setupParamOf(tag);
  }

  /**
   * Returns StorePage.NONE when the message carries no setup data.
   */
  public IscpParameterSetup.StorePage area() {
    return _parameterSetup==null ? IscpParameterSetup.StorePage.NONE : _parameterSetup.area();
  }
  
  /**
   * Delegates to the parameter, so it assumes _parameter is set, which both factories require.
   */
  public boolean isQuery() {
	  return _parameter.parseQuery();
  }
}
