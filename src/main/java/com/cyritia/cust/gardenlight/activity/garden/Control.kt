/*
 * Controls one garden light device or group from a screen of mode tabs, two level sliders with
 * on/off switches, colour tiles, and power, light-sensor and timer tiles. All state lives in two
 * byte arrays, order1_3 and order4_8, which initStatus loads from the launching intent. Each
 * control edits one byte in place and then calls perform. perform copies both arrays and sends
 * them on a worker thread through a Target built for the stored uniId. switchMode repaints the
 * mode-dependent views from the bytes, and saveData stores the arrays through OrderDao when the
 * activity pauses.
 */
package com.cyritia.cust.gardenlight.activity.garden

import android.content.Intent
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.PersistableBundle
import android.support.v4.widget.DrawerLayout
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Space
import android.widget.Switch
import android.widget.TextView

import com.oe.luckysdk.framework.Manager
import com.oe.luckysdk.framework.UniId
import com.oe.luckysdk.utils.Hex
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.constant.Global
import com.cyritia.cust.gardenlight.db.OrderDao
import com.cyritia.cust.gardenlight.entity.Target
import com.cyritia.cust.gardenlight.event.Bus
import com.cyritia.cust.gardenlight.utils.UiUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class Control : MeshActivity() {
    /**
     * Mode codes stored in order4_8[1]. switchMode maps manual to tab 0 and auto to tab 1; any
     * other byte selects tab 2 and the sound layout.
     */
    private val manual: Byte = 3
    private val auto: Byte = 1
    private val sound: Byte = 2
    /**
     * initStatus replaces this with the "uniId" extra when that extra is present and not empty.
     * perform and saveData act only if Manager returns a device or group for it.
     */
    private var uniId = UniId(0, 0)

    //order4_8[5] 定时关
    private val colors = arrayOf(1, 2, 3, 4, 5, 6, 7)
    /**
     * Byte 1 holds the mode, byte 2 the flash level for manual and auto, byte 4 the same level in
     * sound mode, byte 3 the rotation level and byte 5 the timer hours. Levels are seekbar
     * progress plus one, so 1..10, and 0 means switched off.
     */
    var order4_8 = byteArrayOf(5, 1, 0, 5, 5, 0) //order4_8[1] 模式
    /**
     * Byte 3 is the chosen colour as a 1-based index into rlColors. The default 4 selects the
     * fourth tile, rlRedGreen.
     */
    var order1_3 = byteArrayOf(3, 1, 0, 4)  //order1_3[1] 总开关 order1_3[2]光敏
    /**
     * Kept when the intent has no "type" extra. initStatus hides four colour tiles and three
     * spacers only when the value equals 0x7802.
     */
    private var type: Int = 0x7802
    /**
     * Read from the intent and only logged in this class.
     */
    private var targetType: Int = 0
    private val dao = OrderDao()
    // True while switchMode sets the switches from the new mode's bytes, so the switch listener
    // does not overwrite a byte with the old mode's seekbar level.
    private var showing = false

    /**
     * Views are bound before initStatus runs, because initStatus reads and wires every lateinit
     * view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avtivity_control)
        findViews()
        initStatus()
    }

    /**
     * Registers getMsg before the superclass start. onStop unregisters it, so Boolean events reach
     * this screen only between start and stop.
     */
    override fun onStart() {
        EventBus.getDefault().register(this)
        super.onStart()
    }

    /**
     * Queues a save of the current bytes each time the screen is paused.
     */
    override fun onPause() {
        super.onPause()
        saveData()
    }

    override fun onSaveInstanceState(outState: Bundle?, outPersistentState: PersistableBundle?) {
        super.onSaveInstanceState(outState, outPersistentState)
        saveData()
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * On a worker thread, looks up the device for uniId first and falls back to the group; when
     * neither exists nothing is stored. Otherwise the Target carrying both arrays is pushed to a
     * new OrderDao.
     */
    fun saveData() {
        UiUtils.runOnSubThread {
            val device = Manager.inst().getDevice(uniId)
            val group = Manager.inst().getGroup(uniId)
            if (device != null || group != null) {
                val target = if (device != null) {
                    Target(device)
                } else {
                    Target(group)
                }
                target.order1_3 = order1_3
                target.order4_8 = order4_8
                OrderDao().push(target)
            }
        }
    }

    /**
     * Repaints every mode-dependent view from order4_8: the selected tab, both switches with their
     * label and colours, both seekbar positions and which rows are visible. The flash switch and
     * seekbar read byte 4 in sound mode and byte 2 otherwise, so one pair of widgets serves both
     * levels. Setting progress from code fires onProgressChanged with fromUser false. So once the
     * listeners are attached, this refresh can write the shown level back and call perform while a
     * switch is on.
     */
    private fun switchMode() {
        val mode = order4_8[1]
        tvModes.forEach {
            it.isSelected = false
        }
        tvModes[if (mode == manual) 0 else if (mode == auto) 1 else 2].isSelected = true
        // Only the two isChecked writes are guarded. The progress writes below are not, and the
        // seekbar listener never reads this flag.
        showing = true
        switchFlash.isChecked =
            order4_8[if (order4_8[1] == sound) 4 else 2] != 0.toByte()
        // The label and colours are restyled here because checkListener returns before restyling
        // while showing is true.
        if (!switchFlash.isChecked){
            switchFlash.text = "开启"
            switchFlash.setBackgroundResource(R.drawable.hyd_open_icon)
            switchFlash.setTextColor(resources.getColor(R.color.color_2B2D31))
        }else{
            switchFlash.text = "关闭"
            switchFlash.setBackgroundResource(R.drawable.hyd_close_icon)
            switchFlash.setTextColor(resources.getColor(R.color.colorPrimary))
        }
        switchRotation.isChecked = order4_8[3] != 0.toByte()
        showing = false
        if (!switchRotation.isChecked){
            switchRotation.text = "开启"
            switchRotation.setBackgroundResource(R.drawable.hyd_open_icon)
            switchRotation.setTextColor(resources.getColor(R.color.color_2B2D31))
        }else{
            switchRotation.text = "关闭"
            switchRotation.setBackgroundResource(R.drawable.hyd_close_icon)
            switchRotation.setTextColor(resources.getColor(R.color.colorPrimary))
        }
        // Byte to progress is level minus one, floored at 0. Level 5 shows progress 4, and 0 (off)
        // shows progress 0, the same position as level 1.
        sbFlash.progress =
            (if (order4_8[if (order4_8[1] == sound) 4 else 2] - 1 < 0) 0 else order4_8[if (order4_8[1] == sound) 4 else 2] - 1)
        Log.i(tag(), "progress: ${(order4_8[3] - 1)}, ${order4_8[3]}")
        sbRotation.progress = if (order4_8[3] - 1 < 0) 0 else order4_8[3] - 1
        // Any mode byte other than manual or auto takes the sound layout, matching the tab chosen
        // above.
        if (mode == manual || mode == auto) {  //手动模式和自动模式
            llColors.visibility = if (mode == manual) View.VISIBLE else View.GONE
            tvColorAuto.visibility = if (mode != manual) View.VISIBLE else View.GONE
            tvFlash.setText(R.string.flash)
            llRotation.visibility = View.VISIBLE
        } else {  //声控模式
            tvFlash.setText(R.string.sensitivity)
            llRotation.visibility = View.GONE
            llColors.visibility = View.GONE
            tvColorAuto.visibility = View.VISIBLE
        }
    }

    /**
     * Loads the intent extras over the defaults, paints the mode views through switchMode, then
     * attaches every listener. Each listener edits one byte of order1_3 or order4_8 and calls
     * perform. The seekbar and switch listeners are attached after switchMode's first run, so the
     * initial paint sends nothing.
     */
    private fun initStatus() {
        intent.getStringExtra("uniId")?.takeIf { it.isNotEmpty() }?.let {
            uniId = UniId(it)
        }
        intent.getStringExtra("name")?.takeIf { it.isNotEmpty() }?.let {
            tvTitle.text = it
        }
        // The extra arrays are used as given, so their lengths must cover the indices read later:
        // at least 4 for order1_3 and 6 for order4_8.
        intent.getByteArrayExtra("order1_3")?.let {
            order1_3 = it
            Log.i(tag(), "order1_3: ${Hex.encodeHexStr(order1_3)}")
        }
        intent.getByteArrayExtra("order4_8")?.let {
            order4_8 = it
            Log.i(tag(), "order4_8: ${Hex.encodeHexStr(order4_8)}")
        }
        // Absent int extras keep the field defaults.
        type = intent.getIntExtra("type", type)
        targetType = intent.getIntExtra("targetType", targetType)
        Log.e("target", "---------------------" + type+"-----------"+targetType)
        Log.i(tag(), intent.toString())

        switchMode()
        ivBack.setOnClickListener {
            finish()
        }
        val onClick = View.OnClickListener {
            // Tab position maps to the mode code: 0 to manual (3), 1 to auto (1), anything else to
            // sound (2).
            order4_8[1] = when (tvModes.indexOf(it)) {
                0 -> manual
                1 -> auto
                else -> sound
            }
            // Sent before switchMode refreshes the views. That refresh can fire the seekbar
            // listeners, which may send again with the new mode's values.
            perform()
            switchMode()
        }
        tvModes.forEach {
            it.setOnClickListener(onClick)
        }
        val listener = View.OnClickListener { v ->
            ivSelects.forEachIndexed { i, imageView ->
                imageView.visibility = if (rlColors[i] == v) View.VISIBLE else View.GONE
            }
        }
        rlColors.forEach {
            it.setOnClickListener(listener)
        }
        // Plus and minus change progress from code, so onProgressChanged sees fromUser false and
        // sends the new level at once. SeekBar keeps progress within 0..max, so presses past
        // either end leave it there.
        tvFlashMinus.setOnClickListener {
            sbFlash.progress = sbFlash.progress - 1
        }
        tvFlashPlus.setOnClickListener {
            sbFlash.progress = sbFlash.progress + 1
        }
        tvRotationMinus.setOnClickListener {
            sbRotation.progress = sbRotation.progress - 1
        }
        tvRotationPlus.setOnClickListener {
            sbRotation.progress = sbRotation.progress + 1
        }
        // Range 0..9 maps to levels 1..10 in order4_8.
        sbFlash.max = 9
        sbRotation.max = 9
        // One listener serves both seekbars, told apart by the seekBar argument; anything other
        // than sbFlash is treated as sbRotation. A level is written and sent only while the
        // matching switch is on, so moving the slider of a switched-off row keeps its byte at 0.
        val onSeekListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (seekBar == sbFlash) {
                    if (switchFlash.isChecked) {
                        // Example: progress 6 on the flash bar in auto mode writes 7 to byte 2; in
                        // sound mode the same drag writes byte 4.
                        order4_8[if (order4_8[1] == sound) 4 else 2] =
                            (sbFlash.progress + 1).toByte()
                        perform()
                    }
                } else {
                    if (switchRotation.isChecked) {
                        order4_8[3] = (sbRotation.progress + 1).toByte()
                        perform()
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                // User drags send only once, on release. Changes made from code (the plus and
                // minus buttons, switchMode) call the release handler at once.
                if (!fromUser) onStopTrackingTouch(seekBar)
            }
        }
        sbFlash.setOnSeekBarChangeListener(onSeekListener)
        sbRotation.setOnSeekBarChangeListener(onSeekListener)
        // Restyles the toggled switch, writes its byte as 0 when off or progress plus one when on,
        // then sends. Writes made by switchMode are skipped through showing.
        val checkListener = object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (showing) return
                if (buttonView == switchFlash) {
                    if (!switchFlash.isChecked){
                        switchFlash.text = "开启"
                        switchFlash.setBackgroundResource(R.drawable.hyd_open_icon)
                        switchFlash.setTextColor(resources.getColor(R.color.color_2B2D31))
                    }else{
                        switchFlash.text = "关闭"
                        switchFlash.setBackgroundResource(R.drawable.hyd_close_icon)
                        switchFlash.setTextColor(resources.getColor(R.color.colorPrimary))
                    }
                    order4_8[if (order4_8[1] == sound) 4 else 2] =
                        if (!isChecked) 0.toByte() else (sbFlash.progress + 1).toByte()
                } else if (buttonView == switchRotation) {

                    if (!switchRotation.isChecked){
                        switchRotation.text = "开启"
                        switchRotation.setBackgroundResource(R.drawable.hyd_open_icon)
                        switchRotation.setTextColor(resources.getColor(R.color.color_2B2D31))
                    }else{
                        switchRotation.text = "关闭"
                        switchRotation.setBackgroundResource(R.drawable.hyd_close_icon)
                        switchRotation.setTextColor(resources.getColor(R.color.colorPrimary))
                    }
                    // Turning rotation on with the bar at 3 writes 4, and turning it off writes 0.
                    // The bar keeps its position for the next time the switch is turned on.
                    order4_8[3] = if (isChecked) (sbRotation.progress + 1).toByte() else 0
                }
                // Reached for either switch, including checked-state changes set from code
                // outside switchMode.
                perform()
            }

        }
        switchFlash.setOnCheckedChangeListener(checkListener)
        switchRotation.setOnCheckedChangeListener(checkListener)
        // rlColors is ordered red, green, blue, red-green, red-blue, blue-green, red-green-blue.
        // Tapping rlRedBlue (index 4) therefore stores 5, and only that tile's tick stays visible.
        val onSelect = View.OnClickListener { v ->
            ivSelects.forEachIndexed { i, imageView ->
                imageView.visibility = if (v == rlColors[i]) View.VISIBLE else View.GONE
            }
            order1_3[3] = (rlColors.indexOf(v) + 1).toByte()
            perform()
        }
        // The initial tick follows order1_3[3] minus one, so a byte of 0 or above 7 ticks no tile.
        rlColors.forEachIndexed { i, relativeLayout ->
            relativeLayout.setOnClickListener(onSelect)
            ivSelects[i].visibility =
                if (i == order1_3[3] - 1) View.VISIBLE else View.GONE
        }
        // With this type only tiles 0, 1 and 3 (red, green and red-green) stay visible.
        if (type == 0x7802) {
            rlColors[2].visibility = View.GONE
            rlColors[4].visibility = View.GONE
            rlColors[5].visibility = View.GONE
            rlColors[6].visibility = View.GONE
            spaceThree.visibility = View.GONE
            spaceFive.visibility = View.GONE
            spaceFour.visibility = View.GONE
        }
        // The sensor and power tiles are painted from their bytes only here, once. After that,
        // their click listeners flip the views and bytes together.
        ivPhotoSensitive.isSelected = order1_3[2] == 1.toByte()
        if (ivPhotoSensitive.isSelected) {
            llPhotoSensitive.setBackgroundResource(R.drawable.shape_bg_sel)
        } else {
            llPhotoSensitive.setBackgroundResource(R.drawable.shape_bg_nor)
        }
        tvSensitiveStatus.isSelected = ivPhotoSensitive.isSelected
        initTimerStatus()
        ivPower.isSelected = order1_3[1] == 1.toByte()
        if (ivPower.isSelected) {
            llPower.setBackgroundResource(R.drawable.shape_bg_sel)
        } else {
            llPower.setBackgroundResource(R.drawable.shape_bg_nor)
        }
        tvPowerStatus.isSelected = ivPower.isSelected

        // Toggles byte 2 between 0 and 1 based on the tile's selected state, not the byte. The
        // view and order1_3[2] must therefore start in step, as set above.
        llPhotoSensitive.setOnClickListener {
            if (ivPhotoSensitive.isSelected) {
                order1_3[2] = 0
                llPhotoSensitive.setBackgroundResource(R.drawable.shape_bg_nor)
            } else {
                order1_3[2] = 1
                llPhotoSensitive.setBackgroundResource(R.drawable.shape_bg_sel)
            }
            ivPhotoSensitive.isSelected = !ivPhotoSensitive.isSelected
            tvSensitiveStatus.isSelected = ivPhotoSensitive.isSelected
            perform()
        }

        // UiUtils.showBottomDialog hands this lambda the dialog and its window, which is used to
        // find the rows.
        llTimer.setOnClickListener {
            UiUtils.showBottomDialog(this, R.layout.dialog_timer) { dialog, window ->
                val tvNone = window.findViewById<TextView>(R.id.tv_none)
                val ll8h = window.findViewById<LinearLayout>(R.id.ll_8h)
                val ll6h = window.findViewById<LinearLayout>(R.id.ll_6h)
                val ll4h = window.findViewById<LinearLayout>(R.id.ll_4h)
                val ll2h = window.findViewById<LinearLayout>(R.id.ll_2h)
                val ll1h = window.findViewById<LinearLayout>(R.id.ll_1h)
                val tvCancel = window.findViewById<TextView>(R.id.tv_cancel)

                // Rows are matched by position, and views and orders line up for the first six.
                // The 4h row (index 3) stores 4 in byte 5, and the none row stores 0. tvCancel is
                // at index 6, past the end of orders, so it only dismisses.
                val views = arrayOf<View>(tvNone, ll1h, ll2h, ll4h, ll6h, ll8h, tvCancel)
                val orders = byteArrayOf(0, 1, 2, 4, 6, 8)
                val lsnr =
                    View.OnClickListener {
                        dialog.dismiss()
                        val index = views.indexOf(it)
                        if (index < orders.size) {
                            order4_8[5] = orders[index]
                            perform()
                            // Repaints the timer tile from the new byte after sending.
                            initTimerStatus()
                        }
                    }
                views.forEach {
                    it.setOnClickListener(lsnr)
                }
            }

        }
        // Sets byte 1 from the tile's selected state: selected writes 0 and unselected writes 1.
        // The tile is then inverted to match and the command is sent.
        llPower.setOnClickListener {
            order1_3[1] = if (ivPower.isSelected) 0 else 1
            if (ivPower.isSelected) {
                ivPower.setImageResource(R.drawable.hyd_kg_icon)
                llPower.setBackgroundResource(R.drawable.shape_bg_nor)
            } else {
                ivPower.setImageResource(R.drawable.hyd_kg_icon)
                llPower.setBackgroundResource(R.drawable.shape_bg_sel)
            }
            ivPower.isSelected = !ivPower.isSelected
            tvPowerStatus.isSelected = ivPower.isSelected
            perform()
        }
    }

    /**
     * Paints the timer tile from order4_8[5]. A 0 hides the label and uses the plain background.
     * 1, 2, 4 and 6 pick their hour strings, and any other nonzero byte shows the 8-hour string.
     * Visibility is first set to INVISIBLE or VISIBLE, and the branch below then turns INVISIBLE
     * into GONE.
     */
    internal fun initTimerStatus() {
        tvTimer.visibility =
            if (order4_8[5] == 0.toByte()) TextView.INVISIBLE else TextView.VISIBLE
        tvTimer.text = if (order4_8[5] == 0.toByte()) "" else when (order4_8[5]) {
            1.toByte() -> getString(R.string.h1)
            2.toByte() -> getString(R.string.h2)
            4.toByte() -> getString(R.string.h4)
            6.toByte() -> getString(R.string.h6)
            else -> getString(R.string.h8)
        }
        ivTimer.isSelected = order4_8[5] != 0.toByte()
        if (tvTimer.visibility == View.VISIBLE) {
            tvTimer.visibility = View.VISIBLE
            llTimer.setBackgroundResource(R.drawable.shape_bg_sel)
        } else {
            tvTimer.visibility = View.GONE
            llTimer.setBackgroundColor(resources.getColor(R.color.color_f7f7f7))
        }
    }

    /**
     * Receives Boolean events from the default EventBus on the main thread. true hides the timer
     * label and false shows it, without touching order4_8[5] or the label text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getMsg(bool: Boolean) {
        if (bool) {
            tvTimer.visibility = View.GONE
        } else {
            tvTimer.visibility = View.VISIBLE
        }
    }

    private lateinit var ivConn: ImageView
    private lateinit var tvState: TextView
    private lateinit var ivBack: ImageView
    private lateinit var ivMore: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvFlash: TextView
    private lateinit var switchFlash: Switch
    private lateinit var tvFlashPlus: TextView
    private lateinit var sbFlash: SeekBar
    private lateinit var tvFlashMinus: TextView
    private lateinit var llRotation: LinearLayout
    private lateinit var switchRotation: Switch
    private lateinit var tvRotationPlus: TextView
    private lateinit var sbRotation: SeekBar
    private lateinit var tvRotationMinus: TextView
    private lateinit var llColors: LinearLayout
    private lateinit var rlRed: RelativeLayout
    private lateinit var ivSelectRed: ImageView
    private lateinit var rlGreen: RelativeLayout
    private lateinit var ivSelectGreen: ImageView
    private lateinit var rlBlue: RelativeLayout
    private lateinit var ivSelectBlue: ImageView
    private lateinit var rlRedGreen: RelativeLayout
    private lateinit var ivSelectRedGreen: ImageView
    private lateinit var rlBlueGreen: RelativeLayout
    private lateinit var ivSelectBlueGreen: ImageView
    private lateinit var rlRedBlue: RelativeLayout
    private lateinit var ivSelectRedBlue: ImageView
    private lateinit var rlRedGreenBlue: RelativeLayout
    private lateinit var ivSelectRedGreenBlue: ImageView
    private lateinit var tvColorAuto: TextView
    private lateinit var tvManual: TextView
    private lateinit var tvAuto: TextView
    private lateinit var tvSound: TextView
    private lateinit var llPhotoSensitive: LinearLayout
    private lateinit var ivPhotoSensitive: ImageView
    private lateinit var llTimer: LinearLayout
    private lateinit var tvTimer: TextView
    private lateinit var ivTimer: ImageView
    private lateinit var llPower: LinearLayout
    private lateinit var tvPower: TextView
    private lateinit var ivPower: ImageView
    private lateinit var spaceOne: Space
    private lateinit var spaceTwo: Space
    private lateinit var spaceThree: Space
    private lateinit var spaceFour: Space
    private lateinit var spaceFive: Space
    private lateinit var tvSensitiveStatus: TextView
    private lateinit var tvPowerStatus: TextView
    private lateinit var tvTimerStatus: TextView
    /**
     * The index order, manual then auto then sound, is what the mode listener and switchMode rely
     * on.
     */
    private lateinit var tvModes: Array<TextView>
    /**
     * rlColors[i] and ivSelects[i] are the same tile, and position i plus one is the colour byte.
     */
    private lateinit var rlColors: Array<RelativeLayout>
    private lateinit var ivSelects: Array<ImageView>

    /**
     * Binds every lateinit view and builds the three index arrays, then wires the side drawer. The
     * More button toggles the drawer on the right edge, and each menu row closes it before opening
     * its page or screen. This must run before initStatus or switchMode.
     */
    private fun findViews() {
        ivConn = findViewById(R.id.iv_conn)
        tvState = findViewById(R.id.tv_state)
        ivBack = findViewById(R.id.iv_back)
        ivMore = findViewById(R.id.iv_more)
        ivMore.visibility = View.VISIBLE
        tvTitle = findViewById(R.id.tv_title)
        tvFlash = findViewById(R.id.tv_flash)
        switchFlash = findViewById(R.id.switch_flash)
        tvFlashPlus = findViewById(R.id.tv_flash_plus)
        sbFlash = findViewById(R.id.sb_flash)
        val layerDrawable = sbFlash.progressDrawable as LayerDrawable
        tvFlashMinus = findViewById(R.id.tv_flash_minus)
        llRotation = findViewById(R.id.ll_rotation)
        switchRotation = findViewById(R.id.switch_rotation)
        tvRotationPlus = findViewById(R.id.tv_rotation_plus)
        sbRotation = findViewById(R.id.sb_rotation)
        val layerDrawable1 = sbRotation.progressDrawable as LayerDrawable
        tvRotationMinus = findViewById(R.id.tv_rotation_minus)
        llColors = findViewById(R.id.ll_colors)
        rlRed = findViewById(R.id.rl_red)
        ivSelectRed = findViewById(R.id.iv_select_red)
        rlGreen = findViewById(R.id.rl_green)
        ivSelectGreen = findViewById(R.id.iv_select_green)
        rlBlue = findViewById(R.id.rl_blue)
        ivSelectBlue = findViewById(R.id.iv_select_blue)
        rlRedGreen = findViewById(R.id.rl_red_green)
        ivSelectRedGreen = findViewById(R.id.iv_select_red_green)
        rlBlueGreen = findViewById(R.id.rl_blue_green)
        ivSelectBlueGreen = findViewById(R.id.iv_select_blue_green)
        rlRedBlue = findViewById(R.id.rl_red_blue)
        ivSelectRedBlue = findViewById(R.id.iv_select_red_blue)
        rlRedGreenBlue = findViewById(R.id.rl_red_green_blue)
        ivSelectRedGreenBlue = findViewById(R.id.iv_select_red_green_blue)
        tvColorAuto = findViewById(R.id.tv_color_auto)
        tvManual = findViewById(R.id.tv_manual)
        tvAuto = findViewById(R.id.tv_auto)
        tvSound = findViewById(R.id.tv_sound)
        llPhotoSensitive = findViewById(R.id.ll_photo_sensitive)
        ivPhotoSensitive = findViewById(R.id.iv_photo_sensitive)
        llTimer = findViewById(R.id.ll_timer)
        tvTimer = findViewById(R.id.tv_timer)
        ivTimer = findViewById(R.id.iv_timer)
        llPower = findViewById(R.id.ll_power)
        tvPower = findViewById(R.id.tv_power)
        ivPower = findViewById(R.id.iv_power)
        spaceOne = findViewById(R.id.space_one)
        spaceTwo = findViewById(R.id.space_two)
        spaceThree = findViewById(R.id.space_three)
        spaceFour = findViewById(R.id.space_four)
        spaceFive = findViewById(R.id.space_five)
        tvSensitiveStatus = findViewById(R.id.tv_sensitive_status)
        tvPowerStatus = findViewById(R.id.tv_power_status)
        tvTimerStatus = findViewById(R.id.tv_timer_status)
        // The order of these arrays must match the index rules used by the listeners in
        // initStatus.
        tvModes = arrayOf(tvManual, tvAuto, tvSound)
        rlColors = arrayOf(
            rlRed,
            rlGreen,
            rlBlue,
            rlRedGreen,
            rlRedBlue,
            rlBlueGreen,
            rlRedGreenBlue
        )
        ivSelects = arrayOf(
            ivSelectRed,
            ivSelectGreen,
            ivSelectBlue,
            ivSelectRedGreen,
            ivSelectRedBlue,
            ivSelectBlueGreen,
            ivSelectRedGreenBlue
        )
        val drawer = findViewById<DrawerLayout>(R.id.drawer)
        // An empty click listener makes the menu panel clickable, so taps on its blank areas stay
        // in the drawer rather than reaching the views beneath it.
        findViewById<View>(R.id.ll_menu).setOnClickListener { }
        val llUpdate = findViewById<LinearLayout>(R.id.ll_update)
        val llQuestion = findViewById<LinearLayout>(R.id.ll_question)
        val llInstructions = findViewById<LinearLayout>(R.id.ll_instruction)
        val llNew = findViewById<LinearLayout>(R.id.ll_new)
        val line4 = findViewById<View>(R.id.line4)
        // The new-products row and its divider are hidden.
        llNew.visibility = View.GONE
        line4.visibility = View.GONE
        val llFeedback = findViewById<LinearLayout>(R.id.ll_feedback)
        val llAbout = findViewById<LinearLayout>(R.id.ll_about)
        // The four web rows share one expression that picks the page by comparing v with each row.
        // A view that matches none of the first three gets the last address.
        llFeedback.setOnClickListener(View.OnClickListener { v ->
            val url =
                if (v === llQuestion) "http://app.vendor.example/question/question" else if (v === llInstructions) "http://app.vendor.example/deal/index" else if (v === llFeedback) "http://app.vendor.example/ideas/index" else "http://app.vendor.example/dipper/NewPro/NewPro_queryNewPro.action"
            drawer.closeDrawer(Gravity.RIGHT)
            UiUtils.jumpTo(url, this)
        })
        llNew.setOnClickListener(View.OnClickListener { v ->
            val url =
                if (v === llQuestion) "http://app.vendor.example/question/question" else if (v === llInstructions) "http://app.vendor.example/deal/index" else if (v === llFeedback) "http://app.vendor.example/ideas/index" else "http://app.vendor.example/dipper/NewPro/NewPro_queryNewPro.action"
            drawer.closeDrawer(Gravity.RIGHT)
            UiUtils.jumpTo(url, this)
        })
        llInstructions.setOnClickListener(View.OnClickListener { v ->
            val url =
                if (v === llQuestion) "http://app.vendor.example/question/question" else if (v === llInstructions) "http://app.vendor.example/deal/index" else if (v === llFeedback) "http://app.vendor.example/ideas/index" else "http://app.vendor.example/dipper/NewPro/NewPro_queryNewPro.action"
            drawer.closeDrawer(Gravity.RIGHT)
            UiUtils.jumpTo(url, this)
        })
        llQuestion.setOnClickListener(View.OnClickListener { v ->
            val url =
                if (v === llQuestion) "http://app.vendor.example/question/question" else if (v === llInstructions) "http://app.vendor.example/deal/index" else if (v === llFeedback) "http://app.vendor.example/ideas/index" else "http://app.vendor.example/dipper/NewPro/NewPro_queryNewPro.action"
            drawer.closeDrawer(Gravity.RIGHT)
            UiUtils.jumpTo(url, this)
        })
        // Opens the right-hand drawer when it is closed and closes it when it is open.
        ivMore.setOnClickListener {
            if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                drawer.closeDrawer(Gravity.RIGHT)
            } else {
                drawer.openDrawer(Gravity.RIGHT)
            }
        }
        llAbout.setOnClickListener {
            drawer.closeDrawer(Gravity.RIGHT)
            startActivity(Intent(this, About::class.java))
        }
        // Only closes the drawer and shows the already-latest toast.
        llUpdate.setOnClickListener {
            drawer.closeDrawer(Gravity.RIGHT)
            UiUtils.showToast(R.string.already_latest, false)
        }
    }

    /**
     * Sends the current state. On a worker thread it prefers the device for uniId over the group,
     * copies both arrays onto a Target and calls its perform. It then posts the same copies
     * through Bus.notify. checkConn only shows a toast when Global.meshConn is false, and the
     * lookup and send follow either way. With no device or group for uniId, nothing is sent or
     * posted.
     */
    fun perform() {
        // The worker sends copies, so later taps on the UI thread cannot change a command midway.
        val order1_3 = order1_3.copyOf()
        val order4_8 = order4_8.copyOf()
        UiUtils.runOnSubThread {
            checkConn()
            val device = Manager.inst().getDevice(uniId)
            val group = Manager.inst().getGroup(uniId)
            if (device != null || group != null) {
                val target = if (device != null) {
                    Target(device)
                } else {
                    Target(group)
                }
                target.order1_3 = order1_3
                target.order4_8 = order4_8
                target.perform()
                Bus.notify(uniId, order1_3, order4_8)
            }
        }
    }

    /**
     * Updates the connection icon and the connected or connecting text through postViewTask.
     */
    override fun onNetStateChange(connected: Boolean) {
        postViewTask {
            ivConn.setImageResource(if (connected) R.drawable.groud_bt_icon_sel else R.drawable.groud_bt_icon_nor)
            tvState.setText(if (connected) R.string.connected else R.string.connecting)
        }
    }

    /**
     * A toast is shown only when Global.meshConn is false, and the same flag is returned.
     */
    private fun checkConn(): Boolean {
        if (!Global.meshConn) {
            UiUtils.showToast(R.string.wait_for_bluetooth, false)
        }
        return Global.meshConn
    }
}
