/*
 * Base for settings screens. On create it fetches the shared Iscp from the application and runs
 * the subclass hook onCreateSafe only when one exists. On each resume it sends the user to the
 * startup screen when there is no Iscp, or to the connection screen when it is not connected. It
 * also gives forward and back navigation a horizontal slide, turns the action bar's up button into
 * a back press, and tracks the open text dialog so that pausing dismisses it.
 */
package com.obmelio.jp.onkyoremote.view.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.RemoteApplication;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.view.Utils;

public class SettingsBaseActivity extends ActionBarActivity {
    /**
     * Null when the application had none at create time.
     */
    protected Iscp _iscp;
    /**
     * The text dialog on screen, or null; each of its exit paths clears it.
     */
    private AlertDialog _activeAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.setPreferredOrientation(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        _iscp = ((RemoteApplication)getApplication()).iscp();

        if (_iscp != null) {
            onCreateSafe(savedInstanceState);
        }
    }

    /**
     * Subclasses build their screen here instead of in onCreate, so they can rely on _iscp being
     * non-null.
     */
    protected void onCreateSafe(Bundle savedInstanceState) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No options menu is shown on settings screens.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Going up behaves exactly like back, including the reverse slide.
            onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read again rather than using _iscp, so the check uses the application's current Iscp
        // instead of the one taken at create.
        Iscp iscp = ((RemoteApplication)getApplication()).iscp();
        if (iscp == null) {
            RemoteApplication.startStartupActivity(this);
        } else if (!iscp.isConnected()) {
            RemoteApplication.startConnectionActivity(this, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (_activeAlert != null) {
            // Dismissed on pause so no dialog outlives the screen's visible life; the edit
            // listener is not called.
            _activeAlert.dismiss();
            _activeAlert = null;
        }
    }

    protected void saveSettings() {
        // Without an Iscp there is nothing to save, and the call does nothing.
        if (_iscp != null) {
            _iscp.saveSettings();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // The slide is set right after each start call so that it applies to that transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    protected void showTextEditDialog(String title, String text, String hint, final EditCompleteListener editCompleteListener) {
        // Inflated without a parent because the dialog provides the container.
        View layout = LayoutInflater.from(this).inflate(R.layout.layout_dialog_edit_text, null);
        final EditText editText = (EditText)layout.findViewById(R.id.edit_text);
        editText.setText(text);
        editText.setHint(hint);
        _activeAlert = new AlertDialog.Builder(this)
            .setTitle(title)
            .setView(layout)
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cleared first so a later pause does not dismiss a closed dialog; the
                    // listener receives the field's text as it stands when OK is tapped.
                    _activeAlert = null;
                    editCompleteListener.onEditCompleted(editText.getText().toString());
                }
            })
            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _activeAlert = null;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    _activeAlert = null;
                }

            })
            .setCancelable(true)
            .show();
    }

    protected interface EditCompleteListener {
        void onEditCompleted(String text);
    }
}
