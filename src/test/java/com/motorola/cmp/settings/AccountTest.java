/*
 * Drives the account screen end to end under Robolectric, signing up through the create-account
 * form and logging in through the account's dialog. Each test first runs openAccount, which
 * accepts the licence, opens the settings, follows to the account screen and waits for the
 * missing-account status. The helpers share the Host rule and read results from the screen's text,
 * the "PelvaZoPrefsFile" preferences and whether the create-account entry is enabled. openForm and
 * logIn only work while the account screen is current, and a waitFor has to follow every step the
 * user service answers.
 */
package com.motorola.cmp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.widget.EditText;

import com.motorola.cmp.R;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.preferences.CreateAccountActivity;
import com.motorola.cmp.preferences.TWAccountPrefsActivity;

import java.io.IOException;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The account screen: signing in against the user service, and creating an account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1400dp")
public class AccountTest {

    @Rule
    public final Host host = new Host();

    /**
     * Resolves a string resource through the activity Host reports as current, so the texts
     * clicked and checked are the app's own.
     */
    private String text(int id) {
        return host.current().getString(id);
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; the file name has to match the one the app writes, or
        // every lookup returns its default.
        return host.current().getSharedPreferences("PelvaZoPrefsFile", 0);
    }

    /**
     * The licence has to be accepted before the options menu can be used; the method only returns
     * once the missing-account status is shown, so callers start from a loaded, signed-out
     * account.
     */
    private void openAccount() {
        host.launch();
        host.click(text(R.string.eula_accept));
        shadowOf(host.current()).clickMenuItem(R.id.menu_settings);
        host.follow();
        host.click(text(R.string.preferences_set_username));
        // Checks the followed screen's class here so a wrong turn fails at once rather than as a
        // missing text later.
        assertEquals(TWAccountPrefsActivity.class, host.follow().getClass());
        // the user is loaded off the main thread, and the status polled every 500 ms
        host.waitFor(text(R.string.preference_pelvazo_acct_status_missing));
    }

    /**
     * The unchecked cast needs the id to name an EditText in the form's layout.
     */
    private void fill(Activity form, int id, String value) {
        ((EditText) form.findViewById(id)).setText(value);
    }

    /**
     * Finds the create-account entry by its text, so the account screen must be current.
     */
    private Activity openForm() {
        host.click(text(R.string.preference_pelvazo_create_account));
        Activity form = host.follow();
        assertEquals(CreateAccountActivity.class, form.getClass());
        return form;
    }

    /** Fills the create-account form and presses Sign up (the service answers over the network). */
    private void submit(Activity form, String email, String name, String pass, String confirm) {
        fill(form, R.id.edit_email, email);
        fill(form, R.id.edit_username, name);
        fill(form, R.id.edit_password, pass);
        fill(form, R.id.edit_password_confirm, confirm);
        host.click(text(R.string.sign_up));
    }

    /** Enters the login in the account's dialog and presses OK (it is checked off the main thread). */
    private void logIn(String email, String pass) {
        // Tapping the status entry opens the login dialog; both fields are then read from
        // host.dialog().
        host.click(text(R.string.preference_pelvazo_acct_status));
        ((EditText) host.dialog().findViewById(R.id.edit_email)).setText(email);
        ((EditText) host.dialog().findViewById(R.id.edit_password)).setText(pass);
        host.click(text(R.string.ok));
    }

    private boolean canCreate() {
        // The cast needs the current activity to be a PreferenceActivity, which is the account
        // screen here.
        return ((PreferenceActivity) host.current()).findPreference("create_account").isEnabled();
    }

    @Test
    public void aNewAccountIsRegisteredSavedAndSignedIn() {
        openAccount();
        assertTrue(host.describe(), host.describe().contains(text(R.string.preference_pelvazo_acct_status_missing)));
        // Before any sign-up a temporary id with the prefix "twtemp~" is already stored.
        assertTrue(prefs().getString("tempuserid", "").startsWith("twtemp~"));

        submit(openForm(), "Ann@Example.com", "ann", "secret1", "secret1");
        host.waitFor(text(R.string.preference_pelvazo_acct_status_logged_in));
        assertTrue(host.current() instanceof TWAccountPrefsActivity);
        assertEquals("ann@example.com", prefs().getString("wikiuser", null));
        assertEquals("secret1", prefs().getString("wikipass", null));
        // A signed-in account disables the create-account entry.
        assertFalse(canCreate());
    }

    @Test
    public void theLoginIsCheckedWithTheUserService() {
        openAccount();
        submit(openForm(), "bob@example.com", "bob", "secret2", "secret2");
        host.waitFor(text(R.string.preference_pelvazo_acct_status_logged_in));
        // A wrong password gives the incorrect status and enables creation again; the upper-case
        // email on the next login still succeeds, so the email's case is ignored.
        logIn("bob@example.com", "wrong!");
        host.waitFor(text(R.string.preference_pelvazo_acct_status_incorrect));
        assertTrue(canCreate());
        logIn("BOB@example.com", "secret2");
        host.waitFor(text(R.string.preference_pelvazo_acct_status_logged_in));
    }

    @Test
    public void theFormShowsWhatIsWrongAndSendsNothing() {
        openAccount();
        // Each row holds email, name, password and confirmation, and row i must give errors[i].
        // For example "short" (5 characters) is refused as too short while "secret3" (7) passes.
        String[][] forms = {
            {"", "carl", "secret3", "secret3"},
            {"carl.example.com", "carl", "secret3", "secret3"},
            {"carl@example.com", "carl", "short", "short"},
            {"carl@example.com", "carl", "secret3", "secret4"},
        };
        int[] errors = {R.string.create_account_required_fields, R.string.create_account_invalid_email,
            R.string.create_account_password_short, R.string.create_account_password_mismatch};
        Activity form = openForm();
        for (int i = 0; i < forms.length; i++) {
            submit(form, forms[i][0], forms[i][1], forms[i][2], forms[i][3]);
            assertTrue(host.describe(), host.describe().contains(text(errors[i])));
            // OK closes the error and leaves the same form current, so it is reused for the next
            // row.
            host.click(text(R.string.ok));
            assertEquals(form, host.current());
        }
        // The last row filled "secret3", yet the password field reads empty after the refusal.
        assertEquals("", ((EditText) form.findViewById(R.id.edit_password)).getText().toString());
        host.back();
        // No row reached the service, so this login must fail.
        logIn("carl@example.com", "secret3"); // never registered
        host.waitFor(text(R.string.preference_pelvazo_acct_status_incorrect));
    }

    @Test
    public void aTakenEmailIsRefusedWithTheServiceMessage() throws IOException {
        // registered from another phone
        new URL("http://accounts.example/services/addEditUserXML?email=dana@example.com&handle=dana&pass=secret5")
                .openStream().close();
        openAccount();
        // The email differs from dana's only in case and is still refused as taken; the service's
        // message follows the registration_error text after a space.
        submit(openForm(), "Dana@Example.com", "dana2", "secret6", "secret6");
        host.waitFor(text(R.string.registration_error) + " An account with this email already exists.");
        assertTrue(host.current() instanceof CreateAccountActivity);
        // A refused sign-up stores no login.
        assertEquals(null, prefs().getString("wikiuser", null));
    }
}
