/*
 * Lets the user choose a zip document with the system document picker, then exports the tracking
 * data to it or imports data from it. openDocumentPicker starts the picker with a request code
 * that stands for the direction. onActivityResult turns that code into an export flag on the
 * returned intent, shows a progress dialog and hands the intent to a new thread. On that thread,
 * handleUri does the stream work through BackupManager, closes the progress dialog and posts a
 * completion dialog to the UI thread.
 */
package app.backup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.ui.DisplayFormat;
import app.ui.SettingsDialog;
import app.ui.BoatSpeedActivity;

import de.meltefen.boatspeed.R;
import de.meltefen.boatspeed.tracking.MapsActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class BackupActivity extends BoatSpeedActivity {


    /**
     * Set in onActivityResult before the worker thread starts, and cleared by handleUri when the
     * work ends; it is null while no backup runs.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Runs on the worker thread. Errors are logged and shown, but the done dialog still follows.
     * The "export" extra defaults to false, so an intent without it is treated as an import.
     */
    private void handleUri(final Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) return;
        AppLog.logDebug("Uri = " + uri);
        boolean export = intent.getBooleanExtra("export",false);
        if (export) {
            try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                new BackupManager(getApplicationContext()).exportZip(os);
            } catch (Exception e) {
                AppLog.logException("Export error for uri " + uri, e);
                SettingsDialog.showErrorOnUiThread(this, getString(R.string.backup_error, e.getMessage()));
            }
        } else {
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                new BackupManager(getApplicationContext()).importZip(is);
            } catch (Exception e) {
                AppLog.logException("Error importing from uri: " + uri, e);
                SettingsDialog.showErrorOnUiThread(this, getString(R.string.backup_error, e.getMessage()));
            }
        }
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        runOnUiThread(() -> showDoneDialog(export));
    }

    private void showDoneDialog(boolean export) {
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After an import the user is sent on to MapsActivity; after an export the
                        // dialog just closes.
                        if (!export) startActivityOfClass(MapsActivity.class);
                    }
                }).setTitle(R.string.done).show();
    }

    private void runInBackground(final Intent intent) {
        handleUri(intent);
    }

    public void openDocumentPicker(boolean export) {
        String action = export ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT;
        // onActivityResult matches these codes: 4408 means export and 4409 means import.
        int requestCode = export ? 4408 : 4409;
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        intent.putExtra("export",export);
        if (export) {
            intent.putExtra(Intent.EXTRA_TITLE, String.format("BoatspeedBackup_%s.zip", DisplayFormat.formatDate(new Date())));
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A null intent, or one without a document, means no document was chosen, so it is passed
        // to the superclass.
        if (intent != null && intent.getData() != null) {
            switch (requestCode) {
                // import
                case 4409:
                    break;
                // export
                case 4408:
                    // handleUri reads the direction from this extra, and the intent returned by
                    // the picker is not the one sent to it, so the flag is set again here. The
                    // import case needs nothing, because the default is false.
                    intent.putExtra("export",true);
                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
            }
            progressDialog = ProgressDialog.show(this, getString(R.string.backup),getString(R.string.backup_running));
            new Thread(() -> runInBackground(intent)).start();
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
