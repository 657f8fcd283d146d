/*
 * Wraps java.util.Timer to run tasks from a MediastreamICustomTaskFactory at once and then every
 * period milliseconds (1000 by default). isTiming makes repeated startTimer or endTimer calls
 * no-ops. Each start builds a fresh Timer and requests a new task, because a cancelled Timer
 * cannot be reused.
 */
package am.mediastre.mediastreamplatformsdkandroid

import java.util.Timer

class MediastreamCustomTimer {
    private var timer: Timer? = null
    private var shouldSetTimer = false
    private var taskFactory: MediastreamICustomTaskFactory? = null
    private var period: Long = 1000
    private var isTiming = false

    /**
     * Leaves shouldSetTimer false, so startTimer never schedules anything.
     */
    constructor()

    constructor(taskFactory: MediastreamICustomTaskFactory?, shouldSetTimer: Boolean) {
        this.taskFactory = taskFactory
        this.shouldSetTimer = shouldSetTimer
    }

    constructor(task: MediastreamICustomTaskFactory?, shouldSetTimer: Boolean, period: Long) : this(task, shouldSetTimer) {
        this.period = period
    }

    fun startTimer() {
        if (this.shouldSetTimer && !this.isTiming) {
            this.timer = Timer()
            timer?.schedule(this.taskFactory?.getNewTask(), 0, this.period)
            isTiming = true
        }
    }

    fun endTimer() {
        if (this.isTiming) {
            this.timer?.cancel()
            this.timer?.purge()
            this.isTiming = false
        }
    }
}
