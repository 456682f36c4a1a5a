/*
 * Edits and sends the state of one mesh light or group, chosen by the uniId extra, as two byte
 * arrays, order1_3 and order4_8. onCreate runs initView, which binds the views and fixes the order
 * of tvModes and btnModes. It then runs initStatus, which unpacks bytes from the intent into the
 * bit arrays open, rgbw and num, calls switchMode once and attaches the control listeners. Each
 * handler changes bits or bytes, repacks bits with packBits and calls perform to send from a
 * background thread; most handlers also let switchMode redraw the screen from the same state.
 * saveData stores the arrays through OrderDao when the activity pauses.
 */
package com.cyritia.cust.gardenlight.activity.PDLight

import android.content.Intent
import android.graphics.Color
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
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.oe.luckysdk.framework.Manager
import com.oe.luckysdk.framework.UniId
import com.oe.luckysdk.utils.Hex
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.activity.garden.About
import com.cyritia.cust.gardenlight.activity.garden.MeshActivity
import com.cyritia.cust.gardenlight.constant.Global
import com.cyritia.cust.gardenlight.db.OrderDao
import com.cyritia.cust.gardenlight.entity.Target
import com.cyritia.cust.gardenlight.event.Bus
import com.cyritia.cust.gardenlight.event.OnSeekColorListener
import com.cyritia.cust.gardenlight.utils.UiUtils
import com.cyritia.cust.gardenlight.view.ColorPicker

/**
 * Implements OnSeekColorListener so that cp, the ColorPicker, reports each picked color to
 * onSeekColorListener. initStatus registers this activity on cp before any other setup.
 */
class ControlPD: MeshActivity(), OnSeekColorListener {

    private lateinit var ivBack:ImageView
    private lateinit var ivMore:ImageView
    private lateinit var tvTitle:TextView

    private lateinit var ivConn:ImageView
    private lateinit var tvState:TextView
    private lateinit var tvManual:TextView
    private lateinit var tvAuto:TextView
    private lateinit var tvSound:TextView
    private lateinit var tvHx:TextView
    private lateinit var switchHx:Switch
    private lateinit var tvHxPlus:TextView
    private lateinit var sbHx:SeekBar
    private lateinit var tvHxMinus:TextView
    private lateinit var tvPsPlus:TextView
    private lateinit var switchPs:Switch
    private lateinit var sbPs:SeekBar
    private lateinit var tvPsMinus:TextView
    private lateinit var tvTbPlus:TextView
    private lateinit var switchTb:Switch
    private lateinit var sbTb:SeekBar
    private lateinit var tvTbMinus:TextView
    private lateinit var ivPower:ImageView
    private lateinit var tvPower:TextView
    private lateinit var llPower:LinearLayout
    private lateinit var llColorPicker:LinearLayout
    private lateinit var llHomePage:LinearLayout
    private lateinit var llColor:LinearLayout
    private lateinit var llLightSeek:LinearLayout

    private lateinit var llBt1:LinearLayout
    private lateinit var llBt2:LinearLayout
    private lateinit var tvLmdMinus:TextView
    private lateinit var tvLmdPlus:TextView
    private lateinit var sbLmd:SeekBar
    private lateinit var tvLmd:TextView

    private lateinit var llHx:LinearLayout
    private lateinit var llTb:LinearLayout
    private lateinit var llPs:LinearLayout
    private lateinit var llLmd:LinearLayout

    private lateinit var llLight:LinearLayout
    private lateinit var tvLightMinus:TextView
    private lateinit var tvLightPlus:TextView
    private lateinit var sbLight:SeekBar
    private lateinit var bs1Btn:TextView
    private lateinit var bs2Btn:TextView
    private lateinit var dg1Btn:TextView
    private lateinit var dg2Btn:TextView
    /**
     * The four effect buttons serve both auto and sound mode. switchMode swaps their label texts
     * between the two modes and rebuilds their selected state from num or rgbw.
     */
    private lateinit var btnModes:Array<TextView>
    private lateinit var cp:ColorPicker
    private lateinit var space: View

    private lateinit var ivSelects:Array<ImageView>
    private lateinit var tvModes:Array<TextView>
    private val manual = 0xe0.toByte()
    private val auto = 0xa0.toByte()
    private val sound = 0xc4.toByte()
    /**
     * Stays UniId(0L, 0L) unless the uniId extra is a non-empty string. perform and saveData look
     * up a device with it first and then a group, and they neither send nor save when neither
     * exists.
     */
    private var uniId = UniId(0L, 0L)
    private var targetType = 0



    /**
     * Reads the lateinit views and the tvModes, btnModes and cp fields, so it can only run after
     * initView has bound them. Listeners are attached only after the first switchMode call, and
     * that order decides what the initial restore does.
     */
    fun initStatus(){

        cp.setOnSeekColorListener(this)

        val idStr = intent.getStringExtra("uniId")
        if(!TextUtils.isEmpty(idStr))uniId = UniId(idStr)
        if(!TextUtils.isEmpty(intent.getStringExtra("name")))tvTitle.setText(intent.getStringExtra("name"))
        var openBits: IntArray?=null
        // Replaces the default four-byte order1_3 with the array passed in. Byte 1 holds the
        // packed open flags, and bytes 2 and 3 hold the red and green values that
        // onSeekColorListener writes.
        order1_3 = intent.getByteArrayExtra("order1_3")
        // The comparison is on a signed byte, so 0x80..0xff count as not positive. openBits stays null
        // unless this branch runs, and the openBits!! below then throws.
        if(order1_3[0]>0){
            // Hex.encodeHexStr gives two characters per byte, so characters 2..3 are byte 1, and
            // hexToInt turns them into 0..255. toBinaryString then drops leading zeros: for
            // example, 0x2d = 45 becomes 101101, six digits.
            val b: Int = Hex.encodeHexStr(order1_3).substring(2..3).hexToInt()
            Log.i(tag(),  "var: b_____________${b}${Integer.toBinaryString(b).length-1}")
            openBits = Integer.toBinaryString(b).trim().map { if (it == '1') 1 else 0 }.toIntArray()
            openBits.forEachIndexed { index, i ->
                Log.i(tag(),  "var: i_____________${i}")
            }
        }
        // Right-aligns the digits so that the last one lands in open[7]. For example, 45 gives six
        // digits, which is case 2, copied into open[2..7]. Slots before the offset keep their
        // previous values, and a byte below 8 has fewer than five digits, matches no case and
        // leaves open unchanged.
        when(8-openBits!!.size){
            0 -> System.arraycopy(openBits, 0, open, 0, 8)
            1 -> System.arraycopy(openBits, 0, open, 1, 7)
            2 -> System.arraycopy(openBits, 0, open, 2, 6)
            3 -> System.arraycopy(openBits, 0, open, 3, 5)
            4 ->{
                System.arraycopy(openBits, 0, open, 4, 4)
                Log.e("zhi4","${open.toString()}${openBits}")
            }
        }

        Log.i(tag(), "order1_3: ${Hex.encodeHexStr(order1_3)}")
        // order4_8 holds six bytes: [1] blue, [2] brightness as progress + 1, [3] the Hx and Ps
        // nibbles, [4] the Tb nibble above the num flags, and [5] the packed rgbw flags. Index 0
        // is never written in this class.
        order4_8 = intent.getByteArrayExtra("order4_8")
        Log.i(tag(), "order1_3: ${Hex.encodeHexStr(order4_8)}")
        // Twelve hex characters make six bytes, so substring(10) is order4_8[5]. It is unpacked
        // into rgbw the same way as open above, with the same right alignment and the same cases.
        val b: Int = Hex.encodeHexStr(order4_8).substring(10).hexToInt()
        Log.i(tag(),  "var: ${'b'}${Hex.encodeHexStr(order4_8).substring(10)}_____________${Integer.toBinaryString(b).length-1}${b}")
        val rgbwBits: IntArray = Integer.toBinaryString(b).trim().map { if (it == '1') 1 else 0 }.toIntArray()
        rgbwBits.forEachIndexed { index, i ->
            Log.i(tag(),  "var: i_____________${i}")
        }
        when(8-rgbwBits.size){
            0 -> System.arraycopy(rgbwBits, 0, rgbw, 0, 8)
            1 -> System.arraycopy(rgbwBits, 0, rgbw, 1, 7)
            2 -> System.arraycopy(rgbwBits, 0, rgbw, 2, 6)
            3 -> System.arraycopy(rgbwBits, 0, rgbw, 3, 5)
            4 -> System.arraycopy(rgbwBits, 0, rgbw, 4, 4)
        }

        Log.i(tag(), "order_4_10: ${Hex.encodeHexStr(order4_8)}")
        // Characters 8..9 are order4_8[4]. All eight offsets are handled here, so any value is
        // right-aligned into num, and 0 gives the single digit 0, written to num[7]. num[0..3]
        // receive the Tb nibble, but only num[4..7] are ever read back.
        val b1: Int  = Hex.encodeHexStr(order4_8).substring(8..9).hexToInt()
        Log.i(tag(),  "var: ${"b1"}${Hex.encodeHexStr(order4_8).substring(8..9)}_____________${Integer.toBinaryString(b1).length-1}${b1}")
        val numBits: IntArray = Integer.toBinaryString(b1).trim().map { if (it == '1') 1 else 0 }.toIntArray()
        numBits.forEachIndexed { index, i ->
            Log.i(tag(),  "var: i_____________${i}")
        }
        when(8-numBits.size){
            0 -> System.arraycopy(numBits, 0, num, 0, 8)
            1 -> System.arraycopy(numBits, 0, num, 1, 7)
            2 -> System.arraycopy(numBits, 0, num, 2, 6)
            3 -> System.arraycopy(numBits, 0, num, 3, 5)
            4 -> System.arraycopy(numBits, 0, num, 4, 4)
            5 -> System.arraycopy(numBits, 0, num, 5, 3)
            6 -> System.arraycopy(numBits, 0, num, 6, 2)
            7 -> System.arraycopy(numBits, 0, num, 7, 1)
        }

        // type keeps its current field value and targetType stays 0 when these extras are absent.
        type = intent.getIntExtra("type", type)
        targetType = intent.getIntExtra("targetType", targetType)
        Log.i(tag(),intent.toString())
        // Runs before any seek bar or switch listener below is attached. The progress and checked
        // states it restores from the intent bytes therefore call no handler and send nothing.
        switchMode()
        ivBack.setOnClickListener(object :View.OnClickListener{
            override fun onClick(it: View) {finish()
            }})
        // Sets open[1..2] to 1,1 for manual, 0,1 for auto and 1,0 for sound, and copies the
        // current power state from ivPower into open[0]; open[3..7] are kept. Example: auto with
        // power on gives open[0..2] = 1,0,1, so order1_3[1] becomes 128 + 32 plus the lower bits.
        val onModeClick = object :View.OnClickListener{
            override fun onClick(it: View) {
                when(tvModes.indexOf(it)){
                    0-> {
                        order1_3[1] = if (ivPower.isSelected) {
                            open[0] = 1
                            open[1] = 1
                            open[2] = 1
                            open.packBits().toByte()
                        }
                        else {
                            open[0] = 0
                            open[1] = 1
                            open[2] = 1
                            open.packBits().toByte()
                        }

                    }
                    1-> {
                        order1_3[1] = if (ivPower.isSelected) {
                            open[0] = 1
                            open[1] = 0
                            open[2] = 1
                            open.packBits().toByte()
                        } else {
                            open[0] = 0
                            open[1] = 0
                            open[2] = 1
                            open.packBits().toByte()
                        }

                    }
                    else-> {
                        order1_3[1] = if (ivPower.isSelected) {
                            open[0] = 1
                            open[1] = 1
                            open[2] = 0
                            open.packBits().toByte()
                        }
                        else {
                            open[0] = 0
                            open[1] = 1
                            open[2] = 0
                            open.packBits().toByte()
                        }

                    }
                }
                // switchMode runs before perform so that the panels and restored controls match
                // the new bits. Once the listeners are attached, its writes to switches and seek
                // bars in manual mode can call their handlers and send on their own.
                switchMode()
                perform()
            }

        }
        // The index in onModeClick follows tvModes order, which initView sets as manual, auto, sound.
        tvModes.forEach {
            it.setOnClickListener (onModeClick )
        }

        // Each plus or minus button moves its seek bar by one, and SeekBar clamps the value to
        // 0..max. Because the change does not come from the user, onProgressChanged forwards it
        // straight to onStopTrackingTouch, which applies and sends it.
        tvHxMinus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {sbHx.progress=sbHx.progress - 1 }})
        tvHxPlus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {sbHx.progress=sbHx.progress + 1 }})
        tvLmdMinus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {sbLmd.progress=sbLmd.progress - 1 }})
        tvLmdPlus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {sbLmd.progress=sbLmd.progress + 1 }})
        tvPsMinus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {sbPs.progress=sbPs.progress - 1 }})
        tvPsPlus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {sbPs.progress=sbPs.progress + 1 }})
        tvTbMinus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {sbTb.progress=sbTb.progress - 1 }})
        tvTbPlus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {sbTb.progress=sbTb.progress + 1 }})
        tvLightMinus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {sbLight.progress=sbLight.progress - 1 }})
        tvLightPlus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {sbLight.progress=sbLight.progress + 1 }})

        // Hx, Ps and Tb use 0..14 so that progress + 1 fits one nibble (1..15). sbLight uses
        // 0..254 so that progress + 1 fits one unsigned byte (1..255), and sbLmd uses 0..7, one
        // value per three-bit pattern in open[5..7].
        sbHx.max=14
        sbPs.max=14
        sbTb.max=14
        sbLight.max=254
        sbLmd.max=7

        val onSeekBarChange = object :SeekBar.OnSeekBarChangeListener{
            // Drags send only on release, through onStopTrackingTouch. Programmatic changes, from
            // the plus and minus buttons or from switchMode, are forwarded here at once.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (!fromUser) {
                    onStopTrackingTouch(seekBar)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Only the five seek bars of this screen are handled. For Hx, Ps and Tb the
                // progress is ignored while the matching switch is off, and the return then also
                // skips the perform at the end.
                if(seekBar==sbPs||seekBar==sbHx||seekBar==sbTb||seekBar==sbLight||seekBar==sbLmd){
                    when(seekBar){
                        sbHx->{
                            if(switchHx.isChecked) {
                                // High nibble is Hx and low nibble is Ps, each as progress + 1.
                                // Example: sbHx at 3 and sbPs at 0 give 4 * 16 + 1 = 65, or 0x41.
                                // Both at 14 give 255, which toByte stores as -1.
                                order4_8[3] = ((sbHx.progress + 1) * 16+(sbPs.progress+1)).toByte()
                                perform()
                            }else{return}
                        }
                        sbPs->{
                            if(switchPs.isChecked)
                            {order4_8[3] = ((sbHx.progress+1) *16+(sbPs.progress+1)).toByte()
                            perform()}
                            else
                            {return}
                        }
                        // Writes progress 0..7 as three bits into open[5..7], most significant
                        // first; for example, 5 gives 1,0,1. order1_3[1] is then repacked with the
                        // power, mode and switch bits unchanged. This row is not gated by any
                        // switch.
                        sbLmd->{
                            if(sbLmd.progress==0){
                                open[5]=0
                                open[6]=0
                                open[7]=0
                            }else if(sbLmd.progress==1){
                                open[5]=0
                                open[6]=0
                                open[7]=1
                            }else if(sbLmd.progress==2){
                                open[5]=0
                                open[6]=1
                                open[7]=0
                            }else if(sbLmd.progress==3){
                                open[5]=0
                                open[6]=1
                                open[7]=1
                            }else if(sbLmd.progress==4){
                                open[5]=1
                                open[6]=0
                                open[7]=0
                            }else if(sbLmd.progress==5){
                                open[5]=1
                                open[6]=0
                                open[7]=1
                            }else if(sbLmd.progress==6){
                                open[5]=1
                                open[6]=1
                                open[7]=0
                            }else if(sbLmd.progress==7){
                                open[5]=1
                                open[6]=1
                                open[7]=1
                            }
                            order1_3[1]=open.packBits().toByte()
                            perform()
                        }
                        // High nibble is sbTb.progress + 1, and the low nibble is the num[4..7]
                        // effect flags weighted 8, 4, 2, 1. Example: progress 2 with num[4..7] =
                        // 0,1,0,1 gives 3 * 16 + 4 + 1 = 53.
                        sbTb->{
                            if(switchTb.isChecked)
                            {order4_8[4] = (num[4]*8+num[5]*4+num[6]*2+num[7]*1+(sbTb.progress+1) *16 ).toByte()
                            perform()}
                            else
                            {return}
                        }
                        else->{
                                // Brightness sets rgbw[0..3] to 1,0,0,0, while onSeekColorListener
                                // sets 0,1,1,1, so the top nibble of order4_8[5] records which of
                                // the two wrote last. The low nibble keeps the sound effect flags.
                                // Brightness is stored as progress + 1, so 254 becomes 255, the
                                // byte -1.
                                rgbw[0]=1
                                rgbw[1]=0
                                rgbw[2]=0
                                rgbw[3]=0
                            order4_8[5] =rgbw.packBits().toByte()
                                order4_8[2] =(sbLight.progress+1).toByte()
                        }
                    }
                }
                perform()
            }
        }
        sbHx.setOnSeekBarChangeListener(onSeekBarChange)
        sbLmd.setOnSeekBarChangeListener(onSeekBarChange)
        sbPs.setOnSeekBarChangeListener(onSeekBarChange)
        sbTb.setOnSeekBarChangeListener(onSeekBarChange)
        sbLight.setOnSeekBarChangeListener(onSeekBarChange)

        // The three switches are exclusive, and the active one is packed into open[3..4]. Checking
        // one first unchecks the others, and each unchecked switch's own callback resets
        // open[3..4] to 0,0 and sends. The checked branch writes open[3..4] only after those
        // calls, so its values are the ones left in place.
        val onSwitchChange = object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                when(buttonView){
                    switchHx->{
                        if(isChecked)
                            {  switchHx.text = "关闭"
                            switchHx.setBackgroundResource(R.drawable.hyd_close_icon)
                            switchHx.setTextColor(resources.getColor(R.color.colorPrimary))
                            switchPs.isChecked=false
                            switchTb.isChecked=false
                            sbPs.isEnabled=false
                            sbTb.isEnabled=false
                            sbHx.isEnabled=true
                            open[3]=1
                            open[4]=0
                            order1_3[1]=open.packBits().toByte()

                            // Seeds order4_8[3] from the current seek bars so that the byte sent
                            // matches what the screen shows.
                            order4_8[3] =((sbHx.progress+1) *16+(sbPs.progress+1)).toByte()
                        }
                        else{
                            // Turning a switch off disables all three seek bars, so no level
                            // changes until a switch is on again.
                            switchHx.text="开启"
                            switchHx.setBackgroundResource(R.drawable.hyd_open_icon)
                            switchHx.setTextColor(resources.getColor(R.color.color_2B2D31))
                            open[3]=0
                            open[4]=0
                            order1_3[1]=open.packBits().toByte()
                            sbPs.isEnabled=false
                            sbTb.isEnabled=false
                            sbHx.isEnabled=false
                        }}
                    switchPs->{
                        if(isChecked)
                        {  switchPs.text = "关闭"
                            switchPs.setBackgroundResource(R.drawable.hyd_close_icon)
                            switchPs.setTextColor(resources.getColor(R.color.colorPrimary))
                            switchHx.isChecked=false
                            switchTb.isChecked=false
                            sbPs.isEnabled=true
                            sbHx.isEnabled=false
                            sbTb.isEnabled=false
                            open[3]=0
                            open[4]=1
                            order1_3[1]=open.packBits().toByte()
                            order4_8[3] =((sbHx.progress+1) *16+(sbPs.progress+1)).toByte()
                        }
                        else{
                            switchPs.text="开启"
                            switchPs.setBackgroundResource(R.drawable.hyd_open_icon)
                            switchPs.setTextColor(resources.getColor(R.color.color_2B2D31))
                            sbHx.isEnabled=false
                            sbTb.isEnabled=false
                            sbPs.isEnabled=false
                            open[3]=0
                            open[4]=0
                            order1_3[1]=open.packBits().toByte()
                        }}
                    switchTb->{
                        if(isChecked)
                        { switchTb.text = "关闭"
                            switchTb.setBackgroundResource(R.drawable.hyd_close_icon)
                            switchTb.setTextColor(resources.getColor(R.color.colorPrimary))
                            switchPs.isChecked=false
                            switchHx.isChecked=false
                            sbTb.isEnabled=true
                            sbPs.isEnabled=false
                            sbHx.isEnabled=false

                            // switchTb is marked by 1,1 in open[3..4], which switchMode reads back
                            // to check it again.
                            open[3]=1
                            open[4]=1
                            order1_3[1]=open.packBits().toByte()
                            // Rebuilds the Tb byte from the current sbTb progress and num[4..7],
                            // in the same layout as the seek bar handler.
                            order4_8[4] = (num[4]*8+num[5]*4+num[6]*2+num[7]*1+(sbTb.progress+1) *16 ).toByte()
                        }
                        else{ switchTb.text = "开启"
                            switchTb.setBackgroundResource(R.drawable.hyd_open_icon)
                            switchTb.setTextColor(resources.getColor(R.color.color_2B2D31))
                            sbPs.isEnabled=false
                            sbHx.isEnabled=false
                            sbTb.isEnabled=false
                            open[3]=0
                            open[4]=0
                            order1_3[1]=open.packBits().toByte() }}
                }
                // Runs for both checking and unchecking. A tap that moves the choice from one
                // switch to another therefore sends twice, first with open[3..4] at 0,0 and then
                // with the new pair.
                perform()
            }
        }

        switchHx.setOnCheckedChangeListener(onSwitchChange)
        switchPs.setOnCheckedChangeListener(onSwitchChange)
        switchTb.setOnCheckedChangeListener(onSwitchChange)

        // Effect buttons act only in auto or sound mode, and in manual mode a tap does nothing.
        // switchMode runs first so that the buttons' selected state is rebuilt from num in auto
        // mode or rgbw in sound mode before the toggle below reads it.
        val onEffectClick = object: View.OnClickListener {
            override fun onClick(it: View) {
                if(tvAuto.isSelected) {
                    switchMode()

                    when(btnModes.indexOf(it)){
                        0->{

                            // Toggle rule shared by all four buttons: an unselected button becomes
                            // selected, and a selected one is cleared unless it is the only one
                            // selected. Once any button is on, at least one stays on.
                            if(dg1Btn.isSelected){
                                if(!dg2Btn.isSelected&&!bs1Btn.isSelected&&!bs2Btn.isSelected){
                                    dg1Btn.isSelected=true
                                    num[7]=1
                                }else{
                                    dg1Btn.isSelected=false
                                    num[7]=0
                                }
                            }else{
                                dg1Btn.isSelected=true
                                num[7]=1
                            }
                        }
                        1->{

                            if(bs1Btn.isSelected){
                                if(!dg1Btn.isSelected&&!dg2Btn.isSelected&&!bs2Btn.isSelected){
                                    bs1Btn.isSelected=true
                                    num[6]=1
                                }else{
                                    bs1Btn.isSelected=false
                                    num[6]=0
                                }
                            }else{
                                bs1Btn.isSelected=true
                                num[6]=1
                            }
                        }
                        2->{

                            if(dg2Btn.isSelected){
                                if(!dg1Btn.isSelected&&!bs1Btn.isSelected&&!bs2Btn.isSelected){
                                    dg2Btn.isSelected=true
                                    num[5]=1
                                }else{
                                    dg2Btn.isSelected=false
                                    num[5]=0
                                }
                            }else{
                                dg2Btn.isSelected=true
                                num[5]=1
                            }

                        }
                        else->{

                            if(bs2Btn.isSelected){
                                if(!dg1Btn.isSelected&&!dg2Btn.isSelected&&!bs1Btn.isSelected){
                                    bs2Btn.isSelected=true
                                    num[4]=1
                                }else{
                                    bs2Btn.isSelected=false
                                    num[4]=0
                                }
                            }else{
                                bs2Btn.isSelected=true
                                num[4]=1
                            }
                            }
                    }
                    // Packs the auto flags into the low nibble beside the Tb level. Example:
                    // dg1Btn and bs2Btn on set num[7] and num[4], giving a low nibble of 1 + 8 =
                    // 9. With sbTb at 0 the byte is 16 + 9 = 25.
                    order4_8[4] = (num[4]*8+num[5]*4+num[6]*2+num[7]*1+(sbTb.progress+1) *16 ).toByte()
                    perform()
                }else if(tvSound.isSelected)
                {
                    // In sound mode the same toggles write rgbw[7..4] instead of num. Each branch
                    // repacks order4_8[5] and keeps its top nibble.
                    switchMode()
                    when(btnModes.indexOf(it)){
                        0->{

                            if(dg1Btn.isSelected){
                                if(!dg2Btn.isSelected&&!bs1Btn.isSelected&&!bs2Btn.isSelected){
                                    dg1Btn.isSelected=true
                                    rgbw[7]=1
                                }else{
                                    dg1Btn.isSelected=false
                                    rgbw[7]=0
                                }
                            }else{
                                dg1Btn.isSelected=true
                                rgbw[7]=1
                            }
                            order4_8[5] =rgbw.packBits().toByte()
                        }
                        1->{

                            if(bs1Btn.isSelected){
                                if(!dg1Btn.isSelected&&!dg2Btn.isSelected&&!bs2Btn.isSelected){
                                    bs1Btn.isSelected=true
                                    rgbw[6]=1
                                }else{
                                    bs1Btn.isSelected=false
                                    rgbw[6]=0
                                }
                            }else{
                                bs1Btn.isSelected=true
                                rgbw[6]=1
                            }
                            order4_8[5] =rgbw.packBits().toByte()
                        }
                        2->{

                            if(dg2Btn.isSelected){
                                if(!dg1Btn.isSelected&&!bs1Btn.isSelected&&!bs2Btn.isSelected){
                                    dg2Btn.isSelected=true
                                    rgbw[5]=1
                                }else{
                                    dg2Btn.isSelected=false
                                    rgbw[5]=0
                                }
                            }else{
                                dg2Btn.isSelected=true
                                rgbw[5]=1
                            }
                            order4_8[5] =rgbw.packBits().toByte()

                        }
                        3->{

                            if(bs2Btn.isSelected){
                                if(!dg1Btn.isSelected&&!dg2Btn.isSelected&&!bs1Btn.isSelected){
                                    bs2Btn.isSelected=true
                                    rgbw[4]=1
                                }else{
                                    bs2Btn.isSelected=false
                                    rgbw[4]=0
                                }
                            }else{
                                bs2Btn.isSelected=true
                                rgbw[4]=1
                            }
                            order4_8[5] =rgbw.packBits().toByte()
                        }
                    }
                    perform()
                }

            }
        }
        btnModes.forEach{
            it.setOnClickListener(onEffectClick)
        }
        tvPower.isSelected=ivPower.isSelected
        // Flips open[0] against the current ivPower state and rewrites open[1..2] for the selected
        // mode. open[0] and order1_3[1] change whatever checkConn returns; checkConn gates only
        // the direct toggle of ivPower. switchMode then sets ivPower from open[0] when open[0..2]
        // match a known mode.
        llPower.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                if (!ivPower.isSelected) {
                    llPower.setBackgroundResource(R.drawable.shape_bg_nor)
                    open[0]=1
                    if (tvManual.isSelected) {
                        open[1]=1
                        open[2]=1
                        order1_3[1]=open.packBits().toByte()
                    } else if (tvAuto.isSelected) {
                        open[1]=0
                        open[2]=1
                        order1_3[1]=open.packBits().toByte()
                    } else {
                        open[1]=1
                        open[2]=0
                        order1_3[1]=open.packBits().toByte()
                    }
                } else {
                    open[0]=0
                    llPower.setBackgroundResource(R.drawable.shape_bg_sel)
                    if (tvManual.isSelected) {
                        open[1]=1
                        open[2]=1
                        order1_3[1]=open.packBits().toByte()
                    } else if (tvAuto.isSelected) {
                        open[1]=0
                        open[2]=1
                        order1_3[1]=open.packBits().toByte()
                    } else if (tvSound.isSelected) {
                        open[1]=1
                        open[2]=0
                        order1_3[1]=open.packBits().toByte()
                    }
                }
                if (checkConn()) {
                    ivPower.isSelected = !ivPower.isSelected
                    tvPower.isSelected = !ivPower.isSelected
                }
                switchMode()
                perform()
            }
        })
    }

    /**
     * Redraws the screen from the bit arrays and bytes. First it sets power and mode selection
     * from open[0..2], then which panels show from open[1..2], and then the control values for the
     * selected mode. Patterns with open[1..2] = 0,0 match no branch and leave selection and panels
     * as they were.
     */
    fun switchMode(){
        if(open[0]==1&&open[1]==0&&open[2]==1){
            Log.e("open","自动")
            ivPower.setImageResource(R.drawable.hyd_kg_icon)
            llPower.setBackgroundResource(R.drawable.shape_bg_sel)
            ivPower.isSelected=true
            tvPower.isSelected=true
            tvAuto.isSelected=true
            tvSound.isSelected=false
            tvManual.isSelected=false
        }else if(open[0]==1&&open[1]==1&&open[2]==0){
            Log.e("open","声控")
            ivPower.setImageResource(R.drawable.hyd_kg_icon)
            llPower.setBackgroundResource(R.drawable.shape_bg_sel)
            ivPower.isSelected=true
            tvPower.isSelected=true

            tvSound.isSelected=true
            tvManual.isSelected=false
            tvAuto.isSelected=false
        }else if(open[0]==1&&open[1]==1&&open[2]==1){
            Log.e("open","手动")
            ivPower.setImageResource(R.drawable.hyd_kg_icon)
            llPower.setBackgroundResource(R.drawable.shape_bg_sel)
            ivPower.isSelected=true
            tvPower.isSelected=true
            tvManual.isSelected=true
            tvAuto.isSelected=false
            tvSound.isSelected=false
        }

        // The same three mode patterns with open[0] = 0 mark power as off while the mode text
        // stays selected.
        if(open[0]==0&&open[1]==0&&open[2]==1){
            Log.e("1","自动")
            ivPower.setImageResource(R.drawable.hyd_kg_icon)
            llPower.setBackgroundResource(R.drawable.shape_bg_nor)
            ivPower.isSelected=false
            tvAuto.isSelected=true
            tvPower.isSelected=false

            tvSound.isSelected=false
            tvManual.isSelected=false
        }else if(open[0]==0&&open[1]==1&&open[2]==0){
            Log.e("2","声控")
            ivPower.setImageResource(R.drawable.hyd_kg_icon)
            llPower.setBackgroundResource(R.drawable.shape_bg_nor)
            ivPower.isSelected=false
            tvPower.isSelected=false
            tvSound.isSelected=true
            tvManual.isSelected=false
            tvAuto.isSelected=false
        }else if(open[0]==0&&open[1]==1&&open[2]==1){
            Log.e("3","手动")
            ivPower.setImageResource(R.drawable.hyd_kg_icon)
            llPower.setBackgroundResource(R.drawable.shape_bg_nor)
            ivPower.isSelected=false
            tvPower.isSelected=false
            tvManual.isSelected=true
            tvAuto.isSelected=false
            tvSound.isSelected=false
        }

        val b: Int = Hex.encodeHexStr(order1_3).substring(2..3).hexToInt()

        Log.e("mode",b.toString())





        // Panels depend only on open[1..2]. 1,1 shows the color, brightness and Hx, Ps and Tb
        // rows. 1,0 shows the sbLmd row and the effect buttons with one set of labels, and 0,1
        // shows the effect buttons with another set. The power-on and power-off branches set the
        // same panels.
        if (ivPower.isSelected){
            if (open[1]==1&&open[2]==1)
            {llBt1.visibility=View.GONE
                llBt2.visibility=View.GONE
                llLmd.visibility=View.GONE
                llHx.visibility=View.VISIBLE
                llTb.visibility=View.VISIBLE
                llPs.visibility=View.VISIBLE
                llColor.visibility=View.VISIBLE
                llColorPicker.visibility=View.VISIBLE
                llLightSeek.visibility=View.VISIBLE
                llLight.visibility=View.VISIBLE
                tvHx.setText(R.string.hx)
            }
            else if (open[1]==1&&open[2]==0){
                llHx.visibility=View.GONE
                llPs.visibility=View.GONE
                llTb.visibility=View.GONE
                llColorPicker.visibility=View.GONE

                dg1Btn.setText(R.string.dcsc)
                dg2Btn.setText(R.string.dcps)
                bs1Btn.setText(R.string.dctb)
                bs2Btn.setText(R.string.dctiaob)
                llColor.visibility=View.GONE
                llLight.visibility=View.GONE
                llLightSeek.visibility=View.GONE
                llLmd.visibility=View.VISIBLE
                llBt1.visibility=View.VISIBLE
                llBt2.visibility=View.VISIBLE

            }
            else if (open[1]==0&&open[2]==1){
                llBt1.visibility=View.VISIBLE
                llBt2.visibility=View.VISIBLE
                llLmd.visibility=View.GONE
                llColor.visibility=View.GONE
                llLight.visibility=View.GONE
                llLightSeek.visibility=View.GONE

                dg1Btn.setText(R.string.gradual)
                dg2Btn.setText(R.string.jump)
                bs1Btn.setText(R.string.huxi)
                bs2Btn.setText(R.string.plushion)
                llColorPicker.visibility=View.GONE
                llHx.visibility=View.GONE
                llTb.visibility=View.GONE
                llPs.visibility=View.GONE

            }
        }
        else {
            if (open[1]==1&&open[2]==1)
            {llBt1.visibility=View.GONE
                llBt2.visibility=View.GONE
                llLmd.visibility=View.GONE
                llColor.visibility=View.VISIBLE
                llColorPicker.visibility=View.VISIBLE
                llLightSeek.visibility=View.VISIBLE
                llLight.visibility=View.VISIBLE
                llHx.visibility=View.VISIBLE
                llTb.visibility=View.VISIBLE
                llPs.visibility=View.VISIBLE
                tvHx.setText(R.string.hx) }
            else if (open[1]==1&&open[2]==0){
                llHx.visibility=View.GONE
                llPs.visibility=View.GONE
                llTb.visibility=View.GONE
                llColorPicker.visibility=View.GONE
                llColor.visibility=View.GONE
                llLightSeek.visibility=View.GONE

                dg1Btn.setText(R.string.dcsc)
                dg2Btn.setText(R.string.dcps)
                bs1Btn.setText(R.string.dctb)
                bs2Btn.setText(R.string.dctiaob)
                llLight.visibility=View.GONE
                llLmd.visibility=View.VISIBLE
                llBt1.visibility=View.VISIBLE
                llBt2.visibility=View.VISIBLE }
            else if (open[1]==0&&open[2]==1){
                llBt1.visibility=View.VISIBLE
                llBt2.visibility=View.VISIBLE
                llLightSeek.visibility=View.GONE
                llLight.visibility=View.GONE
                llColor.visibility=View.GONE

                dg1Btn.setText(R.string.gradual)
                dg2Btn.setText(R.string.jump)
                bs1Btn.setText(R.string.huxi)
                bs2Btn.setText(R.string.plushion)
                llColorPicker.visibility=View.GONE
                llLmd.visibility=View.GONE
                llHx.visibility=View.GONE
                llTb.visibility=View.GONE
                llPs.visibility=View.GONE

            }
        }

        // open[3..4] select which switch shows as on: 1,0 for switchHx, 0,1 for switchPs, 1,1 for
        // switchTb and 0,0 for none. These isChecked writes fire onSwitchChange once its
        // listener is attached.
        if(tvManual.isSelected){
            if(open[3]==0&&open[4]==0){
                switchPs.isChecked=false
                switchHx.isChecked=false
                switchTb.isChecked=false
                switchPs.text = "开启"
                switchPs.setBackgroundResource(R.drawable.hyd_open_icon)
                switchPs.setTextColor(resources.getColor(R.color.color_2B2D31))
                switchHx.text="开启"
                switchHx.setBackgroundResource(R.drawable.hyd_open_icon)
                switchHx.setTextColor(resources.getColor(R.color.color_2B2D31))
                switchTb.text = "开启"
                switchTb.setBackgroundResource(R.drawable.hyd_open_icon)
                switchTb.setTextColor(resources.getColor(R.color.color_2B2D31))
            }
            else if(open[3]==0&&open[4]==1){
                switchPs.isChecked=true
                sbPs.isEnabled=true
                switchHx.text="开启"
                switchHx.setBackgroundResource(R.drawable.hyd_open_icon)
                switchHx.setTextColor(resources.getColor(R.color.color_2B2D31))
                switchTb.text = "开启"
                switchTb.setBackgroundResource(R.drawable.hyd_open_icon)
                switchTb.setTextColor(resources.getColor(R.color.color_2B2D31))
                switchPs.text = "关闭"
                switchPs.setBackgroundResource(R.drawable.hyd_close_icon)
                switchPs.setTextColor(resources.getColor(R.color.colorPrimary))
            }
            else if(open[3]==1&&open[4]==0){
                switchHx.isChecked=true
                sbHx.isEnabled=true
                switchTb.text = "开启"
                switchTb.setBackgroundResource(R.drawable.hyd_open_icon)
                switchTb.setTextColor(resources.getColor(R.color.color_2B2D31))
                switchPs.text = "开启"
                switchPs.setBackgroundResource(R.drawable.hyd_open_icon)
                switchPs.setTextColor(resources.getColor(R.color.color_2B2D31))
                switchHx.text = "关闭"
                switchHx.setBackgroundResource(R.drawable.hyd_close_icon)
                switchHx.setTextColor(resources.getColor(R.color.colorPrimary))
            }
            else if(open[3]==1&&open[4]==1){
                switchTb.isChecked=true
                sbTb.isEnabled=true
                switchPs.text = "开启"
                switchPs.setBackgroundResource(R.drawable.hyd_open_icon)
                switchPs.setTextColor(resources.getColor(R.color.color_2B2D31))
                switchHx.text="开启"
                switchHx.setBackgroundResource(R.drawable.hyd_open_icon)
                switchHx.setTextColor(resources.getColor(R.color.color_2B2D31))
                switchTb.text = "关闭"
                switchTb.setBackgroundResource(R.drawable.hyd_close_icon)
                switchTb.setTextColor(resources.getColor(R.color.colorPrimary))
            }
            // Reverses the encoding used in onStopTrackingTouch. 256 + a negative byte restores
            // 0..255, then /16 and %16 split the nibbles, and one is subtracted from each. The
            // default 50 = 0x32 gives sbHx 2 and sbPs 1, and a zero nibble gives -1, which SeekBar
            // clamps to 0.
            val b: Int = if(order4_8[3]<0) 256+order4_8[3] else order4_8[3].toInt()
            var b1=b/16
            var b2=b%16
            sbHx.progress=if(b1<0) 0 else b1-1
            sbPs.progress=if(b2<0) 0 else b2-1
            // Only the high nibble of order4_8[4] sets sbTb, because the low nibble belongs to
            // num. The default 5 gives 5 / 16 = 0 and progress -1, which is clamped to 0.
            val ht:Int=if(order4_8[4]<0) 256+order4_8[4]  else order4_8[4].toInt()
            var bt=ht/16
            sbTb.progress=if(bt<0) 0 else bt-1
            // brightness byte is stored unsigned as progress + 1
            val light:Int=if(order4_8[2]<0) 256+order4_8[2] else order4_8[2].toInt()
            // A stored 255 arrives as the byte -1, is restored to 255 above and becomes progress
            // 254.
            sbLight.progress=light-1
        }

        // Sound mode rebuilds sbLmd from open[5..7] and the buttons from rgbw[4..7]. When all
        // three open bits are 0, sbLmd keeps its current progress instead of being set to 0.
        if(tvSound.isSelected){
            bs2Btn.isSelected=false
            bs1Btn.isSelected=false
            dg1Btn.isSelected=false
            dg2Btn.isSelected=false
            if(open[5]==1||open[6]==1||open[7]==1){
                if(open[5]==0&&open[6]==0&&open[7]==1){
                    sbLmd.progress=1
                }
                else if(open[5]==0&&open[6]==1&&open[7]==0)
                {
                    sbLmd.progress=2
                }
                else if(open[5]==0&&open[6]==1&&open[7]==1)
                {
                    sbLmd.progress=3
                }
                else if(open[5]==1&&open[6]==0&&open[7]==0)
                {
                    sbLmd.progress=4
                }
                else if(open[5]==1&&open[6]==0&&open[7]==1)
                {
                    sbLmd.progress=5
                }
                else if(open[5]==1&&open[6]==1&&open[7]==0)
                {
                    sbLmd.progress=6
                }
                else if(open[5]==1&&open[6]==1&&open[7]==1)
                {
                    sbLmd.progress=7
                }
            }
            bs2Btn.isSelected=rgbw[4]==1
            dg2Btn.isSelected=rgbw[5]==1
            bs1Btn.isSelected=rgbw[6]==1
            dg1Btn.isSelected=rgbw[7]==1
            // Repacks order4_8[5] so that it matches rgbw even when no button changed.
            order4_8[5]=rgbw.packBits().toByte()
        }
        // Auto mode hides llLmd and space, restores the auto labels and the selection from
        // num[4..7], and recomputes order4_8[4] from num and the current sbTb progress.
        if(tvAuto.isSelected){
            llLmd.visibility=View.GONE
            space.visibility=View.GONE
            bs2Btn.isSelected=false
            bs1Btn.isSelected=false
            dg1Btn.isSelected=false
            dg2Btn.isSelected=false
            dg1Btn.setText(R.string.gradual)
            dg2Btn.setText(R.string.jump)
            bs1Btn.setText(R.string.huxi)
            bs2Btn.setText(R.string.plushion)
            bs2Btn.isSelected=num[4]==1
            dg2Btn.isSelected=num[5]==1
            bs1Btn.isSelected=num[6]==1
            dg1Btn.isSelected=num[7]==1
            order4_8[4] = (num[4]*8+num[5]*4+num[6]*2+num[7]*1+(sbTb.progress+1) *16 ).toByte()
        }
    }

    fun perform() {
        // Runs on a background thread through UiUtils. checkConn only shows its toast here, and
        // the send is attempted either way.
        UiUtils.runOnSubThread {
            checkConn()
            val device = Manager.inst().getDevice(uniId)
            val group = Manager.inst().getGroup(uniId)
            if (device != null || group != null) {
                // A device found for uniId is used before a group. The activity's current order1_3
                // and order4_8 are assigned to the Target, sent with target.perform and then
                // passed to Bus.notify with uniId. If neither lookup finds anything, nothing is
                // sent or notified.
                val target = if (device != null) Target(device) else Target(group)
                Log.e("发送的数据",
                    "${Hex.encodeHexStr(order1_3)}${Hex.encodeHexStr(order4_8)}${Hex.encodeHexStr(
                        target.order1_3
                    )}${Hex.encodeHexStr(target.order4_8)}"
                )
                target.order1_3 = order1_3
                target.order4_8 = order4_8
                Log.e("发送的数据",
                    "${Hex.encodeHexStr(order1_3)}${Hex.encodeHexStr(order4_8)}${Hex.encodeHexStr(
                        target.order1_3
                    )}${Hex.encodeHexStr(target.order4_8)}"
                )
                target.perform()
                Bus.notify(uniId, order1_3, order4_8)
            }
        }
    }


    /**
     * initView must run before initStatus, which uses the views and arrays it sets.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_control_pd)
        initView()
        initStatus()

    }

    /**
     * Saves on every pause, whether or not perform ran since the last save.
     */
    override fun onPause() {
        super.onPause()
        saveData()
    }

    /**
     * The platform calls this two-argument overload only for activities whose manifest declares a
     * persistable mode. onPause covers the usual path.
     */
    override fun onSaveInstanceState(outState: Bundle?, outPersistentState: PersistableBundle?) {
        super.onSaveInstanceState(outState, outPersistentState)
        saveData()
    }


    /**
     * Uses the same device-then-group lookup as perform, but stores through OrderDao().push
     * instead of sending. It does nothing when uniId matches neither a device nor a group.
     */
    fun saveData() {
        UiUtils.runOnSubThread{
            val device = Manager.inst().getDevice(uniId)
            val group = Manager.inst().getGroup(uniId)
            if (device != null || group != null) {
                val target = if (device != null) Target(device) else Target(group)
                Log.e("保存的数据","${Hex.encodeHexStr(order1_3)}${Hex.encodeHexStr(order4_8)}")
                target.order1_3=order1_3
                target.order4_8=order4_8
                OrderDao().push(target)
            }
        }
    }

    /**
     * Receives the mesh connection state and changes the icon and status text only inside
     * postViewTask.
     */
    override fun onNetStateChange(connected: Boolean) {
        postViewTask(Runnable {
            ivConn.setImageResource(if (connected) R.drawable.groud_bt_icon_sel else R.drawable.groud_bt_icon_nor)
            tvState.setText(if (connected) R.string.connected else R.string.connecting)
        })
    }
    /**
     * Shows a toast when the mesh is not connected and returns the same flag. Callers decide
     * whether to act on the result.
     */
    private fun checkConn(): Boolean {
        if (!Global.meshConn) {
            UiUtils.showToast(R.string.wait_for_bluetooth, false)
        }
        return Global.meshConn
    }

    /**
     * Binds every lateinit view field and wires the side drawer. ivMore opens the drawer, each
     * menu item closes it before acting, and llHomePage finishes the activity.
     */
    fun initView(){
        ivConn = findViewById(R.id.iv_conn)
        tvState = findViewById(R.id.tv_state)
        tvManual = findViewById(R.id.tv_manual)
        tvAuto = findViewById(R.id.tv_auto)
        tvSound = findViewById(R.id.tv_sound)
        tvTitle = findViewById(R.id.tv_title)
        ivBack = findViewById(R.id.iv_back)
        ivMore = findViewById(R.id.iv_more)
        ivMore.visibility = View.VISIBLE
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
        sbLight=findViewById(R.id.sb_light)
        sbLmd=findViewById(R.id.sb_lmd)
        tvLmd=findViewById(R.id.tv_lmd)
        tvTbMinus = findViewById(R.id.tv_tb_minus)
        ivPower = findViewById(R.id.iv_power)
        tvPower = findViewById(R.id.tv_power)
        llPower = findViewById(R.id.ll_power)
        llHomePage = findViewById(R.id.ll_home_page)
        llHx=findViewById(R.id.ll_hx)
        llLmd=findViewById(R.id.ll_lmd)
        llBt1=findViewById(R.id.ll_bt1)
        llBt2=findViewById(R.id.ll_bt2)
        tvLmdMinus=findViewById(R.id.tv_lmd_minus)
        tvLmdPlus=findViewById(R.id.tv_lmd_plus)
        llLight=findViewById(R.id.ll_light)
        llLightSeek=findViewById(R.id.ll_lgtseek)
        tvLightMinus=findViewById(R.id.tv_light_minus)
        tvLightPlus=findViewById(R.id.tv_light_plus)
        bs1Btn=findViewById(R.id.bs_1)
        bs2Btn=findViewById(R.id.bs_2)
        dg1Btn=findViewById(R.id.dg_1)
        dg2Btn=findViewById(R.id.dg_2)
        space=findViewById(R.id.space)
        llColorPicker=findViewById(R.id.ll_cp)
        llColor=findViewById(R.id.ll_color)
        cp=findViewById(R.id.cp)
        // Order matters: onModeClick in initStatus reads index 0 as manual, 1 as auto and anything
        // else as sound. btnModes indices 0..3 drive num and rgbw slots 7, 6, 5, 4.
        tvModes = arrayOf(tvManual, tvAuto, tvSound)
        btnModes=arrayOf(dg1Btn,bs1Btn,dg2Btn,bs2Btn)
        val drawer=findViewById<DrawerLayout>(R.id.drawer)
        val llMenu=findViewById<View>(R.id.ll_menu)
        // consumes clicks on the drawer menu
        llMenu.setOnClickListener { }
        val llUpdate=findViewById<LinearLayout>(R.id.ll_update)
        val llQuestion=findViewById<LinearLayout>(R.id.ll_question)
        val llInstructions=findViewById<LinearLayout>(R.id.ll_instruction)
        val llNew=findViewById<LinearLayout>(R.id.ll_new)
        val llFeedback=findViewById<LinearLayout>(R.id.ll_feedback)
        val llAbout=findViewById<LinearLayout>(R.id.ll_about)
        // Maps the clicked menu item to a web address, with llNew taking the fallback. It closes
        // the drawer and hands the address to UiUtils.jumpTo.
        val onLinkClick=object :View.OnClickListener{
            override fun onClick(it: View) {
                val url=when(it){
                    llQuestion->"http://wx.lighting.example/question/question"
                    llInstructions->"http://wx.lighting.example/deal/index"
                    llFeedback->"http://wx.lighting.example/ideas/index"
                    else->"http://wx.lighting.example/dipper/NewPro/NewPro_queryNewPro.action"
                }
                drawer.closeDrawer(Gravity.RIGHT)
                UiUtils.jumpTo(url,this@ControlPD)
            }
        }
        llFeedback.setOnClickListener(onLinkClick)
        llNew.setOnClickListener(onLinkClick)
        llInstructions.setOnClickListener(onLinkClick)
        llQuestion.setOnClickListener(onLinkClick)
        ivMore.setOnClickListener { drawer.openDrawer(Gravity.RIGHT) }
        llAbout.setOnClickListener(object: View.OnClickListener {
            override fun onClick(it: View) {
                drawer.closeDrawer(Gravity.RIGHT)
                this@ControlPD.startActivity(Intent(this@ControlPD, About::class.java))
            }

        })
        // Only closes the drawer.
        llUpdate.setOnClickListener { drawer.closeDrawer(Gravity.RIGHT) }
        llHomePage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {finish()
            }
        })
    }

    // packs eight 0/1 flags into one value, most significant bit first
    fun IntArray.packBits(): Int {
        // Needs at least eight elements, and only indices 0..7 count. The result is 0..255; for
        // example, 1,0,1,0,0,0,0,1 gives 128 + 32 + 1 = 161, which callers turn into the byte -95
        // with toByte.
        val ten=this[0]*128+this[1]*64+this[2]*32+this[3]*16+this[4]*8+this[5]*4+this[6]*2+this[7]*1
        Log.e("ten",""+ten.toByte())
        return ten
    }


    // parses a two-digit lowercase hex string
    fun String.hexToInt(): Int {
        // Reads the first character as the high digit and the rest as the low digit. The letters a
        // to f map to 160..240 and 10..15, and any other character goes through toInt, which
        // throws NumberFormatException if it is not a digit. Example: 2d gives 32 + 13 = 45.
        var x1 = substring(0..0)
        var x2 = substring(1)
        var int1=0
        var int2=0
        when(x1){
            "a"->int1=160
            "b"->int1=176
            "c"->int1=192
            "d"->int1=208
            "e"->int1=224
            "f"->int1=240
            else-> int1=x1.toInt()*16
        }
        when(x2){
            "a"->int2=10
            "b"->int2=11
            "c"->int2=12
            "d"->int2=13
            "e"->int2=14
            "f"->int2=15
            else-> int2=x2.toInt()
        }
        return int1+int2
    }

    /**
     * Receives the picked color as HSV floats, and Color.HSVToColor turns it into an opaque ARGB
     * int. Red and green go to order1_3[2..3] and blue to order4_8[1]; values above 127 wrap to
     * negative bytes, so red 200 is stored as -56. Brightness is rewritten from sbLight, the panel
     * background shows the color, and the result is sent at once.
     */
    override fun onSeekColorListener(color: FloatArray) {
        Log.e("color","${Color.HSVToColor(color).toRgb()[0]}-----${Color.HSVToColor(color).toRgb()[1]}---${Color.HSVToColor(color).toRgb()[2]}")
        rgbw[0] = 0
        rgbw[1] = 1
        rgbw[2] = 1
        rgbw[3] = 1
        order1_3[2]=Color.HSVToColor(color).toRgb()[0].toByte()
        order1_3[3]=Color.HSVToColor(color).toRgb()[1].toByte()
        order4_8[1] = Color.HSVToColor(color).toRgb()[2].toByte()
        order4_8[2] =(sbLight.progress+1).toByte()

        order4_8[5] =rgbw.packBits().toByte()
        llColorPicker.setBackgroundColor(Color.HSVToColor(color))
        perform()

    }

    /**
     * Splits an ARGB int into red, green and blue and drops alpha. Example: 0xFF3366CC gives 51,
     * 102 and 204.
     */
    fun Int.toRgb(): IntArray {
        val rgb= IntArray(3)
        val b:Int=this and 0xff
        val g:Int= this shr 8 and 0xff
        val r:Int= this shr 16 and 0xff
        rgb[0]=r
        rgb[1]=g
        rgb[2]=b
        return rgb
    }
    /**
     * Default used until initStatus replaces it from the order4_8 extra. The UI handlers write it,
     * and the background runs of perform and saveData read it.
     */
    var order4_8=byteArrayOf(0x05.toByte(),0xff.toByte(),0xff.toByte(),50,0x05.toByte(),0xf1.toByte())
    /**
     * Default used until initStatus replaces it from the order1_3 extra.
     */
    var order1_3=byteArrayOf(0x03.toByte(),0xa0.toByte(),0xff.toByte(),0xff.toByte())
    /**
     * Overwritten from the type extra in initStatus when that extra is present.
     */
    private var type=0x7802
    private val move = arrayOf(0, 0, 0, 0)
    /**
     * Flags unpacked from order4_8[4]. Only num[4..7] are read, as the auto selection of bs2Btn,
     * dg2Btn, bs1Btn and dg1Btn, and they form the low nibble of that byte.
     */
    private val num= intArrayOf(0, 0, 0, 0, 0, 0, 0, 0)
    /**
     * Bits of order1_3[1], most significant first: [0] power, [1..2] mode, [3..4] the active
     * switch and [5..7] the sbLmd level. initStatus overwrites the right-aligned part of this
     * array from the intent.
     */
    private var open= intArrayOf(0, 0, 1, 0, 1, 1, 0, 1)
    /**
     * Bits of order4_8[5]. [0..3] are set by brightness (1,0,0,0) or by the color picker
     * (0,1,1,1), and [4..7] hold the sound-mode effect buttons.
     */
    private var rgbw=intArrayOf(0,0,1,0,1,1,0,1)
    private val move2=arrayOf(0, 0, 0, 0,0,0)
    private val num2=arrayOf(0, 0, 0, 0,0,0)


}
