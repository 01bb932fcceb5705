/*
 * Drives playback of a song list on a remote renderer and mirrors the renderer's progress to
 * delegates. Every command bumps a generation counter. Answers from the renderer, whether a play
 * callback or a poll result, carry the generation they started under and are dropped on the UI
 * thread if another command came since. While a song plays, a repeating task queries status,
 * position and connection off the UI thread and posts them back, where they drive state, time and
 * the move to the next song. Song order comes from an index array that is rebuilt, and shuffled in
 * random mode, whenever it is missing or the list length changes.
 */
package com.obmelio.jp.onkyoremote.app.upnp;

import android.os.Handler;
import android.os.Looper;

import com.obmelio.jp.onkyoremote.medialib.MediaLibrary;
import com.obmelio.jp.onkyoremote.medialib.SongList;
import com.obmelio.jp.onkyoremote.util.GenericsObserver;
import com.obmelio.jp.onkyoremote.util.RepeatTask;
import com.obmelio.jp.upnp.UpnpContent;
import com.obmelio.jp.upnp.UpnpControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Random;

/**
 * Plays a SongList on the receiver's renderer through a UpnpControl. Call it and hear from it on
 * the UI thread; the renderer is polled on a timer thread while a song is on.
 * States: 0 nothing to play, 1 stopped, 2 connecting, 3 paused, 4 playing.
 * Repeat: 0 off, 1 one song, 2 all. Random: 0 off, 1 on (a shuffled order starting at the current song).
 */
public class UpnpPlayer {
    public interface Delegate {
        void onContentChanged(MediaLibrary.ContentItem content);
        void onStatusChanged(int status);
        void onTimeChanged(int time);
        void onPlayError(int errorCode);
    }

    private static final int POLL_INTERVAL = 500; // ms
    /** A renderer that stops by itself this near the song's end has played it out. */
    private static final int END_MARGIN = 3000; // ms
    /** Polls a started song may stay stopped before it counts as not played. */
    private static final int MAX_IDLE_POLLS = 20;

    private final UpnpControl _control;
    /**
     * All state changes and delegate calls happen on the main looper through this handler.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final GenericsObserver<Delegate> _delegates = new GenericsObserver<>();
    private final Random _random = new Random();
    private final RepeatTask _poll;

    private SongList _songList;
    /**
     * Maps a position in play order to an index in the song list; with random off it is the
     * identity.
     */
    private int[] _order;
    /**
     * Position in _order of the current song.
     */
    private int _orderIndex;
    private int _state, _time, _repeatMode, _randomMode;
    /**
     * Set once the renderer reports status 4 for the current play, so a later stop can be told
     * apart from one that came before playing began.
     */
    private boolean _seenPlaying;
    /**
     * Counts polls that report status 1 before playing was seen.
     */
    private int _idlePolls;
    /** Moves on at every command, so that answers given before it are dropped. */
    private volatile int _generation;

    public UpnpPlayer(UpnpControl control) {
        _control = control;
        _poll = RepeatTask.create(new RepeatTask.Delegate() {
            @Override
            public void run() {
                poll();
            }
        }, false);
    }

    public void addDelegate(Delegate delegate) {
        _delegates.add(delegate);
    }

    public void removeDelegate(Delegate delegate) {
        _delegates.remove(delegate);
    }

    public int state() {
        return _state;
    }

    public MediaLibrary.ContentItem content() {
        return _songList != null ? _songList.itemAt(_songList.currentIndex()) : null;
    }

    public void setSongList(SongList songList, int index) {
        // The bump drops any answer still due for the previous list, and the old order is thrown
        // away so makeOrder builds one around the given index.
        _generation++;
        _poll.stop();
        _songList = songList;
        songList.setCurrentIndex(index);
        _order = null;
        makeOrder();
        setTime(0);
        contentChanged();
        // State 1 with a song to play, 0 when the list is empty or the index holds no item.
        setState(content() != null ? 1 : 0);
    }

    /** Plays the current song from its start. */
    public void play() {
        // Captured as final so the stream source opens this song even if the current index moves
        // before the source is used.
        final MediaLibrary.ContentItem content = content();
        if (content == null) {
            return;
        }
        final int generation = ++_generation;
        _poll.stop();
        _seenPlaying = false;
        _idlePolls = 0;
        setTime(0);
        setState(2);
        // The source defers opening the song's bytes to content.openStream until it is called.
        UpnpContent upnpContent = new UpnpContent(content.title(), content.artist(), content.album(), content.mimeType(), content.size(), new UpnpContent.Source() {
            @Override
            public InputStream open() throws IOException {
                return content.openStream();
            }
        });
        // A false return means the request never went out, so the failure is reported at once
        // instead of waiting for a callback.
        if (!_control.play(upnpContent, playCallback(generation))) {
            failed(UpnpControl.ERROR_NO_ANSWER);
        }
    }

    public void resume() {
        setState(2);
        // A success answer moves the state to 4 and starts polling again, as after play.
        _control.restart(playCallback(++_generation));
    }

    public void pause() {
        // The bump keeps a play answer still on its way from switching the state back to 4.
        _generation++;
        _control.pause();
        setState(3);
    }

    public void stop() {
        _generation++;
        _poll.stop();
        // Only states 2 to 4 have anything running on the renderer to stop.
        if (_state >= 2) {
            _control.stop();
        }
        setTime(0);
        setState(content() != null ? 1 : 0);
    }

    /** Plays the song before; at the first song without repeat-all, the first song again. */
    public void previousTrack() {
        boolean playing = _state >= 2;
        // At the first song without repeat-all, move returns false and leaves the index as it is,
        // so the play below restarts the same song.
        move(-1);
        if (playing) {
            play();
        }
    }

    /** Plays the song after; at the last song without repeat-all, nothing happens. */
    public void nextTrack() {
        boolean playing = _state >= 2;
        if (move(1) && playing) {
            play();
        }
    }

    public int repeatMode() {
        return _repeatMode;
    }

    public void setRepeatMode(int mode) {
        _repeatMode = mode;
    }

    public int randomMode() {
        return _randomMode;
    }

    public void setRandomMode(int mode) {
        _randomMode = mode;
        // A new order is built at once: shuffled behind the current song with random on, the list
        // order with it off.
        _order = null;
        makeOrder();
    }

    public void seekTo(int msec) {
        // The bump drops a poll already in flight that would report the position from before the
        // seek.
        _generation++;
        _control.seekTo(msec);
        setTime(msec);
    }

    /** Position in the current song, in ms. */
    public int time() {
        return _time;
    }

    public String timeString() {
        return timeToString(_time);
    }

    public String durationString() {
        MediaLibrary.ContentItem content = content();
        return content != null ? timeToString(content.duration()) : "";
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public String timeToString(int msec) {
        // Example: 3725000 ms is 3725 s, shown as "1:02:05"; 65000 ms shows as "1:05"; a negative
        // time shows as "0:00".
        int sec = Math.max(0, msec) / 1000;
        if (sec >= 3600) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
        }
        return String.format(Locale.ROOT, "%d:%02d", sec / 60, sec % 60);
    }

    private UpnpControl.PlayCallback playCallback(final int generation) {
        return new UpnpControl.PlayCallback() {
            @Override
            public void onPlayResult(final boolean success, final int errorCode) {
                // The answer is handled on the UI thread and compared there with the generation
                // current at that moment.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != _generation) {
                            return;
                        }
                        if (success) {
                            setState(4);
                            _poll.start(true, POLL_INTERVAL);
                        } else {
                            failed(errorCode);
                        }
                    }
                });
            }
        };
    }

    private void failed(int errorCode) {
        _poll.stop();
        // Drops to stopped rather than 0, because a song is still selected.
        setState(1);
        for (Delegate delegate : _delegates.enumerate()) {
            delegate.onPlayError(errorCode);
        }
    }

    /** On the timer thread: asks the renderer, then hands the answer to the UI thread. */
    private void poll() {
        // Read before the renderer is asked, so the answer is tied to the generation current when
        // the poll began.
        final int generation = _generation;
        final int status = _control.status();
        final int position = _control.position();
        final boolean connected = _control.isConnecting();
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (generation == _generation) {
                    polled(status, position, connected);
                }
            }
        });
    }

    private void polled(int status, int position, boolean connected) {
        // A lost connection ends playback and is reported as a play error.
        if (!connected) {
            failed(UpnpControl.ERROR_NO_ANSWER);
            return;
        }
        if (status == 4) {
            _seenPlaying = true;
        }
        if (status == 1) {
            MediaLibrary.ContentItem content = content();
            // _time holds the last position polled while playing. Example: with a duration of
            // 180000 ms, a last time of 177500 ms clears 180000 - 3000 = 177000, so the song
            // counts as played out and the next one starts.
            if (_seenPlaying && (content == null || _time >= content.duration() - END_MARGIN)) {
                songEnded();
            } else if (_seenPlaying || ++_idlePolls > MAX_IDLE_POLLS) {
                // stopped on the receiver's side
                _poll.stop();
                setTime(0);
                setState(1);
            }
            return;
        }
        // Renderer statuses 2 to 4 are taken as the player's state numbers as they are; status 0
        // is ignored.
        if (status >= 2) {
            setState(status);
            setTime(position);
        }
    }

    private void songEnded() {
        // Repeat-one replays the current song without moving; otherwise move(1) advances, wrapping
        // only under repeat-all.
        if (_repeatMode == 1 || move(1)) {
            play();
        } else {
            // At the end of the list the bump drops any poll already queued for the finished song.
            _generation++;
            _poll.stop();
            setTime(0);
            setState(1);
        }
    }

    /** Steps through the play order; false at either end without repeat-all. */
    private boolean move(int step) {
        // Called first, so a list whose length changed gets a fresh order before the index is
        // used.
        int count = makeOrder();
        int next = _orderIndex + step;
        if (count == 0 || ((next < 0 || next >= count) && _repeatMode != 2)) {
            return false;
        }
        // Adding count wraps both ways under repeat-all: with 5 songs, 4 + 1 becomes 0 and 0 - 1
        // becomes 4.
        _orderIndex = (next + count) % count;
        _songList.setCurrentIndex(_order[_orderIndex]);
        contentChanged();
        return true;
    }

    /** Makes the play order anew when missing or the list has changed length; returns the length. */
    private int makeOrder() {
        int count = _songList != null ? _songList.count() : 0;
        if (_order == null || _order.length != count) {
            // With random off, the order index then equals the song index.
            int current = count > 0 ? _songList.currentIndex() : 0;
            _order = new int[count];
            for (int i = 0; i < count; i++) {
                _order[i] = i;
            }
            _orderIndex = current;
            if (_randomMode == 1 && count > 0) {
                // the current song first, the others shuffled behind it
                _order[current] = 0;
                _order[0] = current;
                for (int i = count - 1; i > 1; i--) {
                    // j falls in 1..i, so position 0 is never touched, and each remaining position
                    // gets a uniform Fisher-Yates pick.
                    int j = 1 + _random.nextInt(i);
                    int t = _order[i];
                    _order[i] = _order[j];
                    _order[j] = t;
                }
                _orderIndex = 0;
            }
        }
        return count;
    }

    private void contentChanged() {
        MediaLibrary.ContentItem content = content();
        for (Delegate delegate : _delegates.enumerate()) {
            delegate.onContentChanged(content);
        }
    }

    private void setState(int state) {
        // Delegates hear only real changes, so repeated polls with the same status send nothing.
        if (_state != state) {
            _state = state;
            for (Delegate delegate : _delegates.enumerate()) {
                delegate.onStatusChanged(state);
            }
        }
    }

    private void setTime(int time) {
        // As with state, an unchanged time sends nothing, which keeps a paused song's polls quiet.
        if (_time != time) {
            _time = time;
            for (Delegate delegate : _delegates.enumerate()) {
                delegate.onTimeChanged(time);
            }
        }
    }
}
