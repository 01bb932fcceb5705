/*
 * Wraps the parameter text of one message. The create methods decode bytes into it, the static str
 * methods format outgoing values, and the parse methods read the text as a flag, a whole integer,
 * or an integer at a fixed position. Every parse failure is turned into CharConversionException
 * carrying the text that failed.
 */
package com.obmelio.jp.onkyoremote.app.iscp.message;

import com.obmelio.jp.onkyoremote.app.netusb.IpodMode;

import java.io.CharConversionException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * The text after an ISCP command. The parse methods throw CharConversionException when the text
 * is not of the asked form.
 */
public class IscpParameter {

  private static final Charset _utf8Charset= Charset.forName("UTF-8");
  private static final Charset _latin1Charset= Charset.forName("ISO-8859-1");

  private final String _text;

  private IscpParameter(String text) {
    _text= text;
  }

  /**
   * UTF-8; bytes that are not UTF-8 become U+FFFD. Returns null when ofs and len leave the buffer.
   */
  public static IscpParameter create(byte[] data, int ofs, int len) {
    // A range outside the array gives null instead of an exception: with a 10-byte array, ofs 8
    // and len 3 end at 11 and are rejected.
    if (ofs<0 || len<0 || ofs+len>data.length) {
      return null;
    }
    return new IscpParameter(new String(data, ofs, len, _utf8Charset));
  }

  /**
   * A station name that is not UTF-8 is read as Latin-1 rather than losing its letters.
   */
  public static IscpParameter createDsn(byte[] data, int ofs, int len) {
    if (ofs<0 || len<0 || ofs+len>data.length) {
      return null;
    }
    try {
      // A fresh CharsetDecoder reports malformed input by default instead of replacing it, and
      // that exception is what selects the Latin-1 fallback.
      return new IscpParameter(_utf8Charset.newDecoder().decode(ByteBuffer.wrap(data, ofs, len)).toString());
    }
    catch (CharacterCodingException ex) {
      // Latin-1 maps every byte to a character, so the fallback cannot fail.
      return new IscpParameter(new String(data, ofs, len, _latin1Charset));
    }
  }

  public static IscpParameter create(String text) {
    return new IscpParameter(text);
  }

  public static String strBool(boolean value) {
    return value ? "01" : "00";
  }

  /**
   * At least two upper-case hex digits: 10 gives "0A".
   */
  public static String strHex(int value) {
    // Longer values are not cut off: 300 gives "12C", and a negative value prints as its 32-bit
    // two's complement, -10 giving "FFFFFFF6".
    return String.format("%02X", value);
  }

  public static String strSignHex(int value) {
    return strSignHex(value, 1);
  }

  /**
   * A sign, then the value in hex padded to digits; zero is "00". -10 gives "-A" with digits 1
   * and "-0A" with digits 2.
   */
  public static String strSignHex(int value, int digits) {
    if (value==0) {
      return "00";
    }
    // Positive values get "+": 5 with digits 2 gives "+05".
    return (value<0 ? "-" : "+") + String.format("%0" + digits + "X", Math.abs(value));
  }

  /**
   * "01" is true and "00" false.
   */
  public boolean parseBool() throws CharConversionException {
    return parseFlag("01", "00");
  }

  /**
   * Hex with an optional sign: "2A" gives 42 and "-A" gives -10.
   */
  public int parseIntegerHex() throws CharConversionException {
    // Integer.parseInt accepts a leading "+" or "-" and lower-case digits, so "+0a" gives 10;
    // empty text throws.
    return parseInt(_text, 16);
  }

  public int parseInteger() throws CharConversionException {
    return parseInt(_text, 10);
  }

  public int parseIntegerHexAt(int pos, int len) throws CharConversionException {
    return parseInt(textAt(pos, len), 16);
  }

  public int parseIntegerAt(int pos, int len) throws CharConversionException {
    return parseInt(textAt(pos, len), 10);
  }

  /**
   * "ENA" is true and "DIS" false.
   */
  public boolean parseEnable() throws CharConversionException {
    return parseFlag("ENA", "DIS");
  }

  public boolean parseQuery() {
    // An exact, case-sensitive match, so "qstn" is not a query.
    return _text.equals("QSTN");
  }

  /**
   * "STD", "EXT" and "VDC"; any other text is UNKNOWN.
   */
  public IpodMode parseIpodMode() {
    switch (_text) {
      case "STD":
        return IpodMode.STANDARD;
      case "EXT":
        return IpodMode.EXTENDED;
      case "VDC":
        return IpodMode.VIDEO;
      default:
        return IpodMode.UNKNOWN;
    }
  }

  @Override
  public String toString() {
    return _text;
  }

  private boolean parseFlag(String trueText, String falseText) throws CharConversionException {
    if (_text.equals(trueText)) {
      return true;
    }
    else if (_text.equals(falseText)) {
      return false;
    }
    // Anything but the two exact texts, including another case, is an error rather than false.
    throw new CharConversionException(_text);
  }

  private String textAt(int pos, int len) throws CharConversionException {
    // For text "ABCD", pos 2 with len 3 would end at 5, past length 4, and throws.
    if (pos<0 || len<0 || pos+len>_text.length()) {
      throw new CharConversionException(_text);
    }
    return _text.substring(pos, pos+len);
  }

  private static int parseInt(String text, int radix) throws CharConversionException {
    try {
      return Integer.parseInt(text, radix);
    }
    catch (NumberFormatException ex) {
      // The exception message is the text that failed, which for the At methods is only the
      // substring.
      throw new CharConversionException(text);
    }
  }
}
