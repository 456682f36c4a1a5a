/*
 * Handles both account registration and password reset, chosen by the "isRegister" extra, which
 * defaults to registration. The submit handler checks the fields, shows a progress dialog and
 * sends the account to the SDK manager: register with the password, or forgetAccount for a reset.
 * When that succeeds, changeDialog replaces the progress dialog with a second step. Email accounts
 * are told to check their mail, and phone accounts enter a code that goes to validateRegister or
 * updatePsw. Success ends in toLogin, which logs out and returns to a login screen; failures go
 * through onError, which closes the dialogs and shows a message.
 */
package com.cyritia.cust.gardenlight.activity.garden;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oe.luckysdk.framework.CBS;
import com.oe.luckysdk.framework.Manager;
import com.cyritia.cust.gardenlight.R;
import com.cyritia.cust.gardenlight.activity.BaseActivity;
import com.cyritia.cust.gardenlight.activity.MainActivity;
import com.cyritia.cust.gardenlight.utils.AccountUtil;
import com.cyritia.cust.gardenlight.utils.UiUtils;
import com.cyritia.widget.country.CountryPicker;

public class Register extends BaseActivity {
    private EditText etAccount;
    private EditText etPwd;
    private EditText etConfirmPwd;
    private TextView tvRegister;
    private ImageView ivBack;
    private TextView tvCode;
    /**
     * Country prefix such as "+86", shared with Login through the "config" preferences key
     * "prefix".
     */
    private String code;
    private TextView tvTitle;
    private boolean isRegister;

    private static final String TAG = Register.class.getSimpleName();
    /**
     * Read at submit; a phone number gets the prefix added there, so the later steps use the
     * prefixed form.
     */
    private String account;
    private String password;
    private ProgressDialog progressDialog;
    private AlertDialog activeDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Without the extra the screen registers; Login passes false for a password reset.
        isRegister = getIntent().getBooleanExtra("isRegister", true);
        findViews();
        initStatus();
    }

    private void initStatus() {
        View viewTitle = findViewById(R.id.top_space);
        int statusBarHeight = getStatusBarHeight(this);
        viewTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight));
        tvRegister.setText(isRegister ? R.string.register : R.string.reset);
        setSubmitEvent();
        // The prefix stays hidden until the typed account looks like a phone number.
        tvCode.setVisibility(View.GONE);
        // Same defaulting as Login: the saved prefix, then +86.
        if (code == null) {
            code = UiUtils.getSharedPreferences("config", "prefix", null);
        }
        if (code == null) {
            code = "+86";
        }
        tvCode.setText(code);
        tvCode.setOnClickListener(v -> {
            CountryPicker.newInstance(null, country -> {
                code = "+" + country.code;
                tvCode.setText(code);
                UiUtils.putSharedPreferences("config","prefix",code);

            }).show(getSupportFragmentManager(), "country");
        });
        etAccount.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // show the country code only for phone numbers
                        tvCode.setVisibility(AccountUtil.isPhoneNumber(s.toString()) ? View.VISIBLE : View.GONE);

                    }
                }
        );
    }

    private void findViews() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvCode = (TextView) findViewById(R.id.tv_code);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        etAccount = (EditText) findViewById(R.id.et_account);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        etConfirmPwd = (EditText) findViewById(R.id.et_confirm_pwd);
        tvRegister = (TextView) findViewById(R.id.tv_register);
    }

    /**
     * Closes both dialogs, then leaves through toLogin.
     */
    public void onSuccess() {
        dismissDialog();
        toLogin();
    }

    /**
     * Runs once the SDK has accepted the account: the progress dialog closes and the second step
     * opens.
     */
    private void changeDialog() {
        dismissDialog();
        showActiveDialog();
    }

    /**
     * The SDK code picks the message. 200 and 220 mean a wrong verification code and 101 an
     * account that is already registered; any other code, such as 500, is shown as the error_code
     * text followed by that number.
     */
    private void onError(int errorCode, String error) {
        Log.e(TAG, errorCode + ":" + error);
        String message;
        switch (errorCode) {
            case 220:
            case 200:
                message = getResources().getString(R.string.verify_code_incorrect);
                break;
            case 101:
                message = getString(R.string.already_registered);
                break;
            default:
                message = getString(R.string.error_code) + errorCode;

        }
        // Closing is posted through postViewTask, while the toast is shown right away.
        postViewTask(this::dismissDialog);
        UiUtils.showToast(message,Toast.LENGTH_SHORT);
    }


    /**
     * The toast names activation or reset, and the session is logged out so the user signs in
     * again. If a Login activity already exists, finishing returns to it. Otherwise the stack is
     * cleared down to MainActivity and a new Login opens with "first" set, so its success goes on
     * to LoadUserData.
     */
    private void toLogin() {
        UiUtils.showToast(isRegister ? R.string.active_success : R.string.reset_success,Toast.LENGTH_SHORT);
        Manager.inst().logout();
        if (existActivity(Login.class)) {
            finish();
        } else {
            clearActivitiesBut(MainActivity.class);
            Intent intent = new Intent(this, Login.class);
            intent.putExtra("first", true);
            startActivity(intent);
            finish();
        }
    }

    private void showActiveDialog() {
        postViewTask(() -> {
            // Closes the progress dialog and any earlier step dialog before a new one opens.
            dismissDialog();
            // Email accounts only get a notice with an OK button; the code entry is for phone
            // accounts.
            if (AccountUtil.isEmail(account)) {
                activeDialog = new AlertDialog.Builder(this).setMessage(R.string.please_check_email).setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                }).show();
            } else {
                View view = LayoutInflater.from(this).inflate(R.layout.dialog_active_code, null, false);
                EditText etAccount = (EditText) view.findViewById(R.id.et_code);
                // Email accounts took the branch above, so isEmail is false here, and the dialog
                // uses the code view, the activate or reset title and the Cancel button.
                boolean isEmail = AccountUtil.isEmail(account);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
                        isEmail ? R.string.next_step : isRegister ? R.string.please_active_account : R.string.please_reset_password
                );
                if (!isEmail) {
                    builder.setView(view);
                } else {
                    builder.setMessage(R.string.check_email);
                }
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (isEmail) {
                        activeDialog.dismiss();
                        toLogin();
                    } else {
                        String activeCode = etAccount.getText().toString().trim();
                        // An empty code only shows a reminder toast, and the SDK is not called.
                        if (TextUtils.isEmpty(activeCode)) {
                            UiUtils.showToast(isRegister ? R.string.please_active_account : R.string.please_reset_password, Toast.LENGTH_SHORT);
                        } else {
                            // On failure the callback's data value goes to onError as the code.
                            CBS.ProcCB1<Integer> cb = (resultCode, reason, data) -> {
                                if (resultCode == 0) {
                                    onSuccess();
                                } else {
                                    onError(data, reason);
                                }
                            };
                            // Registration checks the code alone; a reset sends the new password
                            // from the form along with it.
                            if (isRegister) {
                                Manager.inst().validateRegister(account, activeCode, cb);
                            } else {
                                Manager.inst().updatePsw(account, password, activeCode, cb);
                            }
                            // progressDialog exists here, since this step is only reached after
                            // submit created it.
                            progressDialog.setCancelable(false);
                            progressDialog.setMessage(getResources().getString(isRegister ? R.string.wait_for_active : R.string.wait_for_reset));
                            progressDialog.show();
                        }
                    }
                });
                if (!isEmail) {
                    // Cancel closes both dialogs and keeps the form as it is; the step dialog
                    // cannot be dismissed by tapping outside it.
                    builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        dismissDialog();
                    }).setCancelable(false);
                }
                activeDialog = builder.create();
                activeDialog.show();
            }
        });
    }

    /**
     * Both dialogs are made cancelable before dismissal; either one is null until first created.
     */
    private void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.setCancelable(true);
            progressDialog.dismiss();
        }
        if (activeDialog != null) {
            activeDialog.setCancelable(true);
            activeDialog.dismiss();
        }
    }

    private void setSubmitEvent() {
        ivBack.setOnClickListener((v) -> {
            finish();
        });
        tvRegister.setOnClickListener((view) -> {
            // Fields are read and trimmed on each tap. Checks stop at the first failure: empty
            // account, empty password, then a confirmation that is empty or does not match.
            account = etAccount.getText().toString().trim();
            password = etPwd.getText().toString().trim();
            String confirmPassword = etConfirmPwd.getText().toString().trim();
            boolean ok = true;
            if (TextUtils.isEmpty(account)) {
                UiUtils.showToast(R.string.please_input_account, Toast.LENGTH_SHORT);
                ok = false;
            } else if (TextUtils.isEmpty(password)) {
                UiUtils.showToast(R.string.please_input_password, Toast.LENGTH_SHORT);
                ok = false;
            } else if (TextUtils.isEmpty(confirmPassword) || !password.equals(confirmPassword)) {
                UiUtils.showToast(R.string.please_confirm_password, Toast.LENGTH_SHORT);
                ok = false;
            }
            if (ok) {
                if (progressDialog == null) {
                    // Created once and reused for later submits and for the code step.
                    progressDialog = new ProgressDialog(this);
                }
                progressDialog.setMessage(isRegister ? getResources().getString(R.string.wait_for_register) : getResources().getString(R.string.wait_for_reset));
                progressDialog.show();
                progressDialog.setCancelable(false);
                // Only email addresses and phone numbers go to the SDK; anything else closes the
                // progress dialog and asks the user to check the account.
                if (AccountUtil.isEmail(account) || AccountUtil.isPhoneNumber(account)) {
                    if (AccountUtil.isPhoneNumber(account)) {
                        // The phone check runs on the raw input and the prefix is added
                        // afterwards, so "+86" and "12345678" become "+86-12345678".
                        account = code + "-" + account;
                    }
                    CBS.ProcCB1<Integer> cb = (resultCode, reason, data) -> {
                        if (resultCode == 0) {
                            // On success the dialog change is posted through postViewTask; errors
                            // go to onError with data as the code.
                            postViewTask(this::changeDialog);
                        } else {
                            onError(data, reason);
                        }
                    };
                    if (isRegister) {
                        Log.d(TAG, "try to register account: " + account);
                        Manager.inst().register(account, password, cb);
                    } else {
                        // A reset sends only the account here; the password is kept and sent with
                        // the code by updatePsw.
                        Manager.inst().forgetAccount(account, (resultCode, reason) -> {
                            if (resultCode == 0) {
                                postViewTask(this::changeDialog);
                            } else {
                                // This callback carries no data value, so the result code itself
                                // goes to onError.
                                onError(resultCode, reason);
                            }
                        });
                    }
                } else {
                    dismissDialog();
                    UiUtils.showToast(R.string.please_check_account, Toast.LENGTH_SHORT);
                }

            }
        });
    }
}
