/*
 * Builds the settings screen for one mesh device, chosen by the "index" argument. It reads that
 * device's stored state bytes to preset the mode radios, the two mode sliders, brightness and the
 * color grid, and it forwards user changes to BleDeviceManager. The three mode radios form a
 * mutually exclusive group: checking one unchecks the others, shows its matching panel and sends
 * switchMode. The sliders send only when a touch is released, and color taps send selectColor and
 * then redraw the grid. pos must be set in initView before any listener fires or any grid cell is
 * bound, because all of them read it.
 */
package com.cyritia.cust.gardenlight.fragment

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar

import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.manager.BleDeviceManager
import com.cyritia.cust.gardenlight.widget.Decoration

class Settings : MeshFragment() {

    /**
     * Index into manager.devices. It stays 0 until initView reads the argument, and the adapter
     * and every listener read it when they run.
     */
    private var pos = 0
    /**
     * order is the color code that is sent to the device and compared with state byte 9. text is 0
     * for every entry and is not read in this class.
     */
    private data class Item(val icon: Int, val text: Int, val order: Byte)
    private val manager = BleDeviceManager.inst

    /**
     * There are 15 entries with codes 1 to 15 in grid order, so the five-column grid shows three
     * rows.
     */
    private val items = arrayListOf(
            Item(R.drawable.red, 0, 1), Item(R.drawable.rg, 0, 2),
            Item(R.drawable.green, 0, 3), Item(R.drawable.bw, 0, 4),
            Item(R.drawable.blue, 0, 5), Item(R.drawable.op, 0, 6),
            Item(R.drawable.white, 0, 7), Item(R.drawable.gw, 0, 8),
            Item(R.drawable.orange, 0, 9), Item(R.drawable.pb, 0, 10),
            Item(R.drawable.pink, 0, 11), Item(R.drawable.bo, 0, 12),
            Item(R.drawable.rw, 0, 13), Item(R.drawable.gb, 0, 14),
            Item(R.drawable.rp, 0, 15)
    )

    private inner class Adapter : RecyclerView.Adapter<VH>() {

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.ivIcon.setImageResource(item.icon)
            // The device entry is read on every bind instead of being cached, so the mark shows
            // whatever state the manager holds when the grid is redrawn.
            val ball = manager.devices[pos]
            val order = ball.order
            // byte 9 of the device state holds the selected color
            holder.ivSelect.visibility =
                    if (item.order == order[9]) View.VISIBLE else View.GONE
            holder.itemView.setOnClickListener {
                manager.selectColor(activity!!, pos, item.order)
                // Rebinds all 15 cells so the check mark can move from the old color to the new
                // one.
                notifyDataSetChanged()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int) =
            VH(LayoutInflater.from(context).inflate(R.layout.item_color, parent, false))

    }

    private val adapter = Adapter()

    override fun initView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // If the argument is missing, the screen falls back to device 0.
        pos = arguments?.getInt("index") ?: 0

        val root = inflater.inflate(R.layout.frag_settings, container, false)
        val rbSelf = root.findViewById<View>(R.id.rb_self) as RadioButton
        val llSelf = root.findViewById<View>(R.id.ll_self) as LinearLayout
        val llSelfRotate = root.findViewById<View>(R.id.ll_self_rotate) as LinearLayout
        val rbVoice = root.findViewById<View>(R.id.rb_voice) as RadioButton
        val llVoice = root.findViewById<View>(R.id.ll_voice) as LinearLayout
        val llVoiceControl = root.findViewById<View>(R.id.ll_voice_control) as LinearLayout
        val rbManual = root.findViewById<View>(R.id.rb_manual) as RadioButton
        val llManualMode = root.findViewById<View>(R.id.ll_manual_mode) as LinearLayout
        val rvColor = root.findViewById<View>(R.id.rv_color) as RecyclerView
        val seekSelf = root.findViewById<View>(R.id.seek_self) as SeekBar
        val seekVoice = root.findViewById<View>(R.id.seek_voice) as SeekBar
        val seekBrt = root.findViewById<View>(R.id.seek_brt) as SeekBar

        // lays and radios are index-aligned: radio i shows lays[i] and sends mode code i + 1. For
        // example, rbManual at index 2 shows rvColor and sends mode 3.
        val lays = arrayOf(llSelf, llVoice, rvColor)
        val seeks = arrayOf(seekSelf, seekVoice)
        val radios = arrayOf(rbSelf, rbVoice, rbManual)
        val ballLight = manager.devices[pos]

        val onSeekStop = object : SeekBar.OnSeekBarChangeListener {

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The last argument is true only for seekSelf, so seekVoice sends false. Progress
                // stays in 0..100 because of the max set below, so it fits in a signed byte.
                manager.changeProgress(activity!!, pos, seekBar.progress.toByte(), seekBar == seekSelf)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { }
        }
        seeks.forEach {
            it.max = 100
            it.setOnSeekBarChangeListener(onSeekStop)
        }

        // byte 6 holds the current mode (1..3); anything else counts as off
        var b = ballLight.order[6]
        // Negative bytes also fall back to 0. For example, a stored 5 becomes 0 and leads to the
        // off command below.
        if (b > 3 || b < 0) {
            b = 0
        }

        val onModeChecked = object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(view: CompoundButton?, checked: Boolean) {
                // Events with checked false are ignored. Because of that, unchecking the other
                // radios in this loop fires the listener again, but it returns at once and does
                // not recurse.
                if (checked) {
                    radios.forEachIndexed { index, e ->
                        val isTarget = view == e
                        if (isTarget) {
                            manager.switchMode(activity!!, pos, (index + 1).toByte())
                        }
                        e.isChecked = isTarget
                        lays[index].visibility = if (isTarget) View.VISIBLE else View.GONE
                    }
                }
            }
        }
        radios.forEach { it.setOnCheckedChangeListener(onModeChecked) }
        val onModeRowClick = object : View.OnClickListener {
            override fun onClick(it: View?) {
                // Clicking the row of an already checked mode unchecks its radio. That event has
                // checked false, so nothing is sent and its panel stays visible.
                when (it!!.id) {
                    R.id.ll_self_rotate -> {
                        rbSelf.isChecked = !rbSelf.isChecked
                    }
                    R.id.ll_voice_control -> {
                        rbVoice.isChecked = !rbVoice.isChecked
                    }
                    R.id.ll_manual_mode -> {
                        rbManual.isChecked = !rbManual.isChecked
                    }
                }
            }
        }
        llSelfRotate.setOnClickListener(onModeRowClick)
        llVoiceControl.setOnClickListener(onModeRowClick)
        llManualMode.setOnClickListener(onModeRowClick)
        // The change listeners are attached first, so checking the radio here runs onModeChecked,
        // which shows the matching panel and also sends switchMode for the stored mode. A mode
        // of 0 sends the device an off command instead.
        if (b <= 0) {
            manager.switchOnOff(activity!!, pos, false)
        } else {
            radios[b - 1].isChecked = true
        }

        // Bytes 7 and 8 are read as signed values, while brightness below is read as unsigned. For
        // example, a byte of 0xC8 gives a brightness of 200.
        seekSelf.progress = ballLight.order[7].toInt()
        seekVoice.progress = ballLight.order[8].toInt()
        seekBrt.progress = ballLight.order[10].toUByte().toInt()
        // Brightness gets its own listener because it goes through changeBrightness rather than
        // changeProgress. seekBrt's max is not set here, so it comes from the layout.
        seekBrt.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { }
            override fun onStartTrackingTouch(seekBar: SeekBar?) { }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                val p = seekBar.progress
                // The value is sent only on touch release, not on every progress step.
                manager.changeBrightness(activity!!, pos, p.toByte())
            }
        })


        rvColor.adapter = adapter
        // Five columns, matching the five colors in each row of items.
        rvColor.layoutManager = GridLayoutManager(context, 5)
        rvColor.addItemDecoration(Decoration())
        return root
    }

    private inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivIcon = itemView.findViewById<View>(R.id.iv_icon) as ImageView
        val ivSelect = itemView.findViewById<View>(R.id.iv_select) as ImageView
    }

}
