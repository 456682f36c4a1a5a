/*
 * Lists the device's music from MusicManager in a RecyclerView and drives a bottom bar for the
 * current track, plus a bottom-sheet dialog with fuller playback controls. The load callback fills
 * the adapter and calls initBar. A play-change listener refreshes the list and bar on each track
 * or state change. A Handler ticker updates progress once a second while the fragment is resumed.
 * While the dialog is open, its seek bar and time labels are published through wSeek, wTvProgress
 * and wTvDuration so the same ticker updates them. Cover art is decoded on a TaskPool thread and
 * posted back to the view.
 */
package com.cyritia.cust.gardenlight.fragment

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.oe.luckysdk.utils.TaskPool
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.entity.Music
import com.cyritia.cust.gardenlight.event.OnPlayChangeListener
import com.cyritia.cust.gardenlight.manager.MusicManager
import com.cyritia.cust.gardenlight.music.MusicService
import com.cyritia.cust.gardenlight.utils.UiUtils
import com.cyritia.cust.gardenlight.widget.VoicePlayingIcon

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class LocalMusic : MeshFragment() {

    private val TAG = LocalMusic::class.java.simpleName

    /**
     * Created once with the fragment; each load replaces its items through the list setter rather
     * than creating a new adapter.
     */
    private val adapter = MusicAdapter()
    internal lateinit var ivCover: ImageView
    internal lateinit var ivPrevious: ImageView
    internal lateinit var ivNext: ImageView
    private lateinit var tvArtist: TextView
    private lateinit var tvName: TextView
    internal lateinit var ivSwitch: ImageView
    private lateinit var seek: SeekBar

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.frag_local_musice, container, false)

        val rvMusic = root.findViewById(R.id.rv_music) as RecyclerView

        val llBar = root.findViewById<View>(R.id.ll_bar)
        ivCover = root.findViewById(R.id.iv_cover) as ImageView
        tvName = root.findViewById(R.id.tv_name) as TextView
        tvArtist = root.findViewById(R.id.tv_artist) as TextView
        ivPrevious = root.findViewById(R.id.iv_previous) as ImageView
        ivSwitch = root.findViewById(R.id.iv_switch) as ImageView
        ivNext = root.findViewById(R.id.iv_next) as ImageView
        seek = root.findViewById(R.id.seek) as SeekBar


        // Registered before the list loads and removed in onDestroyView, so callbacks can arrive
        // before the adapter is attached.
        MusicManager.addOnPlayChangeListener(onPlayChangeListener)

        MusicManager.loadMusicsList(object : MusicManager.OnLoad {
            override fun onLoaded(musics: ArrayList<Music>) {

                // Checked here and again inside the posted block, because the fragment can be
                // destroyed between posting and running.
                if (isDestroyed) {
                    return
                }

                getActivity().runOnUiThread {
                    if (isDestroyed) {
                        return@runOnUiThread
                    }

                    // The setter copies the loaded items into the adapter's own list and notifies
                    // a full refresh.
                    adapter.list = musics
                    rvMusic.adapter = adapter
                    rvMusic.layoutManager = LinearLayoutManager(getContext())
                    (rvMusic.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

                    // Fills the bar for whatever track MusicManager already considers current.
                    initBar(MusicManager.getPosition())
                }
            }
        })

        llBar.setOnClickListener {

            UiUtils.showBottomDialog(
                    getActivity(),
                    R.layout.dialog_music_control,
                    object : UiUtils.OnDialogCreate{
                override fun onDialogCreate(dialog: Dialog, window: Window) {

                    val tvMusicName = window.findViewById(R.id.tv_music_name) as TextView

                    val ivPlayMode = window.findViewById(R.id.iv_play_mode) as ImageView
                    val tvArtist = window.findViewById(R.id.tv_artist) as TextView
                    val ivHide = window.findViewById(R.id.iv_hide) as ImageView
                    val ivThumb = window.findViewById(R.id.iv_thumb) as ImageView
                    val tvProgress = window.findViewById(R.id.tv_progress) as TextView
                    val seekBar = window.findViewById(R.id.seekBar) as SeekBar
                    val tvDuration = window.findViewById(R.id.tv_duration) as TextView
                    val ivPrevious = window.findViewById(R.id.iv_previous) as ImageView
                    val ivSwitch = window.findViewById(R.id.iv_switch) as ImageView
                    val ivNext = window.findViewById(R.id.iv_next) as ImageView

                    // With the zone set to UTC, millisecond values print as minutes and seconds
                    // with no local offset; for example, 185000 prints as 03:05.
                    val sdf = SimpleDateFormat("mm:ss", Locale.CHINA).apply { timeZone = TimeZone.getTimeZone("UTC") }

                    // This listener belongs to the dialog only and updates the dialog's own views;
                    // the size check skips the update when the current position is past the list's
                    // end.
                    val playChangeListener = object : OnPlayChangeListener {
                        override fun onChange(last: Int, now: Int, playing: Boolean) {
                            postViewTask(Runnable {
                                val position = MusicManager.getPosition()
                                if (position < MusicManager.musics.size){
                                    MusicManager.musics[position].run {
                                        tvMusicName.text = this.name
                                        tvArtist.text = this.artist
                                        tvDuration.text = sdf.format(MusicManager.getDuration().toLong())

                                        // Re-enables the dialog's play button, which its click
                                        // handler disabled until playback reports a change.
                                        ivSwitch.isEnabled = true
                                        ivSwitch.isSelected = playing
                                    }
                                }
                            })
                        }
                    }
                    // Called once directly so the dialog shows the current track before any change
                    // arrives.
                    playChangeListener.onChange(0, MusicManager.getPosition(), MusicManager.isPlaying())
                    MusicManager.addOnPlayChangeListener(playChangeListener)

                    // Publishing these views lets the fragment's ticker move the dialog's seek bar
                    // and labels as well; they are cleared on dismiss.
                    wSeek = seekBar
                    wTvProgress = tvProgress
                    wTvDuration = tvDuration

                    val modeUpdater = Runnable {
                        val mode = MusicManager.getMode()

                        ivPlayMode.setImageResource(
                                when (mode to mode) {
                                    MusicService.inOrder to mode -> R.drawable.mode_list
                                    MusicService.single to mode -> R.drawable.mode_single
                                    else -> R.drawable.mode_random
                                })
                    }
                    modeUpdater.run()
                    ivPlayMode.setOnClickListener {
                        MusicManager.changePlayMode()
                        modeUpdater.run()
                    }
                    ivHide.setOnClickListener { dialog.dismiss() }

                    // Reuses the cover already shown in the bar instead of decoding the art again,
                    // falling back to the default icon.
                    ivThumb.setImageDrawable(
                            this@LocalMusic.ivCover.drawable ?: getContext().resources.getDrawable(R.drawable.ic_music_default))

                    tvProgress.text = sdf.format(MusicManager.getProgress().toLong())

                    seekBar.progress = MusicManager.getProgressPercent()
                    seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener)

                    // The dialog's buttons run the bar's click listeners, so their behaviour comes
                    // from initBar; with an empty list those listeners are never set.
                    ivPrevious.setOnClickListener { this@LocalMusic.ivPrevious.callOnClick() }
                    ivNext.setOnClickListener { this@LocalMusic.ivNext.callOnClick() }

                    ivSwitch.isSelected = this@LocalMusic.ivSwitch.isSelected
                    ivSwitch.setOnClickListener {
                        // Stays disabled until the dialog's play-change listener re-enables it.
                        it.isEnabled = false
                        this@LocalMusic.ivSwitch.callOnClick()
                    }

                    // Dropping the references stops the ticker from writing to views of a closed
                    // dialog; the dialog's listener is also unregistered.
                    dialog.setOnDismissListener {
                        wSeek = null
                        wTvProgress = null
                        wTvDuration = null

                        MusicManager.removeOnPlayChangeListener(playChangeListener)
                    }
                }
            })
        }

        return root
    }

    private inner class MusicAdapter : RecyclerView.Adapter<VH>() {
        var list = ArrayList<Music>()
            set(value) {
                field.clear()
                field.addAll(value)
                notifyDataSetChanged()
            }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val music: Music = list[position]

            holder.tvName.text = music.title
            holder.tvArtist.text = music.artist

            // Only the current row shows the playing indicator, animated while playing and stopped
            // while paused.
            holder.vpi.visibility = if (MusicManager.getPosition() == position) {
                if (MusicManager.isPlaying()) {
                    holder.vpi.start()
                } else {
                    holder.vpi.stop()
                }
                View.VISIBLE
            } else {
                View.GONE
            }

            // The current row also gets the marker line and the highlight text colour; other rows
            // reset both because holders are reused.
            if (MusicManager.getPosition() == position) {
                holder.ivLine.visibility = View.VISIBLE
                holder.tvName.setTextColor(this@LocalMusic.resources.getColor(R.color.color_ff2825))
            } else {
                holder.ivLine.visibility = View.GONE
                holder.tvName.setTextColor(this@LocalMusic.resources.getColor(R.color.color_2B2D31))
            }

            // Captures the bound position, so a click plays the track at that index.
            holder.itemView.setOnClickListener { MusicManager.play(position) }
            // The divider is hidden on the last row only.
            holder.line.visibility = if (position != itemCount - 1) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): VH {
            return VH(LayoutInflater.from(this@LocalMusic.context)
                    .inflate(R.layout.item_music, parent, false))
        }
    }

    private inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName = itemView.findViewById(R.id.tv_name) as TextView
        val tvArtist = itemView.findViewById(R.id.tv_artist) as TextView
        val vpi = itemView.findViewById(R.id.vpi) as VoicePlayingIcon
        val line = itemView.findViewById(R.id.line) as View
        val ivLine = itemView.findViewById(R.id.iv_line) as ImageView
    }

    /**
     * Non-null only while the control dialog is open.
     */
    internal var wSeek: SeekBar? = null
    internal var wTvProgress: TextView? = null
    internal var wTvDuration: TextView? = null


    /**
     * Reschedules itself every second; onResume starts it, while onPause and the pause button
     * cancel it with removeCallbacksAndMessages.
     */
    private val ticker = object : Handler() {
        override fun handleMessage(msg: Message?) {
            if (isDestroyed) {
                return
            }

            val progress = MusicManager.getProgress()
            val duration = MusicManager.getDuration()
            // The ratio is scaled by 100 and truncated with toInt before being given to both seek
            // bars.
            val percent = progress / duration
            Log.i(TAG, "current progress: ${MusicManager.getProgress()}, duration: ${MusicManager.getDuration()}, percent: $percent")
            val barProgress = (percent * 100).toInt()

            seek.progress = barProgress
            wSeek?.progress = barProgress
            // Same mm:ss format in UTC as the dialog uses, so the dialog's labels match.
            val sdf = SimpleDateFormat("mm:ss", Locale.CHINA).apply { timeZone = TimeZone.getTimeZone("UTC") }
            wTvProgress?.text = sdf.format(MusicManager.getProgress().toLong())
            wTvDuration?.text = sdf.format(MusicManager.getDuration().toLong())

            // Each tick posts the next one, forming a single chain that lasts until it is
            // cancelled.
            this.sendEmptyMessageDelayed(0, 1000)
        }
    }

    /**
     * Fragment-wide listener that re-renders the list and the bar after each track or state
     * change.
     */
    private val onPlayChangeListener = object : OnPlayChangeListener {

        override fun onChange(last: Int, now: Int, playing: Boolean) {
            if (isDestroyed) {
                return
            }

            getActivity().runOnUiThread {
                // A full refresh is needed because the highlight and indicator depend on the
                // current position, which can move to any row.
                adapter.notifyDataSetChanged()
                // Re-enables the play button that the bar's click handler disabled.
                ivSwitch.isEnabled = true
                ivSwitch.isSelected = playing
                initBar(MusicManager.getPosition())
            }
        }
    }

    internal val onSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {

        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}
        override fun onStartTrackingTouch(seekBar: SeekBar?) {}

        // Seeks only when the finger lifts, not on every drag step; this listener is shared by the
        // bar's and the dialog's seek bars.
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            val progress = seekBar.progress
            MusicManager.seekTo(progress)
        }
    }

    /**
     * 初始化Bar
     */
    internal fun initBar(position: Int) {

        // With no music, only the title changes, and no button listeners are attached.
        if (MusicManager.musics.size == 0) {
            tvName.text = getString(R.string.no_music)
        } else {
            val musics = MusicManager.musics

            // Modulo keeps a position at or above the size in range; for example, position 5 with
            // 5 tracks picks index 0.
            val music = musics[position % musics.size]

            tvName.text = music.title
            tvArtist.text = music.artist

            // Listeners are reassigned on every call; the dialog's buttons forward to these.
            ivPrevious.setOnClickListener { MusicManager.playPrevious() }
            ivNext.setOnClickListener { MusicManager.playNext() }
            ivSwitch.setOnClickListener {
                it.isEnabled = false
                if (MusicManager.isPlaying()) {
                    MusicManager.pause()
                    // Pausing cancels the ticker so progress stops updating.
                    ticker.removeCallbacksAndMessages(null)
                } else {
                    MusicManager.start()
                    // Pending ticks are cleared before one is sent so only one chain runs.
                    ticker.removeCallbacksAndMessages(null)
                    ticker.sendEmptyMessage(0)
                }
            }

            ivSwitch.isSelected = MusicManager.isPlaying()

            seek.progress = MusicManager.getProgressPercent()
            seek.setOnSeekBarChangeListener(onSeekBarChangeListener)

            // A weak reference keeps the background task from holding the cover view after the
            // fragment's views are gone.
            val wIv = WeakReference(ivCover)

            // 耗时操作，放入线程池执行
            TaskPool.DefTaskPool().PushTask(Runnable {
                // Decoding runs on the pool thread; the result is posted back through
                // postViewTask.
                val albumArt = createAlbumArt(music.path)

                postViewTask(Runnable {
                    val cover = wIv.get()

                    if (cover == null) {
                        return@Runnable
                    }

                    // A null result leaves the previous cover in place.
                    if (albumArt == null) {
                        Log.i(TAG, "albumArt is null!")
                    } else {
                        cover.setImageBitmap(albumArt)
                    }
                })
            })
        }
    }

    /**
     * Returns the file's embedded picture as a Bitmap, or null when there is none or reading
     * fails; the finally block releases the retriever even on the early return.
     */
    internal fun createAlbumArt(filePath: String): Bitmap? {
        var bitmap: Bitmap? = null
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(filePath)
            val embedPic = mmr.embeddedPicture
            // 如果在调用createAlbumArt函数时，给定的参数是一个不支持的media文件，返回值为null
            if (embedPic != null)
            {
                bitmap =
                        BitmapFactory.decodeByteArray(embedPic, 0, embedPic.size)
                return bitmap // 把它转换成bitmap
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            try {
                mmr.release()
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
            }
        }
        return bitmap
    }

    override fun onResume() {
        // Clearing first prevents a second tick chain when the fragment resumes more than once.
        ticker.removeCallbacksAndMessages(null)
        ticker.sendEmptyMessage(0)
        super.onResume()
    }

    override fun onPause() {
        ticker.removeCallbacksAndMessages(null)
        super.onPause()
    }

    override fun onDestroyView() {
        // Unregistering here stops MusicManager from calling into a fragment whose views are gone.
        MusicManager.removeOnPlayChangeListener(onPlayChangeListener)
        super.onDestroyView()
    }
}
