/*
 * Robolectric tests of the Login screen, run against the cloud server from CloudTest. start sets
 * the first extra, which decides whether a finished login or "not now" opens LoadUserData, and
 * login fills both fields and presses the button. The tests cover email and phone accounts, the
 * saved country prefix, input and network errors, a failed login and its retry, and the
 * CountryPicker. The prefix chosen there is stored in the config preferences and is also read by
 * Register.
 */
package com.cyritia.cust.gardenlight.activity.garden;

import static com.cyritia.cust.gardenlight.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.cyritia.cust.gardenlight.R;
import com.cyritia.cust.gardenlight.utils.UiUtils;
import com.cyritia.widget.country.CountryPicker;
import com.oe.luckysdk.framework.Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends CloudTest {

    /**
     * With first false, a finished login is expected to start no further activity.
     */
    private static Login start(boolean first) {
        Intent intent = new Intent().putExtra("first", first);
        return Robolectric.buildActivity(Login.class, intent).setup().get();
    }

    /**
     * How the account text is read, as a phone number or an email, depends on whether
     * ll_email_login was clicked first.
     */
    private static void login(Login login, String account, String password) {
        ((EditText) login.findViewById(R.id.et_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.tv_login).performClick();
    }

    @Test
    public void emailLoginFromFirstStartGoesOnToLoadUserData() {
        account("login@example.com", false);
        Login login = start(true);
        login.findViewById(R.id.ll_email_login).performClick();
        // Switching to email login changes the account field's hint to input_email_address.
        assertEquals(login.getString(R.string.input_email_address), ((EditText) login.findViewById(R.id.et_account)).getHint());
        login(login, "login@example.com", PW);
        await("LoadUserData", login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(LoadUserData.class.getName(), next.getComponent().getClassName());
        // The first flag is passed on to LoadUserData.
        assertTrue(next.getBooleanExtra("first", false));
        assertEquals("login@example.com", Manager.inst().getAccount());
    }

    @Test
    public void phoneAccountGoesWithTheSavedPrefixAndBack() {
        // The prefix saved in the preferences is shown in tv_code at start, and the stored account
        // joins it to the typed number with a hyphen, as the expected +44-7700900123 shows.
        UiUtils.putSharedPreferences("config", "prefix", "+44");
        account("+44-7700900123", false);
        Login login = start(false);
        assertEquals("+44", ((TextView) login.findViewById(R.id.tv_code)).getText().toString());
        login(login, "7700900123", PW);
        await("login", login::isFinishing);
        assertEquals("+44-7700900123", Manager.inst().getAccount());
        // With first false, the screen only finishes, with no next activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void notNowFromFirstStartGoesOnToLoadUserData() {
        // Not now finishes at once: isFinishing is asserted without waiting.
        Login login = start(true);
        login.findViewById(R.id.tv_not_now).performClick();
        assertTrue(login.isFinishing());
        assertEquals(LoadUserData.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordSaysSoAndGivesTheButtonBack() {
        account("wrongpw@example.com", false);
        Login login = start(false);
        login.findViewById(R.id.ll_email_login).performClick();
        login(login, "wrongpw@example.com", "badpass1");
        // The button is disabled while the request is pending and only comes back after the error
        // toast.
        assertFalse(login.findViewById(R.id.tv_login).isEnabled());
        awaitToast(login.getString(R.string.user_or_password_incorrect));
        await("the button", () -> login.findViewById(R.id.tv_login).isEnabled());
        assertFalse(login.isFinishing());
        ((EditText) login.findViewById(R.id.et_password)).setText(PW);
        // onError runs on a background thread; with the password now correct, the test expects the
        // activity to sign in and finish.
        new Thread(() -> login.onError(421, null)).start(); // the server's 421, on the SDK's thread
        await("logged in again", login::isFinishing);
    }

    @Test
    public void emptyMalformedAndOfflineGiveTheirMessages() {
        // Checks run in this order: empty account, empty password, a malformed phone number, then
        // an email-mode address without @, then no network.
        Login login = start(false);
        login(login, "", PW);
        awaitToast(login.getString(R.string.please_input_account));
        login(login, "13800000000", "");
        awaitToast(login.getString(R.string.please_input_password));
        login(login, "12ab", PW);
        awaitToast(login.getString(R.string.phone_format_error));
        login.findViewById(R.id.ll_email_login).performClick();
        login(login, "someone.example.com", PW);
        awaitToast(login.getString(R.string.email_format_error));
        // A null active network makes the connectivity check fail; the button must still be
        // enabled afterwards.
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        login(login, "someone@example.com", PW);
        awaitToast(login.getString(R.string.check_internet));
        assertTrue(login.findViewById(R.id.tv_login).isEnabled());
    }

    @Test
    public void countryPickIsShownSavedAndRegisterStartsFromIt() {
        Login login = start(false);
        // tv_code opens the CountryPicker fragment tagged country.
        login.findViewById(R.id.tv_code).performClick();
        pick(login, 0); // Afghanistan, +93
        assertEquals("+93", ((TextView) login.findViewById(R.id.tv_code)).getText().toString());
        assertEquals("+93", UiUtils.getSharedPreferences("config", "prefix", null));

        // A new Register screen shows the prefix Login saved, and a pick there overwrites the same
        // preference.
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        TextView tvCode = register.findViewById(R.id.tv_code);
        assertEquals("+93", tvCode.getText().toString());
        ((EditText) register.findViewById(R.id.et_account)).setText("13800000000");
        tvCode.performClick();
        pick(register, 1); // Algeria, +213
        assertEquals("+213", tvCode.getText().toString());
        assertEquals("+213", UiUtils.getSharedPreferences("config", "prefix", null));
    }

    /** Taps a row of the open CountryPicker. */
    private static void pick(FragmentActivity activity, int row) {
        // Idling lets the fragment transaction commit before the lookup. The row is found by
        // adapter position, so it must be laid out, or the null holder throws. Idling again
        // applies the dismissal, and the fragment must then be gone.
        shadowOf(Looper.getMainLooper()).idle();
        CountryPicker picker = (CountryPicker) activity.getSupportFragmentManager().findFragmentByTag("country");
        RecyclerView rv = picker.getView().findViewById(R.id.rv_country);
        rv.findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("country"));
    }
}
