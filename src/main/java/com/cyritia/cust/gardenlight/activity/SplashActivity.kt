/*
 * Shows a full-screen splash with a version label and an image loaded through Picasso, then hands
 * off to MainActivity. toMain measures the time since onCreate began and delays the switch so the
 * splash stays up for at least 2000 ms.
 */
package com.cyritia.cust.gardenlight.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso
import com.cyritia.cust.gardenlight.R

class SplashActivity : BaseActivity() {
  private var startTs: Long = 0
  private var jumped = false
  private val MAX_TRY_TIMES = 5
  private var tryTimes = 0

  /**
   * For example, if setup took 300 ms the switch is posted 1700 ms later, and if it took 2500 ms
   * it happens at once.
   */
  private fun toMain() {
    val last = System.currentTimeMillis() - startTs
    Log.i(tag(), "process last $last")
    val runnable: Runnable = object : Runnable {
      override fun run() {
        // The jumped flag ensures MainActivity is started and the splash finished only once.
        if (!jumped) {
          jumped = true
          startActivity(Intent(this@SplashActivity, MainActivity::class.java))
          finish()
        }
      }
    }
    val minShow = 2000
    if (last < minShow) postViewTaskDelayed(runnable, minShow - last)
    else runnable.run()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_splash)
    // The timestamp is taken before the remaining setup, so that setup counts toward the minimum
    // display time.
    startTs = System.currentTimeMillis()
    getWindow().setFlags(
      WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN
    )
    var tvVersion = findViewById(R.id.tv_version) as TextView
    tvVersion.setText("Ver1.0.8")
    var ivSplash = findViewById(R.id.iv_splash) as ImageView
    Picasso.with(applicationContext)
      .load(R.drawable.splash_image)
      .into(ivSplash)
    toMain()
  }
}
