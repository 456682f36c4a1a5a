/*
 * Shows a full-screen loading screen with a ripple animation and a percentage that climbs while
 * the account's network list is fetched, then closes itself. onCreate starts the ticker at one
 * step per second and calls loadUserData, and each of its outcomes ends in finishLoading. Until
 * that call the ticker holds at 95%. finishLoading sets finished, cuts the delay to 10 ms and
 * restarts the ticker, which runs to 100% and, half a second later, finishes the activity; it
 * opens Garden first when the launching intent carries the "first" extra.
 */
package com.cyritia.cust.gardenlight.activity.garden;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.oe.luckysdk.framework.Manager;
import com.cyritia.cust.gardenlight.R;
import com.cyritia.cust.gardenlight.activity.BaseActivity;
import com.cyritia.cust.gardenlight.utils.SdkUtil;
import com.cyritia.cust.gardenlight.utils.UiUtils;
import com.cyritia.widget.RippleImageView;

public class LoadUserData extends BaseActivity {
    /**
     * Percentage on screen; it rises by one per tick and stops at 100.
     */
    private int progress = 0;
    private TextView tvProgress;
    private int tryCount = 0;
    /**
     * Set by finishLoading; until then the ticker holds at 95.
     */
    private boolean finished = false;
    private final static int MAX_TRY_COUNT = 3;
    private Manager manager = Manager.inst();

    private final static String TAG = LoadUserData.class.getSimpleName();


    /**
     * Keeps Garden from being started twice if the closing task runs more than once.
     */
    private boolean jumped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_load_user_data);

        RippleImageView mWeaveImageView = (RippleImageView) findViewById(R.id.riv);
        tvProgress = (TextView) findViewById(R.id.tv_progress);
        postViewTaskDelayed(mWeaveImageView::startWaveAnimation, 100);
        // The ticker reads delay on every post, so finishLoading() can speed it up while it runs.
        delay = 1000;
        postViewTaskDelayed(ticker, delay);

        loadUserData();
    }

    Runnable ticker = new Runnable() {
        @Override
        public void run() {

            // Example: at 1000 ms per tick, progress reaches 95 after about 95 s and then stays
            // there while the ticker keeps reposting each second. Once finished is set, the five
            // steps from 95 to 100 take about 50 ms.
            if (progress < 95 || (finished && progress < 100)) {
                if (tvProgress != null) {
                    tvProgress.setText(getString(R.string.loading_user_data_) + (++progress) + "%");
                }
            }
            // This drops any pending copy, so only one tick chain runs after finishLoading() posts the
            // ticker again.
            removeCallbacks(this);
            // At 100 the ticker stops posting itself, and only the closing task is queued, 500 ms
            // later.
            if (progress >= 100) {
                postViewTaskDelayed(() -> {
                    if (getIntent().getBooleanExtra("first", false) && !jumped) {
                        jumped = true;
                        Intent intent = new Intent(LoadUserData.this, Garden.class);
                        startActivity(intent);
                    }
                    finish();
                }, 500);

            } else {
                postViewTaskDelayed(this, delay);
            }
        }
    };

    private int delay;


    private void loadUserData() {
        // A blank account skips the fetch and goes straight to the fast finish.
        if (TextUtils.isEmpty(manager.getAccount().trim())) {
            finishLoading();
        } else {
            runOnSubThread(() -> {
                String account = manager.getAccount();
                String pwd = manager.getPasswordSig();
                // The fetch runs off the main thread, and each branch of the callback calls
                // finishLoading, so the ticker goes on to 100.
                manager.getNetworkList(account, pwd, (code, reason, result) -> {

                    if (code == 0) {
                        // A stored last network is switched to under the current account; without
                        // one, the manager's current network info supplies both the account and
                        // the network.
                        String currNet = SdkUtil.getLastNetwork();
                        if (!TextUtils.isEmpty(currNet)) {
                            SdkUtil.switchNetwork(account, currNet);
                            finishLoading();
                        } else {
                            Manager.NetworkInfo networkInfo = manager.getCurrNetInfo();
                            SdkUtil.switchNetwork(networkInfo.account, networkInfo.network);
                            finishLoading();
                        }
                    } else {
                        // The failure is shown, and the app goes on with the networks it has.
                        UiUtils.showToast(getString(R.string.pull_failed) + ": " + code, Toast.LENGTH_SHORT);
                        finishLoading();
                    }
                    Log.d(TAG, "Response code : " + code + ", reason: " + reason);
                });

            });
        }
    }

    /**
     * Shows a modal alert whose OK button dismisses it and finishes the activity.
     */
    public void fatalError() {
        new AlertDialog.Builder(this).setMessage(R.string.fatal_error).setPositiveButton(android.R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            finish();
        }).show();
    }

    /**
     * Can be called at any progress. Removing the ticker and posting it once leaves a single
     * chain, which now steps every 10 ms. At 100 nothing is posted, since the closing task is
     * already pending.
     */
    private void finishLoading() {
        finished = true;
        removeCallbacks(ticker);
        if (progress < 100) {
            this.delay = 10;
            postViewTask(ticker);
        }
    }
}
