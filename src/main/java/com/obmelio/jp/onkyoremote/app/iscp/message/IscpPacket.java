/*
 * Builds and decodes ISCP network frames. Each frame is a 16-byte header ("ISCP", big-endian
 * header size and data size, a version byte) followed by '!', a unit code, the message and a
 * terminator. makeBytes builds outgoing frames. A reader can use getPacketSize or
 * getPacketFractionSize to learn how many bytes a frame needs before calling parse. parse checks
 * the header, strips trailing terminators and passes the payload to IscpMessage.create.
 * parseDestination maps two-letter destination codes to regions.
 */
package com.obmelio.jp.onkyoremote.app.iscp.message;

import android.util.Log;

import com.obmelio.jp.onkyoremote.app.iscp.IscpDeviceInfo;

import java.net.InetAddress;
import java.nio.charset.Charset;

public final class IscpPacket {

  private static final Charset _utf8Charset= Charset.forName("UTF-8");

  private static final byte START_CHAR= 0x21;
  private static final byte END_CHAR_CR= 0x0D;
  private static final byte END_CHAR_LF= 0x0A;
  private static final char END_CHAR_EOF= 0x1A;

  private static final int HEADER_SIZE= 16;
  private static final int HEADER_SIZE_OFS= 4;
  private static final int DATA_SIZE_OFS= 8;

  private IscpPacket() {
    // DO NOTHING
  }

  public static byte[] makeBytes(char unit_code, String message) {
    // The sizes come from the UTF-8 byte length, not the character count.
    byte[] databytes= message.getBytes(_utf8Charset);
    // Example: unit '1' with "PWR01" gives 16+2+5+1 = 24 bytes and a data size field of 8.
    byte[] buf= new byte[HEADER_SIZE+2+databytes.length+1]; //(buffer size)=(16byte header)+(start char and unit code (2byte))+(message)+(end code (1byte))

    buf[0]= 'I';
    buf[1]= 'S';
    buf[2]= 'C';  // buf[0..3] : ISCP
    buf[3]= 'P';
    setBeUint32(buf, HEADER_SIZE_OFS, HEADER_SIZE);    // header size
    setBeUint32(buf, DATA_SIZE_OFS, 2+databytes.length+1);  // data size
    buf[12]= 0x01;  // version
    buf[13]= 0;     // reserved
    buf[14]= 0;     // reserved
    buf[15]= 0;     // reserved

    int ofs= HEADER_SIZE;
    buf[ofs++]= START_CHAR;
    buf[ofs++]= (byte)unit_code;

    for (int ii=0; ii<databytes.length; ++ii) {
      buf[ofs++]= databytes[ii];
    }

    // Outgoing frames always end with LF alone.
    buf[ofs]= END_CHAR_LF;
    return buf;
  }

  public static IscpMessage parse(byte[] data, int ofs, int size) {
    return parse(data, ofs, size, null);
  }

  /**
   * バイト配列データよりIscpMessageをパース、生成する
   * 
   * @param data
   *          - バイト配列
   * @param ofs
   *          - Iscpデータ先頭へのオフセット
   * @param size
   *          - Iscpデータ長
   * @return null:不正なデータの場合　それ以外はIscpMessageを返却
   */
  public static IscpMessage parse(byte[] data, int ofs, int size, InetAddress host) {
    // chek header size
    if (size < 12) {
      // Fewer than 12 bytes cannot hold both size fields.
      Log.d("ISCP", "no ISCP packet or less than 12 bytes " + size + "bytes");
      return null;
    }
    // chek magic code
    if (data[ofs + 0] != 0x49 || data[ofs + 1] != 0x53 || data[ofs + 2] != 0x43 || data[ofs + 3] != 0x50) { // not magic code("ISCP")
      Log.d("ISCP", "no ISCP packet or less than 12 bytes " + size + "bytes");
      return null;
    }

    int headerSize = getBeUint32(data, ofs + HEADER_SIZE_OFS);
    int dataSize = getBeUint32(data, ofs + DATA_SIZE_OFS);

    // The sum is done in long so that large sizes cannot overflow. A header size with the top bit
    // set reads back negative and is rejected. The byte at the header's end must be '!'.
    if (headerSize < 0 || dataSize <= 0 || size < (long) headerSize + dataSize
            || data[ofs + headerSize] != START_CHAR) {
      // check packet size
      Log.d("ISCP", "invalid size or start code");
      return null;
    }

    ofs = ofs + headerSize;
    // dataSize now holds the end index. The loop drops trailing EOF, CR and LF bytes, so "!1PWR01"
    // followed by 0x1A 0x0D 0x0A reaches create with size 7.
    dataSize = (ofs + dataSize); // dataSize = end position
    while (ofs < (dataSize) &&
            (data[dataSize - 1] == END_CHAR_LF || data[dataSize - 1] == END_CHAR_CR || data[dataSize - 1] == END_CHAR_EOF)) {
      --dataSize;
    }

    return IscpMessage.create(data, ofs, dataSize - ofs, host);
  }

  /**
   * With fewer than 12 bytes, returns how many more are needed to read the header (5 gives 7).
   * With valid sizes it returns 0 once the frame is complete; otherwise it returns the bytes
   * already held, not the bytes missing (header 16, data 8, 20 held gives 20). Bad magic or bad
   * sizes give -1.
   */
  public static int getPacketFractionSize(byte[] iscpPacketFraction, int ofs, int size) { // return 0:complete packet, minus:invalid packet, plus:incomplete packet
    if (size < 12) {
      return 12 - size; // 12 : header size (to get header and data size)
    }

    if (size >= 12 && iscpPacketFraction[ofs] == 0x49 && iscpPacketFraction[ofs + 1] == 0x53
            && iscpPacketFraction[ofs + 2] == 0x43 && iscpPacketFraction[ofs + 3] == 0x50) { // chek magic code ("ISCP")
      int headerSize = getBeUint32(iscpPacketFraction, ofs + HEADER_SIZE_OFS);
      int dataSize = getBeUint32(iscpPacketFraction, ofs + DATA_SIZE_OFS);
      if (headerSize > 0 && dataSize > 0 && (long) headerSize + dataSize <= Integer.MAX_VALUE) {
        return (size >= headerSize + dataSize) ? 0 : size;
      }
    }

    return -1;
  }

  /**
   * Returns the total frame length once the header is readable, for example 16+8 = 24.
   */
  public static int getPacketSize(byte[] iscpPacketFraction, int ofs, int size) { // return -1:invalid packet, 0:less than 12 bytes, plus:packet size

    if (size < 12) {
      return 0;
    }

    if (iscpPacketFraction[ofs + 0] == 0x49 && iscpPacketFraction[ofs + 1] == 0x53
            && iscpPacketFraction[ofs + 2] == 0x43 && iscpPacketFraction[ofs + 3] == 0x50) { // chek magic code ("ISCP")
      int headerSize = getBeUint32(iscpPacketFraction, ofs + HEADER_SIZE_OFS);
      int dataSize = getBeUint32(iscpPacketFraction, ofs + DATA_SIZE_OFS);
      if (headerSize > 0 && dataSize > 0 && (long) headerSize + dataSize <= Integer.MAX_VALUE) {
        return headerSize + dataSize;
      }
    }
    return -1;
  }

  /**
   * Writes value most significant byte first.
   */
  private static void setBeUint32(byte[] data, int ofs, int value) {
    data[ofs] = (byte) (value >> 24); // MSB
    data[ofs + 1] = (byte) (value >> 16);
    data[ofs + 2] = (byte) (value >> 8);
    data[ofs + 3] = (byte) (value); // LSB
  }

  /**
   * The result is an int, so field values of 2^31 or more come back negative; the callers' checks
   * reject those.
   */
  private static int getBeUint32(byte[] data, int ofs) {
    return ((data[ofs + 0] & 0xff) << 24) | ((data[ofs + 1] & 0xff) << 16) // data[ofs+0] : 3byte up
            | ((data[ofs + 2] & 0xff) << 8) |
            (data[ofs + 3] & 0xff); // LSB
  }

  /**
   * Matching ignores case, so "dx" gives NORTH_AMERICA. Null or an unknown code gives UNKNOWN.
   */
  public static IscpDeviceInfo.Destination parseDestination(String dcode) {
    if (dcode!=null) {
      String dc_uc= dcode.toUpperCase();
      if (dc_uc.equals("DX")) {
        return IscpDeviceInfo.Destination.NORTH_AMERICA;
      }
      else if (dc_uc.equals("XX")) {
        return IscpDeviceInfo.Destination.EU_or_ASIA;
      }
      else if (dc_uc.equals("JJ")) {
        return IscpDeviceInfo.Destination.JAPAN;
      }
    }
    return IscpDeviceInfo.Destination.UNKNOWN;
  }
}
