/*
 * Builds the home screen: a self-advancing banner carousel with indicator dots, four tiles that
 * open light-control screens, and a right-edge drawer menu. The garden, xmq and pd tiles share one
 * "firstLogin" preference, so the first tap on any of them opens Login with extra "first" set to
 * true and clears the flag. Afterwards each tile opens its own screen. The banner relies on
 * initData filling imageList and the dots before the adapter is built. bannerHandler then advances
 * a page every 4 s while isRun stays true, and onDestroy clears isRun. A Bluetooth check runs
 * shortly after creation and can offer to switch the adapter on.
 */
package com.cyritia.cust.gardenlight.activity

import android.app.Dialog
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout

import com.oe.luckysdk.framework.BleScanner
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.activity.ball.BallLights
import com.cyritia.cust.gardenlight.activity.common.OperationSelectorActivity
import com.cyritia.cust.gardenlight.activity.garden.About
import com.cyritia.cust.gardenlight.adapter.MyPageAdapter
import com.cyritia.cust.gardenlight.manager.BleDeviceManager
import com.cyritia.cust.gardenlight.manager.MusicManager
import com.cyritia.cust.gardenlight.utils.UiUtils

class MainActivity : BaseActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)

    // llPoints must be assigned here, before initData adds one dot per image to it.
    banner = findViewById(R.id.banner) as ViewPager
    llPoints = findViewById(R.id.ll) as LinearLayout
    // 汉堡
    val drawer = findViewById(R.id.drawer) as DrawerLayout
    val llBall = findViewById(R.id.ll_ball) as LinearLayout
    val llGarden = findViewById(R.id.ll_garden) as LinearLayout
    val llXmq = findViewById(R.id.ll_xmq) as LinearLayout
    val llPd = findViewById(R.id.ll_pd) as LinearLayout
    // menu
    val ivAbout = findViewById<View>(R.id.iv_about)
    // The about icon does not open a screen; it slides the right-edge drawer open or shut.
    ivAbout.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        UiUtils.easyAnim(view)
        toggleDrawer(drawer)
      }
    })

    llBall.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        UiUtils.easyAnim(view)
        startActivity(Intent(this@MainActivity, BallLights::class.java))
      }
    })

    llGarden.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        UiUtils.easyAnim(view)

        // The preference defaults to true, so a fresh install counts as a first visit.
        val first = UiUtils.getSharedPreferences("config", "firstLogin", true)
        val intent = Intent(
          this@MainActivity,
          if (!first) com.cyritia.cust.gardenlight.activity.garden.Garden::class.java else com.cyritia.cust.gardenlight.activity.garden.Login::class.java
        )
        intent.putExtra("first", first)
        startActivity(intent)
        // The flag is cleared only after the intent is started, and the key is shared with the
        // other two tiles, so the next tap on any of the three skips Login.
        if (first) UiUtils.putSharedPreferences("config", "firstLogin", false)
      }
    })

    llXmq.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        UiUtils.easyAnim(view)

        val first = UiUtils.getSharedPreferences("config", "firstLogin", true)
        val intent = Intent(
          this@MainActivity,
          if (!first) com.cyritia.cust.gardenlight.activity.xball.XmqLight::class.java else com.cyritia.cust.gardenlight.activity.garden.Login::class.java
        )
        intent.putExtra("first", first)
        startActivity(intent)
        if (first) UiUtils.putSharedPreferences("config", "firstLogin", false)
      }
    })

    llPd.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        UiUtils.easyAnim(view)

        val first = UiUtils.getSharedPreferences("config", "firstLogin", true)
        val intent = Intent(
          this@MainActivity,
          if (!first) com.cyritia.cust.gardenlight.activity.PDLight.PDLight::class.java else com.cyritia.cust.gardenlight.activity.garden.Login::class.java
        )
        intent.putExtra("first", first)
        startActivity(intent)
        if (first) UiUtils.putSharedPreferences("config", "firstLogin", false)
      }
    })

    setupMenu(drawer)

    // The Bluetooth check is handed to postViewTaskDelayed with a 300 ms delay instead of running
    // inside onCreate.
    postViewTaskDelayed(object : Runnable {
      override fun run() {
        checkBluetooth()
      }
    }, 300)

    // initData has to run before the adapter and the start index below, because both read the
    // lateinit imageList.
    initData()
    isRun = true
    // The first auto-advance comes after 2000 ms, and handleMessage reschedules every later one at
    // 4000 ms.
    bannerHandler.sendEmptyMessageDelayed(0, 2000)

    val adapter = MyPageAdapter(imageList)
    banner.adapter = adapter

    banner.setOnPageChangeListener(BannerPageChangeListener())

    // With two images: MAX_VALUE / 2 = 1073741823, and 1073741823 % 2 = 1, so item = 1073741822.
    // That is a multiple of the list size, so it maps to image 0 and matches the dot that initData
    // enables.
    val item = Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % imageList.size

      /**
       * 从中间位置开始，以便向两个方向循环滚动
       * */

    banner.setCurrentItem(item)
  }

  private lateinit var banner: ViewPager

  var lastPoint: Int = 0

  private lateinit var llPoints: LinearLayout

  lateinit var imageIds: IntArray

  lateinit var imageList: ArrayList<ImageView>

  var isRun: Boolean = false

  /**
   * The no-argument Handler binds to the looper of the thread that constructs the activity.
   */
  var bannerHandler: Handler = object : Handler() {
    override fun handleMessage(msg: Message?) {
      // The index only ever grows, and onPageSelected maps it back into the list with a modulo.
      banner.setCurrentItem(banner.currentItem + 1)
      if (isRun) {
        // When isRun is false the loop is not rescheduled, but a message already queued still
        // moves the banner once.
        sendEmptyMessageDelayed(0, 4000)
      }
    }
  }

  fun initData() {
    //准备数据图片，adapter
    imageIds = intArrayOf(
      R.drawable.home_banner_img, R.drawable.home_banner_img
    )
    imageList = ArrayList()
    // Dot i is added in the same loop as image i, so the child index in llPoints equals the image
    // index that onPageSelected computes.
    for (i in 0..imageIds.size - 1) {
      val iv = ImageView(this)
      iv.setBackgroundResource(imageIds[i])
      imageList.add(iv)

      val point = ImageView(this)
      //设置原点参数


      val params = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      )
      // The margin is in pixels and spaces each dot from the one before it.
      params.leftMargin = 25
      point.setLayoutParams(params)
      point.setBackgroundResource(R.drawable.point_selector)
      llPoints.addView(point)

      //第一个点一开始是高亮的
      point.setEnabled(i == 0)
    }
  }

  inner class BannerPageChangeListener : ViewPager.OnPageChangeListener {
    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(
      position: Int, positionOffset: Float,
      positionOffsetPixels: Int
    ) {

    }

    override fun onPageSelected(position: Int) {
      // For example, with two images, position 1073741823 gives index 1.
      val index = position % imageList.size
      //设置当前所在的位置为高亮
      llPoints.getChildAt(lastPoint).setEnabled(false)
      llPoints.getChildAt(index).setEnabled(true)
      // lastPoint starts at 0 to match the dot that initData enables.
      lastPoint = index
    }
  }

  /**
   * Wires the drawer entries. Question, feedback and new share one listener that chooses a page by
   * the clicked view, while instructions and about get their own listeners.
   */
  private fun setupMenu(drawer: DrawerLayout) {
    findViewById<View>(R.id.ll_menu).setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
      }
    })

    val llQuestion = findViewById(R.id.ll_question) as LinearLayout
    val llInstructions = findViewById(R.id.ll_instruction) as LinearLayout
    val llNew = findViewById(R.id.ll_new) as LinearLayout
    val llFeedback = findViewById(R.id.ll_feedback) as LinearLayout
    val llAbout = findViewById(R.id.ll_about) as LinearLayout
    val onClick: View.OnClickListener = object : View.OnClickListener {
      override fun onClick(view: View) {
        // The view is compared by identity, so llNew, which matches no branch, falls through to
        // the last address.
        val url = if (view == llQuestion) "http://app.vendor.example/question/question"
        else if (view == llInstructions) "http://app.vendor.example/deal/index"
        else if (view == llFeedback) "http://app.vendor.example/ideas/index"
        else "http://app.vendor.example/dipper/NewPro/NewPro_queryNewPro.action"
        // The drawer is closed before leaving so it is shut when the user returns.
        drawer.closeDrawer(Gravity.RIGHT)
        UiUtils.jumpTo(url, this@MainActivity)
      }
    }

    llFeedback.setOnClickListener(onClick)
    llNew.setOnClickListener(onClick)
    llInstructions.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        startActivity(Intent(this@MainActivity, OperationSelectorActivity::class.java))
      }
    })
    llQuestion.setOnClickListener(onClick)
    llAbout.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        drawer.closeDrawer(Gravity.RIGHT)
        startActivity(Intent(this@MainActivity, About::class.java))
      }
    })
  }

  private fun toggleDrawer(drawer: DrawerLayout) {
    if (drawer.isDrawerOpen(Gravity.RIGHT))
      drawer.closeDrawer(Gravity.RIGHT)
    else
      drawer.openDrawer(Gravity.RIGHT)
  }

  override fun onResume() {
    super.onResume()
  }

  private fun checkBluetooth() {
    // Any scanner status other than 3 shows the bottom dialog.
    if (BleScanner.SingleInst().Status() != 3) {
      UiUtils.showBottomDialog(this, R.layout.dialog_ble, object : UiUtils.OnDialogCreate {
        override fun onDialogCreate(dialog: Dialog, window: Window) {
          window.findViewById<View>(R.id.tv_open).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
              val blManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
              val bluetoothAdapter: android.bluetooth.BluetoothAdapter?
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bluetoothAdapter = blManager.adapter
              } else {
                bluetoothAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter()
              }

              // On a device with no Bluetooth adapter the dialog stays open, and only cancel
              // dismisses it.
              if (bluetoothAdapter != null) {
                bluetoothAdapter.enable()
                dialog.dismiss()
              }
            }
          })

          window.findViewById<View>(R.id.tv_cancel).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
              dialog.dismiss()
            }
          })
        }
      })
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      val locMngr = getSystemService(LocationManager::class.java)
      if (locMngr != null && !locMngr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

      }
    }
  }

  private var backPressedOnce: Boolean = false
  /**
   * The first press shows a toast and arms a 2000 ms window. A second press inside that window
   * finishes the activity, and otherwise the delayed task disarms the flag.
   */
  override fun onBackPressed() {
    if (!backPressedOnce) {
      backPressedOnce = true
      UiUtils.showToast(R.string.press_again, false)
      postViewTaskDelayed(object : Runnable {
        override fun run() {
          backPressedOnce = false
        }
      }, 2000)
    } else finish()
  }

  override fun onDestroy() {
    Log.i(tag(), "MainActivity destroyed at " + System.currentTimeMillis())
    BleDeviceManager.clear()
    MusicManager.clear()
    // Clearing isRun stops the banner handler from rescheduling itself after the activity is gone.
    isRun = false
    super.onDestroy()
  }
}
