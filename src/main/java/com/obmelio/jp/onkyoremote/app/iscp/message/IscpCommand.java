/*
 * Names every command this app sends or reads, and toEnum maps a received code onto one; codes not
 * listed here all collapse to nul. The lower-case "s" codes keep their exact case because the
 * lookup is case-sensitive.
 */
package com.obmelio.jp.onkyoremote.app.iscp.message;

/**
 * ISCP command codes. The constant's name is the code on the wire, so toString() gives it; nul
 * stands for no command.
 */
public enum IscpCommand {
  AMT, BL3, CAP, CCD, CD2, CDV, CEC, CT2, CTL, CTV, DIF, DIM, DIR, DSN, IFA, IFV, LMD, MOT, MT3,
  MT4, MVL, NCP, NJA, NKY, NLA, NLS, NLT, NMD, NPU, NRI, NSB, NST, NSV, NT3, NT4, NTC, NTZ, OSD, PMB,
  POP, PR3, PR4, PRM, PRS, PRZ, PW3, PW4, PWR, SL3, SL4, SLI, SLZ, SW2, SWL, TCT, TFH, TFR, TFW,
  TN3, TSB, TSR, TSW, TU3, TU4, TUN, TUZ, VL3, VL4, ZBL, ZMT, ZPW, ZTN, ZVL,
  // NET playback information
  NAL, NAT, NMS, NTI, NTM, NTR, NTS,
  // setup commands
  sMN, sNT, sPS, sTN,
  nul;

  /**
   * An unknown or null code gives nul, never null.
   */
  public static IscpCommand toEnum(String code) {
    if (code != null) {
      try {
        // valueOf matches the name exactly, so "amt" or " AMT" gives nul.
        return valueOf(code);
      } catch (IllegalArgumentException e) {
        // not a known command
      }
    }
    return nul;
  }
}
