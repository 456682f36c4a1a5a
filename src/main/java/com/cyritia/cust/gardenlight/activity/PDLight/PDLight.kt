/*
 * Runs a screen with three pager pages: two MeshTargets lists set up through bundle arguments,
 * then a Mine page. A header above them holds add, select-all and delete buttons. Tab clicks move
 * the pager, and each page selection re-highlights the tabs, retitles the header, hides the batch
 * buttons and posts BatchDeleteMessage(false, false). Batch-delete mode starts when a
 * BatchDeleteModeMessage arrives over EventBus, which happens only between onStart and onStop. The
 * visibility of ivAdd doubles as the batch-mode flag that back() reads. Connection changes from
 * MeshActivity swap the header icon and state text inside postViewTask.
 */
package com.cyritia.cust.gardenlight.activity.PDLight

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.activity.garden.Create
import com.cyritia.cust.gardenlight.activity.garden.MeshActivity
import com.cyritia.cust.gardenlight.entity.message.BatchDeleteModeMessage
import com.cyritia.cust.gardenlight.entity.message.BatchDeleteMessage
import com.cyritia.cust.gardenlight.entity.message.SelectAllMessage
import com.cyritia.cust.gardenlight.event.OnPageSelected
import com.cyritia.cust.gardenlight.fragment.MeshTargets
import com.cyritia.cust.gardenlight.fragment.Mine
import com.cyritia.cust.gardenlight.view.CustomViewPager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PDLight : MeshActivity() {
    private lateinit var ivConn: ImageView
    private lateinit var ivAdd: ImageView
    private lateinit var tvState: TextView
    private lateinit var tvDelall: ImageView
    private lateinit var tvSelectAll: TextView
    private lateinit var vpContent: CustomViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdlight)
        val ivBack = findViewById<View>(R.id.iv_back) as ImageView
        ivConn = findViewById<View>(R.id.iv_conn) as ImageView
        ivAdd = findViewById<View>(R.id.iv_add) as ImageView
        tvState = findViewById<View>(R.id.tv_state) as TextView
        val tvTitle = findViewById<View>(R.id.tv_title) as TextView
        tvDelall = findViewById<View>(R.id.tv_delall) as ImageView
        tvSelectAll = findViewById<View>(R.id.tv_select_all) as TextView
        vpContent = findViewById<View>(R.id.vp_content) as CustomViewPager
        val llDevice = findViewById<View>(R.id.llDevice) as LinearLayout
        val ivDevice = findViewById<View>(R.id.iv_device) as ImageView
        val tvDevice = findViewById<View>(R.id.tv_device) as TextView
        val llGroup = findViewById<View>(R.id.ll_group) as LinearLayout
        val ivGroup = findViewById<View>(R.id.iv_group) as ImageView
        val tvGroup = findViewById<View>(R.id.tv_group) as TextView
        val llMe = findViewById<View>(R.id.ll_me) as LinearLayout
        val ivMe = findViewById<View>(R.id.iv_me) as ImageView
        val tvMe = findViewById<View>(R.id.tv_me) as TextView
        ivBack.setOnClickListener { back() }

        // Array order must match pager positions 0 to 2, because getCount returns tabs.size and
        // click and selection handlers index into this array.
        val tabs = arrayOf(
            Tab(llDevice, ivDevice, tvDevice, tvTitle),
            Tab(llGroup, ivGroup, tvGroup, tvTitle),
            Tab(llMe, ivMe, tvMe, tvTitle)
        )
        // Each listener captures its own index, so clicking the third tab's layout calls
        // setCurrentItem(2).
        tabs.forEachIndexed{ index, tab->
            run {
                tab.ll.setOnClickListener{
                    vpContent.setCurrentItem(index)
                }
            }
        }
        vpContent.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return when(position) {
                    // Position 0 yields a MeshTargets with type 0 and position 1 one with type 1,
                    // both with dev_type 2. Every other position gets a Mine fragment.
                    0, 1 -> MeshTargets().apply {
                        val bundle = Bundle()
                        bundle.putInt("type", when(position) {
                            0-> 0
                            1-> 1
                            else -> 3
                        })
                        if (position == 0 || position == 1) {
                            bundle.putInt("dev_type", 2)
                        }
                        arguments = bundle
                    }
                    else -> Mine()
                }
            }

            override fun getCount()= tabs.size
        }
        vpContent.setScanScroll(false)
        vpContent.addOnPageChangeListener(object : OnPageSelected() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                vpContent.currentItem = position
            }

            override fun onPageSelected(position: Int) {
                tabs.forEachIndexed{index, tab -> tab.select(index==position)}
                // The add button shows only on the two list pages. Position 2, the Mine page,
                // hides it.
                ivAdd.visibility = if(position > 1) View.GONE else View.VISIBLE
                tvSelectAll.visibility = View.GONE
                tvDelall.visibility = View.GONE
                // Switching pages drops any batch mode the header showed and broadcasts
                // BatchDeleteMessage(false, false) to subscribers.
                EventBus.getDefault().post(BatchDeleteMessage(false, false))
            }
        })


        // Sets the first tab's highlight, title and add button directly, since the listener
        // handles only later selections.
        tabs[0].select(true)
        vpContent.currentItem = 0
        ivAdd.visibility = View.VISIBLE
        ivAdd.setOnClickListener {
            // Page 0 opens AddPDDevice. Page 1 opens Create with CREATE_GROUP and page 2 with
            // CREATE_SCENE, both passing the same dev_type 2 as the list fragments.
            when(vpContent.currentItem) {
                0 -> startActivity(Intent(this, AddPDDevice::class.java))
                1, 2 -> {
                    val intent = Intent(this, Create::class.java)
                    intent.putExtra("type", if (vpContent.currentItem == 1) Create.CREATE_GROUP else Create.CREATE_SCENE)
                    intent.putExtra("dev_type", 2)
                    startActivity(intent)
                }
            }
        }
        tvSelectAll.setOnClickListener {
            // The select-all toggle state is read from the button's own text, and onBatchDeleteMode resets
            // that text whenever batch mode is shown.
            if (tvSelectAll.text == getString(R.string.select_all)) {
                EventBus.getDefault().post(SelectAllMessage(true))
                tvSelectAll.text = getString(R.string.dismiss)
            } else {
                EventBus.getDefault().post(SelectAllMessage(false))
                tvSelectAll.text = getString(R.string.select_all)
            }
        }
        tvDelall.setOnClickListener {
            // Broadcasts BatchDeleteMessage(true, true); the header buttons stay as they are until
            // a BatchDeleteModeMessage or a page change updates them.
            EventBus.getDefault().post(BatchDeleteMessage(true, true))
        }
        // Sizes the top_space view to the status bar height. It replaces its layout params with
        // RelativeLayout.LayoutParams, so its parent is expected to be a RelativeLayout.
        val rlTitle = findViewById<View>(R.id.top_space)
        val height = getStatusBarHeight(this)
        rlTitle.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height)
    }

    /**
     * Groups one tab's clickable layout, icon and label with the shared header title. Only ll is
     * public, for the click wiring.
     */
    inner class Tab(val ll: LinearLayout, private val iv: ImageView, private val tv: TextView, private val tvTitle: TextView) {
        fun select(select: Boolean) {
            iv.isSelected = select
            tv.isSelected = select
            // Only a selected tab writes the title, so deselecting the others never overwrites it.
            if (select)
                tvTitle.text = tv.text
        }
    }

    override fun onStart() {
        super.onStart()
        // Subscribed only between onStart and onStop, so BatchDeleteModeMessage events posted while stopped
        // never reach onBatchDeleteMode.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the register in onStart, so each start and stop cycle registers once.
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBatchDeleteMode(m: BatchDeleteModeMessage) {
        // Showing batch mode resets the select-all label to select_all, so the toggle in
        // tvSelectAll's click handler always starts by selecting all. It also hides the add
        // button, which marks batch mode for back().
        if (m.showBatchDelete) {
            tvSelectAll.visibility = View.VISIBLE
            tvSelectAll.setText(R.string.select_all)
            tvDelall.visibility = View.VISIBLE
            ivAdd.visibility = View.GONE
        } else {
            tvSelectAll.visibility = View.GONE
            tvDelall.visibility = View.GONE
            ivAdd.visibility = View.VISIBLE
        }
    }

    override fun onBackPressed() {
        back()
    }

    private fun back() {
        when(vpContent.currentItem) {
            0, 1 -> {
                // On the list pages a visible add button means batch mode is off, so back
                // finishes. Otherwise the first back press leaves batch mode, restores the buttons
                // and broadcasts BatchDeleteMessage(false, false), and a second press finishes.
                if (ivAdd.visibility == View.VISIBLE) finish() else {
                    tvSelectAll.visibility = View.GONE
                    tvDelall.visibility = View.GONE
                    ivAdd.visibility = View.VISIBLE
                    EventBus.getDefault().post(BatchDeleteMessage(false, false))
                }
            }
            else -> finish()
        }
    }

    override fun onNetStateChange(connected: Boolean) {
        postViewTask(Runnable {
            // When connected, shows groud_bt_icon_sel with the connected text; otherwise shows
            // groud_bt_icon_nor with the connecting text.
            ivConn.setImageResource(if (connected) R.drawable.groud_bt_icon_sel else R.drawable.groud_bt_icon_nor)
            tvState.setText(if (connected) R.string.connected else R.string.connecting)
        })
    }
}
