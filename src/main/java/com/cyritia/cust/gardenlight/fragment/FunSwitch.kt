/*
 * Ties music playback and one mesh light to a four-way slide switch. initView reads the light's
 * index from the arguments and fetches that device from BleDeviceManager.devices. It sets both
 * labels from the current state and registers for light and music change callbacks, which
 * onDestroyView removes. The LEFT and RIGHT gestures drive music and light together, while TOP and
 * BOTTOM toggle only one of them. Labels always name the action that is available next, so a light
 * that is on shows light_off.
 */
package com.cyritia.cust.gardenlight.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.event.OnPlayChangeListener
import com.cyritia.cust.gardenlight.manager.BleDeviceManager
import com.cyritia.cust.gardenlight.manager.MusicManager
import com.cyritia.cust.gardenlight.response.OnInt
import com.cyritia.cust.gardenlight.widget.SlideSwitchFour

/**
 * 显示音乐开关和灯的mesh的fragment<br></br>
 * 显示：音乐名称，开关灯，二者间的关联<br></br>
 * 交互：控制音乐，控制灯
 */
class FunSwitch : MeshFragment(), BleDeviceManager.OnSwitch, OnPlayChangeListener {

    private val manager = BleDeviceManager.inst
    private lateinit var tvMusic: TextView
    private lateinit var tvLight: TextView
    /**
     * Defaults to 0 and is set once in initView. It addresses the device and filters the onSwitch
     * callbacks.
     */
    private var index: Int = 0

    /**
     * 灯开关状态变更回调，为了外部状态同步<br></br>
     * 当外部发生了状态变更，这里收到回调之后，还是要判断一下该mesh是哪个灯，如果是的话<br></br>
     * 才需要更新当前mesh状态以响应其变化<br></br>
     */
    override fun onSwitch(index: Int, on: Boolean) {
        // onSwitch can fire off the UI thread, so the update is posted there and dropped once the
        // view is destroyed.
        postViewTask(Runnable {
            // The qualifier is needed because the parameter shadows the field. For example, a
            // callback for light 2 is ignored by the fragment showing light 1.
            if (index == this@FunSwitch.index) {
                // An on light offers the off action, so it shows light_off, and the reverse.
                tvLight.setText(if (on) R.string.light_off else R.string.light_on)
            }
        })
    }

    /**
     * 音乐播放状态变更回调<br></br>
     * 控制状态经由所在页面传入时，会响应到这里，避免状态更新不及时<br></br>
     */
    override fun onChange(last: Int, now: Int, playing: Boolean) {
        // Unlike onSwitch, this is not posted through postViewTask, so tvMusic is touched on
        // whichever thread calls it. The last and now values are not used.
        tvMusic.setText(if (playing) R.string.close_music else R.string.play_music)
    }

    override fun initView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.frag_fun_switch, container, false)
        // Missing arguments or a missing "index" key leave the index at 0.
        arguments?.let { index = it.getInt("index", 0) }

        // An index out of range throws here.
        val light = manager.devices[index]
        val four = root.findViewById<SlideSwitchFour>(R.id.ssf)
        tvMusic = root.findViewById(R.id.tv_music)
        tvLight = root.findViewById(R.id.tv_light)
        val tvOpen = root.findViewById<TextView>(R.id.tv_open)
        val tvClose = root.findViewById<TextView>(R.id.tv_close)

        // 初始化音乐播放文本状态
        tvMusic.setText(
            if (MusicManager.isPlaying()) R.string.close_music
            else R.string.play_music
        )

        // 初始化灯开启文本状态
        tvLight.setText(if (light.on) R.string.light_off else R.string.light_on)

        /**
         * 开关状态变更回调<br></br>
         * 其中会涉及播放音乐状态、文本描述、灯状态维护等多个数据<br></br>
         */
        four.onSwitch = object : OnInt {
            // result is compared against Gravity constants, and any other value changes nothing.
            override fun onInt(result: Int) {
                when (result) {
                    Gravity.LEFT -> {
                        // “开始”按下：开始播放音乐并开灯
                        MusicManager.start()
                        // activity!! throws if the fragment is no longer attached when the switch
                        // fires.
                        manager.switchOnOff(activity!!, index, true)
                        // 改变文字状态
                        tvLight.setText(R.string.light_off)
                        tvMusic.setText(R.string.close_music)
                        // 改变滑块按下的状态
                        tvOpen.isSelected = true
                        // In every branch exactly one of the four labels ends up selected, and
                        // here it is the open label.
                        tvMusic.isSelected = false
                        tvClose.isSelected = false
                        tvLight.isSelected = false
                    }

                    // Music is paused rather than stopped, so a later start can resume it.
                    Gravity.RIGHT -> {
                        // “关闭”按下：暂停音乐并关灯
                        MusicManager.pause()
                        // The light is switched through the same manager whose onSwitch callback
                        // reaches this fragment.
                        manager.switchOnOff(activity!!, index, false)
                        // 改变文字状态
                        tvLight.setText(R.string.light_on)
                        tvMusic.setText(R.string.play_music)
                        // 改变滑块按下的状态
                        tvOpen.isSelected = false
                        tvMusic.isSelected = false
                        tvClose.isSelected = true
                        tvLight.isSelected = false
                    }

                    // Toggles only the music and leaves the light unchanged.
                    Gravity.TOP -> {
                        // 音乐键单独按下
                        if (MusicManager.isPlaying()) {
                            // The direction is chosen from MusicManager's live state rather than
                            // from the label text.
                            MusicManager.pause()
                            // 改变文本状态
                            tvMusic.setText(R.string.play_music)
                        } else {
                            MusicManager.start()
                            // 改变文本状态
                            tvMusic.setText(R.string.close_music)
                        }
                        // 改变滑块按下的状态
                        tvOpen.isSelected = false
                        tvMusic.isSelected = true
                        tvClose.isSelected = false
                        tvLight.isSelected = false
                    }

                    // The direction is decided by light.on on the device object fetched in
                    // initView.
                    Gravity.BOTTOM -> {
                        // 灯键单独按下
                        if (light.on) {
                            // 灯为开启按下的时候，该按钮的作用是关闭灯
                            manager.switchOnOff(activity!!, index, false)
                            // 改变文本状态
                            tvLight.setText(R.string.light_on)
                        } else {
                            // 灯为关闭时，按下则开灯
                            manager.switchOnOff(activity!!, index, true)
                            // 改变文本状态
                            tvLight.setText(R.string.light_off)
                        }
                        // 改变滑块按下的状态
                        tvOpen.isSelected = false
                        tvMusic.isSelected = false
                        tvClose.isSelected = false
                        tvLight.isSelected = true
                    }
                }
            }
        }

        // Listeners are registered only after the labels are bound, because both callbacks write
        // to tvLight or tvMusic.
        manager.addOnSwitch(this)
        MusicManager.addOnPlayChangeListener(this)

        return root
    }

    /**
     * Unregistering stops both managers from calling back into this fragment once its view is gone.
     */
    override fun onDestroyView() {
        manager.removeOnSwitch(this)
        MusicManager.removeOnPlayChangeListener(this)
        super.onDestroyView()
    }
}
