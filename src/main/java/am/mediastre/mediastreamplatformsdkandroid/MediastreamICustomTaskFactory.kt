/*
 * Declares a source of TimerTask objects; the nullable return lets an implementation supply no
 * task.
 */
package am.mediastre.mediastreamplatformsdkandroid

import java.util.TimerTask

interface MediastreamICustomTaskFactory {
  fun getNewTask(): TimerTask?
}
