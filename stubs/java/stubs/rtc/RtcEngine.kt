// Stand-in for the outside video (RTC) engine that app.live.page.LivePage drives. It keeps one
// channel at a time; after a join it reports joined, first remote frame (once a view is set and
// remote video is not muted) and first remote audio (unless muted) on the main thread. Callbacks
// already posted for a channel still arrive after it is left, as a real engine's may. It renders
// nothing but a plain grey fill into the view.
package stubs.rtc

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.TextureView

class RtcEngine {
    interface Events {
        fun onJoined(channel: String, uid: Int)
        fun onFirstRemoteFrame(channel: String, uid: Int)
        fun onFirstRemoteAudio(channel: String, uid: Int)
    }

    private class Join(val channel: String, val uid: Int, val remoteUid: Int, val events: Events) {
        var frame = false
        var audio = false
    }

    private val main = Handler(Looper.getMainLooper())
    private var join: Join? = null
    private var view: TextureView? = null
    private var remoteAudioMuted = false
    private var remoteVideoMuted = false

    /** The channel currently joined, or null. */
    val channel: String? get() = join?.channel

    /** Joins [channel] as [uid] and plays the remote user [remoteUid]; returns 0, or -2 for a blank channel. */
    fun joinChannel(channel: String, uid: Int, remoteUid: Int, events: Events): Int {
        if (channel.isBlank()) return -2
        leaveChannel()
        val j = Join(channel, uid, remoteUid, events)
        join = j
        main.post {
            j.events.onJoined(j.channel, j.uid)
            deliver(j)
        }
        return 0
    }

    fun leaveChannel() {
        join = null
    }

    fun muteRemoteAudio(muted: Boolean) {
        remoteAudioMuted = muted
        post()
    }

    fun muteRemoteVideo(muted: Boolean) {
        remoteVideoMuted = muted
        post()
    }

    fun setView(view: TextureView?) {
        this.view = view
        post()
    }

    private fun post() {
        val j = join ?: return
        main.post { if (join === j) deliver(j) }
    }

    private fun deliver(j: Join) {
        val v = view
        if (!j.frame && v != null && !remoteVideoMuted) {
            j.frame = true
            if (v.isAvailable) v.lockCanvas()?.let { it.drawColor(Color.DKGRAY); v.unlockCanvasAndPost(it) }
            j.events.onFirstRemoteFrame(j.channel, j.remoteUid)
        }
        if (!j.audio && !remoteAudioMuted) {
            j.audio = true
            j.events.onFirstRemoteAudio(j.channel, j.remoteUid)
        }
    }
}
