/*
 * Robolectric tests of Register, in sign-up mode and, when isRegister is false, password-reset
 * mode, run against the cloud server from CloudTest. submit fills the three fields and presses the
 * button; for phone accounts, awaitCode reads the check code the server recorded, and enterCode
 * types it into the code dialog. A successful phone sign-up or reset ends in Login with no account
 * set, while an email sign-up only shows a notice. The last tests cover the local field checks and
 * the messages for server refusals.
 */
package com.cyritia.cust.gardenlight.activity.garden;

import static com.cyritia.cust.gardenlight.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.cyritia.cust.gardenlight.R;
import com.oe.luckysdk.framework.Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends CloudTest {

    /**
     * isRegister false puts the screen in reset mode, shown by the button's reset label.
     */
    private static Register start(boolean isRegister) {
        return Robolectric.buildActivity(Register.class, new Intent().putExtra("isRegister", isRegister)).setup().get();
    }

    private static void submit(Register r, String account, String pwd, String confirm) {
        ((EditText) r.findViewById(R.id.et_account)).setText(account);
        ((EditText) r.findViewById(R.id.et_pwd)).setText(pwd);
        ((EditText) r.findViewById(R.id.et_confirm_pwd)).setText(confirm);
        r.findViewById(R.id.tv_register).performClick();
    }

    /** Waits for the code dialog and answers it with code. */
    private static void enterCode(String code) {
        // All three checks are needed, because the newest alert dialog may be an earlier one that
        // is closed or a notice without et_code.
        await("the code dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_code) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_code)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * After success, the screen finishes into Login, and the manager's account reads as the empty
     * string.
     */
    private static void awaitLogin(Register r) {
        await("Login", r::isFinishing);
        Intent next = shadowOf(r).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertEquals("", Manager.inst().getAccount());
    }

    @Test
    public void phoneAccountIsMadeAndActivatedWithTheCode() {
        Register r = start(true);
        submit(r, "13800000011", PW, PW);
        // Only the number was typed, yet the server holds the code under the account with a +86-
        // prefix.
        enterCode(awaitCode("+86-13800000011"));
        awaitToast(r.getString(R.string.active_success));
        awaitLogin(r);
    }

    @Test
    public void emailAccountIsAskedToCheckItsMail() {
        Register r = start(true);
        submit(r, "new@example.com", PW, PW);
        String notice = r.getString(R.string.please_check_email);
        // The email path shows a please_check_email message dialog instead of a code dialog, and
        // the screen stays open.
        await(notice, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && notice.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(r.isFinishing());
    }

    @Test
    public void resetSetsTheNewPasswordWithTheCode() {
        account("+86-13800000012", false);
        Register r = start(false);
        assertEquals(r.getString(R.string.reset), ((TextView) r.findViewById(R.id.tv_register)).getText().toString());
        submit(r, "13800000012", "newpass1", "newpass1");
        enterCode(awaitCode("+86-13800000012"));
        awaitToast(r.getString(R.string.reset_success));
        awaitLogin(r);
    }

    @Test
    public void emptyAndMalformedFieldsGiveTheirMessages() {
        Register r = start(true);
        submit(r, "", PW, PW);
        awaitToast(r.getString(R.string.please_input_account));
        submit(r, "13800000000", "", "");
        awaitToast(r.getString(R.string.please_input_password));
        // A mismatched confirmation gives please_confirm_password, and text that is neither a
        // phone number nor an email gives please_check_account.
        submit(r, "13800000000", PW, "other12");
        awaitToast(r.getString(R.string.please_confirm_password));
        submit(r, "not an account", PW, PW);
        awaitToast(r.getString(R.string.please_check_account));
    }

    @Test
    public void serverCodesGiveTheirMessages() {
        account("taken@example.com", false);
        Register r = start(true);
        submit(r, "taken@example.com", PW, PW);
        awaitToast(r.getString(R.string.already_registered));
        submit(r, "13800000013", PW, PW);
        awaitCode("+86-13800000013");
        // Picks whichever of the two six-digit codes is not the real one, so the code is sure to
        // be wrong.
        enterCode("000000".equals(server.checkCode("+86-13800000013")) ? "111111" : "000000");
        awaitToast(r.getString(R.string.verify_code_incorrect));
        // The code dialog has to show again for the new code.
        submit(r, "13800000013", PW, PW); // not yet activated: registering again sends a new code
        await("the code dialog again", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_code) != null);
        enterCode(server.checkCode("+86-13800000013"));
        awaitToast(r.getString(R.string.active_success));
    }

    private static String awaitCode(String account) {
        // Waits until the server has a code for the account, then reads it a second time to return
        // it.
        await("a check code", () -> server.checkCode(account) != null);
        return server.checkCode(account);
    }
}
