/*
 * Simulates a radio tuner for the demo device, holding one current frequency each for FM and AM
 * and a table of stored presets. processMessage sends incoming ISCP tuning and preset commands to
 * handlers. Each handler changes the frequency of the active band, then replies to the device
 * through sendTune. That reply may be followed by a preset reply when the matching preset number
 * changes. All of these methods share and mutate _band, _tunerInfo, _presets and _lastPresetNo.
 */
package com.obmelio.jp.onkyoremote.app.demo;

import com.obmelio.jp.onkyoremote.app.deviceinfo.TunerBand;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;

import java.io.CharConversionException;

/**
 * A class to simulate a tuner on a demo device.
 */

public class DemoTuner {
  private DemoDevice _device;
  private TunerBand _band;
  /**
   * Slot 0 is FM and slot 1 is AM, matching toIndex and the range checks in tune.
   */
  private TunerInfo _tunerInfo[];
  /**
   * Entry i holds the stored frequency of preset i + 1, and 0 marks an empty slot.
   */
  private int _presets[]; // tuner data
  /**
   * Zero means no preset matches. sendTune compares this value with currentPresetNo to decide
   * whether a preset reply is due.
   */
  private int _lastPresetNo; // preset number last set in preset memory

  private DemoTuner(DemoDevice device) {
    _device = device;
    // default tuner
    _band = TunerBand.FM;
    _tunerInfo = new TunerInfo[2];
    _tunerInfo[0] = new TunerInfo(87500, 107900, 200, 87500); // FM
    _tunerInfo[1] = new TunerInfo(522, 1710, 9, 522); // AM

    _presets = new int[presetCount()];
    for (int i = 0; i < presetCount(); i++) {
      _presets[i] = 0; // empty
    }

    _lastPresetNo = 0;
  }

  public static DemoTuner create(DemoDevice device) {
    return new DemoTuner(device);
  }

  /**
   * Any band other than FM falls into the AM slot.
   */
  private int toIndex(TunerBand tunerBand) {
    int index = 0;
    switch (tunerBand) {
      case FM: index = 0; break;
      case AM: index = 1; break;
      default: index = 1; break;
    }
    return index;
  }

  /** Gets the number of preset. */
  public int presetCount() {
    return _device.deviceInfo().tunerPresetCount();
  }

  /** Changes tuner band. */
  public void selectBand(TunerBand tunerBand) {
    // Selecting the band that is already active sends no reply.
    if (_band != tunerBand) {
      switch (tunerBand) {
        case FM:
        case AM:
          _band = tunerBand;
          _device.tunerBandChanged(tunerBand);
          sendTune();
          break;
        default: break; // other bands are not available in demo
      }
    }
  }

  /**
   * The mask 255 sets every zone bit. The preset reply goes out only when the matching preset
   * changes: tuning away from a stored station turns it to 0 and sends "00".
   */
  private void sendTune() {
    sendTune(255);
    int newPresetNo = currentPresetNo();
    if (_lastPresetNo != newPresetNo) {
      _lastPresetNo = newPresetNo;
      sendPreset(255);
    }
  }

  private void sendTune(int zones) {
    TunerInfo info = _tunerInfo[toIndex(_band)];
    int v = info.last;
    if (_band == TunerBand.FM) {
      // FM values are sent at one tenth of their stored size: 87500 becomes "08750", while AM 522
      // is sent as "00522".
      v = info.last / 10;
    }
    String value = String.format("%05d", v);
    // Bit 1 is main, bit 2 zone 2, bit 4 zone 3 and bit 8 zone 4. Each zone is answered only if
    // the device lists at least that many zones.
    if ((zones & 1) != 0) {
      _device.reply(IscpCommand.TUN, value);
    }
    if ((zones & 2) != 0 && _device.deviceInfo().zones().size() >= 2) {
      _device.reply(IscpCommand.TUZ, value);
    }
    if ((zones & 4) != 0 && _device.deviceInfo().zones().size() >= 3) {
      _device.reply(IscpCommand.TU3, value);
    }
    if ((zones & 8) != 0 && _device.deviceInfo().zones().size() >= 4) {
      _device.reply(IscpCommand.TU4, value);
    }
  }

  private void sendPreset() {
    sendPreset(255);
  }

  private void sendPreset(int zones) {
    // The preset number is sent as two uppercase hex digits, so 12 becomes "0C".
    String value = String.format("%02X", currentPresetNo());
    if ((zones & 1) != 0) {
      _device.reply(IscpCommand.PRS, value);
    }
    if ((zones & 2) != 0 && _device.deviceInfo().zones().size() >= 2) {
      _device.reply(IscpCommand.PRZ, value);
    } if ((zones & 4) != 0 && _device.deviceInfo().zones().size() >= 3) {
      _device.reply(IscpCommand.PR3, value);
    } if ((zones & 8) != 0 && _device.deviceInfo().zones().size() >= 4) {
      _device.reply(IscpCommand.PR4, value);
    }
  }

  /**
   * Returns the 1-based number of the first preset equal to the active band's frequency, or 0 when
   * none matches. The FM and AM ranges do not overlap, so a stored value belongs to one band only.
   */
  private int currentPresetNo() {
    TunerInfo info = _tunerInfo[toIndex(_band)];
    for (int i = 0; i < presetCount(); i++) {
      if (_presets[i] == info.last) {
        return i + 1;
      }
    }
    return 0; // no preset is selected
  }

  /** Processes message. */
  protected void processMessage(IscpMessage iscpMessage) {
    switch (iscpMessage.command()) {
      case TUN:
        processTuning(iscpMessage, ZoneId.MAIN);
        break;
      case TUZ:
        processTuning(iscpMessage, ZoneId.ZONE2);
        break;
      case TU3:
        processTuning(iscpMessage, ZoneId.ZONE3);
        break;
      case TU4:
        processTuning(iscpMessage, ZoneId.ZONE4);
        break;
      case PRS:
        processPreset(iscpMessage, ZoneId.MAIN);
        break;
      case PRZ:
        processPreset(iscpMessage, ZoneId.ZONE2);
        break;
      case PR3:
        processPreset(iscpMessage, ZoneId.ZONE3);
        break;
      case PR4:
        processPreset(iscpMessage, ZoneId.ZONE4);
        break;
      case PRM:
        processPresetMemory(iscpMessage);
        break;
      default: break;
    }
  }

  private void processTuning(IscpMessage iscpMessage, ZoneId zone) {
    if (iscpMessage.isQuery()) {
      // reply to query
      sendTune(zone.bit());
    } else {
      // Text other than UP or DOWN is read as a decimal frequency. An unparsable value is dropped
      // without any reply.
      if (iscpMessage.parameter().toString().equals("UP")) {
        tuningUpDown(+1);
      } else if (iscpMessage.parameter().toString().equals("DOWN")) {
        tuningUpDown(-1);
      } else {
        try {
          int value = iscpMessage.parameter().parseInteger();
          tuningValue(value);
        } catch (CharConversionException e) {
          // do nothing
        }
      }
    }
  }

  private void tuningUpDown(int direction) {
    TunerInfo info = _tunerInfo[toIndex(_band)];
    // Stepping wraps around the band, so FM 107900 + 200 passes the maximum and lands on 87500.
    info.last = info.last + info.step * direction;
    if (info.last < info.min) {
      info.last = info.max;
    } else if (info.last > info.max) {
      info.last = info.min;
    }
    sendTune();
  }

  private void tuningValue(int value) {
    TunerInfo info = _tunerInfo[toIndex(_band)];
    if (_band == TunerBand.FM) {
      // The value is scaled back to stored units and snapped down to the step grid. For example,
      // 10115 becomes 101150, and (101150 - 87500) / 200 = 68 gives 101100. Out-of-range values
      // get no reply.
      value = value * 10;
    }
    if (info.min <= value && value <= info.max) {
      info.last = info.min + (value - info.min) / info.step * info.step;
      sendTune();
    }
  }

  private void processPreset(IscpMessage iscpMessage, ZoneId zone) {
    if (iscpMessage.isQuery()) {
      // reply to query
      sendPreset(zone.bit());
    } else {
      if (iscpMessage.parameter().toString().equals("UP")) {
        presetUpDown(+1);
      } else if (iscpMessage.parameter().toString().equals("DOWN")) {
        presetUpDown(-1);
      } else {
        try {
          // A preset number is read as hex, matching the format that sendPreset writes.
          int value = iscpMessage.parameter().parseIntegerHex();
          selectPreset(value);
        } catch (CharConversionException e) {
          // do nothing
        }
      }
    }
  }

  private void presetUpDown(int direction) {
    int presetNo;
    // With no current preset, UP starts at preset 1 and DOWN starts at the last preset.
    if (_lastPresetNo == 0) {
      // set preset if first UP/DOWN
      if (direction > 0) {
        presetNo = 1;
      } else {
        presetNo = presetCount();
      }
    } else {
      presetNo = _lastPresetNo + direction;
    }
    // Tries at most presetCount slots, wrapping from 0 to the last slot and from past the end to
    // 1, and skips empty slots. If every slot is empty, nothing is selected.
    for (int i = 0; i < presetCount(); i++) {
      if (presetNo <= 0) {
        presetNo = presetCount();
      } else if (presetNo > presetCount()) {
        presetNo = 1;
      }
      if (_presets[presetNo - 1] != 0) {
        selectPreset(presetNo);
        break;
      }
      presetNo += direction;
    }
  }

  private void selectPreset(int presetNo) {
    if (1 <= presetNo && presetNo <= presetCount()) {
      // An empty slot is ignored silently.
      if (_presets[presetNo - 1] != 0) {
        tune(_presets[presetNo - 1]);
      }
    }
  }

  private void tune(int value) {
    // 87500 - 107900 and 522 - 1710
    TunerBand band;
    // The band is taken from the range that holds the stored value, so recalling a preset can
    // switch between FM and AM.
    if (_tunerInfo[0].min <= value && value <= _tunerInfo[0].max) {
      band = TunerBand.FM;
    } else if (_tunerInfo[1].min <= value && value <= _tunerInfo[1].max) {
      band = TunerBand.AM;
    } else {
      // unable to select band
      return;
    }
    TunerInfo info = _tunerInfo[toIndex(band)];
    info.last = value;
    if (_band == band) {
      sendTune();
    } else {
      _band = band;
      // The device is notified of the band change before the frequency reply is sent.
      _device.tunerBandChanged(band);
      sendTune();
    }
  }

  private void processPresetMemory(IscpMessage iscpMessage) {
    try {
      int presetNo = iscpMessage.parameter().parseIntegerHex();
      if (1 <= presetNo && presetNo <= presetCount()) {
        TunerInfo info = _tunerInfo[toIndex(_band)];
        // check presets and clear if same value found
        for (int i = 0; i < presetCount(); i++) {
          // Clears any slot that already holds this frequency, so only one preset matches it.
          if (_presets[i] == info.last) {
            _presets[i] = 0;
          }
        }
        // set preset
        _presets[presetNo - 1] = info.last;
        // Records the new number first, so a later sendTune sees no change and does not repeat the
        // preset reply.
        _lastPresetNo = presetNo;
        sendPreset();
      }
    } catch (CharConversionException e) {
      e.printStackTrace();
    }
  }

  /**
   * Holds one band's range, step size and current frequency. The tuning methods mutate these
   * fields in place.
   */
  public class TunerInfo {
    public int min;
    public int max;
    public int step;
    public int last;

    public TunerInfo(int min, int max, int step, int last) {
      this.min = min;
      this.max = max;
      this.step = step;
      this.last = last;
    }
  }
}
