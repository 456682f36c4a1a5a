/*
 * Gives the app one process-wide entry point to music playback. It loads the device's .mp3 entries
 * from MediaStore into musics, then starts and binds MusicService the first time a command needs
 * it. Once connected, commands go straight to the MusicService.MusicBinder; before that, play and
 * seekTo wait as OnBind callbacks that run after the connection pushes the current mode and list
 * to the service. Error and play-change events from the service fan out to listeners registered
 * here, and the track id reported when playback stops is saved so a later start resumes there.
 */
package com.cyritia.cust.gardenlight.manager

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.provider.MediaStore
import android.util.Log

import com.oe.luckysdk.utils.TaskPool
import com.cyritia.cust.gardenlight.entity.Music
import com.cyritia.cust.gardenlight.event.OnErrorListener
import com.cyritia.cust.gardenlight.event.OnPlayChangeListener
import com.cyritia.cust.gardenlight.music.MusicService
import com.cyritia.cust.gardenlight.utils.UiUtils

object MusicManager {
    private val TAG = MusicManager::class.java.simpleName

    /**
     * Null until onServiceConnected runs and again after clear; each command checks it to choose
     * between calling the service directly and binding first.
     */
    private var binder: MusicService.MusicBinder? = null
    /**
     * Non-null from the first bind until clear; its presence, not binder's, is what stops bind
     * from creating a second connection.
     */
    private var conn: ServiceConnection? = null
    /**
     * Kept here as well as in the service, so the mode survives a rebind and is pushed to each new
     * binder.
     */
    private var mode = MusicService.inOrder
    /**
     * Filled by loadMusicsList and handed to the service on connect, so positions passed to play
     * are indices into this list.
     */
    var musics = ArrayList<Music>()


    /**
     * OnBinds passed while the first bind is pending; they run in order once it connects.
     */
    private val onBinds = ArrayList<OnBind>()

    /**
     * Creates the connection only once; an OnBind passed while that bind is pending waits in onBinds.
     * A later call with the connection in place hands over the current binder directly.
     */
    private fun bind(onBind: OnBind?) {
        if (conn == null) {
            // Drops callbacks left over from a connection that clear discarded before it
            // connected.
            onBinds.clear()
            conn = object : ServiceConnection {
                override fun onServiceDisconnected(name: ComponentName?) {

                }

                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    binder = service as MusicService.MusicBinder
                    // Mode and list are sent before any waiting callback runs, so a deferred
                    // play(position) acts on the current list.
                    binder!!.setMode(mode)
                    binder!!.setData(musics)
                    // The callback of the call that created the connection runs first, then those
                    // queued by later calls, in arrival order.
                    onBind?.onBind(binder!!)
                    onBinds.forEach { it.onBind(binder!!) }
                    onBinds.clear()
                    binder!!.addOnErrorListener(onError)
                    binder!!.addOnPlayChangeListener(onPlayChange)
                }
            }

            // The service is started as well as bound, so it keeps running apart from this binding
            // until clear stops it.
            if (!MusicService.isRunning()) {
                UiUtils.getApplicationContext().startService(Intent(UiUtils.getApplicationContext(), MusicService::class.java))
                Log.i(TAG, "no music service running, start one.")
            }
            UiUtils.getApplicationContext().bindService(Intent(UiUtils.getApplicationContext(), MusicService::class.java), conn!!, Context.BIND_AUTO_CREATE)
            Log.i(TAG, "bind music service.")
        } else {
            val b = binder
            if (b != null) onBind?.onBind(b) else if (onBind != null) onBinds.add(onBind)
        }
    }

    fun loadMusicsList(lsnr: OnLoad) {
        // A non-empty list is served from memory without a new query; an empty one, whether never
        // loaded or with no .mp3 found, triggers a new scan on each call.
        if (!musics.isEmpty()) {
            lsnr.onLoaded(musics)
        } else {
            TaskPool.DefTaskPool().PushTask(Runnable {
                try {
                    val cursor = UiUtils.getApplicationContext().contentResolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null, null, null, null
                    )
                    if (cursor != null) {
                        val m = ArrayList<Music>()
                        try {
                            while (cursor.moveToNext()) {
                                val displayName =
                                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME))
                                // Only display names ending in lowercase .mp3 are kept; for
                                // example a.MP3 and b.ogg are skipped.
                                if (displayName.endsWith(".mp3")) {
                                    val id =
                                            cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
                                    val title =
                                            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE))
                                    val album =
                                            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM))
                                    val artist =
                                            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST))
                                    val mimeType =
                                            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE))
                                    val path =
                                            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))
                                    val duration =
                                            cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)).toLong()
                                    val size =
                                            cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE))
                                    val song = Music(
                                        id,
                                        title,
                                        album,
                                        artist,
                                        displayName,
                                        mimeType,
                                        path,
                                        size,
                                        duration
                                    )
                                    m.add(song)
                                }
                            }
                        } catch (e: Exception) {
                            // An error while reading a row ends the scan but keeps the rows read
                            // so far, which are still delivered below.
                            e.printStackTrace()
                        }

                        cursor.close()
                        // The listener runs inside the pooled task and sees the new list before
                        // musics is replaced; if the query returns null it is never called.
                        lsnr.onLoaded(m)
                        musics = m
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })
        }
    }

    fun play(position: Int) {

        // Positions at or past the end are ignored, so with 10 tracks play(10) does nothing; while
        // unbound the play waits until the service connects.
        if (position < musics.size) {
            if (binder != null) {
                binder!!.play(position)
            } else {
                bind(object : OnBind {
                    override fun onBind(binder: MusicService.MusicBinder) {
                        binder.play(position)
                    }
                })
            }
        }
    }

    fun pause() {
        // Pause and stop do nothing while unbound and, unlike play, do not trigger a bind.
        if (binder != null)
            binder!!.pause()
    }

    fun start() {
        if (binder != null) {
            binder!!.start()
        } else {
            // With no service yet, playback starts from the saved last track, and going through
            // play also binds the service.
            play(getPosition())
        }

    }

    fun stop() {
        if (binder != null)
            binder!!.stop()
    }

    fun playNext() {
        if (binder != null) {
            binder!!.playNext()
        } else {
            // While unbound this falls back to position 1 in musics.
            play(1)
        }
    }

    fun playPrevious() {
        if (binder != null) {
            binder!!.playPrevious()
        } else {
            // While unbound this falls back to the last entry, e.g. index 9 with 10 tracks.
            play(musics.size - 1)
        }
    }

    fun getProgress(): Float {

        // Progress and duration both read 0f while unbound.
        return if (binder == null)
            0f
        else
            binder!!.progress
    }

    fun getPosition(): Int {

        return if (binder == null)
            // While unbound the position comes from the saved track id instead of the service.
            getLastPosition()
        else
            binder!!.getPosition()
    }

    private fun getLastPosition(): Int {
        val lastId = UiUtils.getSharedPreferences("config", "lastMusic", 0)
        // Searches with a Music that carries only the saved id, so a match depends on how Music
        // defines equality; no match gives 0.
        val index = musics.indexOf(Music(lastId, "", "", "", "", "", "", 0, 0))
        return if (index != -1)
            index
        else
            0
    }

    fun isPlaying(): Boolean {
        return if (binder == null) {
            false
        } else
            binder!!.isPlaying()
    }

    fun getDuration(): Float {

        return if (binder == null)
            0f
        else
            binder!!.duration
    }

    // Playback progress as a percentage of the duration
    fun getProgressPercent(): Int {
        // Example: progress 30f of duration 120f gives 25.
        return (getProgress() / getDuration() * 100).toInt()
    }

    fun seekTo(percent: Int) {
        if (binder != null) {
            binder!!.seekTo(percent)
        } else {
            bind(object : OnBind {
                override fun onBind(binder: MusicService.MusicBinder) {
                    binder.seekTo(percent)
                }
            })
        }
    }

    fun clear() {
        if (conn != null) {
            // Any error from stopping or unbinding is swallowed, so the reset below always
            // happens.
            try {
                UiUtils.getApplicationContext().stopService(Intent(UiUtils.getApplicationContext(), MusicService::class.java))
                UiUtils.getApplicationContext().unbindService(conn!!)
            }catch (e:Exception){

            }
            // Resetting both lets the next command create a fresh connection; listeners in
            // onErrors and onPlays stay registered.
            conn = null
            binder = null
        }
    }


    fun addOnErrorListener(l: OnErrorListener) {
        onErrors.add(l)
    }

    fun removeOnErrorListener(l: OnErrorListener) {
        onErrors.remove(l)
    }

    fun addOnPlayChangeListener(l: OnPlayChangeListener) {
        onPlays.add(l)
    }

    fun removeOnPlayChangeListener(l: OnPlayChangeListener) {
        onPlays.remove(l)
    }

    /**
     * A single relay added to each binder on connect; it forwards every service error to all
     * listeners added here.
     */
    private var onError = object : OnErrorListener {
        override fun onError(e: Exception) {
            onErrors.forEach {
                it.onError(e)
            }
        }
    }

    private var onPlays = ArrayList<OnPlayChangeListener>()

    private var onPlayChange = object : OnPlayChangeListener {
        override fun onChange(last: Int, now: Int, playing: Boolean) {
            onPlays.forEach {
                it.onChange(last, now, playing)
            }

            // When a change reports not playing, the id at index now is saved, so getLastPosition
            // can resume from it after a rebind.
            if (!playing){
                UiUtils.putSharedPreferences("config","lastMusic",musics[now].id)
            }
        }

    }

    private var onErrors = ArrayList<OnErrorListener>()

    fun getMode(): Int {
        return mode
    }

    fun changePlayMode() {
        // Cycles inOrder, random, single, then back to inOrder; an unrecognised value is left
        // unchanged.
        mode = when (mode) {
            MusicService.inOrder -> MusicService.random
            MusicService.random -> MusicService.single
            MusicService.single -> MusicService.inOrder
            else -> mode
        }
        // While unbound the new mode is only stored, and onServiceConnected sends it when the
        // connection is made.
        if (binder != null){
            binder!!.setMode(mode)
        }

    }

    /**
     * Receives the scanned list, which after a scan arrives from inside the pooled task rather
     * than on the caller's thread.
     */
    interface OnLoad {
        fun onLoaded(musics: ArrayList<Music>)
    }

    /**
     * Work waiting for the binder, run once by bind as soon as a binder is available.
     */
    interface OnBind {
        fun onBind(binder: MusicService.MusicBinder)
    }
}
