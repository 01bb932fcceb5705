package com.obmelio.jp.onkyoremote.app.demo;

import com.obmelio.jp.upnp.UpnpContent;
import com.obmelio.jp.upnp.UpnpControl;

/**
 * UpnpControl for the demo device; playback is not available.
 */

public class DemoUpnpControl extends UpnpControl {

  @Override
  public boolean isConnecting() {
    return true;
  }

  @Override
  public int status() {
    return 1;
  }

  @Override
  public int position() {
    return 0;
  }

  @Override
  public boolean play(UpnpContent upnpContent, PlayCallback callback) {
    // Failure is reported only through the callback, with code -1001; the return value stays true,
    // and a null callback gets no report.
    if (callback != null) {
      callback.onPlayResult(false, -1001); // unable to play upnp in demo
    }
    return true;
  }

  @Override
  public void stop() {
  }

  @Override
  public void pause() {
  }

  @Override
  public void restart(PlayCallback callback) {
    if (callback != null) {
      callback.onPlayResult(false, -1001); // unable to restart upnp in demo
    }
  }

  @Override
  public void seekTo(int msec) {
  }
}
