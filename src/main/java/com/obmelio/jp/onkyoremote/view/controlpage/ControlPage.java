package com.obmelio.jp.onkyoremote.view.controlpage;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.obmelio.jp.onkyoremote.app.RemoteApplication;

/**
 * Base page that forwards view creation, resume and pause to the *Safe hooks only when the view
 * exists and the application's Iscp is available.
 */
public abstract class ControlPage extends Fragment
{

    // ####################################################################
    // Delegate
    // ####################################################################
    // //

    /**
     * Control page delegate
     */
    public interface Delegate
    {

        /**
         * Update navigation button enabling.
         *
         * @param page Control page
         * @param backEnable true if previous button enabling.
         * @param playbackEnable true if playback button enabling.
         */
        void onUpdateNavigationButtonEnable(ControlPage page, boolean backEnable,
                boolean playbackEnable);
    }


    // ####################################################################
    // Field
    // ####################################################################
    // //

    private Delegate _delegate;

    private RemoteApplication _app;


    // ####################################################################
    // Public methods
    // ####################################################################
    // //

    /**
     * To set delegate.
     *
     * @param delegate Delegate
     */
    public final void setDelegate(Delegate delegate) {
        // Null is allowed. updateMoveButtons then does nothing.
        _delegate = delegate;
    }

    /**
     * To query acceptability for opening main control page.
     *
     * @return true if accepting, otherwise false.
     */
    public boolean acceptOpenMainControlPage() {
        // Pages accept by default. Subclasses override this to refuse.
        return true;
    }

    /**
     * Update UI request.
     */
    public void updateUi() {

    }

    /**
     * Request for back page.
     */
    public void backRequest() {

    }

    /**
     * Request for playback page.
     */
    public void playbackRequest() {

    }

    /**
     * Delegate methods. Update navigation button enabling
     *
     * @param backEnable true if back button enabling.
     * @param playbackEnable true if playback button enabling.
     */
    protected void updateMoveButtons(boolean backEnable, boolean playbackEnable) {
        if (_delegate != null) {
            _delegate.onUpdateNavigationButtonEnable(this, backEnable, playbackEnable);
        }
    }


    // ####################################################################
    // View life cycle
    // ####################################################################
    // //

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each lifecycle step checks again on its own. A hook is skipped whenever its check fails
        // at that moment, even if an earlier hook ran.
        if (isSafe()) {
            onViewCreatedSafe(view, savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isSafe()) {
            onResumeSafe();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (isSafe()) {
            onPauseSafe();
        }
    }

    protected void onViewCreatedSafe(View view, Bundle savedInstanceState) {

    }

    protected void onResumeSafe() {

    }

    protected void onPauseSafe() {

    }

    /**
     * Returns true only when getView() is non-null and iscp() returns non-null. Before the view
     * exists this is always false.
     */
    private boolean isSafe() {
        View view = getView();
        if (view != null) {

            if (_app == null) {
                // The application context is cached on the first call that has a view, so later
                // checks reuse it.
                _app = (RemoteApplication)view.getContext().getApplicationContext();
            }

            if (_app.iscp() != null) {
                return true;
            }
        }
        return false;
    }
}
