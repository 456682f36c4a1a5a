/*
 * Signs a user in by phone number or email, and links to registration, password reset and a skip
 * option. Clicks go through onClick. login checks connectivity and the fields, adds the country
 * prefix to phone numbers, shows a blocking progress dialog and calls the SDK manager, whose
 * callback leads to onLoginSucceeded or onError. Success and skipping end the same way: the
 * activity finishes, first opening LoadUserData with the "first" extra when its own intent had it.
 * The prefix is kept in the "config" preferences under "prefix", the same key Register reads.
 */
package com.cyritia.cust.gardenlight.activity.garden;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oe.luckysdk.framework.Manager;
import com.cyritia.cust.gardenlight.R;
import com.cyritia.cust.gardenlight.utils.AccountUtil;
import com.cyritia.cust.gardenlight.utils.SdkUtil;
import com.cyritia.cust.gardenlight.utils.UiUtils;
import com.cyritia.widget.country.CountryPicker;

import java.util.concurrent.atomic.AtomicBoolean;

public class Login extends MeshActivity implements View.OnClickListener {
    private ImageView ivClose;
    private LinearLayout llPhoneLogin;
    private View selectPhone;
    private LinearLayout llEmailLogin;
    private View selectEmail;
    private EditText etAccount;
    private EditText etPassword;
    private TextView tvLogin;
    private TextView tvForget;
    private TextView tvRegister;
    private TextView tvNotNow;
    private TextView tvCode;
    /**
     * Chooses phone or email validation and whether login adds the prefix; the screen starts in
     * phone mode.
     */
    private boolean isPhone = true;
    private String prefix;
    /**
     * Set once login has succeeded or been skipped, so showDialog stops opening the progress
     * dialog.
     */
    private AtomicBoolean finish = new AtomicBoolean(false);

    private static final String TAG = Login.class.getSimpleName();

    /**
     * conn holds the last connectivity result; it is reused only while check is true and conn is
     * true, and otherwise it is read again.
     */
    boolean check = false;
    boolean conn = false;
    private ProgressDialog loginDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The cast lets the boolean check run as a Runnable on a worker thread; its result is
        // dropped, and only conn is filled in early.
        runOnSubThread((Runnable) this::checkNetState);
        View viewTitle = findViewById(R.id.top_space);
        int statusBarHeight = getStatusBarHeight(this);
        // The spacer takes the status bar height so the content starts below it.
        viewTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight));
        findViews();
        initEvents();
        initStatus();
    }

    private void initStatus() {
        // The saved prefix is used first, then +86 when none is stored.
        if (prefix == null) {
            prefix = UiUtils.getSharedPreferences("config", "prefix", null);
        }
        if (prefix == null) {
            prefix = "+86";
        }
        tvCode.setText(prefix);
    }


    private void initEvents() {
        ivClose.setOnClickListener(this);
        llPhoneLogin.setOnClickListener(this);
        llEmailLogin.setOnClickListener(this);
        tvLogin.setOnClickListener(this);
        tvForget.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        tvNotNow.setOnClickListener(this);
        tvCode.setOnClickListener(this);
    }

    private void findViews() {
        ivClose = (ImageView) findViewById(R.id.iv_close);
        llPhoneLogin = (LinearLayout) findViewById(R.id.ll_phone_login);
        selectPhone = findViewById(R.id.select_phone);
        llEmailLogin = (LinearLayout) findViewById(R.id.ll_email_login);
        selectEmail = findViewById(R.id.select_email);
        etAccount = (EditText) findViewById(R.id.et_account);
        etPassword = (EditText) findViewById(R.id.et_password);
        tvLogin = (TextView) findViewById(R.id.tv_login);
        tvForget = (TextView) findViewById(R.id.tv_forget);
        tvRegister = (TextView) findViewById(R.id.tv_register);
        tvNotNow = (TextView) findViewById(R.id.tv_not_now);
        tvCode = (TextView) findViewById(R.id.tv_code);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                finish();
                break;
            case R.id.ll_phone_login:
                isPhone = true;
                etAccount.setHint(R.string.input_phone_number);
                selectPhone.setVisibility(View.VISIBLE);
                selectEmail.setVisibility(View.INVISIBLE);
                break;
            case R.id.ll_email_login:
                isPhone = false;
                etAccount.setHint(R.string.input_email_address);
                selectPhone.setVisibility(View.INVISIBLE);
                selectEmail.setVisibility(View.VISIBLE);
                break;
            case R.id.tv_code:
                // The chosen country's code becomes the prefix (code 44 gives "+44") and is saved
                // for later starts of this screen and Register.
                CountryPicker.newInstance(null, country -> {
                    prefix = "+" + country.code;
                    tvCode.setText(prefix);
                    UiUtils.putSharedPreferences("config", "prefix", prefix);

                }).show(getSupportFragmentManager(), "country");
                break;
            case R.id.tv_login:
                login();
                break;
            // Both links open Register; isRegister tells it whether to register or reset a
            // password.
            case R.id.tv_forget:
            case R.id.tv_register:
                if (checkNetState()) {
                    Intent intent = new Intent(this, Register.class);
                    intent.putExtra("isRegister", v.getId() == R.id.tv_register);
                    startActivity(intent);
                }
                break;
            case R.id.tv_not_now:
                // Skipping takes the same exit as a successful login, with no SDK call.
                onLoginSucceeded();
                break;
        }
    }

    /**
     * Shows a toast and returns false when there is no connection.
     */
    private boolean checkNetState() {
        if (!check || !conn) {
            conn = SdkUtil.checkNetState(getApplicationContext());
        }
        if (!conn) {
            UiUtils.showToast(getString(R.string.check_internet), false);
            return false;
        }
        return true;
    }

    private void login() {
        if (!checkNetState()) {
            return;
        }
        String account = etAccount.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        // Checks run in order and only the first failure is shown: empty account, empty password,
        // then the format for the chosen mode.
        if (TextUtils.isEmpty(account)) {
            UiUtils.showToast(R.string.please_input_account, false);
        } else if (TextUtils.isEmpty(password)) {
            UiUtils.showToast(R.string.please_input_password, false);
        } else if (isPhone && !AccountUtil.isPhoneNumber(account)) {
            UiUtils.showToast(R.string.phone_format_error, false);
        } else if (!isPhone && !AccountUtil.isEmail(account)) {
            UiUtils.showToast(R.string.email_format_error, false);
        } else {
            // The button stays disabled until onError turns it back on or the activity finishes,
            // so a second tap cannot send a second request.
            postViewTask(() -> tvLogin.setEnabled(false));
            // Phone numbers get the prefix and a dash, so "+86" and "12345678" become
            // "+86-12345678"; emails are sent trimmed, as typed.
            if (prefix != null && isPhone) {
                account = prefix + "-" + account;
            }
            showDialog();
            Manager.inst().login(account, password, (code, reason, result) -> {
                if (code != 0) {
                    // onError receives the callback's result value as its code and reason as its
                    // text.
                    onError(result, reason);
                } else {
                    onLoginSucceeded();
                }
            });
        }
    }


    public void onError(int errorCode, String error) {
        boolean dis = true;
        String message = null;
        switch (errorCode) {
            // For 421 the session is dropped and login() runs again on the main thread with the
            // same fields. The dialog and the disabled button stay, and the logged message is null.
            case 421:
                dis = false;
                Manager.inst().logout();
                postViewTask(this::login);
                break;
            // Code 10002 shows the reason passed in; any other code except 421 shows the generic
            // wrong account or password text.
            case 10002:
                message = error;
                break;
            default:
                message = getString(R.string.user_or_password_incorrect);
        }
        // For every code except 421, the button comes back through postViewTask and the dialog
        // closes.
        if (dis) {
            UiUtils.showToast(message, Toast.LENGTH_SHORT);
            postViewTask(() -> {
                tvLogin.setEnabled(true);
            });
            dismissDialog();
        }
        Log.e(tag(), "login error, code: " + errorCode + ", message: " + message);
    }

    /**
     * One dialog is created and reused, and the user cannot cancel it while a request runs.
     */
    private void showDialog() {
        if (loginDialog == null)
            loginDialog = new ProgressDialog(this);
        loginDialog.setMessage(getString(R.string.logining));
        loginDialog.setCancelable(false);
        // It stays hidden once the activity is destroyed or finish is set, so a late call cannot
        // open it over a closing screen.
        if (!isDestroyed() && !finish.get())
            loginDialog.show();
    }

    public void onLoginSucceeded() {
        // Set before anything else, so a showDialog call after this point skips the dialog.
        finish.set(true);
        dismissDialog();

        // The "first" flag is passed on so LoadUserData opens Garden when it is done.
        if (getIntent().getBooleanExtra("first", false)) {
            Intent intt = new Intent(this, LoadUserData.class);
            intt.putExtra("first", true);
            startActivity(intt);
        }
        finish();
    }

    /**
     * Runs through postViewTask and acts only on a dialog that is showing, making it cancelable
     * again before dismissing it.
     */
    private void dismissDialog() {
        postViewTask(() -> {
            if (loginDialog != null && loginDialog.isShowing()) {
                loginDialog.setCancelable(true);
                loginDialog.dismiss();
            }

        });
    }
}
