/*
 * Runs the main garden screen as a four-page pager with a custom tab bar, a title, an add button
 * and batch-delete controls. Tab clicks move the pager, and each page change re-highlights the
 * tabs, updates the title and cancels batch delete. Pages and the activity talk through EventBus:
 * the activity posts BatchDeleteMessage and SelectAllMessage, and reacts to BatchDeleteModeMessage
 * while it is started. The visibility of the add button also marks whether batch-delete mode is
 * on, and back() depends on that.
 */
package com.cyritia.cust.gardenlight.activity.garden

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.entity.message.BatchDeleteModeMessage
import com.cyritia.cust.gardenlight.entity.message.BatchDeleteMessage
import com.cyritia.cust.gardenlight.entity.message.SelectAllMessage
import com.cyritia.cust.gardenlight.event.OnPageSelected
import com.cyritia.cust.gardenlight.fragment.LocalMusic
import com.cyritia.cust.gardenlight.fragment.MeshTargets
import com.cyritia.cust.gardenlight.fragment.Mine
import com.cyritia.cust.gardenlight.view.CustomViewPager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Suppress("DEPRECATION")
class Garden : MeshActivity() {

    private lateinit var vpContent: CustomViewPager
    private lateinit var ivConn: ImageView
    private lateinit var ivAdd: ImageView
    private lateinit var tvState: TextView
    private lateinit var tvSelectAll: TextView
    private lateinit var tvDelall: ImageView
    private var multarget:List<Char>?=null
    private var ll_blank: LinearLayout? = null
    private val handler = Handler(Looper.getMainLooper())
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_garden)
        val ivBack = findViewById<ImageView>(R.id.iv_back)
        ivConn = findViewById(R.id.iv_conn)
        ivAdd = findViewById(R.id.iv_add)
        tvState = findViewById(R.id.tv_state)
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvDelall = findViewById(R.id.tv_delall)
        tvSelectAll = findViewById(R.id.tv_select_all)
        vpContent = findViewById(R.id.vp_content)


        val llDevice = findViewById<LinearLayout>(R.id.llDevice)
        val ivDevice = findViewById<ImageView>(R.id.iv_device)
        val tvDevice = findViewById<TextView>(R.id.tv_device)

        val llGroup = findViewById<LinearLayout>(R.id.ll_group)
        val ivGroup = findViewById<ImageView>(R.id.iv_group)
        val tvGroup = findViewById<TextView>(R.id.tv_group)

        val llMusic = findViewById<LinearLayout>(R.id.ll_music)
        val ivMusic = findViewById<ImageView>(R.id.iv_music)
        val tvMusic = findViewById<TextView>(R.id.tv_music)

        val llMe = findViewById<LinearLayout>(R.id.ll_me)
        val ivMe = findViewById<ImageView>(R.id.iv_me)
        val tvMe = findViewById<TextView>(R.id.tv_me)

        ivBack.setOnClickListener { back() }

        // The order of this array is the pager order, so tab i shows page i. All four tabs share
        // tvTitle, so the selected tab's label becomes the screen title.
        val tabs = arrayOf(
                Tab(llDevice, ivDevice, tvDevice, tvTitle),
                Tab(llGroup, ivGroup, tvGroup, tvTitle),
                Tab(llMusic, ivMusic, tvMusic, tvTitle),
                Tab(llMe, ivMe, tvMe, tvTitle)
        )

        // Each click listener captures its own index, so tapping the third tab sets page 2.
        tabs.forEachIndexed { index, tab ->
            tab.ll.setOnClickListener {
                vpContent.currentItem = index
            }
        }

        vpContent.adapter =
                object : FragmentPagerAdapter(supportFragmentManager) {
                    override fun getItem(position: Int): Fragment {
                        return when (position) {
                            // Pages 0 and 1 are both MeshTargets. They differ only in the "type"
                            // argument, which equals the position, and both get a "dev_type" of 0.
                            0, 1 -> {
                                val ft = MeshTargets()
                                val args = Bundle()
                                args.putInt(
                                    "type",
                                    when (position) {
                                        0 -> 0
                                        1 -> 1
                                        else -> 3
                                    }
                                )
                            if (position==0||position==1) args.putInt("dev_type",0)
                                ft.arguments = args
                                ft
                            }
                            // getCount returns tabs.size, which is 4, so position 3 is the only
                            // one that reaches Mine.
                            2 -> LocalMusic()
                            else -> Mine()
                        }
                    }

                    override fun getCount(): Int {
                        return tabs.size
                    }
                }

        vpContent.setScanScroll(false)
        // This runs on every page change and resets the header to that page's default state.
        vpContent.addOnPageChangeListener(object : OnPageSelected() {
            override fun onPageSelected(position: Int) {
                tabs.forEachIndexed { index, tab ->
                    tab.select(index == position)
                }
                // The add button shows only on pages 0 and 1. For example, position 2 or 3 hides
                // it.
                ivAdd.visibility = if (position > 1) View.GONE else View.VISIBLE
                tvSelectAll.visibility = View.GONE
                tvDelall.visibility = View.GONE
                // Leaving a page cancels batch delete. The controls are hidden here directly, not
                // through onBatchDeleteMode.
                EventBus.getDefault().post(BatchDeleteMessage(false, false))
            }
        })

        // The first tab's highlight, title and add button are set directly, matching what
        // onPageSelected does for page 0.
        tabs[0].select(true)
        vpContent.currentItem = 0
        ivAdd.visibility = View.VISIBLE
        ivAdd.setOnClickListener {
            // The action depends on the current page. Page 0 opens AddDevice, page 1 opens Create
            // for a group, and page 2 opens Create for a scene. Page 3 does nothing.
            when (vpContent.currentItem) {
                0 -> {
                    startActivity(Intent(this, AddDevice::class.java))
                }
                1, 2 -> {
                    val intent = Intent(this, Create::class.java)
                    intent.putExtra(
                            "type",
                            if (vpContent.currentItem == 1) Create.CREATE_GROUP else Create.CREATE_SCENE
                    )
                    intent.putExtra(
                        "dev_type", 0)
                    startActivity(intent)
                }
            }
        }

        tvSelectAll.setOnClickListener {
            // The state is read from the label's text. The first tap posts SelectAllMessage(true)
            // and changes the label to dismiss. The next tap posts false and restores the label.
            // onBatchDeleteMode resets the label whenever the mode turns on.
            if (tvSelectAll.text == getString(R.string.select_all)){
                EventBus.getDefault().post(SelectAllMessage(true))
                tvSelectAll.text=getString(R.string.dismiss)
            }else {
                EventBus.getDefault().post(SelectAllMessage(false))
                tvSelectAll.text=getString(R.string.select_all)
            }
        }

        tvDelall.setOnClickListener {
            // Only a BatchDeleteMessage(true, true) is posted here. The deletion itself is left to
            // subscribers.
            EventBus.getDefault().post(BatchDeleteMessage(true, true))
        }
    }
    /**
     * Registered only between onStart and onStop, so BatchDeleteModeMessage is handled only while the activity
     * is visible.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
    /**
     * BatchDeleteModeMessage turns batch-delete mode on or off. The label is reset so the first tap always
     * selects all, and the add button is hidden while the mode is on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBatchDeleteMode(m: BatchDeleteModeMessage){
        if (m.showBatchDelete){
            tvSelectAll.visibility = View.VISIBLE
            tvSelectAll.setText(R.string.select_all)
            tvDelall.visibility=View.VISIBLE
            ivAdd.visibility=View.GONE
        }else{
            tvSelectAll.visibility = View.GONE
            tvDelall.visibility =View.GONE
            ivAdd.visibility=View.VISIBLE

        }


    }

    /**
     * The system back key goes through back(), so it can leave batch-delete mode before closing
     * the activity.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        back()
    }

    /**
     * On pages 0 and 1, a hidden add button means batch-delete mode is on. In that case back
     * restores the controls and posts BatchDeleteMessage(false, false), the same reset
     * onPageSelected performs. Otherwise, and on every other page, it finishes the activity.
     */
    private fun back() {
        when (vpContent.currentItem) {
            0, 1 -> {
                if (ivAdd.visibility==View.VISIBLE){
                    finish()
                }else{
                    tvSelectAll.visibility=View.GONE
                    tvDelall.visibility=View.GONE
                    ivAdd.visibility= View.VISIBLE
                    EventBus.getDefault().post(BatchDeleteMessage(false, false))
                }

            }
            else -> finish()
        }
    }

    /**
     * Updates the connection icon and label. When not connected, the label shows "connecting"
     * rather than a disconnected state. The view changes are wrapped in a Runnable handed to
     * postViewTask.
     */
    override fun onNetStateChange(connected: Boolean) {
        postViewTask(object : Runnable{
            override fun run() {
                ivConn.setImageResource(if (connected) R.drawable.groud_bt_icon_sel else R.drawable.groud_bt_icon_nor)
                tvState.setText(if (connected) R.string.connected else R.string.connecting)
            }
        })

    }

    /**
     * Groups one tab's container, icon and label. Only ll is public, because the activity attaches
     * the click listener to it.
     */
    inner class Tab(val ll: LinearLayout, private val iv: ImageView, private val tv: TextView, private val tvTitle: TextView) {
        /**
         * Sets the icon and label to the same selected state. Only selecting a tab writes the
         * title; deselecting leaves it unchanged.
         */
        fun select(select: Boolean) {
            iv.isSelected = select
            tv.isSelected = select
            if (select) {
                tvTitle.text = tv.text
            }
        }
    }
}
