/*
 * Plays a list of Music items through one MediaPlayer inside a bound Android service, and tells
 * registered listeners about play-state changes and errors. Clients give it a list with setData,
 * then drive it through MusicBinder, whose methods forward to the service's private methods. play
 * resets the player, loads the chosen path and calls prepareAsync. The prepared callback applies
 * any pending percent seek, starts playback and sets a completion callback that picks the next
 * track by mode. Unbinding or destroying the service stops and releases the player.
 */
package com.cyritia.cust.gardenlight.music

import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Binder
import android.os.IBinder
import android.util.Log

import com.cyritia.cust.gardenlight.entity.Music
import com.cyritia.cust.gardenlight.event.OnErrorListener
import com.cyritia.cust.gardenlight.event.OnPlayChangeListener

import java.util.Random

class MusicService : Service() {

    private val TAG = this::class.java.simpleName

    private val tag = this::class.java.simpleName

    /**
     * now is the list index last given to the player and last is the one before it; listeners
     * receive both as onChange(last, now, playing).
     */
    private var now: Int = 0
    private var last: Int = 0

    /**
     * One of inOrder, random or single, which chooses the next index in playNext and playPrevious.
     */
    private var mode: Int = inOrder
    /**
     * Created lazily in play and set back to null by stop and onError, so null means there is no
     * active player.
     */
    private var player: MediaPlayer? = null

    private var list = ArrayList<Music>()

    // pending seek in percent (0..100), applied once the player is prepared
    private var seekTo = 0

    /**
     * Told of every exception caught in play, pause and start, and of an empty list.
     */
    private val onErrors = ArrayList<OnErrorListener>()

    private val onPlays = ArrayList<OnPlayChangeListener>()

    companion object {
        val inOrder = 0
        var random = 1
            private set
        var single = 2
            private set

        // Set true in onCreate and false in onDestroy; being in the companion, it is readable
        // without a bound instance.
        private var running = false

        fun isRunning(): Boolean {
            return running
        }
    }

    /**
     * Each bind gets a new MusicBinder, but every binder acts on this one service's state.
     */
    override fun onBind(intent: Intent?): IBinder {
        return MusicBinder()
    }

    /**
     * The player is stopped and released when the client unbinds.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        stop()
        return super.onUnbind(intent)
    }

    inner class MusicBinder : Binder() {

        /**
         * Duration in milliseconds as reported by MediaPlayer, or 0 when there is no player.
         */
        val duration: Float
            get() = if (player == null) 0f else player!!.duration * 1.0f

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

        fun play(position: Int) {
            this@MusicService.play(position)
        }

        fun pause() {
            this@MusicService.pause()
        }

        fun start() {
            this@MusicService.start()
        }

        fun stop() {
            this@MusicService.stop()
        }

        fun playNext() {
            this@MusicService.playNext()
        }

        fun playPrevious() {
            this@MusicService.playPrevious()
        }

        /**
         * Copies the items into the service's own list; the current player and now are left as
         * they are.
         */
        fun setData(musics: List<Music>) {
            this@MusicService.list.clear()
            this@MusicService.list.addAll(musics)
        }

        /**
         * Current playback position in milliseconds, or 0 when there is no player.
         */
        val progress: Float
            get() = if (player == null) 0f else player!!.currentPosition / 1f * 1f

        fun getPosition(): Int {
            return now
        }

        fun isPlaying(): Boolean {
            return player != null && player!!.isPlaying
        }

        fun seekTo(percent: Int) {
            this@MusicService.seekTo(percent)
        }

        /**
         * Pending seek percent; onPrepare sets it back to 0 once it has been applied.
         */
        fun getLastSeek(): Int {
            return this@MusicService.seekTo
        }

        fun getMode(): Int {
            return mode
        }

        fun setMode(mode: Int) {
            this@MusicService.mode = mode
        }
    }

    override fun onCreate() {
        running = true
        Log.i(TAG, "music service create, running tag: $running")
        super.onCreate()
    }

    override fun onDestroy() {
        stop()
        running = false
        Log.i(TAG, "music service destroy, running tag: $running")
        super.onDestroy()
    }

    /**
     * Runs when prepareAsync finishes. With a duration of 200000 ms and seekTo 50, it seeks to
     * 100000 ms before starting, then tells listeners that playback is on.
     */
    private val onPrepare: MediaPlayer.OnPreparedListener = MediaPlayer.OnPreparedListener { mp ->
        if (seekTo > 0) {
            mp.seekTo((mp.duration * seekTo * 1.0f / 100).toInt())
            seekTo = 0
        }
        mp.start()
        mp.setOnCompletionListener(onComplete)
        for (listener in onPlays) {
            listener.onChange(last, now, true)
        }
    }

    private val onComplete: MediaPlayer.OnCompletionListener = MediaPlayer.OnCompletionListener {
        playNext()
    }

    /**
     * In order, the index wraps from the last track to the first, so with 5 tracks now 4 becomes
     * 0. Single replays the current track.
     */
    private fun playNext() {
        if (mode == inOrder) {
            play(if (now == list.size - 1) 0 else now + 1)
        } else if (mode == random) {
            // Masking the sign bit keeps the index non-negative; play wraps it into the list once
            // it has checked that the list is not empty.
            play(Random().nextInt() and Int.MAX_VALUE)
        } else if (mode == single) {
            play(now)
        }
    }

    private fun playPrevious() {
        if (mode == inOrder) {
            // Wraps backwards, so with 5 tracks now 0 becomes 4.
            play(if (now == 0) list.size - 1 else now - 1)
        } else if (mode == random) {
            play(Random().nextInt() and Int.MAX_VALUE)
        } else if (mode == single) {
            play(now)
        }
    }

    private fun play(position: Int) {
        try {
            if (position < 0) {
                Log.w(tag, "position $position illegal!")
                return
            }
            if (list.isEmpty()) {
                onError(NullPointerException("Play list is empty!"))
                return
            }
            // Wraps any position into the list: position 7 with 5 tracks plays index 2.
            val real = position % list.size
            if (player == null) {
                player = MediaPlayer()
                player!!.setOnPreparedListener(onPrepare)
                // Returning true reports the error to MediaPlayer as handled; the code only logs
                // it.
                player!!.setOnErrorListener { _, what, _ ->
                    Log.i(TAG, "what: $what")
                    true
                }
            }
            // reset puts the reused player back into the idle state, where setDataSource is
            // allowed.
            player!!.reset()
            player!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            player!!.setDataSource(list[real].path)
            // last and now change only after setDataSource succeeds, so a failing path leaves them
            // as they were.
            last = now
            now = real
            player!!.prepareAsync()
            Log.i(TAG, "play position $position, detail: ${list[real]}")
        } catch (e: Exception){
            onError(e)
        }
    }

    /**
     * With a player, it seeks at once: 25 percent of 180000 ms is 45000 ms. Without one, it stores
     * the percent and replays now, and onPrepare applies it.
     */
    private fun seekTo(to: Int) {
        if (to in 0..100) {
            if (player == null) {
                this.seekTo = to
                play(now)
            } else {
                player!!.seekTo((player!!.duration * to * 1.0f / 100).toInt())
            }
        } else {
            Log.e(tag, "Can not seek to position $to!")
        }
    }

    /**
     * The player is released after the listeners are told, so the next play builds a fresh one.
     */
    private fun onError(e: Exception){
        for (listener in onErrors) {
            listener.onError(e)
        }
        if (player != null) {
            player!!.release()
            player = null
        }
    }

    /**
     * Listeners hear playing=false even when there is no player.
     */
    private fun pause() {
        try {
            if (player != null) {
                player!!.pause()
            }
            for (listener in onPlays) {
                listener.onChange(last, now, false)
            }
        } catch (e: Exception){
            onError(e)
        }
    }

    /**
     * With no player, it starts from index 0. Listeners hear playing=true right away, before
     * onPrepare has actually started the sound.
     */
    private fun start() {
        try {
            if (player == null) {
                if (!list.isEmpty()) {
                    play(0)
                }
            } else {
                player!!.start()
            }
            for (listener in onPlays) {
                listener.onChange(last, now, true)
            }
        } catch (e: Exception){
            onError(e)
        }
    }

    /**
     * Releases the player so the next play creates a new one; listeners are notified even when
     * nothing was playing.
     */
    private fun stop() {
        if (player != null) {
            player!!.stop()
            player!!.release()
            player = null
        }
        for (listener in onPlays) {
            listener.onChange(last, now, false)
        }
    }

}
