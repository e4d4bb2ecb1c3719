/*
 * Records microphone audio as AMR-NB into one file path and reports loudness and completion to a
 * RecordListener. start deletes any old file and starts MediaRecorder, then sampleAmplitude
 * reschedules itself every 100 ms through the Handler given by setHandler; without a handler only
 * one sample is taken. stop releases the recorder and returns whole seconds recorded, and nulling
 * the recorder ends the polling loop.
 */
package language.chat.meet.talk.context

import android.media.MediaRecorder
import android.os.Handler
import java.io.File
import java.io.IOException

class AudioRecorderUtils(folderpath: String) {

    companion object {
        /**
         * Limit in seconds, used both as the recorder's own max duration (in ms) and in the
         * sampling check.
         */
        val MAX_SECONDS = 60
    }

    private var listener: RecordListener? = null

    private var recorder: MediaRecorder? = null

    //录音名称
    private var filePath: String
    private var startTime = 0L
    private var stopTime = 0L
    private val maxDurationMs = MAX_SECONDS * 1000
    private val audioSource = MediaRecorder.AudioSource.MIC
    private var recording = false
    private var cancelled = false
    private val pollIntervalMs = 100L
    private var handler: Handler? = null
    private var tag = "recoder"

    private val pollTask = object : Runnable {
        override fun run() {
            sampleAmplitude()
        }
    }

    init {
        filePath = folderpath
    }

    //设置开始录音的时候状态
    fun setCancelled(cancelled: Boolean) {
        this.cancelled = cancelled
    }

    fun setHandler(handler: Handler) {
        this.handler = handler
    }

    //开始录音
    fun start() {
        if (recorder == null) {
            recorder = MediaRecorder()
        }
        try {
            // start marks the recording cancelled, so onFinished fires only if setCancelled(false)
            // is called between start and stop.
            cancelled = true
            recording = true
            //设置声音来源
            recorder?.setAudioSource(audioSource)
            //设置录音信息完成时就不能设置输出格式 和 编码格式了
            recorder?.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT)
            recorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            //如果文件以存在,则删除
            val file = File(filePath)
            if (file.exists()) {
                file.delete()
            }
            //设置录音文件存放路径
            recorder?.setOutputFile(filePath)
            //设置录制音频的最大持续时间
            recorder?.setMaxDuration(maxDurationMs)
            recorder?.prepare()
            recorder?.start()
            startTime = System.currentTimeMillis()
            sampleAmplitude()
        } catch (e: IllegalStateException) {
        } catch (e: IOException) {
        }

    }

    //结束录音
    fun stop(): Long {
        if (recorder == null) {
            return 0
        }
        var volume = 0L
        //计算开始录音到结束录音总共花了多少秒
        stopTime = System.currentTimeMillis()
        // Integer division floors: 2,900 ms recorded gives 2.
        volume = (stopTime - startTime) / 1000
        var finished = false
        try {
            //结束录音
            recorder?.stop()
            volume = (stopTime - startTime) / 1000
            finished = !cancelled && listener != null
        } catch (e: RuntimeException) {
            val file = File(filePath)
            if (file.exists()) {
                file.delete()
            }
        } finally {
            // reset then release frees the native recorder; nulling it makes the next start build
            // a new one and makes sampleAmplitude return.
            recorder?.reset()
            recorder?.release()
            recorder = null
        }
        recording = false
        // Called once the recorder is gone, so a listener that calls stop() again ends there.
        if (finished) {
            listener!!.onFinished(volume, filePath)
        }
        return volume
    }

    private fun sampleAmplitude() {
        if (recorder == null) return
        val amplitude = recorder!!.maxAmplitude.toDouble()
        // maxAmplitude is the peak since the previous call; 0 or 1 skips the callback and the time
        // check but polling continues. A peak of 1000 gives 20 × log10(1000) = 60 dB.
        if (amplitude > 1) {
            val currentDb = 20 * Math.log10(amplitude.toDouble())

            val elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000

            if (listener != null) {
                listener!!.onAmplitude(currentDb, elapsedSeconds)
            }

            // stop() nulls the recorder, and the return skips posting another poll.
            if (elapsedSeconds >= MAX_SECONDS) {
                stop()
                return
            }
        }
        handler?.postDelayed(pollTask, pollIntervalMs)
    }

    fun setListener(listener: RecordListener) {
        this.listener = listener
    }

    interface RecordListener {
        fun onAmplitude(amplitude: Double, elapsedSeconds: Long)
        fun onFinished(volume: Long, path: String)
    }
}
