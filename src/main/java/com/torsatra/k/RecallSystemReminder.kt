package com.torsatra.k

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.torsatra.k.pages.Platform
import com.torsatra.k.pages.RecStore
import com.torsatra.k.pages.pendingRecallReminder
import com.torsatra.k.pages.readRecallShown
import com.torsatra.k.pages.recallReminderWindow
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * 回观的系统通知：周末、月末 21 点（与页内回观横幅同一窗口）用闹钟叫醒，
 * 这段时间有卦、横幅也还没提过，就发一条通知，点开回到应用。
 * 开关存在 LlmHost 的偏好里；生效 = 开着且有通知权限（API 33+ 要 POST_NOTIFICATIONS）。
 */
object RecallSystemReminder {
    private const val K_ON = "recall.system.notify"
    internal const val REQ_PERMISSION = 8041
    private const val CHANNEL = "recall"
    private const val NOTE_ID = 8041

    fun setEnabled(activity: Activity, on: Boolean) {
        activity.getSharedPreferences(LlmHost.SP_NAME, Context.MODE_PRIVATE).edit().putBoolean(K_ON, on).apply()
        // 没权限先去要；结果回到 MainActivity.onRequestPermissionsResult(8041) 再 refresh
        if (on && !permitted(activity)) {
            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_PERMISSION)
        }
        refresh(activity)
        (activity as? MainActivity)?.syncRecallNotificationSwitch()
    }

    /** 按开关与权限排下一次闹钟，或撤掉。 */
    fun refresh(activity: Activity) = schedule(activity)

    fun isActive(context: Context): Boolean =
        context.getSharedPreferences(LlmHost.SP_NAME, Context.MODE_PRIVATE).getBoolean(K_ON, false) && permitted(context)

    private fun permitted(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    private fun schedule(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = PendingIntent.getBroadcast(context, 0, Intent(context, Receiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        if (!isActive(context)) { am.cancel(pi); return }
        val tz = TimeZone.currentSystemDefault()
        val now = Clock.System.now().toLocalDateTime(tz)
        // 下一个 21 点落在周末或月末（窗口的锚定日）的那天；周末七天内必到
        val at = (0..7).map { LocalDateTime(now.date.plus(it, DateTimeUnit.DAY), LocalTime(21, 0)) }
            .first { it > now && (recallReminderWindow(it, false)?.anchor == it.date || recallReminderWindow(it, true)?.anchor == it.date) }
        am.set(AlarmManager.RTC_WAKEUP, at.toInstant(tz).toEpochMilliseconds(), pi)
    }

    /** 闹钟到点：该提醒就发通知，再排下一次。 */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!isActive(context)) return
            // 进程可能是闹钟拉起的，页侧存取还没接上
            if (Platform.get == null) LlmHost.install(context.applicationContext)
            val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
            val period = pendingRecallReminder(RecStore.loadRaw(), now, readRecallShown(false), readRecallShown(true))
            if (period != null) {
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (Build.VERSION.SDK_INT >= 26) {
                    nm.createNotificationChannel(NotificationChannel(CHANNEL, "回观提醒", NotificationManager.IMPORTANCE_DEFAULT))
                }
                val open = PendingIntent.getActivity(context, 0,
                    Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE)
                val span = period.label(now.date)
                nm.notify(NOTE_ID, NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle("${span}回观")
                    .setContentText("${span}的卦例，点开回观")
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build())
            }
            schedule(context)
        }
    }
}
