/*
 * Drives one mesh light device or group from a single screen whose whole state lives in two byte
 * arrays, order1_3 and order4_8. initStatus loads the target id, the title and both arrays from
 * the Intent. It then calls switchMode to paint the tabs, switches, bars, colour ticks and effect
 * buttons from those bytes, and only after that attaches the listeners. Each listener edits bytes
 * in place and calls perform, which on a worker thread finds the device or group, hands it both
 * arrays and posts them on Bus. Tab clicks call switchMode again to repaint, and saveData stores
 * the same arrays through OrderDao from the pause, stop, destroy and state-save callbacks.
 */
package com.cyritia.cust.gardenlight.activity.garden

import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.support.v4.widget.DrawerLayout
import android.text.TextUtils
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
import com.oe.luckysdk.framework.NetworkConfig
import com.oe.luckysdk.framework.UniId
import com.oe.luckysdk.utils.Hex
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.constant.Global
import com.cyritia.cust.gardenlight.db.OrderDao
import com.cyritia.cust.gardenlight.entity.Target
import com.cyritia.cust.gardenlight.event.Bus
import com.cyritia.cust.gardenlight.utils.UiUtils

/**
 * Uses tag(), postViewTask and the onNetStateChange hook from MeshActivity; every other piece of
 * state is held in the fields below and read or written only on the view thread, except by the
 * perform and saveData workers.
 */
class ControlXMQ : MeshActivity() {

    /**
     * Spacer that switchMode shows for the sound tab and hides for the auto tab; the manual path
     * leaves it as it was.
     */
    private lateinit var space: View
    private var targetType = 0
    private lateinit var tvTitle: TextView
    private lateinit var ivBack: ImageView
    private lateinit var ivMore: ImageView
    private lateinit var ivHx: ImageView
    private lateinit var ivConn: ImageView
    private lateinit var tvState: TextView
    private lateinit var tvHx: TextView
    private lateinit var switchHx: Switch
    private lateinit var tvHxPlus: TextView
    private lateinit var sbHx: SeekBar
    private lateinit var tvHxMinus: TextView
    private lateinit var llPs: LinearLayout
    private lateinit var switchPs: Switch
    private lateinit var tvPsPlus: TextView
    private lateinit var sbPs: SeekBar
    private lateinit var tvPsMinus: TextView
    private lateinit var llTb: LinearLayout
    private lateinit var switchTb: Switch
    private lateinit var tvTbPlus: TextView
    private lateinit var sbTb: SeekBar
    private lateinit var sbLight: SeekBar
    private lateinit var tvTbMinus: TextView
    private lateinit var llRotation: LinearLayout
    private lateinit var ivPower: ImageView
    private lateinit var tvPower: TextView
    private lateinit var llPower: LinearLayout
    private lateinit var llHomePage: LinearLayout
    private lateinit var llHx: LinearLayout
    private lateinit var llLmd: LinearLayout
    private lateinit var llBt1: LinearLayout
    private lateinit var llBt2: LinearLayout
    private lateinit var llBt3: LinearLayout
    private lateinit var switchLmd: Switch
    private lateinit var switchRotation: Switch
    private lateinit var tvLmdMinus: TextView
    private lateinit var tvLmdPlus: TextView
    private lateinit var switchLight: Switch
    private lateinit var tvRotationPlus: TextView
    private lateinit var tvLightMinus: TextView
    private lateinit var tvLightPlus: TextView
    private lateinit var sbRotation: SeekBar
    private lateinit var sbLmd: SeekBar
    private lateinit var tvLmd: TextView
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
    private lateinit var tvManual: TextView// 手动
    private lateinit var tvAuto: TextView// 自动
    private lateinit var tvSound: TextView
    private lateinit var spaceOne: Space
    private lateinit var spaceTwo: Space
    private lateinit var spaceThree: Space
    private lateinit var spaceFour: Space
    private lateinit var spaceFive: Space
    private lateinit var bs1Btn: TextView
    private lateinit var bs2Btn: TextView
    private lateinit var sq1Btn: TextView
    private lateinit var sq2Btn: TextView
    private lateinit var dg1Btn: TextView
    private lateinit var dg2Btn: TextView
    /**
     * Index order is manual, auto, sound; onModeClick maps a tapped tab to its index and
     * switchMode selects one by the same index.
     */
    private lateinit var tvModes: Array<TextView>
    private lateinit var allModes: Array<View>
    /**
     * Slot order sq1, dg1, bs1, sq2, dg2, bs2; index i here is the same slot i in move, num, move2
     * and num2.
     */
    private lateinit var btnModes: Array<TextView>
    private lateinit var rlColors: Array<RelativeLayout>
    /**
     * Parallel to rlColors: slot i is the tick for colour view i. onSwitchChange reads back which
     * tick is visible to learn the current colour slot.
     */
    private lateinit var ivSelects: Array<ImageView>


    /**
     * Power-on mode bytes for the three tabs; the power-off form of each is the same value minus
     * one. So the parity of order1_3[1] carries the power state, e.g. 0x31 is manual on and 0x30
     * is manual off.
     */
    private val manual = 0x31.toByte()// 手动
    private val auto = 0x11.toByte() // 自动
    private val sound = 0x21.toByte()

    /**
     * Stays at (0, 0) when the Intent has no uniId; perform and saveData act only if Manager
     * returns a device or group for this id.
     */
    private var uniId = UniId(0L, 0L)

    private val colors = arrayOf(1, 2, 3, 4, 5, 6, 7)

    /**
     * move marks an auto-tab effect slot as chosen and num holds that slot's weight in the
     * order4_8[2] bitmask. No shown code sets move back to 0, so a deselected slot is carried by
     * num being 0.
     */
    private val move = arrayOf(0, 0, 0, 0, 0, 0)
    private val num = arrayOf(0, 0, 0, 0, 0, 0)
    /**
     * Same pair for the sound tab, summed into order4_8[3]. Picking a sound colour clears both
     * with fill(0).
     */
    private val move2 = arrayOf(0, 0, 0, 0, 0, 0)
    private val num2 = arrayOf(0, 0, 0, 0, 0, 0)
    /**
     * Byte layout as read and written here: [1] rotation level in the high nibble and Tb level in
     * the low nibble, [2] auto effect mask, [3] sound colour (high nibble, low 0) or sound effect
     * mask (high 0), [4] Lmd level with 0 meaning off, [5] light level with 0 meaning off. Index 0
     * is never written by this class.
     */
    var order4_8 = byteArrayOf(
        0X05.toByte(),
        0x32.toByte(),
        0x32.toByte(),
        0x32.toByte(),
        0x18.toByte(),
        0x05.toByte()
    )
    /**
     * [1] is the mode byte, [2] holds the manual effect in the high nibble and colour slot 1..7 in
     * the low nibble, [3] holds the Hx level in the high nibble and the Ps level in the low
     * nibble. Index 0 is never written here.
     */
    var order1_3 = byteArrayOf(0x03.toByte(), 0x11.toByte(), 0x21.toByte(), 0x32.toByte())

    private var type = 30722

    private val dao = OrderDao()

    /**
     * Indexed by colour slot 0..6; each value is the effect code in the high nibble (1 none, 2 Ps,
     * 3 Hx, 4 Tb) with slot + 1 in the low nibble. Example: order2_Ps[4] is 0x25.
     */
    private val order2_no_effect = byteArrayOf(0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17)
    private val order2_Ps = byteArrayOf(0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27)
    private val order2_Hx = byteArrayOf(0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37)
    private val order2_Tb = byteArrayOf(0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47)

    /**
     * findViews must run before initStatus, because initStatus and switchMode read the lateinit
     * views; reading one before it is assigned throws UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_controlxmq)
        findViews()
        initStatus()

    }

    /**
     * Pause, stop, destroy and state saving each queue their own background save, so one exit from
     * the screen can push the same arrays several times.
     */
    override fun onPause() {
        super.onPause()
        saveData()
    }

    override fun onStop() {
        super.onStop()
        saveData()
    }

    override fun onDestroy() {
        super.onDestroy()
        saveData()
    }

    override fun onSaveInstanceState(outState: Bundle?, outPersistentState: PersistableBundle?) {
        super.onSaveInstanceState(outState, outPersistentState)
        saveData()
    }

    /**
     * Runs on a worker thread through UiUtils and stores whatever bytes the arrays hold when the
     * Runnable runs, not when saveData was called.
     */
    fun saveData() {
        UiUtils.runOnSubThread(object : Runnable {
            override fun run() {
                val device: NetworkConfig.Device? = Manager.inst().getDevice(uniId)
                val group: NetworkConfig.Group? = Manager.inst().getGroup(uniId)
                // A device found for uniId wins over a group; when neither is found nothing is
                // stored.
                if (device != null || group != null) {
                    if (device != null) {
                        val target = Target(device)
                        target.order1_3 = order1_3
                        target.order4_8 = order4_8

                        // save
                        val dao = OrderDao()
                        dao.push(target)
                    } else {
                        val target = Target(group)
                        target.order1_3 = order1_3
                        target.order4_8 = order4_8

                        // save
                        val dao = OrderDao()
                        dao.push(target)
                    }
                }
            }
        })
    }

    /**
     * Repaints the whole screen from order1_3 and order4_8. It writes no order byte itself, but
     * after initStatus attaches the listeners, each isChecked change made here fires
     * onSwitchChange, which does rewrite bytes and call perform.
     */
    private fun switchMode() {
        // 总模式
        val mode = order1_3[1]
        Log.e("mode", mode.toInt().toString() + "")
        // Clearing every tab first leaves exactly one selected after the when blocks below.
        for (e in tvModes) {// 全部状态取消选中
            e.isSelected = false
        }

        // 点灯
        if (mode % 2 == 0) {
            ivPower.setImageResource(R.drawable.hyd_kg_icon)
            llPower.setBackgroundResource(R.drawable.shape_bg_nor)
            ivPower.isSelected = false
        } else {
            ivPower.setImageResource(R.drawable.hyd_kg_icon)
            llPower.setBackgroundResource(R.drawable.shape_bg_sel)
            ivPower.isSelected = true
        }


        // Only the three on-form constants are matched; any other odd byte, such as 0x01, falls to
        // the else branch and selects the sound tab.
        if (ivPower.isSelected) {//选中
            when (mode) {
                manual ->   // 手动
                    tvModes[0].isSelected = true
                auto ->//自动
                    tvModes[1].isSelected = true
                else ->// 声音
                    tvModes[2].isSelected = true
            }
        } else {// 没选中
            // Off forms 0x30 and 0x10 pick manual and auto; any other even byte selects the sound
            // tab.
            when (mode) {
                (manual - 1).toByte() ->   // 手动
                    tvModes[0].isSelected = true
                (auto - 1).toByte() ->//自动
                    tvModes[1].isSelected = true
                else ->// 声音
                    tvModes[2].isSelected = true
            }
        }

        // The tab flag set just above, not the mode byte, chooses which block runs.
        if (tvManual.isSelected) {
            val hxPs: Int
            val psLevel: Int

            // Byte division is signed, so a byte above 0x7F gives negative nibbles here. Example:
            // 0x23 gives numIndex 2 and colorIndex 3.
            val numIndex = order1_3[2] / 0x10
            val colorIndex = order1_3[2] % 0x10

            // numIndex 1 means no effect, 2 Ps, 3 Hx and 4 Tb; any other value leaves the switches
            // untouched.
            when (numIndex) {
                // 不受影响
                1 -> {
                    // CompoundButton calls its listener only when the checked state actually
                    // changes, so on the first call, made before the listeners exist, these lines
                    // only move the switches.
                    switchHx.isChecked = false
                    switchPs.isChecked = false
                    switchTb.isChecked = false
                }

                2 -> {
                    switchPs.text = "关闭"
                    switchPs.setBackgroundResource(R.drawable.hyd_close_icon)
                    switchPs.setTextColor(resources.getColor(R.color.colorPrimary))

                    switchHx.text = "开启"
                    switchHx.setBackgroundResource(R.drawable.hyd_open_icon)
                    switchHx.setTextColor(resources.getColor(R.color.color_2B2D31))

                    switchTb.text = "开启"
                    switchTb.setBackgroundResource(R.drawable.hyd_open_icon)
                    switchTb.setTextColor(resources.getColor(R.color.color_2B2D31))

                    // Only the active switch is checked and its bar enabled here; the other two
                    // get the open style without their isChecked being set.
                    switchPs.isChecked = true
                    sbPs.isEnabled = true
                }

                3 -> {
                    switchHx.text = "关闭"
                    switchHx.setBackgroundResource(R.drawable.hyd_close_icon)
                    switchHx.setTextColor(resources.getColor(R.color.colorPrimary))

                    switchPs.text = "开启"
                    switchPs.setBackgroundResource(R.drawable.hyd_open_icon)
                    switchPs.setTextColor(resources.getColor(R.color.color_2B2D31))

                    switchTb.text = "开启"
                    switchTb.setBackgroundResource(R.drawable.hyd_open_icon)
                    switchTb.setTextColor(resources.getColor(R.color.color_2B2D31))

                    switchHx.isChecked = true
                    sbHx.isEnabled = true
                }

                4 -> {
                    switchHx.text = "开启"
                    switchHx.setBackgroundResource(R.drawable.hyd_open_icon)
                    switchHx.setTextColor(resources.getColor(R.color.color_2B2D31))

                    switchPs.text = "开启"
                    switchPs.setBackgroundResource(R.drawable.hyd_open_icon)
                    switchPs.setTextColor(resources.getColor(R.color.color_2B2D31))

                    switchTb.text = "关闭"
                    switchTb.setBackgroundResource(R.drawable.hyd_close_icon)
                    switchTb.setTextColor(resources.getColor(R.color.colorPrimary))

                    switchTb.isChecked = true
                    sbTb.isEnabled = true
                }
                else -> {
                }
            }

            // colorIndex 1..7 shows tick 0..6. A value of 0, a negative one or one above 7 throws
            // and the first tick is shown instead. Only tick 0 is hidden first, so other ticks
            // keep whatever visibility they had.
            try {
                ivSelects[0].visibility = View.GONE
                ivSelects[colorIndex - 1].visibility = View.VISIBLE
            } catch (e: ArrayIndexOutOfBoundsException) {
                ivSelects[0].visibility = View.VISIBLE
            }
            // The byte is read signed, so the next lines add 256 to negative values to get 0..255
            // before taking nibbles.
            hxPs = order1_3[3].toInt()
            Log.e("变化的值", hxPs.toString() + "")
            // 按无符号字节取高四位和低四位
            val hxLevel = (if (hxPs < 0) hxPs + 256 else hxPs) / 0x10
            psLevel = (if (hxPs < 0) hxPs + 256 else hxPs) % 0x10
            // A level of 0 asks for progress -1, which ProgressBar clamps to 0. Example: 0x32
            // gives hxLevel 3, so progress 2, and psLevel 2, so progress 1. 0xFF reads as -1,
            // becomes 255 and gives 15 and 15, so progress 14 on both.
            sbHx.progress = if (hxLevel < 0) 0 else hxLevel - 1
            sbPs.progress = if (psLevel < 0) 0 else psLevel - 1

            // Same unsigned split for order4_8[1]: the high nibble is the rotation level and the
            // low one the Tb level.
            val rotationTb = order4_8[1].toInt()
            val rotationLevel = (if (rotationTb < 0) rotationTb + 256 else rotationTb) / 0x10
            val tbLevel = (if (rotationTb < 0) rotationTb + 256 else rotationTb) % 0x10
            sbTb.progress = if (tbLevel < 0) 0 else tbLevel - 1

            // A rotation nibble of 0 means rotation off. Example: 0x05 gives rotationLevel 0, so
            // the rotation switch is off, and tbLevel 5, so sbTb progress 4.
            if (rotationLevel <= 0) {
                sbRotation.progress = 0
                sbRotation.isEnabled = false
                switchRotation.isChecked = false
                switchRotation.text = "开启"
                switchRotation.setBackgroundResource(R.drawable.hyd_open_icon)
                switchRotation.setTextColor(resources.getColor(R.color.color_2B2D31))
            } else {
                sbRotation.progress = rotationLevel - 1
                sbRotation.isEnabled = true
                switchRotation.isChecked = true
                switchRotation.text = "关闭"
                switchRotation.setBackgroundResource(R.drawable.hyd_close_icon)
                switchRotation.setTextColor(resources.getColor(R.color.colorPrimary))
            }
        }
        if (tvAuto.isSelected) {

            // Hides the spacer that the sound layout shows.
            space.visibility = View.GONE
            val effectBits = order4_8[2].toInt()

            // 位操作
            val tar = 1
            // Each bit of order4_8[2] selects one effect button, indexed as in btnModes. Bit 0 is
            // sq1, bit 1 sq2, bit 2 dg1, bit 3 dg2, bit 4 bs1 and bit 5 bs2, with weights matching
            // those written in onEffectClick. Example: 0x05 marks sq1 and dg1. Bits 6 and 7 are ignored.
            // This loop only sets entries and never clears them.
            for (i in 0..7) {
                if (effectBits shr i and tar == 1) {
                    if (i == 0) {
                        move[0] = 1
                        num[0] = 0x01
                    } else if (i == 1) {
                        move[3] = 1
                        num[3] = tar shl 1
                    } else if (i == 2) {
                        move[1] = 1
                        num[1] = tar shl 2
                    } else if (i == 3) {
                        move[4] = 1
                        num[4] = tar shl 3
                    } else if (i == 4) {
                        move[2] = 1
                        num[2] = tar shl 4
                    } else if (i == 5) {
                        move[5] = 1
                        num[5] = tar shl 5
                    }
                }
            }

            // Button selection is painted from move, so any slot whose move entry is 1 shows as
            // selected.
            for (i in move.indices) {
                if (move[i] == 1) {
                    btnModes[i].isSelected = true
                } else {
                    btnModes[i].isSelected = false
                }
            }

        }

        if (tvSound.isSelected) {

            space.visibility = View.VISIBLE


            // 0 means Lmd off; a value v shows as progress v - 1 with the bar enabled.
            if (order4_8[4] == 0.toByte()) {
                switchLmd.isChecked = false
                switchLmd.text = "开启"
                switchLmd.setBackgroundResource(R.drawable.hyd_open_icon)
                switchLmd.setTextColor(resources.getColor(R.color.color_2B2D31))
                sbLmd.isEnabled = false
            } else {
                switchLmd.isChecked = true
                switchLmd.text = "关闭"
                switchLmd.setBackgroundResource(R.drawable.hyd_close_icon)
                switchLmd.setTextColor(resources.getColor(R.color.colorPrimary))
                sbLmd.isEnabled = true
                sbLmd.progress = order4_8[4] - 1
            }

            // Only the red tick is hidden before the colour check below; the other ticks keep
            // their earlier visibility.
            ivSelectRed.visibility = View.GONE
            // Example: 0x30 gives numIndex 3 and colorsIndex 0, taking the colour path and showing
            // the third tick. 0x05 gives numIndex 0 and takes the effect-mask path.
            val numIndex = order4_8[3] / 16
            val colorsIndex = order4_8[3] % 16
            if (numIndex == 0) {


                // 位操作
                val effectBits = colorsIndex
                // Sound-mode bitmask mapping: bit 0 is dg1, bit 1 dg2, bit 2 bs1 and bit 3 bs2,
                // matching the num2 weights 1, 2, 4 and 8 in onEffectClick. Example: 0x05 marks dg1 and bs1.
                // The pass with i == 4 matches no branch. sq1 and sq2 (move2[0] and move2[3]) stay
                // unselected.
                val tar = 1
                for (i in 0..4) {
                    if (effectBits shr i and tar == 1) {
                        if (i == 0) {
                            move2[1] = 1
                            num2[1] = 0x01
                        } else if (i == 1) {
                            move2[4] = 1
                            num2[4] = tar shl 1
                        } else if (i == 2) {
                            move2[2] = 1
                            num2[2] = tar shl 2
                        } else if (i == 3) {
                            move2[5] = 1
                            num2[5] = tar shl 3
                        }
                    } else {
                        // Unlike the auto loop, a clear bit here also resets the slot, so move2
                        // and num2 end up matching the mask exactly.
                        if (i == 0) {
                            move2[1] = 0
                            num2[1] = 0
                        } else if (i == 1) {
                            move2[4] = 0
                            num2[4] = 0
                        } else if (i == 2) {
                            move2[2] = 0
                            num2[2] = 0
                        } else if (i == 3) {
                            move2[5] = 0
                            num2[5] = 0
                        }
                    }
                }

                // Paints all six buttons from move2; slots 0 and 3 are never set in the sound
                // path, so those two stay unselected.
                for (i in move2.indices) {
                    if (move2[i] == 1) {
                        btnModes[i].isSelected = true
                    } else {
                        btnModes[i].isSelected = false
                    }
                }
            }


            // Colour path: high nibble 1..7 picks one tick. When both nibbles are 0, no tick is
            // shown and the mask loop above has already cleared every sound effect slot.
            if (colorsIndex == 0) {


                when (numIndex) {
                    1 ->
                        ivSelectRed.visibility = View.VISIBLE//红色

                    2 ->
                        ivSelectGreen.visibility = View.VISIBLE//绿色

                    3 ->
                        ivSelectBlue.visibility = View.VISIBLE//蓝色

                    4 ->
                        ivSelectRedGreen.visibility = View.VISIBLE//红绿

                    5 ->
                        ivSelectRedBlue.visibility = View.VISIBLE//红蓝

                    6 ->
                        ivSelectBlueGreen.visibility = View.VISIBLE//蓝绿

                    7 ->
                        ivSelectRedGreenBlue.visibility = View.VISIBLE//红绿蓝
                }
            }


        }


        // Light applies on every tab: 0 is off, a value v shows progress v - 1. A byte above 0x7F
        // is negative here, so its progress clamps to 0.
        if (order4_8[5].toInt() == 0) {
            switchLight.isChecked = false
            switchLight.text = "开启"
            switchLight.setBackgroundResource(R.drawable.hyd_open_icon)
            switchLight.setTextColor(resources.getColor(R.color.color_2B2D31))
            sbLight.isEnabled = false
        } else {
            switchLight.isChecked = true
            switchLight.text = "关闭"
            switchLight.setBackgroundResource(R.drawable.hyd_close_icon)
            switchLight.setTextColor(resources.getColor(R.color.colorPrimary))
            sbLight.isEnabled = true
            sbLight.progress = order4_8[5] - 1
        }


        // The selected tab picks the layout, so the power-off forms show the same rows as the
        // power-on ones. Manual shows colours and the Hx/Ps/Tb/rotation rows. Auto shows the three
        // effect rows. Sound shows Lmd, colours and effect rows 1 and 2.
        if (tvManual.isSelected || tvAuto.isSelected) {

            if (tvManual.isSelected) {
                llColors.visibility = View.VISIBLE
                tvColorAuto.visibility = View.GONE

                llBt1.visibility = View.GONE
                llBt2.visibility = View.GONE
                llBt3.visibility = View.GONE

                llLmd.visibility = View.GONE

                llHx.visibility = View.VISIBLE
                llTb.visibility = View.VISIBLE
                llPs.visibility = View.VISIBLE
                llRotation.visibility = View.VISIBLE
                tvHx.setText(R.string.hx)
            } else {
                llColors.visibility = View.GONE
                tvColorAuto.visibility = View.VISIBLE

                llBt1.visibility = View.VISIBLE
                llBt2.visibility = View.VISIBLE
                llBt3.visibility = View.VISIBLE

                llLmd.visibility = View.GONE

                llHx.visibility = View.GONE
                llTb.visibility = View.GONE
                llPs.visibility = View.GONE
                llRotation.visibility = View.GONE
            }

        } else {

            llHx.visibility = View.GONE
            tvColorAuto.visibility = View.GONE

            llPs.visibility = View.GONE
            llTb.visibility = View.GONE
            llLmd.visibility = View.VISIBLE

            llRotation.visibility = View.GONE

            llColors.visibility = View.VISIBLE

            llBt1.visibility = View.VISIBLE
            llBt2.visibility = View.VISIBLE
            llBt3.visibility = View.GONE
        }
    }

    /**
     * Order matters: switchMode paints from the Intent bytes before any listener is attached, so
     * that first paint sends nothing, and every handler set up afterwards sends through perform.
     */
    private fun initStatus() {
        // A missing or empty extra keeps uniId at (0, 0).
        var data = intent.getStringExtra("uniId")
        if (!TextUtils.isEmpty(data)) {
            uniId = UniId(data)
        }

        data = intent.getStringExtra("name")
        if (!TextUtils.isEmpty(data)) {
            tvTitle.text = data
        }

        // A supplied array replaces the default one whole. switchMode indexes order1_3 up to [3]
        // and order4_8 up to [5], partly outside any try, so shorter arrays throw
        // ArrayIndexOutOfBoundsException.
        val data2 = intent.getByteArrayExtra("order1_3")
        if (data2 != null) {
            order1_3 = data2
            Log.i(tag(), "order1_3: " + Hex.encodeHexStr(order1_3).toString())
        }

        val data3 = intent.getByteArrayExtra("order4_8")
        if (data3 != null) {
            order4_8 = data3
            Log.i(tag(), "order4_8: " + Hex.encodeHexStr(order4_8).toString())
        }

        type = intent.getIntExtra("type", type)
        targetType = intent.getIntExtra("targetType", targetType)
        Log.i(tag(), intent.toString())

        // Runs before the handlers below exist, so no switch or bar callback fires during this
        // paint.
        switchMode()

        // 返回事件
        ivBack.setOnClickListener { finish() }

        // 模式切换事件
        val onModeClick = object : View.OnClickListener {
            // v is always one of tvModes, because only those views get this listener.
            override fun onClick(v: View) {
                val index = tvModes.indexOf(v)
                when (index) {
                    0 -> {// 手动

                        // The new tab keeps the current power state: with power off, manual
                        // becomes 0x30 instead of 0x31.
                        order1_3[1] = (if (ivPower.isSelected) manual else (manual - 1).toByte())
                        // Clears the ticks; the switchMode call below shows one again from the low
                        // nibble of order1_3[2], or the first tick when that nibble is not 1..7.
                        for (e in ivSelects) {
                            e.visibility = View.GONE
                        }
                    }
                    1 -> {// 自动模式
                        order1_3[1] = if (ivPower.isSelected) auto else (auto - 1).toByte()
                        // Clears the auto effect mask before sending; move and num keep their
                        // earlier entries.
                        order4_8[2] = 0
                        sq1Btn.isSelected = true
                    }
                    else -> {// 声音模式
                        order1_3[1] = if (ivPower.isSelected) sound else (sound - 1).toByte()
                        for (e in ivSelects) {
                            e.visibility = View.GONE
                        }
                    }
                }

                // perform sends the new mode first; the switchMode repaint that follows can change
                // switches, which fire onSwitchChange and send again.
                perform()
                switchMode()
            }
        }
        for (e in tvModes) {
            e.setOnClickListener(onModeClick)
        }

        val showColorTick = object : View.OnClickListener {
            override fun onClick(v: View) {
                for ((index, e) in ivSelects.withIndex()) {
                    // A view keeps only one click listener. onColorSelect, set on the same views
                    // below, replaces this one.
                    e.visibility = if (rlColors[index] == v) View.VISIBLE else View.GONE
                }
            }
        }

        for (e in rlColors) {
            e.setOnClickListener(showColorTick)
        }


        // 滑动条调整
        tvHxMinus.setOnClickListener { sbHx.progress = sbHx.progress - 1 }

        // Setting progress from code calls onProgressChanged with fromUser false, which forwards
        // to onStopTrackingTouch, so each plus or minus press sends at once. A press at either end
        // leaves the clamped progress unchanged.
        tvHxPlus.setOnClickListener { sbHx.progress = sbHx.progress + 1 }

        tvLmdMinus.setOnClickListener { sbLmd.progress = sbLmd.progress - 1 }

        tvLmdPlus.setOnClickListener { sbLmd.progress = sbLmd.progress + 1 }

        tvPsMinus.setOnClickListener { sbPs.progress = sbPs.progress - 1 }

        tvPsPlus.setOnClickListener { sbPs.progress = sbPs.progress + 1 }

        tvTbMinus.setOnClickListener { sbTb.progress = sbTb.progress - 1 }

        tvTbPlus.setOnClickListener { sbTb.progress = sbTb.progress + 1 }

        tvLightMinus.setOnClickListener { sbLight.progress = sbLight.progress - 1 }

        tvLightPlus.setOnClickListener { sbLight.progress = sbLight.progress + 1 }

        tvRotationMinus.setOnClickListener { sbRotation.progress = sbRotation.progress - 1 }

        tvRotationPlus.setOnClickListener { sbRotation.progress = sbRotation.progress + 1 }

        // Range 0..14 gives levels 1..15, which fit a nibble. The light and Lmd range 0..99 gives
        // levels 1..100, which fit a positive byte.
        sbHx.max = 14

        sbPs.max = 14
        sbTb.max = 14
        sbLight.max = 99
        sbRotation.max = 14
        sbLmd.max = 99
        val onSeekBarChange = object : SeekBar.OnSeekBarChangeListener {
            // Drags send nothing until the finger lifts; only changes made from code, such as the
            // plus and minus buttons or a switchMode repaint after setup, send here.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (!fromUser) {
                    onStopTrackingTouch(seekBar)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // Each branch returns early when its switch is off, so moving the bar of a disabled
            // feature sends nothing.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (seekBar == sbPs || seekBar == sbHx || seekBar == sbTb || seekBar == sbLight || seekBar == sbLmd || seekBar == sbRotation) {

                    if (seekBar == sbHx) {
                        if (!switchHx.isChecked) return

                        // Hx and Ps share one byte, so either bar writes both levels. Example: Hx
                        // progress 2 and Ps progress 1 give 3 * 16 + 2 = 0x32. The top pair, 15 *
                        // 16 + 15 = 255, becomes -1 as a Byte, which switchMode turns back into
                        // 255.
                        order1_3[3] = ((sbHx.progress + 1) * 16 + (sbPs.progress + 1)).toByte()
                        perform()
                    } else if (seekBar == sbPs) {
                        if (!switchPs.isChecked) return

                        order1_3[3] = ((sbHx.progress + 1) * 16 + (sbPs.progress + 1)).toByte()
                        perform()
                    } else if (seekBar == sbLmd) {
                        if (!switchLmd.isChecked) return

                        // Progress 0..99 is sent as 1..100; 0 is kept for off.
                        order4_8[4] = (sbLmd.progress + 1).toByte()
                        perform()
                    } else if (seekBar == sbTb) {
                        if (!switchTb.isChecked) return

                        // The rotation nibble is kept only while rotation is on; with rotation off
                        // the high nibble is 0, which switchMode reads as rotation off.
                        if (switchRotation.isChecked) {
                            order4_8[1] = ((sbRotation.progress + 1) * 16 + (sbTb.progress + 1)).toByte()
                        } else
                            order4_8[1] = (sbTb.progress + 1).toByte()
                        perform()

                    } else if (seekBar == sbRotation) {
                        if (!switchRotation.isChecked) {
                            return
                        }
                        if (switchTb.isChecked) {
                            order4_8[1] = ((sbRotation.progress + 1) * 16 + (sbTb.progress + 1)).toByte()
                        } else
                            order4_8[1] = ((sbRotation.progress + 1) * 16 + (sbTb.progress + 1)).toByte()
                    } else {
                        if (!switchLight.isChecked) return

                        // Progress 0..99 becomes light level 1..100.
                        order4_8[5] = (sbLight.progress + 1).toByte()
                    }
                } else {

                    if (!switchRotation.isChecked) {
                        return
                    }
                    order4_8[1] = (sbRotation.progress).toByte()
                }
                perform()
            }
        }
        sbHx.setOnSeekBarChangeListener(onSeekBarChange)

        sbLmd.setOnSeekBarChangeListener(onSeekBarChange)

        sbPs.setOnSeekBarChangeListener(onSeekBarChange)

        sbTb.setOnSeekBarChangeListener(onSeekBarChange)

        sbLight.setOnSeekBarChangeListener(onSeekBarChange)

        sbRotation.setOnSeekBarChangeListener(onSeekBarChange)

        // The colour slot is the last visible tick, or 0 when none is visible; the effect codes
        // below are built from it.
        val onSwitchChange = object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                var colorSelectIndex = 0// 选中那个就显示哪个
                for ((index, e) in ivSelects.withIndex()) {
                    if (e.visibility == View.VISIBLE) {
                        colorSelectIndex = index
                    }
                }
                if (buttonView == switchHx) {
                    if (isChecked) {
                        switchHx.text = "关闭"
                        switchHx.setBackgroundResource(R.drawable.hyd_close_icon)
                        switchHx.setTextColor(resources.getColor(R.color.colorPrimary))

                        // Unchecking Ps and Tb re-enters this listener for each one that was
                        // checked. Each nested call writes the no-effect code and runs perform,
                        // and the assignment below runs after them, so the Hx code is the value
                        // left in the byte.
                        switchPs.isChecked = false
                        switchTb.isChecked = false

                        sbPs.isEnabled = false
                        sbTb.isEnabled = false
                        sbHx.isEnabled = true


                        // Example: with the third tick visible, colorSelectIndex is 2 and the byte
                        // becomes order2_Hx[2], 0x33.
                        order1_3[2] = order2_Hx[colorSelectIndex]
                        order1_3[3] = ((sbHx.progress + 1) * 16 + (sbPs.progress + 1)).toByte()
                    } else {
                        switchHx.text = "开启"
                        switchHx.setBackgroundResource(R.drawable.hyd_open_icon)
                        switchHx.setTextColor(resources.getColor(R.color.color_2B2D31))
                        sbPs.isEnabled = false
                        sbTb.isEnabled = false
                        sbHx.isEnabled = false

                        // Turning the effect off keeps the colour: slot 2 gives 0x13.
                        order1_3[2] = order2_no_effect[colorSelectIndex]
                    }
                } else if (buttonView == switchPs) {
                    if (isChecked) {
                        switchPs.text = "关闭"
                        switchPs.setBackgroundResource(R.drawable.hyd_close_icon)
                        switchPs.setTextColor(resources.getColor(R.color.colorPrimary))

                        switchHx.isChecked = false
                        switchTb.isChecked = false

                        sbPs.isEnabled = true
                        sbHx.isEnabled = false
                        sbTb.isEnabled = false


                        order1_3[2] = order2_Ps[colorSelectIndex]
                        order1_3[3] = ((sbHx.progress + 1) * 16 + (sbPs.progress + 1)).toByte()
                    } else {
                        switchPs.text = "开启"
                        switchPs.setBackgroundResource(R.drawable.hyd_open_icon)
                        switchPs.setTextColor(resources.getColor(R.color.color_2B2D31))
                        sbHx.isEnabled = false
                        sbTb.isEnabled = false
                        sbPs.isEnabled = false
                        order1_3[2] = order2_no_effect[colorSelectIndex]


                    }
                } else if (buttonView == switchLmd) {
                    if (isChecked) {
                        switchLmd.text = "关闭"
                        switchLmd.setBackgroundResource(R.drawable.hyd_close_icon)
                        switchLmd.setTextColor(resources.getColor(R.color.colorPrimary))
                    } else {
                        switchLmd.text = "开启"
                        switchLmd.setBackgroundResource(R.drawable.hyd_open_icon)
                        switchLmd.setTextColor(resources.getColor(R.color.color_2B2D31))
                    }


                    // Off writes 0; on writes progress + 1, so the level survives an off/on cycle
                    // in the bar itself.
                    order4_8[4] = if (isChecked) (sbLmd.progress + 1).toByte() else 0
                    sbLmd.isEnabled = isChecked
                } else if (buttonView == switchTb) {
                    if (isChecked) {
                        switchTb.text = "关闭"
                        switchTb.setBackgroundResource(R.drawable.hyd_close_icon)
                        switchTb.setTextColor(resources.getColor(R.color.colorPrimary))

                        switchPs.isChecked = false
                        switchHx.isChecked = false

                        sbTb.isEnabled = true
                        sbPs.isEnabled = false
                        sbHx.isEnabled = false

                        order1_3[2] = order2_Tb[colorSelectIndex]

                        // Tb's byte is shared with rotation, so the rotation nibble is included
                        // only while rotation is on.
                        if (switchRotation.isChecked) {
                            order4_8[1] = ((sbRotation.progress + 1) * 16 + (sbTb.progress + 1)).toByte()
                        } else
                            order4_8[1] = (sbTb.progress + 1).toByte()
                    } else {
                        switchTb.text = "开启"
                        switchTb.setBackgroundResource(R.drawable.hyd_open_icon)
                        switchTb.setTextColor(resources.getColor(R.color.color_2B2D31))
                        sbPs.isEnabled = false
                        sbHx.isEnabled = false
                        sbTb.isEnabled = false

                        order1_3[2] = order2_no_effect[colorSelectIndex]
                    }
                } else if (buttonView == switchLight) {
                    if (isChecked) {
                        switchLight.text = "关闭"
                        switchLight.setBackgroundResource(R.drawable.hyd_close_icon)
                        switchLight.setTextColor(resources.getColor(R.color.colorPrimary))
                    } else {
                        switchLight.text = "开启"
                        switchLight.setBackgroundResource(R.drawable.hyd_open_icon)
                        switchLight.setTextColor(resources.getColor(R.color.color_2B2D31))
                    }



                    order4_8[5] = if (isChecked) (sbLight.progress + 1).toByte() else 0
                    sbLight.isEnabled = isChecked
                } else {
                    // Reached for switchRotation, the only listened switch not tested above.
                    if (isChecked) {
                        switchRotation.text = "关闭"
                        switchRotation.setBackgroundResource(R.drawable.hyd_close_icon)
                        switchRotation.setTextColor(resources.getColor(R.color.colorPrimary))
                        sbRotation.isEnabled = true
                        if (switchTb.isChecked) {
                            order4_8[1] = ((sbRotation.progress + 1) * 16 + (sbTb.progress + 1)).toByte()
                        } else
                            order4_8[1] = ((sbRotation.progress + 1) * 16 + (sbTb.progress + 1)).toByte()
                    } else {
                        switchRotation.text = "开启"
                        switchRotation.setBackgroundResource(R.drawable.hyd_open_icon)
                        switchRotation.setTextColor(resources.getColor(R.color.color_2B2D31))
                        sbRotation.isEnabled = false
                        // Rotation off zeroes the rotation nibble and keeps the Tb one.
                        order4_8[1] = (sbTb.progress + 1).toByte()
                    }
                }
                // Every checked-state change sends, including the nested ones made by the branches
                // above.
                perform()
            }
        }


        // 开关事件
        switchHx.setOnCheckedChangeListener(onSwitchChange)

        switchPs.setOnCheckedChangeListener(onSwitchChange)

        switchTb.setOnCheckedChangeListener(onSwitchChange)

        switchLight.setOnCheckedChangeListener(onSwitchChange)

        switchRotation.setOnCheckedChangeListener(onSwitchChange)

        switchLmd.setOnCheckedChangeListener(onSwitchChange)

        // Set after showColorTick on the same views, so this listener is the one that stays; v is
        // always one of rlColors.
        val onColorSelect = object : View.OnClickListener {
            override fun onClick(v: View) {// 颜色选择

                for ((index, e) in ivSelects.withIndex()) {
                    e.visibility = if (v == rlColors[index]) View.VISIBLE else View.GONE
                    if (v == rlColors[index]) {
                        if (tvManual.isSelected) {
                            if (switchPs.isChecked)
                                // The high nibble follows whichever effect switch is on, checked
                                // in the order Ps, Hx, Tb, and 1 when none is. Example: Ps on and
                                // the fourth colour slot give 0x20 + 3 + 1 = 0x24. On the auto tab
                                // only the ticks change, and perform resends unchanged bytes.
                                order1_3[2] = (0x20 + rlColors.indexOf(v) + 1).toByte()
                            else if (switchHx.isChecked)
                                order1_3[2] = (0x30 + rlColors.indexOf(v) + 1).toByte()
                            else if (switchTb.isChecked)
                                order1_3[2] = (0x40 + rlColors.indexOf(v) + 1).toByte()
                            else
                                order1_3[2] = (0x10 + rlColors.indexOf(v) + 1).toByte()
                        } else if (tvSound.isSelected) {
                            for (e in btnModes) {// 全部状态取消选中
                                e.isSelected = false
                            }
                            move2.fill(0)
                            num2.fill(0)
                            // A single colour (low nibble 0) replaces any effect bitmask held in
                            // order4_8[3], so the effect buttons and their weights are cleared to match.
                            when (index) {
                                0 -> order4_8[3] = 0x10//红色
                                1 -> order4_8[3] = 0x20//绿色
                                2 -> order4_8[3] = 0x30//蓝色
                                3 -> order4_8[3] = 0x40//红绿
                                4 -> order4_8[3] = 0x50//红蓝
                                5 -> order4_8[3] = 0x60//蓝绿
                                else -> order4_8[3] = 0x70//红绿蓝
                            }
                        }
                    }
                }
                perform()
            }
        }

        for (e in rlColors) {
            e.setOnClickListener(onColorSelect)
        }

        // One accumulator serves both effect branches; it is reset to 0 right after each write so
        // the next sum starts clean.
        var n = 0
        val onEffectClick = object : View.OnClickListener {
            override fun onClick(v: View) {

                if (tvAuto.isSelected) {


                    // Tapping a selected button deselects it unless it is the only one selected,
                    // so at least one effect always stays on. Deselecting zeroes the slot's num
                    // but leaves move at 1, so the sum below simply adds 0 for it.
                    when (btnModes.indexOf(v)) {
                        0 -> {
                            if (sq1Btn.isSelected) {
                                if (!sq2Btn.isSelected
                                    && !dg1Btn.isSelected
                                    && !dg2Btn.isSelected
                                    && !bs1Btn.isSelected
                                    && !bs2Btn.isSelected
                                ) {
                                    sq1Btn.isSelected = true
                                    move[0] = 1
                                    num[0] = 0x01
                                } else {
                                    sq1Btn.isSelected = false
                                    num[0] = 0
                                }
                            } else {
                                sq1Btn.isSelected = true
                                move[0] = 1
                                num[0] = 0x01
                            }
                        }

                        1 -> {
                            if (dg1Btn.isSelected) {
                                if (!sq1Btn.isSelected
                                    && !dg2Btn.isSelected
                                    && !sq2Btn.isSelected
                                    && !bs1Btn.isSelected
                                    && !bs2Btn.isSelected
                                ) {
                                    dg1Btn.isSelected = true
                                    move[1] = 1
                                    num[1] = 0x04
                                } else {
                                    dg1Btn.isSelected = false
                                    num[1] = 0
                                }
                            } else {
                                dg1Btn.isSelected = true
                                move[1] = 1
                                num[1] = 0x04
                            }
                        }

                        2 -> {
                            if (bs1Btn.isSelected) {
                                if (!sq2Btn.isSelected
                                    && !dg1Btn.isSelected
                                    && !dg2Btn.isSelected
                                    && !sq1Btn.isSelected
                                    && !bs2Btn.isSelected
                                ) {
                                    bs1Btn.isSelected = true
                                    move[2] = 1
                                    num[2] = 0x10
                                } else {
                                    bs1Btn.isSelected = false
                                    num[2] = 0
                                }
                            } else {
                                bs1Btn.isSelected = true
                                move[2] = 1
                                num[2] = 0x10
                            }
                        }
                        3 -> {

                            if (sq2Btn.isSelected) {
                                if (!sq1Btn.isSelected
                                    && !dg1Btn.isSelected
                                    && !dg2Btn.isSelected
                                    && !bs1Btn.isSelected
                                    && !bs2Btn.isSelected
                                ) {
                                    sq2Btn.isSelected = true
                                    move[3] = 1
                                    num[3] = 0x02
                                } else {
                                    sq2Btn.isSelected = false
                                    num[3] = 0
                                }
                            } else {
                                sq2Btn.isSelected = true
                                move[3] = 1
                                num[3] = 0x02
                            }
                        }
                        4 -> {
                            if (dg2Btn.isSelected) {
                                if (!sq2Btn.isSelected
                                    && !dg1Btn.isSelected
                                    && !sq1Btn.isSelected
                                    && !bs1Btn.isSelected
                                    && !bs2Btn.isSelected
                                ) {
                                    dg2Btn.isSelected = true
                                    move[4] = 1
                                    num[4] = 0x08
                                } else {
                                    dg2Btn.isSelected = false
                                    num[4] = 0
                                }
                            } else {
                                dg2Btn.isSelected = true
                                move[4] = 1
                                num[4] = 0x08
                            }
                        }
                        else -> {

                            if (bs2Btn.isSelected) {
                                if (!sq2Btn.isSelected
                                    && !dg1Btn.isSelected
                                    && !dg2Btn.isSelected
                                    && !bs1Btn.isSelected
                                    && !sq1Btn.isSelected
                                ) {
                                    bs2Btn.isSelected = true
                                    move[5] = 1
                                    num[5] = 0x20
                                } else {
                                    bs2Btn.isSelected = false
                                    num[5] = 0
                                }
                            } else {
                                bs2Btn.isSelected = true
                                move[5] = 1
                                num[5] = 0x20
                            }
                        }
                    }
                    // Adds the weights of chosen slots. Example: sq1 and dg1 give 1 + 4 = 5, so
                    // order4_8[2] becomes 0x05.
                    for (i in move.indices) {
                        if (move[i] == 1) {
                            n += num[i]
                        }
                    }

                    order4_8[2] = n.toByte()
                    n = 0
                    perform()
                } else if (tvSound.isSelected) {
                    // An effect mask replaces a single sound colour, so every colour tick is
                    // hidden.
                    for (e in ivSelects) {
                        e.visibility = View.GONE
                    }
                    // Sound weights are dg1 1, dg2 2, bs1 4 and bs2 8, each on the same slot index
                    // as in btnModes.
                    when (btnModes.indexOf(v)) {
                        1 -> {
                            if (dg1Btn.isSelected) {
                                if (!dg2Btn.isSelected
                                    && !bs1Btn.isSelected
                                    && !bs2Btn.isSelected
                                ) {
                                    dg1Btn.isSelected = true
                                    move2[1] = 1
                                    num2[1] = 0x01
                                } else {
                                    dg1Btn.isSelected = false
                                    num2[1] = 0
                                }
                            } else {
                                dg1Btn.isSelected = true
                                move2[1] = 1
                                num2[1] = 0x01
                            }
                        }

                        2 -> {
                            if (bs1Btn.isSelected) {
                                if (!dg1Btn.isSelected
                                    && !dg2Btn.isSelected
                                    && !bs2Btn.isSelected
                                ) {
                                    bs1Btn.isSelected = true
                                    move2[2] = 1
                                    num2[2] = 0x04
                                } else {
                                    bs1Btn.isSelected = false
                                    num2[2] = 0
                                }
                            } else {
                                bs1Btn.isSelected = true
                                move2[2] = 1
                                num2[2] = 0x04
                            }
                        }
                        4 -> {
                            if (dg2Btn.isSelected) {
                                if (!dg1Btn.isSelected
                                    && !bs1Btn.isSelected
                                    && !bs2Btn.isSelected
                                ) {
                                    dg2Btn.isSelected = true
                                    move2[4] = 1
                                    num2[4] = 0x02
                                } else {
                                    dg2Btn.isSelected = false
                                    num2[4] = 0
                                }
                            } else {
                                dg2Btn.isSelected = true
                                move2[4] = 1
                                num2[4] = 0x02
                            }
                        }
                        else -> {

                            if (bs2Btn.isSelected) {
                                if (!dg1Btn.isSelected
                                    && !dg2Btn.isSelected
                                    && !bs1Btn.isSelected
                                ) {
                                    bs2Btn.isSelected = true
                                    move2[5] = 1
                                    num2[5] = 0x08
                                } else {
                                    bs2Btn.isSelected = false
                                    num2[5] = 0
                                }
                            } else {
                                bs2Btn.isSelected = true
                                move2[5] = 1
                                num2[5] = 0x08
                            }
                        }
                    }
                    for (i in move2.indices) {
                        if (move2[i] == 1) {
                            n += num2[i]
                        }
                    }

                    // The sum is at most 15, so the high nibble stays 0, which switchMode reads as
                    // the effect-mask form. Example: dg1 and bs1 give 0x05.
                    order4_8[3] = n.toByte()
                    n = 0
                    perform()
                }
            }
        }
        for (e in btnModes) {
            e.setOnClickListener(onEffectClick)
        }


        // The power indicator starts on for 0x01 or any of the three on-form mode bytes; every
        // other value starts it off.
        ivPower.isSelected =
            order1_3[1] == 0x01.toByte() || order1_3[1] == manual || order1_3[1] == sound || order1_3[1] == auto
        tvPower.isSelected = ivPower.isSelected


        // The opposite mode form for the current tab is written before the connection check. When
        // turning on with no tab selected, the byte is left as it was.
        llPower.setOnClickListener {
            if (ivPower.isSelected) {
                ivPower.setImageResource(R.drawable.hyd_kg_icon)
                llPower.setBackgroundResource(R.drawable.shape_bg_nor)
                if (tvManual.isSelected) {
                    order1_3[1] = (manual - 1).toByte()// 手动
                } else if (tvAuto.isSelected) {
                    order1_3[1] = (auto - 1).toByte()// 自动
                } else {
                    order1_3[1] = (sound - 1).toByte()// 声音
                }
            } else {
                ivPower.setImageResource(R.drawable.hyd_kg_icon)
                llPower.setBackgroundResource(R.drawable.shape_bg_sel)
                if (tvManual.isSelected) {
                    order1_3[1] = manual// 手动
                } else if (tvAuto.isSelected) {
                    order1_3[1] = auto// 自动
                } else if (tvSound.isSelected) {
                    order1_3[1] = sound// 声音
                }
            }


            // Only the indicator waits for a mesh connection; perform below runs either way and
            // sends the already changed mode byte.
            if (checkConn()) {
                ivPower.isSelected = !ivPower.isSelected
                tvPower.isSelected = ivPower.isSelected
            }
            perform()
        }
    }

    /**
     * Only looks up views, fills the index arrays and wires the drawer; the controls get their
     * listeners later, in initStatus.
     */
    private fun findViews() {

        // 这个是顶部的图标
        ivConn = findViewById(R.id.iv_conn)
        tvState = findViewById(R.id.tv_state)
        ivBack = findViewById(R.id.iv_back)
        ivMore = findViewById(R.id.iv_more)
        // The more icon is always shown because it opens the side drawer, wired below.
        ivMore.visibility = View.VISIBLE
        tvTitle = findViewById(R.id.tv_title)

        // 下面全部都是控件
        tvHx = findViewById(R.id.tv_hx)

        switchHx = findViewById(R.id.switch_hx)
        tvHxPlus = findViewById(R.id.tv_hx_plus)
        sbHx = findViewById(R.id.sb_hx)
        tvHxMinus = findViewById(R.id.tv_hx_minus)

        llPs = findViewById(R.id.ll_ps)
        switchPs = findViewById(R.id.switch_ps)
        tvPsPlus = findViewById(R.id.tv_ps_plus)
        sbPs = findViewById(R.id.sb_ps)
        tvPsMinus = findViewById(R.id.tv_ps_minus)

        llTb = findViewById(R.id.ll_tb)
        switchTb = findViewById(R.id.switch_tb)
        tvTbPlus = findViewById(R.id.tv_tb_plus)
        sbTb = findViewById(R.id.sb_tb)
        sbLight = findViewById(R.id.sb_light)
        tvTbMinus = findViewById(R.id.tv_tb_minus)


        llRotation = findViewById(R.id.ll_rotation)

        ivPower = findViewById(R.id.iv_power)
        tvPower = findViewById(R.id.tv_power)
        llPower = findViewById(R.id.ll_power)
        llHomePage = findViewById(R.id.ll_home_page)
        llHx = findViewById(R.id.ll_hx)
        llLmd = findViewById(R.id.ll_lmd)
        llBt1 = findViewById(R.id.ll_bt1)
        llBt2 = findViewById(R.id.ll_bt2)
        llBt3 = findViewById(R.id.ll_bt3)
        switchLmd = findViewById(R.id.switch_lmd)
        switchRotation = findViewById(R.id.switch_rotation)
        tvLmdMinus = findViewById(R.id.tv_lmd_minus)
        tvLmdPlus = findViewById(R.id.tv_lmd_plus)
        switchLight = findViewById(R.id.switch_light)
        tvRotationPlus = findViewById(R.id.tv_rotation_plus)
        tvLightMinus = findViewById(R.id.tv_light_minus)
        tvLightPlus = findViewById(R.id.tv_light_plus)
        sbRotation = findViewById(R.id.sb_rotation)
        sbLmd = findViewById(R.id.sb_lmd)
        tvLmd = findViewById(R.id.tv_lmd)
        tvRotationMinus = findViewById(R.id.tv_rotation_minus)

        // 这个全都是控制的颜色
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


        // 总模式
        tvManual = findViewById(R.id.tv_manual)
        tvAuto = findViewById(R.id.tv_auto)
        tvSound = findViewById(R.id.tv_sound)


        spaceOne = findViewById(R.id.space_one)
        spaceTwo = findViewById(R.id.space_two)
        spaceThree = findViewById(R.id.space_three)
        spaceFour = findViewById(R.id.space_four)
        spaceFive = findViewById(R.id.space_five)
        bs1Btn = findViewById(R.id.bs_1)
        bs2Btn = findViewById(R.id.bs_2)
        sq1Btn = findViewById(R.id.sq_1)
        sq2Btn = findViewById(R.id.sq_2)
        dg1Btn = findViewById(R.id.dg_1)
        dg2Btn = findViewById(R.id.dg_2)
        space = findViewById(R.id.space)

        // These arrays fix the slot orders that every handler relies on, so reordering any of them
        // changes which byte value each view writes.
        tvModes = arrayOf(tvManual, tvAuto, tvSound)
        btnModes = arrayOf(sq1Btn, dg1Btn, bs1Btn, sq2Btn, dg2Btn, bs2Btn)
        allModes = arrayOf(
            dg1Btn,
            bs1Btn,
            dg2Btn,
            bs2Btn,
            ivSelectRed,
            ivSelectGreen,
            ivSelectBlue,
            ivSelectRedGreen,
            ivSelectRedBlue,
            ivSelectBlueGreen,
            ivSelectRedGreenBlue
        )
        // Slot i here matches tick i in ivSelects, entry i in the order2 tables and colour value i
        // + 1 in the order bytes.
        rlColors =
            arrayOf(rlRed, rlGreen, rlBlue, rlRedGreen, rlRedBlue, rlBlueGreen, rlRedGreenBlue)
        ivSelects = arrayOf(
            ivSelectRed,
            ivSelectGreen,
            ivSelectBlue,
            ivSelectRedGreen,
            ivSelectRedBlue,
            ivSelectBlueGreen,
            ivSelectRedGreenBlue
        )


        // 侧滑菜单

        val drawer = findViewById<DrawerLayout>(R.id.drawer)

        val llQuestion: LinearLayout
        val llInstructions: LinearLayout

        val llNew: LinearLayout
        val llFeedback: LinearLayout
        val llAbout: LinearLayout


        findViewById<View>(R.id.ll_menu).setOnClickListener {
        }

        llQuestion = findViewById(R.id.ll_question)
        llInstructions = findViewById(R.id.ll_instruction)
        llNew = findViewById(R.id.ll_new)
        llFeedback = findViewById(R.id.ll_feedback)
        llAbout = findViewById(R.id.ll_about)


        // 常见问题等界面显示
        val onLinkClick = object : View.OnClickListener {
            override fun onClick(v: View) {
                // Only three views are tested; any other view that gets this listener, here llNew,
                // receives the last page.
                val url: String = if (v == llQuestion) {
                    "http://app.example/question/question"
                } else if (v == llInstructions) {
                    "http://app.example/deal/index"
                } else if (v == llFeedback) {
                    "http://app.example/ideas/index"
                } else {
                    "http://app.example/dipper/NewPro/NewPro_queryNewPro.action"
                }
                // The drawer is closed before leaving so that it is shut when the user comes back.
                drawer.closeDrawer(Gravity.RIGHT)
                UiUtils.jumpTo(url, this@ControlXMQ)
            }
        }


        llFeedback.setOnClickListener(onLinkClick)

        llNew.setOnClickListener(onLinkClick)

        llInstructions.setOnClickListener(onLinkClick)

        llQuestion.setOnClickListener(onLinkClick)



        ivMore.setOnClickListener { drawer.openDrawer(Gravity.RIGHT) }

        llAbout.setOnClickListener {
            drawer.closeDrawer(Gravity.RIGHT)
            startActivity(Intent(this@ControlXMQ, About::class.java))
        }


        llHomePage.setOnClickListener { finish() }

        // These bars start disabled until switchMode or a switch enables them; sbLight and
        // sbRotation are set by switchMode instead.
        sbPs.isEnabled = false
        sbHx.isEnabled = false
        sbTb.isEnabled = false
        sbLmd.isEnabled = false
    }

    /**
     * Sends both arrays as they stand on a worker thread; callers change the bytes first, then
     * call this.
     */
    fun perform() {
        UiUtils.runOnSubThread(object : Runnable {
            override fun run() {
                // The result is not used: the send goes ahead whether or not the mesh is
                // connected, and the check only shows its toast.
                checkConn()

                val device: NetworkConfig.Device? = Manager.inst().getDevice(uniId)
                val group: NetworkConfig.Group? = Manager.inst().getGroup(uniId)
                // A device found for uniId is preferred over a group; when neither exists nothing
                // is sent and nothing is posted on Bus.
                if (device != null || group != null) {
                    var target: Target
                    if (device != null) {
                        target = Target(device)
                    }else
                        target = Target(group)

                    target.order1_3 = order1_3
                    target.order4_8 = order4_8
                    // perform
                    target.perform()

                    // Posted after target.perform with the same id and arrays.
                    Bus.notify(uniId, order1_3, order4_8)
                }
            }
        })
    }

    override fun onNetStateChange(connected: Boolean) {
        // View changes go through postViewTask rather than being made directly inside the
        // callback.
        postViewTask(object : Runnable {
            override fun run() {
                ivConn.setImageResource(if (connected) R.drawable.groud_bt_icon_sel else R.drawable.groud_bt_icon_nor)
                tvState.setText(if (connected) R.string.connected else R.string.connecting)
            }
        })
    }

    /**
     * Shows a wait-for-Bluetooth toast when Global.meshConn is false and returns that flag
     * unchanged.
     */
    private fun checkConn(): Boolean {
        if (!Global.meshConn) {
            UiUtils.showToast(R.string.wait_for_bluetooth, false)
        }
        return Global.meshConn
    }

}
