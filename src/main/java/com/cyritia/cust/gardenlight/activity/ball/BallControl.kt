/*
 * Shows the control screen for one ball light, chosen by the "index" extra as a position in
 * BleDeviceManager.inst.devices. The screen has a three-page pager (local music, settings, switch)
 * and a right-hand drawer of links. onCreate wires the tab bar, the pager and two switches. Tab
 * clicks and page changes both go through selectTab, which marks the chosen Tab and moves the
 * pager. The switches send changes to the device manager and MusicManager, whose onSwitch and
 * onChange callbacks keep the switches in step with changes made elsewhere.
 */
package com.cyritia.cust.gardenlight.activity.ball

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.activity.BaseActivity
import com.cyritia.cust.gardenlight.activity.garden.About
import com.cyritia.cust.gardenlight.entity.BallLight
import com.cyritia.cust.gardenlight.event.OnPageSelected
import com.cyritia.cust.gardenlight.event.OnPlayChangeListener
import com.cyritia.cust.gardenlight.fragment.FunSwitch
import com.cyritia.cust.gardenlight.fragment.LocalMusic
import com.cyritia.cust.gardenlight.fragment.MeshFragment
import com.cyritia.cust.gardenlight.fragment.Settings
import com.cyritia.cust.gardenlight.manager.BleDeviceManager
import com.cyritia.cust.gardenlight.manager.MusicManager
import com.cyritia.cust.gardenlight.utils.UiUtils
import com.cyritia.cust.gardenlight.view.CustomViewPager

class BallControl : BaseActivity(), BleDeviceManager.OnSwitch, OnPlayChangeListener {
    /**
     * Position of this light in manager.devices. It is read from the intent, passed to every page
     * fragment and to switchOnOff, and compared in onSwitch.
     */
    private var index: Int = 0
    /**
     * Assigned late in onCreate. selectTab indexes into it, so selectTab must not run before the
     * assignment.
     */
    private lateinit var tabs: Array<Tab>
    private val manager = BleDeviceManager.inst
    /**
     * Set only when the index is valid. The manager listeners that write to these switches are
     * also registered only in that branch.
     */
    private lateinit var switchLight: Switch
    private lateinit var switchMusic: Switch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ball_control)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        val drawer: DrawerLayout = findViewById(R.id.drawer)
        val tvTitle: TextView = findViewById(R.id.tv_title)

        index = intent.getIntExtra("index", 0)

        // An index past the end of the list shows a dialog, and both OK and any other dismissal
        // finish the activity. Example: with two devices, index 2 takes this path and builds no
        // controls.
        when {
            index >= manager.devices.size -> {

                val dialog = AlertDialog.Builder(this)
                    .setMessage(getString(R.string.device_list_empty))
                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                        finish()
                    }
                    .create()
                dialog.setOnDismissListener {
                    finish()
                }
                dialog.show()
            }
        }
        // An empty list finishes at once, even though the dialog above was also shown for it. Only
        // a valid index goes on to build the screen.
        if (manager.devices.size <= 0) {
            finish()
        } else if (index < manager.devices.size) {
            // The cast throws ClassCastException if the entry at this index is not a BallLight.
            val ballLight = manager.devices[index] as BallLight


            tvTitle.text = ballLight.name
            val vpContent = findViewById<CustomViewPager>(R.id.vp_content)
            vpContent.adapter = ControlFragAdapter(supportFragmentManager)

            val llLocalMusic: LinearLayout = findViewById(R.id.ll_local_music)
            val ivLocalMusic: ImageView = findViewById(R.id.iv_local_music)
            val tvLocalMusic: TextView = findViewById(R.id.tv_local_music)

            val llSettings: LinearLayout = findViewById(R.id.ll_settings)
            val ivSettings: ImageView = findViewById(R.id.iv_settings)
            val tvSettings: TextView = findViewById(R.id.tv_settings)

            val llSwitch: LinearLayout = findViewById(R.id.ll_switch)
            val ivSwitch: ImageView = findViewById(R.id.iv_switch)
            val tvSwitch: TextView = findViewById(R.id.tv_switch)

            val ivMore: ImageView = findViewById(R.id.iv_more)
            val ivConn: ImageView = findViewById(R.id.iv_conn)
            ivConn.visibility = View.GONE
            // swallow clicks on the menu background
            findViewById<View>(R.id.ll_menu).setOnClickListener { }

            this.switchLight = findViewById(R.id.switch_light)
            switchMusic = findViewById(R.id.switch_music)


            val llUpdate: LinearLayout = findViewById(R.id.ll_update)
            val llQuestion: LinearLayout = findViewById(R.id.ll_question)
            val llInstructions: LinearLayout = findViewById(R.id.ll_instruction)
            val llNew: LinearLayout = findViewById(R.id.ll_new)
            val llFeedback: LinearLayout = findViewById(R.id.ll_feedback)
            val llAbout: LinearLayout = findViewById(R.id.ll_about)
            // One listener serves four drawer rows by matching the clicked view. Any row not
            // matched, here llNew, gets the else address. The drawer closes before UiUtils.jumpTo
            // opens the link.
            val onLinkClick = View.OnClickListener {
                val href = when (it) {
                    llQuestion -> "http://wx.garden.example/question/question"
                    llInstructions -> "http://wx.garden.example/deal/index"
                    llFeedback -> "http://wx.garden.example/ideas/index"
                    else -> "http://wx.garden.example/dipper/NewPro/NewPro_queryNewPro.action"
                }
                drawer.closeDrawer(Gravity.RIGHT)
                UiUtils.jumpTo(href, this)
            }
            llFeedback.setOnClickListener(onLinkClick)
            llNew.setOnClickListener(onLinkClick)
            llInstructions.setOnClickListener(onLinkClick)
            llQuestion.setOnClickListener(onLinkClick)
            manager.addOnSwitch(this)
            MusicManager.addOnPlayChangeListener(this)
            // Initial states are set before the change listener is attached below. This keeps
            // these assignments from sending switchOnOff or starting and pausing music.
            switchLight.isChecked = ballLight.on
            switchMusic.isChecked = MusicManager.isPlaying()

            // The light switch sends the new state for this index to the manager. Any other
            // switch, here only switchMusic, starts or pauses music.
            val onSwitchChange = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
                when (buttonView) {
                    switchLight -> manager.switchOnOff(this@BallControl, index, isChecked)
                    else -> if (isChecked) MusicManager.start() else MusicManager.pause()
                }
            }
            this.switchLight.setOnCheckedChangeListener(onSwitchChange)
            switchMusic.setOnCheckedChangeListener(onSwitchChange)

            llUpdate.setOnClickListener {
                drawer.closeDrawer(Gravity.RIGHT)
                UiUtils.showToast(R.string.already_latest, false)
            }
            llAbout.setOnClickListener {
                drawer.closeDrawer(Gravity.RIGHT)
                startActivity(Intent(this, About::class.java))
            }
            val colorNormal = color(R.color.textColor)
            val colorSelectBlue = color(R.color.blue)
            color(R.color.pink)
            val colorSelectGreen = color(R.color.cyan)

            // Order must match ControlFragAdapter.getItem and the positions in onPageSelected: 0
            // local music, 1 settings, 2 switch.
            tabs = arrayOf(
                Tab(llLocalMusic, ivLocalMusic, tvLocalMusic, colorSelectBlue, colorNormal),
                Tab(llSettings, ivSettings, tvSettings, colorSelectGreen, colorNormal),
                Tab(llSwitch, ivSwitch, tvSwitch, colorSelectBlue, colorNormal)
            )

            for (i in tabs) {
                i.ll.setOnClickListener {
                    // indexOf gives this tab's array position, so clicks use the same numbering as
                    // the pager.
                    selectTab(tabs.indexOf(i), vpContent)
                }
            }

            // Each page change repaints the three row backgrounds and then calls selectTab, which
            // keeps icon and label selection matched to the page.
            vpContent.addOnPageChangeListener(object:OnPageSelected() {
                override fun onPageSelected(position: Int) {
                    when (position) {
                        0 -> {
                            llLocalMusic.setBackgroundResource(R.drawable.shape_bg_sel)
                            llSettings.setBackgroundResource(R.drawable.shape_bg_nor)
                            llSwitch.setBackgroundResource(R.drawable.shape_bg_nor)
                        }
                        1 -> {
                            llSettings.setBackgroundResource(R.drawable.shape_bg_sel)
                            llLocalMusic.setBackgroundResource(R.drawable.shape_bg_nor)
                            llSwitch.setBackgroundResource(R.drawable.shape_bg_nor)
                        }
                        2 -> {
                            llSwitch.setBackgroundResource(R.drawable.shape_bg_sel)
                            llLocalMusic.setBackgroundResource(R.drawable.shape_bg_nor)
                            llSettings.setBackgroundResource(R.drawable.shape_bg_nor)
                        }
                    }

                    // When the change came from selectTab, the pager is already at this position,
                    // so the currentItem guard there ends the round trip.
                    selectTab(position, vpContent)
                }
            })
            // Opens on the settings page. The pager starts at 0, so moving to 1 is reported to
            // onPageSelected, which paints the backgrounds.
            selectTab(1, vpContent)
            ivMore.setOnClickListener {
                if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                    drawer.closeDrawer(Gravity.RIGHT)
                } else {
                    drawer.openDrawer(Gravity.RIGHT)
                }
            }
            vpContent.setScanScroll(false)
        }


    }


    /**
     * One bottom-bar entry: its clickable row, icon and label, plus the colours passed in
     * onCreate.
     */
    inner class Tab(val ll: LinearLayout, private val iv: ImageView, private val tv: TextView, val selectedColor: Int, val normalColor: Int) {
        /**
         * Changes only the selected state of icon and label. Row backgrounds are set in
         * onPageSelected.
         */
        fun select(select: Boolean) {
            tv.isSelected = select
            iv.isSelected = select
        }
    }

    /**
     * Marks only the tab at pos as selected and moves the pager there. pos must be 0..2, since
     * tabs[pos] throws for anything else.
     */
    fun selectTab(pos: Int, vpContent: CustomViewPager) {
        val tab = tabs[pos]
        tabs.forEachIndexed { index, it ->
            it.select(index == pos)
        }

        // Skips the move when already on pos, as happens when onPageSelected calls back in.
        if (vpContent.currentItem != pos) {
            vpContent.currentItem = pos
        }
    }

    /**
     * The manager calls this for every light, and only a change for this activity's index moves
     * the switch. If the new state differs from the switch, the checked-change listener runs and
     * calls switchOnOff with that same state.
     */
    override fun onSwitch(index: Int, on: Boolean) {
        postViewTask {
            // The qualifier is needed because the parameter shadows the field.
            if (index == this@BallControl.index) {
                switchLight.isChecked = on
            }
        }
    }

    /**
     * Only playing is used, and last and now are ignored. As in onSwitch, a differing state fires
     * the listener, which calls MusicManager.start or pause to match.
     */
    override fun onChange(last: Int, now: Int, playing: Boolean) {
        postViewTask {
            switchMusic.isChecked = playing
        }
    }

    /**
     * Unregisters from both managers before the base teardown, so neither calls back into this
     * activity afterwards.
     */
    override fun onDestroy() {
        manager.removeOnSwitch(this)
        MusicManager.removeOnPlayChangeListener(this)
        super.onDestroy()
    }

    /**
     * Builds each page from its position. Every page receives this activity's index under "index"
     * in its arguments.
     */
    inner class ControlFragAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            // Any position other than 0 or 1 gives FunSwitch. getCount keeps positions within
            // 0..2.
            val result: MeshFragment = when (position) {
                0 -> LocalMusic()
                1 -> Settings()
                else -> FunSwitch()
            }
            val arg = Bundle()
            arg.putInt("index", index)
            result.arguments = arg
            return result
        }

        override fun getCount(): Int = 3

    }

    inner class TouchConsumer : View.OnTouchListener {
        /**
         * Returns true for every event, so the touch is consumed.
         */
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return true
        }
    }

    inner class PageChangeLogger : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
            Log.e("页面被选中状态", "" + state)
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // The values are concatenated with no separators. For example, position 1, offset 0.5
            // and 120 pixels log as "10.5120".
            Log.e("页面滑动", "" + position + positionOffset + positionOffsetPixels)
        }

        override fun onPageSelected(position: Int) {
            Log.e("页面被选中", "" + position)
        }
    }

}
