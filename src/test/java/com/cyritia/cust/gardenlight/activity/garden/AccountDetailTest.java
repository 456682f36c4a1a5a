/*
 * Tests the account screens against the cloud server that CloudTest starts for the class. Tests on
 * AccDetail create and log in an account through CloudTest.account before building the screen,
 * then follow its buttons to the screens they start. The Garden test checks the logged-out Mine
 * page first, then logs in and cycles pause and resume so the page shows the account.
 */
package com.cyritia.cust.gardenlight.activity.garden;

import static com.cyritia.cust.gardenlight.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.cyritia.cust.gardenlight.R;
import com.oe.luckysdk.framework.Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountDetailTest extends CloudTest {

    @Test
    public void showsTheAccountAndModifyOpensReset() {
        account("detail@example.com", true);
        AccDetail detail = Robolectric.buildActivity(AccDetail.class).setup().get();
        assertEquals("detail@example.com", ((TextView) detail.findViewById(R.id.tv_account)).getText().toString());
        detail.findViewById(R.id.ll_modify).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(Register.class.getName(), next.getComponent().getClassName());
        // isRegister false selects the modify flow. The default of true makes a missing extra fail
        // the check.
        assertFalse(next.getBooleanExtra("isRegister", true));
    }

    @Test
    public void logoutAsksThenLogsOutAndOpensLogin() {
        account("logout@example.com", true);
        AccDetail detail = Robolectric.buildActivity(AccDetail.class).setup().get();
        detail.findViewById(R.id.tv_logout).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(detail.getString(R.string.confirm_logout), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Confirming logs out asynchronously, so the success toast is awaited before checking that
        // Login started and that the SDK's account is now empty.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast(detail.getString(R.string.logout_success));
        assertEquals(Login.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", Manager.inst().getAccount());
    }

    @Test
    public void minesAccountRowInGardenShowsTheStateAndOpensItsScreen() {
        ActivityController<Garden> controller = Robolectric.buildActivity(Garden.class).setup();
        Garden garden = controller.get();
        garden.findViewById(R.id.ll_me).performClick();
        // The Mine page's views are null until the page exists, so the await checks for null
        // before isShown.
        await("Mine", () -> garden.findViewById(R.id.ll_account) != null && garden.findViewById(R.id.ll_account).isShown());
        TextView tvAccount = garden.findViewById(R.id.tv_account);
        assertEquals(garden.getString(R.string.not_login), tvAccount.getText().toString());
        garden.findViewById(R.id.ll_account).performClick();
        assertEquals(Login.class.getName(), shadowOf(garden).getNextStartedActivity().getComponent().getClassName());

        account("mine@example.com", true);
        // Pausing and resuming makes Garden show the new login in the same TextView it showed
        // before.
        controller.pause().resume();
        assertEquals("mine@example.com", tvAccount.getText().toString());
        garden.findViewById(R.id.ll_account_).performClick();
        assertEquals(AccDetail.class.getName(), shadowOf(garden).getNextStartedActivity().getComponent().getClassName());
    }
}
