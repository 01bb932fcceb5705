/*
 * Extends the zone device with main-zone state: phase matching bass, tone direct, music optimizer,
 * listening mode, and audio and video information. setCaps decides which features the device
 * supports, and queries, sends and most incoming updates are gated on those flags. Setters only
 * send commands, and the local fields change when the device's reply arrives through
 * receiveMessage, which parses it and posts a state change for listeners. Audio and video
 * information arrive as comma-separated text that is split, whitespace-collapsed and handed to
 * AudioInfo or VideoInfo.
 */
package com.obmelio.jp.onkyoremote.app;

import com.obmelio.jp.onkyoremote.app.deviceinfo.AudioInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.DeviceInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.VideoInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneInfo;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpParameter;

import java.io.CharConversionException;
import java.util.ArrayList;

public class MainZone extends ZoneDevice {
  // variables
  // ... for common control
  private boolean _phaseMatchingBass;
  private boolean _toneDirect;
  private boolean _musicOptimizer;

  private DeviceInfo.ListeningModeEnum _listeningMode
      = DeviceInfo.ListeningModeEnum.UNKNOWN;
  private String _listeningModeDisplayName
      = DeviceInfo.ListeningModeEnum.UNKNOWN.toString();
  private AudioInfo _audioInfo;
  private VideoInfo _videoInfo;

  public static MainZone create(DeviceInfo deviceInfo, ZoneInfo zoneInfo, Iscp iscp) {
    return new MainZone(deviceInfo, zoneInfo, iscp);
  }

  protected MainZone(DeviceInfo deviceInfo, ZoneInfo zoneInfo, Iscp iscp) {
    super(deviceInfo, zoneInfo, iscp);
  }

  @Override
  protected void setCaps(DeviceInfo deviceInfo, ZoneInfo zoneInfo) {
    super.setCaps(deviceInfo, zoneInfo);
    _caps.hasMovieTvListeningMode = deviceInfo.hasMovieTvListeningMode();
    _caps.hasMusicListeningMode = deviceInfo.hasMusicListeningMode();
    _caps.hasGameListeningMode = deviceInfo.hasGameListeningMode();
    _caps.hasThxListeningMode = deviceInfo.hasThxListeningMode();
    _caps.hasStereoListeningMode = deviceInfo.hasStereoListeningMode();
    _caps.hasDirectListeningMode = deviceInfo.hasDirectListeningMode();
    _caps.hasPureAudioListeningMode = deviceInfo.hasPureAudioListeningMode();
    // hasListeningMode is set when any of the seven mode kinds is supported; when none is, it
    // keeps whatever value the superclass left.
    if (  _caps.hasMovieTvListeningMode()
        || _caps.hasMusicListeningMode()
        || _caps.hasGameListeningMode()
        || _caps.hasThxListeningMode()
        || _caps.hasStereoListeningMode()
        || _caps.hasDirectListeningMode()
        || _caps.hasPureAudioListeningMode()
    ) {
      _caps.hasListeningMode = true;
    }
    // Balance control is always off for this zone, whatever the superclass set.
    _caps.balanceControl = false;
    _caps.toneControlBits = deviceInfo.toneControlBitForZone(ZoneId.MAIN);
    // Any nonzero bit mask enables tone control, so bits 0x02 give true and 0 gives false.
    _caps.toneControl = _caps.toneControlBits != 0;
    _caps.spLevelBits = deviceInfo.spLevelBitForZone(ZoneId.MAIN);
    _caps.phaseMatchingBass = deviceInfo.phaseMatchingBass();
    _caps.toneDirect = deviceInfo.toneDirect();
    _caps.musicOptimizer = deviceInfo.musicOptimizer();
    _caps.hasAudioInfo = deviceInfo.hasAudioInfo();
    _caps.hasVideoInfo = deviceInfo.hasVideoInfo();
  }

  @Override
  public void synchronizeValues() {
    // Queries only the supported features; the answers are applied later in receiveMessage.
    super.synchronizeValues();
    if (_caps.phaseMatchingBass()) {
      _iscp.sendQuery(IscpCommand.PMB);
    }
    if (_caps.toneDirect()) {
      _iscp.sendQuery(IscpCommand.DIR);
    }
    if (_caps.musicOptimizer()) {
      _iscp.sendQuery(IscpCommand.MOT);
    }
    if (_caps.hasListeningMode()) {
      _iscp.sendQuery(IscpCommand.LMD);
    }
  }

  // phase matching bass

  @Override
  public boolean phaseMatchingBass() {
    return _phaseMatchingBass;
  }

  @Override
  public void setPhaseMatchingBass(boolean phaseMatchingBass) {
    if (_caps.phaseMatchingBass()) {
      // Sends only; _phaseMatchingBass changes when the device answers with PMB, so the getter
      // returns the old value until then, and the other setters follow the same pattern.
      _iscp.send(IscpCommand.PMB, IscpParameter.strBool(phaseMatchingBass));
    }
  }

  @Override
  public boolean toneDirect() {
    return _toneDirect;
  }

  @Override
  public void setToneDirect(boolean toneDirect) {
    if (_caps.toneDirect()) {
      _iscp.send(IscpCommand.DIR, IscpParameter.strBool(toneDirect));
    }
  }

  @Override
  public boolean musicOptimizer() {
    return _musicOptimizer;
  }

  @Override
  public void setMusicOptimizer(boolean musicOptimizer) {
    if (_caps.musicOptimizer()) {
      _iscp.send(IscpCommand.MOT, IscpParameter.strBool(musicOptimizer));
    }
  }

  /**
   * Re-queries the three tone-related flags, without the listening mode query that
   * synchronizeValues also sends.
   */
  @Override
  public void updateToneValues() {
    if (_caps.phaseMatchingBass()) {
      _iscp.sendQuery(IscpCommand.PMB);
    }
    if (_caps.toneDirect()) {
      _iscp.sendQuery(IscpCommand.DIR);
    }
    if (_caps.musicOptimizer()) {
      _iscp.sendQuery(IscpCommand.MOT);
    }
  }

  // listening mode

  public DeviceInfo.ListeningModeEnum listeningMode() {
    return _listeningMode;
  }

  public void setListeningMode(DeviceInfo.ListeningModeEnum listeningMode) {
    // UNKNOWN is dropped without sending; any other mode sends its parameter in hex through
    // strHex.
    if (listeningMode != DeviceInfo.ListeningModeEnum.UNKNOWN) {
      _iscp.send(IscpCommand.LMD, IscpParameter.strHex(listeningMode.parameter()));
    }
  }

  /**
   * Unlike setListeningMode, these methods send a fixed LMD parameter without checking any
   * capability flag.
   */
  public void lmDown() {
    _iscp.send(IscpCommand.LMD, "DOWN");
  }

  public void lmUp() {
    _iscp.send(IscpCommand.LMD, "UP");
  }

  public void lmMusicNext() {
    _iscp.send(IscpCommand.LMD, "MUSIC");
  }

  public void lmMovieNext() {
    _iscp.send(IscpCommand.LMD, "MOVIE");
  }

  public void lmGameNext() {
    _iscp.send(IscpCommand.LMD, "GAME");
  }

  public void lmThx() {
    _iscp.send(IscpCommand.LMD, "04");
  }

  public void lmStereo() {
    _iscp.send(IscpCommand.LMD, "00");
  }

  public void lmDirect() {
    _iscp.send(IscpCommand.LMD, "01");
  }

  public void lmPureAudio() {
    _iscp.send(IscpCommand.LMD, "11");
  }

  /**
   * Returns true for every command handled here and the superclass result for the rest; a
   * parameter that fails to parse throws CharConversionException, which is ignored so the stored
   * value stays as it was.
   */
  @Override
  public boolean receiveMessage(IscpMessage message) {
    boolean result = true;
    switch (message.command()) {
      case PMB:
        try {
          // The value is parsed before the capability check, so a malformed value is dropped even
          // for a supported feature, and a valid value for an unsupported feature is discarded
          // without posting.
          boolean value = message.parameter().parseBool();
          if (_caps.phaseMatchingBass()) {
            _phaseMatchingBass = value;
            postStateChange(Iscp.ChangedState.PMB);
          }
        } catch (CharConversionException e) {
          // ignore
        }
        break;
      case DIR:
        try {
          boolean value = message.parameter().parseBool();
          if (_caps.toneDirect()) {
            _toneDirect = value;
            postStateChange(Iscp.ChangedState.TONE_DIRECT);
          }
        } catch (CharConversionException e) {
          // ignore
        }
        break;
      case MOT:
        try {
          boolean value = message.parameter().parseBool();
          if (_caps.musicOptimizer()) {
            _musicOptimizer = value;
            postStateChange(Iscp.ChangedState.MUSIC_OPTIMIZER);
          }
        } catch (CharConversionException e) {
          // ignore
        }
        break;
      case LMD:
        try {
          // Listening mode is not gated on caps, and every mode change re-queries audio
          // information while keeping the current info until the reply arrives.
          _listeningMode = DeviceInfo.ListeningModeEnum.toEnum(message.parameter().parseIntegerHex());
          postStateChange(Iscp.ChangedState.LISTENING_MODE);
          updateAudioInfo(false);
        } catch (CharConversionException e) {
          // ignore
        }
        break;
      case IFA:
        parseAudioInformation(message.parameter());
        break;
      case IFV:
        parseVideoInformation(message.parameter());
        break;
      default:
        result = super.receiveMessage(message);
    }
    return result;
  }

  public String listeningModeDisplayName() {
    return _listeningModeDisplayName;
  }

  private void parseAudioInformation(IscpParameter parameter) {
    ArrayList<String> arr;
    // "N/A" clears both the display name and the audio info.
    if (parameter.toString().equals("N/A")) {
      // update listening mode name to null
      _listeningModeDisplayName = null;
      postStateChange(Iscp.ChangedState.LISTENING_MODE_DISPLAY_NAME);
      arr = null;
    } else {
      arr = removeMultiSpaceArray(parameter.toString().split(","));
      // For "a,b,c,d,Stereo" the fifth field "Stereo" becomes the display name; with fewer than
      // five fields the old name stays.
      if (arr != null && arr.size() >= 5) {
        // update listening mode name with arr[4]
        _listeningModeDisplayName = arr.get(4);
        postStateChange(Iscp.ChangedState.LISTENING_MODE_DISPLAY_NAME);
      }
    }
    // removeMultiSpaceArray never returns null, so arr is null here only in the "N/A" case.
    if (arr != null) {
      // update audio info
      if (_audioInfo == null) {
        _audioInfo = AudioInfo.create();
      }
      // The info object is created on first use and reused afterwards; the result of assign
      // decides whether listeners hear of a change.
      if (_audioInfo.assign(arr)) {
        postStateChange(Iscp.ChangedState.AUDIO_INFO_UPDATED);
      }
    } else {
      // delete audio info
      if (_audioInfo != null) {
        _audioInfo = null;
        postStateChange(Iscp.ChangedState.AUDIO_INFO_UPDATED);
      }
    }
  }

  /**
   * Same flow as parseAudioInformation, without a display name.
   */
  private void parseVideoInformation(IscpParameter parameter) {
    ArrayList<String> arr;
    if (parameter.toString().equals("N/A")) {
      arr = null;
    } else {
      arr = removeMultiSpaceArray(parameter.toString().split(","));
    }
    if (arr != null) {
      // update video info
      if (_videoInfo == null) {
        _videoInfo = VideoInfo.create();
      }
      if (_videoInfo.assign(arr)) {
        postStateChange(Iscp.ChangedState.VIDEO_INFO_UPDATED);
      }
    } else {
      // delete video info
      if (_videoInfo != null) {
        _videoInfo = null;
        postStateChange(Iscp.ChangedState.VIDEO_INFO_UPDATED);
      }
    }
  }

  private ArrayList<String> removeMultiSpaceArray(String[] src) {
    ArrayList<String> result = new ArrayList<>();
    for (String s : src) {
      result.add(removeMultiSpace(s));
    }
    return result;
  }

  /**
   * Collapses each run of spaces and tabs to its first character and drops a leading run. Tracing
   * "a  b": the first space appends "a ", the skip loop moves to index 3, and the final flush adds
   * "b", giving "a b"; " x" gives "x", and "x  " gives "x " because a trailing run keeps its first
   * character.
   */
  private String removeMultiSpace(String src) {
    StringBuilder dst = new StringBuilder(src.length());
    int si = 0;
    int di = 0;
    while (di < src.length()) {
      char c = src.charAt(di);
      if (c == ' ' || c == '\t') {
        if (si < di) {
          // di+1 includes the whitespace character that opens the run, so that one character
          // stands for the whole run.
          dst.append(src.substring(si, di+1));
        }
        ++di;
        while (di < src.length()) {
          c = src.charAt(di);
          if (c == ' ' || c == '\t') {
            ++di;
          } else {
            break;
          }
        }
        si = di;
      } else {
        ++di;
      }
    }
    // Flushes the text after the last whitespace run; when the string ends in whitespace, si
    // equals di and nothing is added.
    if (si < di) {
      dst.append(src.substring(si, di));
    }
    return dst.toString();
  }

  /**
   * Clearing sets _audioInfo to null without posting a change; if the device supports audio info,
   * the query reply then rebuilds it through parseAudioInformation.
   */
  public void updateAudioInfo(boolean clearInfo) {
    if (clearInfo) {
      _audioInfo = null;
    }
    if (_caps.hasAudioInfo()) {
      _iscp.sendQuery(IscpCommand.IFA);
    }
  }

  public void updateVideoInfo(boolean clearInfo) {
    if (clearInfo) {
      _videoInfo = null;
    }
    if (_caps.hasVideoInfo()) {
      _iscp.sendQuery(IscpCommand.IFV);
    }
  }

  public AudioInfo audioInfo() {
    return _audioInfo;
  }

  public VideoInfo videoInfo() {
    return _videoInfo;
  }
}
