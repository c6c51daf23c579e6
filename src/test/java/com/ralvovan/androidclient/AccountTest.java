/*
 * Robolectric tests of the account flow. They cover a login typed into the settings screen, how it
 * is stored through CredentialsProvider, and how the My Apps screen reacts to a good, wrong,
 * missing or unreachable login. Each test starts after Store.loaded() has run, and the After hook
 * resets the "catalogue" entry through Store.standIn so the next test starts from the same
 * catalogue. saveLogin fills in the settings screen and presses OK. Because the login check is
 * still running when the click returns, saveLogin and waitForMessage poll with Store.waitUntil
 * instead of reading results at once.
 */
package com.ralvovan.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioButton;

import com.ralvovan.androidclient.utils.PreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void loadTheCatalogue() throws Exception {
        Store.loaded();
    }

    @After
    public void forgetPurchases() throws Exception {
        Store.standIn("catalogue", "");
    }

    /** Enters a login in Settings and presses OK; the store checks it. */
    private static SettingsActivity saveLogin(final String username, final String password) throws Exception {
        // A fresh settings screen is opened each time. Auto-update is switched off here, which is
        // why the first test can expect UpdateService to be stopped.
        final SettingsActivity settings = Host.start(new Intent(AbstractRalvoVanActivity.START_SETTINGS_ACTION));
        ((EditText) settings.findViewById(R.id.aasUsername)).setText(username);
        ((EditText) settings.findViewById(R.id.aasPassword)).setText(password);
        ((RadioButton) settings.findViewById(R.id.autoUpdateOff)).setChecked(true);
        settings.findViewById(R.id.okButton).performClick();
        // The wait ends in one of two ways: the screen finishes, meaning the login was accepted,
        // or OK is enabled again, meaning the check ended and the screen stayed open.
        Store.waitUntil(() -> settings.isFinishing() || settings.findViewById(R.id.okButton).isEnabled());
        return settings;
    }

    private static void waitForMessage(final int message) throws InterruptedException {
        // Polls until the newest alert dialog shows exactly this string resource, so an earlier
        // dialog with another message never satisfies the wait.
        Store.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && Host.app().getText(message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void settingsStoreTheLoginEncryptedAndTheAutoUpdateSwitch() throws Exception {
        // With this password the settings screen finishes, so the check passed.
        assertTrue(saveLogin("alice", "wonderland").isFinishing());

        // Reading the login back through AuthenticationController decrypts the password, which
        // must equal what was typed.
        final AuthenticationController.UserCredentials login = AuthenticationController.getUserCredentials(Host.app());
        assertEquals("alice", login.username);
        assertEquals("wonderland", login.password);
        final Cursor stored = Host.app().getContentResolver().query(CredentialsProvider.CONTENT_URI,
                new String[] {"password", "status"}, null, null, null);
        stored.moveToNext();
        // The raw blob must not read as the typed text in UTF-8, so the column holds the encrypted
        // form, and the status column records STATUS_OK.
        assertNotEquals("wonderland", new String(stored.getBlob(0), "UTF-8"));
        assertEquals(LoginChecker.OnLoginCheckListener.STATUS_OK, stored.getInt(1));
        stored.close();

        assertFalse(new PreferencesUtil(Host.app()).isAutoUpdateOn());
        // Saving with auto-update off stops UpdateService.
        assertEquals(UpdateService.class.getName(),
                shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());

        // Opened again, the settings show the stored login.
        final SettingsActivity again = Host.start(new Intent(AbstractRalvoVanActivity.START_SETTINGS_ACTION));
        // On reopening, the settings screen decrypts the stored password into the field.
        assertEquals("wonderland", ((EditText) again.findViewById(R.id.aasPassword)).getText().toString());
    }

    @Test
    public void settingsCheckAnUnchangedLoginAgainAfterItFailed() throws Exception {
        // A wrong password keeps the settings screen open and ends with the login_incorrect
        // dialog.
        assertFalse(saveLogin("alice", "wrong").isFinishing());
        waitForMessage(R.string.login_incorrect);

        final SettingsActivity again = Host.start(new Intent(AbstractRalvoVanActivity.START_SETTINGS_ACTION));
        // Pressing OK again without editing still runs a check: OK is disabled until it ends, and
        // the screen stays open because the stored login is still wrong.
        again.findViewById(R.id.okButton).performClick();
        assertFalse(again.findViewById(R.id.okButton).isEnabled());
        Store.waitUntil(() -> again.findViewById(R.id.okButton).isEnabled());
        assertFalse(again.isFinishing());
    }

    @Test
    public void myAppsWithoutALoginLeadsToSettings() throws Exception {
        // No login is saved in this test, so My Apps opens with the not_loggedin_text dialog, and
        // its positive button must start SettingsActivity.
        Host.start(new Intent(AbstractRalvoVanActivity.START_MYAPPS_ACTION));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Host.app().getText(R.string.not_loggedin_text), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(), Store.nextStarted().getComponent().getClassName());
    }

    @Test
    public void myAppsListsTheAccountsAppsAndRefreshesAfterAPurchase() throws Exception {
        saveLogin("alice", "wonderland");
        final MyAppsActivity myApps = Host.start(new Intent(AbstractRalvoVanActivity.START_MYAPPS_ACTION));
        // Word Maze is paid and not bought, so the store leaves it out.
        assertEquals("Block Drop;Pocket Torch;", Store.names(Store.list(myApps)));

        // Once the bought query for alice and app 102 is answered, a refresh must bring Word Maze
        // into the list in the order shown.
        Store.standIn("bought?user=alice&app=102", "");
        myApps.findViewById(R.id.refreshButton).performClick();
        Store.waitUntil(() -> Store.names(Store.list(myApps)).equals("Block Drop;Pocket Torch;Word Maze;"));

        // A purchase started on the payment page makes the list refresh when it shows again.
        Store.standIn("catalogue", "");
        // Setting KEY_PURCHASE_WAITING marks a pending purchase. My Apps shown again must reload
        // by itself with no refresh click, and after the catalogue reset Word Maze drops out
        // again.
        PreferenceManager.getDefaultSharedPreferences(myApps).edit().putBoolean(MyAppsActivity.KEY_PURCHASE_WAITING, true).commit();
        final MyAppsActivity shownAgain = Host.start(new Intent(AbstractRalvoVanActivity.START_MYAPPS_ACTION));
        Store.waitUntil(() -> Store.names(Store.list(shownAgain)).equals("Block Drop;Pocket Torch;"));
    }

    @Test
    public void myAppsReportsABadLoginNoNetworkAndAnUnknownResult() throws Exception {
        // Three failures in turn on one screen: a wrong password, then no network, then no stored
        // login at all.
        saveLogin("alice", "wrong");
        final MyAppsActivity myApps = Host.start(new Intent(AbstractRalvoVanActivity.START_MYAPPS_ACTION));
        myApps.findViewById(R.id.refreshButton).performClick();
        waitForMessage(R.string.login_incorrect);

        final ConnectivityManager connectivity =
                (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is what the screen takes as offline; the saved NetworkInfo is put
        // back before the last step.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        myApps.findViewById(R.id.refreshButton).performClick();
        waitForMessage(R.string.no_network_text);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Deleting every credentials row leaves no login, which the refresh reports as
        // login_unknown.
        Host.app().getContentResolver().delete(CredentialsProvider.CONTENT_URI, null, null);
        myApps.findViewById(R.id.refreshButton).performClick();
        waitForMessage(R.string.login_unknown);
    }
}
