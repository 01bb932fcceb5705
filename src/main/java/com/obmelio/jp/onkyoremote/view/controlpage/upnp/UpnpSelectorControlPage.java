/*
 * Keeps one UPnP content page at a time inside the fragment's FrameLayout and swaps it as the
 * renderer connection and the shared media library's position change. displayCurrentView picks a
 * page straight from state: the device search page when no renderer is connected, the playback
 * page while playing, otherwise a directory page. Navigation instead goes through pushView/popView
 * into replaceView, which adds a slide animation. The ISCP object, the library and the UiTimer are
 * set up once the view exists, and resume/pause pair library attach/detach with observer
 * add/remove. Renderer events and the delayed start of playback both run through the two UiTimer
 * slots.
 */
package com.obmelio.jp.onkyoremote.view.controlpage.upnp;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.RemoteApplication;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.upnp.UpnpMediaLibrary;
import com.obmelio.jp.onkyoremote.medialib.MediaLibrary;
import com.obmelio.jp.onkyoremote.medialib.SongList;
import com.obmelio.jp.onkyoremote.view.AppAnimation;
import com.obmelio.jp.onkyoremote.view.UiTimer;
import com.obmelio.jp.onkyoremote.view.controlpage.ControlPage;

public class UpnpSelectorControlPage extends ControlPage
                                     implements Iscp.StateChangeObserver, UpnpContentPage.Delegate, UpnpMediaLibrary.Delegate
{
  /**
   * Number of timer slots; each delay below is scheduled by its slot index, 0 for the redraw after
   * a renderer change and 1 for the playback start.
   */
  private static final int NUM_TIMER = 2;
  private static final int TIMER_RENDER_CONNECTION_CHANGE_DELAY = 0;
  private static final int RENDER_CONNECTION_CHANGE_DELAY = 500; // ms
  private static final int TIMER_PLAY_DELAY = 1;
  private static final int PLAY_DELAY_TIME = 350; // ms

  // **************************
  //  ViewController処理
  // **************************

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_cp_upnp, container, false);
  }

  @Override
  protected void onViewCreatedSafe(View view, Bundle savedInstanceState)
  {
    super.onViewCreatedSafe(view, savedInstanceState);

    // The ISCP object comes from the application, so this page shares it with the rest of the app
    // rather than owning it.
    RemoteApplication app = (RemoteApplication) view.getContext().getApplicationContext();
    this._iscp = app.iscp();

    // The library is a shared instance; setDelegate routes its callbacks, such as
    // playWithSongList, to this page, and it runs again each time the view is created.
    this._lib = UpnpMediaLibrary.getSharedInstance();
    this._lib.setDelegate(this);

    // The Handler is bound to the thread running onViewCreatedSafe, so scheduled runnables run on
    // that thread's looper.
    this._timer = new UiTimer(new Handler(), NUM_TIMER);

    // Runs last because displayCurrentView reads both _iscp and _lib.
    displayCurrentView();
  }

  @Override
  protected void onResumeSafe()
  {
    super.onResumeSafe();

    // Attach here is matched by detach in onPauseSafe, so the library is attached only while the
    // page is resumed.
    this._lib.mediaLibrary().attach();

    this._iscp.addStateChangeObserver(this);

    updateMoveButtons();
  }

  @Override
  protected void onPauseSafe()
  {
    super.onPauseSafe();

    this._iscp.removeStateChangeObserver(this);

    // Drops any pending redraw or playback start so none runs while the page is paused.
    this._timer.cancelAll();

    this._lib.mediaLibrary().detach();
  }

  // **************************
  //  表示/状態遷移処理
  // **************************

  //----------------------------
  //  Choose Current View
  //----------------------------

  public void displayCurrentView()
  {
    FrameLayout parent = (FrameLayout) getView();

    // This path swaps pages with no animation: the old view is removed before the new one is
    // added, unlike replaceView, which leaves both in place for the slide.
    UpnpContentPage page = this._currentPage;
    if (null != page)
    {
      parent.removeView(page.getView());
    }

    if (!this._iscp.upnpRendererConnected())
    {
      page = new UpnpDeviceSearchPage(getActivity());
    }
    else if (this._lib.inPlaying())
    {
      page = new UpnpPlaybackPage(getActivity(), this._iscp);
    }
    else
    {
      page = makeMediaDirectoryPage();
      // makeMediaDirectoryPage has already shown the parent of a type 7 directory, so the library
      // is stepped back one level afterwards to match the page.
      if (7 == this._lib.currentDirectory().type())
      {
        this._lib.backDirectory();
      }
    }

    // Index 0 places the page beneath any other children of the frame.
    parent.addView(page.createView(), 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    this._currentPage = page;
  }

  //----------------------------
  //  Transition
  //----------------------------

  private UpnpContentPage makeMediaDirectoryPage()
  {
    UpnpContentPage page;
    MediaLibrary.MediaDirectory directory = this._lib.currentDirectory();
    // A type 7 directory is never shown itself; its parent is shown instead.
    if (7 == directory.type())
    {
      directory = directory.parent();
    }
    // Types 3, 2 and 8 get the album list page and every other type the plain directory page; both
    // are given the directory through the shared UpnpMediaDirectoryBase.
    if (3 == directory.type() || 2 == directory.type() || 8 == directory.type())
    {
      page = new UpnpAlbumListPage(getActivity(), this._iscp, this);
      ((UpnpMediaDirectoryBase) page).setDirectory(directory);
    }
    else
    {
      page = new UpnpMediaDirectoryPage(getActivity(), this._iscp, this);
      ((UpnpMediaDirectoryBase) page).setDirectory(directory);
    }
    return page;
  }

  /**
   * Push slides with down set to true, pop with false; both share replaceView.
   */
  private void pushView(UpnpContentPage nextPage)
  {
    replaceView(nextPage, true);
  }

  private void popView(UpnpContentPage nextPage)
  {
    replaceView(nextPage, false);
  }

  private void replaceView(UpnpContentPage nextPage, boolean down)
  {
    UpnpContentPage prevPage = this._currentPage;
    // Passing the page already shown does nothing: no view change, no animation and no button
    // refresh.
    if (prevPage != nextPage)
    {
      FrameLayout parent = (FrameLayout) getView();

      if (null != prevPage)
      {
        prevPage.closeInput();
      }

      if (null != nextPage)
      {
        // The new view goes in at index 0, under the old one; the previous page's view is not
        // removed in this method.
        parent.addView(nextPage.createView(), 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      }
      this._currentPage = nextPage;

      // The move buttons are refreshed only when the slide animation completes, not at the time of
      // the swap.
      AppAnimation.slideTransitionAfterLayout((FrameLayout) getView(),
                                              prevPage.getView(),
                                              nextPage.getView(),
                                              down,
                                              new AppAnimation.CompletionListener()
                                                                {
                                                                  public void onComplete(boolean isFinished)
                                                                  {
                                                                    updateMoveButtons();
                                                                  }});
    }
  }

  private void updateMoveButtons()
  {
    // First flag: playing, or deeper than level 1; second: not playing while something is playing.
    // For example, at level 1, browsing while a song plays gives (false, true).
    updateMoveButtons(this._lib.inPlaying() || this._lib.currentLevel() > 1, !this._lib.inPlaying() && this._lib.hasPlaying());
  }

  // **************************
  //  ControlPage処理
  // **************************

  @Override
  public boolean acceptOpenMainControlPage()
  {
    // Closes any open input on the current page before the main control page opens; leaving is
    // never refused.
    this._currentPage.closeInput();
    return true;
  }

  @Override
  public void backRequest()
  {
    // Captured before backDirectory runs, because the library's state is read again after that
    // call.
    boolean isBackFromPlaying = (this._lib.inPlaying() && this._currentPage instanceof UpnpPlaybackPage);

    // When backDirectory returns false there is no page change at all.
    if (this._lib.backDirectory())
    {
      UpnpContentPage page = makeMediaDirectoryPage();

      // After going back to a type 7 directory the library steps back once more and the album page
      // preselects both the directory and the song index; leaving the playback page preselects the
      // current song; otherwise the directory index is used.
      if (7 == this._lib.currentDirectory().type())
      {
        this._lib.backDirectory();
        ((UpnpAlbumListPage) page).setDefaultIndex(this._lib.currentDirectoryIndex(), this._lib.songList().currentIndex());
      }
      else if (isBackFromPlaying)
      {
        ((UpnpMediaDirectoryPage) page).setDefaultIndex(this._lib.songList().currentIndex());
      }
      else
      {
        ((UpnpMediaDirectoryPage) page).setDefaultIndex(this._lib.currentDirectoryIndex());
      }
      popView(page);
    }
  }

  @Override
  public void playbackRequest()
  {
    // When revertToPlay returns false, the current page stays.
    if (this._lib.revertToPlay())
    {
      pushView(new UpnpPlaybackPage(getActivity(), this._iscp));
    }
  }

  // **************************
  //  カスタム処理
  // **************************

  @Override
  public void notifyStateChanged(Iscp.ChangedState state, boolean current, ZoneId zone)
  {
    // Only renderer discovery and loss are handled; current and zone are ignored.
    if (state != Iscp.ChangedState.UPNP_RENDERER_DISCOVERED && state != Iscp.ChangedState.UPNP_RENDERER_LOST)
    {
      return;
    }

    if (state == Iscp.ChangedState.UPNP_RENDERER_LOST)
    {
      // The library is reset at once, while the page swap waits 500 ms on slot 0.
      this._lib.reset();
    }
    this._timer.schedule(TIMER_RENDER_CONNECTION_CHANGE_DELAY, RENDER_CONNECTION_CHANGE_DELAY, new Runnable() { public void run() { displayCurrentView(); }});
  }

  @Override
  public void onDirectorySelectedAtIndex(UpnpContentPage sender, int index)
  {
    // Only a false result pushes a new directory page; on true nothing is pushed here.
    if (!this._lib.selectItemAtIndex(index))
    {
      pushView(makeMediaDirectoryPage());
    }
  }

  @Override
  public void onContentSelectedAtIndex(UpnpContentPage sender, int index)
  {
    if (!this._lib.selectItemAtIndex(index))
    {
      pushView(makeMediaDirectoryPage());
    }
  }

  @Override
  public void onAlbumContentSelectedAtIndex(UpnpContentPage sender, MediaLibrary.MediaDirectory album, int albumIndex, int contentIndex)
  {
    // The album is selected first, then the item inside it; both results are ignored and no page
    // is pushed.
    this._lib.selectItemAtIndex(album, albumIndex);
    this._lib.selectItemAtIndex(contentIndex);
  }

  @Override
  public void playWithSongList(final SongList songList, final int index)
  {
    final UpnpPlaybackPage page = new UpnpPlaybackPage(getActivity(), this._iscp);
    // The page is pushed before the song list is set, and playback starts 350 ms later only if
    // this page is still current, so going back within that delay means play is not started.
    pushView(page);
    this._iscp.upnpPlayer().setSongList(songList, index);
    this._timer.schedule(TIMER_PLAY_DELAY, PLAY_DELAY_TIME, new Runnable()
                                                                     {
                                                                       @Override
                                                                       public void run()
                                                                       {
                                                                         if (UpnpSelectorControlPage.this._currentPage == page)
                                                                         {
                                                                           page.playCurrentContent();
                                                                         }
                                                                       }});
  }

  // **************************
  //  member変数
  // **************************

  private Iscp _iscp;
  private UpnpMediaLibrary _lib;

  /**
   * Null until displayCurrentView first runs; every page change updates it.
   */
  private UpnpContentPage _currentPage;

  private UiTimer _timer;
}
