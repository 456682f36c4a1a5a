/*
 * Shows the account from the Manager singleton and offers two actions: editing it through Register
 * with isRegister false, and logging out after confirmation. Logout shows a non-cancelable
 * progress dialog and calls manager.logout(). toLogin then posts a task that dismisses the dialog,
 * opens Login, finishes this screen and shows a toast. The progress dialog is created lazily and
 * reused across repeated confirmations.
 */
package com.cyritia.cust.gardenlight.activity.garden

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.oe.luckysdk.framework.Manager
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.utils.UiUtils

class AccDetail : MeshActivity() {

    /**
     * Captured once when the activity is constructed; every call here goes to this instance.
     */
    val manager = Manager.inst()
    /**
     * Stays null until the first logout confirmation creates it.
     */
    var progress: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_acc_detail)

        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<View>(R.id.iv_conn).setVisibility(View.GONE)

        findViewById<View>(R.id.ll_modify).setOnClickListener{
            val intent = Intent(this, Register::class.java)
            // Passing false tells Register to run in its modify mode rather than registration.
            intent.putExtra("isRegister", false)
            startActivity(intent)
        }

        val tvAccount = findViewById<View>(R.id.tv_account) as TextView
        // Read only in onCreate, so a change made in Register is not shown until this screen is
        // recreated.
        tvAccount.setText(manager.account)
        (findViewById<View>(R.id.tv_title) as TextView).setText(getString(R.string.account_message))

        findViewById<View>(R.id.tv_logout).setOnClickListener { AlertDialog.Builder(this)
            .setMessage(R.string.confirm_logout)
            .setPositiveButton(android.R.string.ok, { dialog: DialogInterface, which: Int ->
                dialog.dismiss()
                // Reusing the existing dialog avoids stacking a second one if logout is confirmed
                // again.
                if (progress == null) {
                    progress = ProgressDialog(this)
                }
                    progress!!.setMessage(getString(R.string.logging_out))
                    // Non-cancelable so the back key cannot hide it while logout is in progress.
                    progress!!.setCancelable(false)
                    progress!!.show()
                manager.logout()

                // toLogin() runs as soon as logout() returns, with no result check in between.
                toLogin()
            })
            .setNegativeButton(android.R.string.cancel, { dialog: DialogInterface, which: Int ->
                dialog.dismiss()
            })
            .show()
        }

        //设置状态栏高度
        val rlTitle = findViewById<View>(R.id.top_space)
        val height = getStatusBarHeight(this)
        // Gives the top spacer the status bar height so the title bar sits below it.
        rlTitle.setLayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height))
    }

    /**
     * Does nothing if the dialog was never created or is already hidden; cancelability is restored
     * before dismissing.
     */
    private fun dismissDialog() {
        if (progress != null){
            if (progress!!.isShowing){
                progress!!.setCancelable(true)
                progress!!.dismiss()
            }
        }
    }

    fun toLogin(){
        // The dialog is dismissed before finish() so no dialog window outlives the activity.
        postViewTask(Runnable {
            Log.i(tag(),"operate success!")
            dismissDialog()
            // Starting Login and then finishing removes this screen from the back stack, so back
            // cannot return to the logged-out account.
            startActivity(Intent(this,Login::class.java))
            finish()
            UiUtils.showToast(getString(R.string.logout_success), 0)
        })
    }

    private fun fatalError() {
        AlertDialog.Builder(this)
                .setMessage(R.string.fatal_error)
                .setPositiveButton(android.R.string.ok, { dialog: DialogInterface, which: Int ->
                    dialog.dismiss()
                    clearActivities()
                    finish()
                })
    }

}
