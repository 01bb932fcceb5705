/*
 * Keeps a browse position in the shared media library as a stack of directories, with a parallel
 * stack of the index selected at each level. It also keeps a second pair of stacks: a snapshot of
 * the position where playback was started. Pushing a directory attaches it and popping detaches
 * it, and whole stacks are attached or detached when they are copied in or dropped. Picking an
 * entry in a directory that has content saves the snapshot, builds a song list and passes it to
 * the delegate. The delegate must be set before that happens.
 */
package com.obmelio.jp.onkyoremote.app.upnp;

import com.obmelio.jp.onkyoremote.medialib.MediaLibrary;
import com.obmelio.jp.onkyoremote.medialib.SongList;

import java.util.Stack;

public class UpnpMediaLibrary {
    /**
     * Created on the first getSharedInstance call; the public constructor can still make separate
     * instances.
     */
    private static UpnpMediaLibrary _instance;
    private MediaLibrary _lib;

    /**
     * True while the browse stacks were last filled from, or copied into, the play snapshot.
     */
    private boolean _inPlaying;
    private SongList _songList;
    /**
     * Null until playback starts and again after resetPlaying; hasPlaying tests this.
     */
    private Stack<MediaLibrary.MediaDirectory> _playDirStack;
    private Stack<Integer> _playIndexStack;
    /**
     * Same height as _curIndexStack; the top index is the entry selected within the top directory,
     * starting at 0.
     */
    private Stack<MediaLibrary.MediaDirectory> _curDirStack;
    private Stack<Integer> _curIndexStack;
    private Delegate _delegate;

    public static UpnpMediaLibrary getSharedInstance() {
        if (_instance == null) {
            _instance = new UpnpMediaLibrary();
        }
        return _instance;
    }

    public void setDelegate(Delegate delegate) {
        _delegate = delegate;
    }

    public UpnpMediaLibrary() {
        _lib = MediaLibrary.getSharedInstance();
        _inPlaying = false;
        _songList = null;
        _curDirStack = new Stack<>();
        _curIndexStack = new Stack<>();
        _curIndexStack.push(0);
        // The root sits at level 1, and backDirectory never pops it.
        _curDirStack.push(_lib.rootDirectory());
        _curDirStack.lastElement().attach();
    }

    public void reset() {
        // The play snapshot is detached before the browse stack, so no directory from either stack
        // stays attached.
        resetPlaying();
        detachAll(_curDirStack);
        _curIndexStack.clear();
        _curDirStack.clear();
        _curIndexStack.push(0);
        _curDirStack.add(_lib.rootDirectory());
        _curDirStack.lastElement().attach();
    }

    public MediaLibrary mediaLibrary() {
        return _lib;
    }

    public void resetPlaying() {
        _inPlaying = false;
        _songList = null;
        detachAll(_playDirStack);
        _playIndexStack = null;
        _playDirStack = null;
    }

    public int currentLevel() {
        return _curDirStack.size();
    }
    public MediaLibrary.MediaDirectory currentDirectory() {
        return _curDirStack.lastElement();
    }

    public int currentDirectoryIndex() {
        return _curIndexStack.lastElement();
    }

    public SongList songList() {
        return _songList;
    }

    public boolean backDirectory() {
        // While in playing, going back only restores the snapshot and clears the flag. The level
        // does not change: at level 3 this returns true and stays at level 3, and the next call
        // moves to level 2.
        if (_inPlaying == true) {
            detachAll(_curDirStack);
            _curIndexStack = (Stack<Integer>)_playIndexStack.clone();
            _curDirStack = attachAll((Stack<MediaLibrary.MediaDirectory>)_playDirStack.clone());
            _inPlaying = false;
            return true;
        } else {
            if (_curDirStack.size() > 1) {
                _curDirStack.lastElement().detach();
                _curDirStack.pop();
                _curIndexStack.pop();
                return true;
            }
        }

        return false;
    }

    /**
     * Descends into a child supplied by the caller instead of looking it up. It always returns
     * false and throws if the current directory has content.
     */
    public boolean selectItemAtIndex(MediaLibrary.MediaDirectory child, int index) {
        MediaLibrary.MediaDirectory dir = currentDirectory();
        // The top index is replaced, so returning to this level shows the chosen entry.
        _curIndexStack.pop();
        _curIndexStack.push(index);

        if (dir.hasContent()) {
            throw new IllegalStateException();
        } else {
            _curIndexStack.push(0);
            _curDirStack.push(child);
            _curDirStack.lastElement().attach();
            _inPlaying = false;
        }

        return false;
    }

    public boolean selectItemAtIndex(int index) {
        MediaLibrary.MediaDirectory dir = currentDirectory();
        _curIndexStack.pop();
        _curIndexStack.push(index);
        if (!dir.hasContent()) {
            MediaLibrary.MediaDirectory child = dir.childAt(index);

            // With a null child, only the index changes and the call returns false.
            if (child != null) {
                _curIndexStack.push(0);
                _curDirStack.push(child);
                _curDirStack.lastElement().attach();
                _inPlaying = false;
            }
        } else {
            // The old snapshot is detached before the new one replaces it.
            detachAll(_playDirStack);
            _playIndexStack = (Stack<Integer>)_curIndexStack.clone();
            _playDirStack = attachAll((Stack<MediaLibrary.MediaDirectory>)_curDirStack.clone());
            _inPlaying = true;
            _songList = dir.makeSongList();
            _delegate.playWithSongList(_songList, index);
            return true;
        }
        return false;
    }

    public boolean inPlaying() {
        return _inPlaying;
    }
    public boolean hasPlaying() {
        // Stays true while browsing elsewhere, until resetPlaying.
        return _playDirStack != null;
    }
    public boolean revertToPlay() {
        if (_playDirStack != null && _inPlaying == false) {
            _inPlaying = true;
            detachAll(_curDirStack);
            _curIndexStack = (Stack<Integer>)_playIndexStack.clone();
            _curDirStack = attachAll((Stack<MediaLibrary.MediaDirectory>) _playDirStack.clone());
            return true;
        }
        return false;
    }

    /**
     * Returns its argument so a copied stack can be attached and assigned in one step; a null
     * stack is returned unchanged.
     */
    private Stack<MediaLibrary.MediaDirectory> attachAll(Stack<MediaLibrary.MediaDirectory> dir) {
        if (dir != null) {
            for (MediaLibrary.MediaDirectory d : dir) {
                d.attach();
            }
        }
        return dir;
    }

    private Stack<MediaLibrary.MediaDirectory> detachAll(Stack<MediaLibrary.MediaDirectory> dir) {
        if (dir != null) {
            for (MediaLibrary.MediaDirectory d : dir) {
                d.detach();
            }
        }
        return dir;
    }

    public interface Delegate {
        void playWithSongList(SongList list, int index);
    }
}
