package com.ralvovan.androidclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.ralvovan.androidclient.utils.PreferencesUtil;
import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Handles the settings screen.
 * 
 */
public class SettingsActivity extends Activity implements LoginChecker.OnLoginCheckListener {
	/** Shown while the login is being checked. */
	private static final int CHECKING_DIALOG_ID = 1;
	/** Shown when the login is rejected. */
	private static final int LOGIN_FAILED_DIALOG_ID = 2;
	/** Shown when the login status is unknown. */
	private static final int LOGIN_UNKNOWN_DIALOG_ID = 3;
	/** Shown when no network is detected. */
	private static final int NO_NETWORK_DIALOG = 4;
	/**
	 * The current user's credentials.
	 */
	private AuthenticationController.UserCredentials credentials;
	/**
	 * Password edit.
	 */
	private EditText password;
	/**
	 * Username edit.
	 */
	private EditText username;
	/** Whether this activity is paused or not. */
	private boolean paused = true;

	/**
	 * Preferences.
	 */
	protected transient PreferencesUtil prefs;

	@Override
	public void onCreate(final Bundle savedState) {
		super.onCreate(savedState);
		this.setContentView(R.layout.settings);
		this.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				try {
					updateDetails();
				} catch (final Exception e) {
					Log.e("RalvoVan", "Error updating credentials.", e);
				}
			}
		});
		this.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				SettingsActivity.this.finish();
			}
		});
		this.username = (EditText) this.findViewById(R.id.aasUsername);
		this.password = (EditText) this.findViewById(R.id.aasPassword);
		try {
			this.credentials = AuthenticationController.getUserCredentials(this);
			if (this.credentials != null) {
				this.username.setText(this.credentials.username);
				this.password.setText(this.credentials.password);
			}
		} catch (final Exception e) {
			Log.e("AAS", "Problem getting user credentials", e);
		}
		this.prefs = new PreferencesUtil(this);
		if (this.prefs.isAutoUpdateOn()) {
			((RadioButton) findViewById(R.id.autoUpdateOn)).setChecked(true);
		} else {
			((RadioButton) findViewById(R.id.autoUpdateOff)).setChecked(true);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Generate the flurry data.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onResume() {
		super.onResume();
		this.paused = false;
	}

	@Override
	public void onPause() {
		this.paused = true;
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public Dialog onCreateDialog(final int dialogID) {
		final Dialog dialog;
		switch (dialogID) {
		case CHECKING_DIALOG_ID:
			final View aboutView = this.getLayoutInflater().inflate(R.layout.contacting_aas,
					(ViewGroup) findViewById(R.id.contacting_aas_root));
			dialog = new AlertDialog.Builder(this).setView(aboutView).create();
			break;
		case LOGIN_FAILED_DIALOG_ID:
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setMessage(R.string.login_incorrect)
					.setPositiveButton(R.string.ok, null).create();
			break;
		case LOGIN_UNKNOWN_DIALOG_ID:
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setMessage(R.string.login_unknown)
					.setPositiveButton(R.string.ok, null).create();
			break;
		case NO_NETWORK_DIALOG:
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setMessage(R.string.no_network_text)
					.setPositiveButton(R.string.ok, null).create();
			break;
		default:
			dialog = super.onCreateDialog(dialogID);
		}
		return dialog;
	}

	/**
	 * Saves the auto-update setting and stores the entered credentials, with the
	 * password AES-encrypted, checking them with the server if they changed.
	 * 
	 * @throws UnsupportedEncodingException
	 * @throws GeneralSecurityException
	 */
	private void updateDetails() throws GeneralSecurityException, UnsupportedEncodingException {
		// Disable the OK and Cancel buttons while we try out the
		// credentials.
		findViewById(R.id.okButton).setEnabled(false);
		findViewById(R.id.cancelButton).setEnabled(false);
		// Show our "Contacting AAS" dialog.
		this.showDialog(CHECKING_DIALOG_ID);
		final boolean autoUpdate = ((RadioButton) findViewById(R.id.autoUpdateOn)).isChecked();
		this.prefs.setAutoUpdate(autoUpdate);
		if (autoUpdate) {
			try {
				startService(new Intent(this, UpdateService.class));
			} catch (final Exception ex) {
				Log.e("RalvoVan", "Error starting auto-update service", ex);
			}
		} else {
			try {
				stopService(new Intent(this, UpdateService.class));
			} catch (final Exception ex) {
				Log.e("RalvoVan", "Error stopping auto-update service", ex);
			}
		}
		boolean loginOk = false;
		final Cursor statusCursor = this.getContentResolver().query(CredentialsProvider.CONTENT_URI, LOGIN_STATUS_COLUMN, null, null,
				null);
		try {
			if (statusCursor.moveToNext()) {
				loginOk = !statusCursor.isNull(0) && statusCursor.getInt(0) == STATUS_OK;
			}
		} finally {
			statusCursor.close();
		}
		final String newPassword = this.password.getText().toString();
		final String newUsername = this.username.getText().toString();
		if (this.credentials != null && newPassword.equals(this.credentials.password) && newUsername.equals(this.credentials.username)
				&& loginOk) {
			// Our details are up to date. We're done, just dismiss it
			// now.
			this.finish();
		} else {
			final byte[] passwordBytes = this.password.getText().toString().getBytes("UTF-8");
			/*
			 * Encrypt the password.
			 */
			final Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, AuthenticationController.PASSWORD_KEY);
			// Clear the table.
			this.getContentResolver().delete(CredentialsProvider.CONTENT_URI, null, null);
			// Put our values into the credentials database.
			final ContentValues values = new ContentValues();
			values.put("email", this.username.getText().toString());
			values.put("password", cipher.doFinal(passwordBytes));
			values.put("status", STATUS_UNCHECKED);
			// Perform the update.
			this.getContentResolver().insert(CredentialsProvider.CONTENT_URI, values);
			// If the user provided their login details, then hit the
			// server to confirm, otherwise just let them proceed.
			if (newUsername.length() > 0 || newPassword.length() > 0) {
				// Check the new credentials with the server.
				final LoginChecker controller = new LoginChecker(this, this);
				controller.execute((Void[]) null);
			} else {
				finish();
			}
		}
	}

	@Override
	public void startingCheckin() {
		// Show our "Contacting AAS" dialog.
		this.showDialog(CHECKING_DIALOG_ID);
	}

	@Override
	public void reportResult(final int result) {
		if (result == STATUS_OK) {
			// It's OK, so we're done, just close the activity.
			this.finish();
		} else {
			// Dismiss the dialog and re-enable the buttons.
			if (!isFinishing()) {
				findViewById(R.id.okButton).setEnabled(true);
				findViewById(R.id.cancelButton).setEnabled(true);
				this.dismissDialog(CHECKING_DIALOG_ID);
			}
			if (!paused) {
				switch (result) {
				case STATUS_BAD:
					// Show the failed dialog.
					this.showDialog(LOGIN_FAILED_DIALOG_ID);
					break;
				case STATUS_UNCHECKED:
					// Show the unknown status.
					this.showDialog(LOGIN_UNKNOWN_DIALOG_ID);
					break;
				case STATUS_NO_NETWORK:
					// Show the no networking dialog.
					this.showDialog(NO_NETWORK_DIALOG);
					break;
				}
			}
		}
	}

	/**
	 * The login status column to read.
	 */
	private static final String[] LOGIN_STATUS_COLUMN = new String[] { "status" };
}
