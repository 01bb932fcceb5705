/*
 * Takes the Iscp and NET/USB list on every resume and observes the list until pause. Each UI
 * change from the list builds a page with makeCurrentPage, and showPage animates it over the
 * previous one by the reported direction, then updates the back and playback buttons from the
 * list. Overlay popups sit above the pages in the same FrameLayout. Back and playback requests
 * from the main screen go straight to the list.
 */
package com.obmelio.jp.onkyoremote.view.controlpage.netusb;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.RemoteApplication;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceInfo;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbDirectory;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList.Dir;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList.UiType;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList.UsbDeviceType;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList_2010;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList_2016;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbPopupNew;
import com.obmelio.jp.onkyoremote.view.AppAnimation;
import com.obmelio.jp.onkyoremote.view.controlpage.ControlPage;

/**
 * Control page of the NET and USB inputs: hosts the NetUsbPage for the receiver's current screen
 * (currentUi) in its FrameLayout, slides to the next one in the direction the list reports, and
 * shows overlay popups above it.
 */
public class NetUsbSelectorControlPage extends ControlPage implements NetUsbList.NetUsbListObserver {
    private Iscp _iscp;
    /**
     * Null before the first resume; backRequest and playbackRequest check for that.
     */
    private NetUsbList _netUsbList;
    /**
     * Null until the first showPage, which then installs the page without animation.
     */
    private NetUsbPage _currentPage;
    /**
     * The overlay shown now, or null; cleared by its own close delegate.
     */
    private NetUsbOverlayPopup _overlayPopup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cp_netusb, container, false);
    }

    @Override
    protected void onResumeSafe() {
        super.onResumeSafe();
        // Taken from the application on every resume.
        _iscp = ((RemoteApplication)getView().getContext().getApplicationContext()).iscp();
        _netUsbList = _iscp.netUsbList();
        _netUsbList.addObserver(this);
        // The screen may have changed while paused, so the page is built afresh.
        showPage(Dir.NO_CHANGE);
    }

    @Override
    protected void onPauseSafe() {
        super.onPauseSafe();
        // Without the observer no page is built while the fragment is paused; onResumeSafe
        // rebuilds it.
        _netUsbList.removeObserver(this);
    }

    /**
     * The page for the list's current screen. Lists at the network top show the services; a list
     * with no directory (as under This device) cannot be controlled here.
     */
    private NetUsbPage makeCurrentPage() {
        Context context = getActivity();
        switch (_netUsbList.currentUi()) {
        case PLAYBACK:
            return new NetUsbPlaybackPage(context, _iscp);
        case KEYBOARD:
            return new NetUsbInputPage(context, _iscp);
        case POPUP:
            // A custom popup from the list takes priority over the generic popup page.
            if (_netUsbList.customPopup() != null) {
                return new NetUsbCustomPopupPage(context, _netUsbList.customPopup());
            }
            return new NetUsbPopupPage(context, _iscp);
        default:
            // Order matters: a 2016 list with a directory gets the shared list page even at the
            // network top; other lists at NET_TOP get the service list before the null-directory
            // test. A 2010 list elsewhere with a directory gets NetUsbListPage2010; any other list
            // with a directory gets NetUsbListPage2011.
            if (_netUsbList instanceof NetUsbList_2016 && _netUsbList.activeDirectory() != null) {
                return new NetUsbListPage(context, _iscp, this);
            } else if (_netUsbList.currentServiceId() == NetworkServiceId.NET_TOP) {
                return new NetTopListPage(context, _iscp);
            } else if (_netUsbList.activeDirectory() == null) {
                return new NetUsbNonControllablePage(context);
            } else if (_netUsbList instanceof NetUsbList_2010) {
                return new NetUsbListPage2010(context, _iscp);
            }
            return new NetUsbListPage2011(context, _iscp);
        }
    }

    /**
     * DOWN slides the new page in from the right, UP from the left, REPLACE fades it in; with
     * NO_CHANGE it simply takes the old one's place. Pages go below an overlay popup.
     */
    private void showPage(Dir dir) {
        FrameLayout parent = (FrameLayout)getView();
        NetUsbPage prevPage = _currentPage;
        NetUsbPage nextPage = makeCurrentPage();
        if (prevPage != null) {
            // Any open input on the outgoing page is closed before the new page is added.
            prevPage.closeInput();
        }
        // Index 0 puts the new page under every existing child, so an overlay popup stays on top.
        parent.addView(nextPage.createView(), 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _currentPage = nextPage;

        // The first page, or NO_CHANGE, swaps at once and updates the buttons straight away.
        if (prevPage == null || dir == Dir.NO_CHANGE) {
            if (prevPage != null) {
                parent.removeView(prevPage.getView());
            }
            updateMoveButtons();
        } else {
            // The buttons are updated when the transition ends, whatever its completed flag says.
            AppAnimation.CompletionListener listener = new AppAnimation.CompletionListener() {
                @Override
                public void onComplete(boolean completed) {
                    updateMoveButtons();
                }
            };
            if (dir == Dir.REPLACE) {
                AppAnimation.flipTransitionAfterLayout(parent, prevPage.getView(), nextPage.getView(), true, listener);
            } else {
                AppAnimation.slideTransitionAfterLayout(parent, prevPage.getView(), nextPage.getView(), dir == Dir.DOWN, listener);
            }
        }
    }

    private void updateMoveButtons() {
        // Back follows canBack and playback follows canSwitchToPlayback.
        updateMoveButtons(_netUsbList.canBack(), _netUsbList.canSwitchToPlayback());
    }

    // ControlPage

    @Override
    public boolean acceptOpenMainControlPage() {
        // Accepts every open, closing the current page's input first.
        if (_currentPage != null) {
            _currentPage.closeInput();
        }
        return true;
    }

    @Override
    public void backRequest() {
        // Does nothing when the list reports no level to go back to.
        if (_netUsbList != null && _netUsbList.canBack()) {
            _netUsbList.returnLevel();
        }
    }

    @Override
    public void playbackRequest() {
        if (_netUsbList != null) {
            _netUsbList.switchPlaybackOrList();
        }
    }

    // NetUsbListObserver

    @Override
    public void netUsbServiceError(String sid, String serviceError) {
    }

    @Override
    public void netUsbServiceChanged(NetworkServiceInfo oldService, NetworkServiceInfo newService) {
    }

    @Override
    public void usbDeviceChanged(UsbDeviceType deviceType) {
    }

    @Override
    public void netUsbTimeout(NetUsbDirectory directory) {
    }

    @Override
    public void netUsbUiChanged(UiType uiType, Dir directionType) {
        // Every UI change rebuilds the page, animated in the direction the list gives.
        showPage(directionType);
    }

    /** A new overlay replaces the one shown. */
    @Override
    public void netUsbShowOverlayPopup(NetUsbPopupNew popup) {
        if (_overlayPopup != null) {
            // The old overlay closes with false; its late onClosed leaves the field alone because
            // of the sender check.
            _overlayPopup.closeRequest(false);
        }
        _overlayPopup = new NetUsbOverlayPopup(getActivity(), popup);
        _overlayPopup.setDelegate(new NetUsbOverlayPopup.Delegate() {
            @Override
            public void onClosed(NetUsbOverlayPopup sender) {
                if (_overlayPopup == sender) {
                    _overlayPopup = null;
                }
            }
        });
        // Shown on this page's FrameLayout, above the pages, which always go in at index 0.
        _overlayPopup.showOnParent((FrameLayout)getView());
    }
}
