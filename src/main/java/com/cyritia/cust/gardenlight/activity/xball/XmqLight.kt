/*
 * Hosts a three-page pager (two MeshTargets lists and a Mine page) under a tab row and a shared
 * toolbar for adding, back and batch delete. The activity and the list fragments talk only through
 * EventBus. Page changes and buttons post BatchDeleteMessage and SelectAllMessage, and while
 * started the activity receives BatchDeleteModeMessage to show or hide the batch-delete controls.
 * The add icon's visibility doubles as the batch-delete flag, so back first leaves that mode on
 * the list pages before finishing. Connection changes from the parent class update the status icon
 * and text.
 */
package com.cyritia.cust.gardenlight.activity.xball

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.view.View
import android.view.ViewGroup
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

class XmqLight : MeshActivity() {
	private val handler = Handler(Looper.getMainLooper())
	private lateinit var ivConn: ImageView
	private lateinit var tvState: TextView
	/**
	 * These are assigned in onCreate, so reading them before onCreate runs throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var ivAdd: ImageView
	lateinit var tvSelectAll: TextView
	lateinit var tvDelall: ImageView
	lateinit var vpContent: CustomViewPager

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_xmq)
		val ivBack = findViewById<ImageView>(R.id.iv_back)
		ivConn = findViewById<ImageView>(R.id.iv_conn)
		ivAdd = findViewById<ImageView>(R.id.iv_add)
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
		val llMe = findViewById<LinearLayout>(R.id.ll_me)
		val ivMe = findViewById<ImageView>(R.id.iv_me)
		val tvMe = findViewById<TextView>(R.id.tv_me)

		ivBack.setOnClickListener { back() }

		// Array index equals pager position: 0 device, 1 group, 2 me. getCount returns tabs.size,
		// so the pager has exactly these three pages.
		val tabs = arrayOf(
			Tab(llDevice, ivDevice, tvDevice, tvTitle),
			Tab(llGroup, ivGroup, tvGroup, tvTitle),
			Tab(llMe, ivMe, tvMe, tvTitle)
		)
		// A tab click only moves the pager. Highlighting and the title follow from the page change
		// listener.
		tabs.forEachIndexed { i, item ->
			item.ll.setOnClickListener { vpContent.currentItem = i }
		}
		vpContent.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
			override fun getItem(position: Int): Fragment {
				return when (position) {
					// Positions 0 and 1 each get a new MeshTargets whose "type" equals the
					// position and whose "dev_type" is 1. For example, position 1 gives type=1,
					// dev_type=1.
					0, 1 -> {
						val ft = MeshTargets()
						val bundle = Bundle()
						val pos = when (position) {
							0 -> 0
							1 -> 1
							else -> 3
						}
						bundle.putInt("type", pos)
						when (position) {
							0, 1 -> {
								bundle.putInt("dev_type", 1)
							}
							else -> {
							}
						}
						ft.arguments = bundle
						ft
					}
					else -> {
						Mine()
					}
				}
			}

			override fun getCount(): Int {
				return tabs.size
			}
		}
		vpContent.setScanScroll(false)
		vpContent.addOnPageChangeListener(object : OnPageSelected() {
			// Changing page always drops batch-delete mode and posts BatchDeleteMessage(false, false) so the
			// lists clear their selection too. The add icon is hidden on the last page.
			override fun onPageSelected(position: Int) {
				tabs.forEachIndexed { i, item ->
					item.select(i == position)
				}
				// For example, position 2 (the Mine page) hides the add icon, while 0 and 1 show
				// it.
				ivAdd.visibility = if (position > 1) View.GONE else View.VISIBLE
				tvSelectAll.visibility = View.GONE
				tvDelall.visibility = View.GONE
				EventBus.getDefault().post(BatchDeleteMessage(false, false))
			}

		})
		// The starting tab is highlighted and the add icon shown directly, rather than left to the
		// page change listener.
		tabs[0].select(true)
		vpContent.currentItem = 0
		ivAdd.visibility = View.VISIBLE
		ivAdd.setOnClickListener {
			// Page 0 opens AddXMQDevice. Page 1 opens Create with CREATE_GROUP and page 2 with
			// CREATE_SCENE, both passing dev_type 1.
			when (vpContent.currentItem) {
				0 -> {
					startActivity(Intent(this, AddXMQDevice::class.java))
				}
				1, 2 -> {
					val intent = Intent(this, Create::class.java)
					intent.putExtra(
						"type",
						if (vpContent.currentItem == 1) Create.CREATE_GROUP else Create.CREATE_SCENE
					)
					intent.putExtra("dev_type", 1)
					startActivity(intent)
				}
			}
		}
		// The toggle state is read from the label itself: "select all" posts SelectAllMessage(true) and
		// flips the label to "dismiss", and the reverse posts SelectAllMessage(false).
		tvSelectAll.setOnClickListener {
			if (tvSelectAll.text == getString(R.string.select_all)) {
				EventBus.getDefault().post(SelectAllMessage(true))
				tvSelectAll.text = getString(R.string.dismiss)
			} else {
				EventBus.getDefault().post(SelectAllMessage(false))
				tvSelectAll.text = getString(R.string.select_all)
			}
		}
		tvDelall.setOnClickListener {
			// The toolbar is not changed here. Hiding the batch controls waits for a
			// BatchDeleteModeMessage or a back press.
			EventBus.getDefault().post(BatchDeleteMessage(true, true))
		}

		// Size the top spacer to the status bar height
		val rlTitle = findViewById<View>(R.id.top_space)
		val statusBarHeight = getStatusBarHeight(this)
		// Fresh RelativeLayout params replace the spacer's own, so any rules set on it in XML are
		// dropped and only width and height remain.
		val params = RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			statusBarHeight
		)
		rlTitle.layoutParams = params
	}

	/**
	 * Registered only while started, so BatchDeleteModeMessage events reach this screen only while it is
	 * visible. The unregister in onStop keeps the pair balanced.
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
	 * BatchDeleteModeMessage switches batch-delete mode on or off. The add icon's visibility doubles as the mode
	 * flag that back() reads.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onBatchDeleteMode(m: BatchDeleteModeMessage) {
		if (m.showBatchDelete) {
			tvSelectAll.visibility = View.VISIBLE
			// The label is reset so the text-based toggle in the select-all click handler starts
			// from the "select all" state.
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

	/**
	 * On the list pages, a visible add icon means batch mode is off, so the screen finishes.
	 * Otherwise back only leaves batch mode, doing what a page change does. The Mine page always
	 * finishes.
	 */
	private fun back() {
		when (vpContent.currentItem) {
			0, 1 -> {
				if (ivAdd.visibility == View.VISIBLE) {
					finish()
				} else {
					tvSelectAll.visibility = View.GONE
					tvDelall.visibility = View.GONE
					ivAdd.visibility = View.VISIBLE
					EventBus.getDefault().post(BatchDeleteMessage(false, false))
				}
			}
			else -> {
				finish()
			}
		}
	}

	override fun onNetStateChange(connected: Boolean) {
		// When connected, the selected icon and "connected" text show. Otherwise the normal icon
		// and "connecting" show.
		postViewTask(Runnable {
			ivConn.setImageResource(
				if (connected) R.drawable.groud_bt_icon_sel else R.drawable.groud_bt_icon_nor
			)
			tvState.setText(if (connected) R.string.connected else R.string.connecting)
		})
	}

	/**
	 * Bundles one tab's container, icon and label with the shared title. select sets the selected
	 * state of the icon and label, and when true copies the label into the title, so the title
	 * shows the last selected tab.
	 */
	inner class Tab(
		val ll: LinearLayout,
		private val iv: ImageView,
		private val tv: TextView,
		private val tvTitle: TextView
	) {
		fun select(select: Boolean) {
			iv.isSelected = select
			tv.isSelected = select
			if (select) {
				tvTitle.text = tv.text
			}
		}
	}
}
