/*
 * Keeps the pending-save drafts in the app's private preferences and applies PendingSaveRules to
 * them with the wall clock; all policy is in those pure functions. Every read-change-write runs
 * under one lock, prunes expired drafts and moves the reminder alarm to the next due time. Due
 * drafts are notified once, each with a dismiss action that PendingSaveReceiver handles.
 */
package mx.sollevo.tecolote.autofill

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import java.util.UUID
import kotlin.concurrent.thread
import mx.sollevo.tecolote.R

/**
 * Stored pending saves: recorded when a password is suggested, prompted on later fills and by the
 * reminder broadcast, linked to a save of the same site, and listed or taken by JS.
 */
object PendingSaves {
    private const val FILE = "tecolote_pending_saves"
    private const val KEY_DRAFTS = "drafts"
    private const val CHANNEL_ID = "tecolote_pending_saves"
    /** Each draft's notification is tagged with its id, all under this one number. */
    private const val NOTIFICATION_ID = 1
    const val ACTION_REMIND = "mx.example.tecolote.autofill.PENDING_SAVE_REMIND"
    const val ACTION_DISMISS = "mx.example.tecolote.autofill.PENDING_SAVE_DISMISS"
    const val EXTRA_ID = "mx.example.tecolote.autofill.PENDING_SAVE_ID"

    /** Records a new draft off the calling thread. */
    fun recordAsync(context: Context, origin: AutofillRules.Origin, username: String?, password: String) {
        thread(name = "tecolote-pending-save") {
            update(context) { list, now ->
                val entry = PendingSaveRules.Entry(UUID.randomUUID().toString(), origin, username, password, now)
                PendingSaveRules.record(list, entry, now)
            }
        }
    }

    /** Notifies the drafts now due, [current] being the site the user is on (null from the reminder). */
    fun promptDue(context: Context, current: AutofillRules.Origin?) {
        var due = emptyList<PendingSaveRules.Entry>()
        update(context) { list, now ->
            due = PendingSaveRules.dueForPrompt(list, now, current)
            PendingSaveRules.markPrompted(list, due.map { it.id }.toSet())
        }
        due.forEach { notify(context, it) }
    }

    /** The id of the draft that a save of [origin] stores, or null. */
    fun linkForSave(context: Context, origin: AutofillRules.Origin): String? =
        PendingSaveRules.forSave(load(context), origin, System.currentTimeMillis())?.id

    /** The live drafts, newest first. */
    fun list(context: Context): List<PendingSaveRules.Entry> =
        PendingSaveRules.prune(load(context), System.currentTimeMillis())

    fun get(context: Context, id: String): PendingSaveRules.Entry? = list(context).firstOrNull { it.id == id }

    fun remove(context: Context, id: String) {
        update(context) { list, _ -> PendingSaveRules.remove(list, id) }
        notifications(context).cancel(id, NOTIFICATION_ID)
    }

    /** Drops every draft, its notification and the reminder. */
    fun clear(context: Context) {
        update(context) { _, _ -> emptyList() }.forEach { notifications(context).cancel(it.id, NOTIFICATION_ID) }
    }

    /** Whether the app may post notifications now. */
    fun canNotify(context: Context): Boolean =
        notifications(context).areNotificationsEnabled() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    /**
     * One read-change-write under the lock: [change] gets the live drafts and the time, its result
     * is stored and the reminder follows it. Returns the drafts as they were stored before.
     */
    private fun update(
        context: Context,
        change: (List<PendingSaveRules.Entry>, Long) -> List<PendingSaveRules.Entry>,
    ): List<PendingSaveRules.Entry> = synchronized(this) {
        val now = System.currentTimeMillis()
        val stored = load(context)
        val kept = change(PendingSaveRules.prune(stored, now), now)
        prefs(context).edit().putString(KEY_DRAFTS, PendingSaveRules.toJson(kept)).apply()
        schedule(context, PendingSaveRules.nextReminderAt(kept, now))
        stored
    }

    private fun prefs(context: Context) = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    private fun load(context: Context): List<PendingSaveRules.Entry> =
        prefs(context).getString(KEY_DRAFTS, null)?.let(PendingSaveRules::fromJson).orEmpty()

    private fun notifications(context: Context) = context.getSystemService(NotificationManager::class.java)!!

    private fun receiverIntent(context: Context, action: String) =
        Intent(action).setClass(context, PendingSaveReceiver::class.java)

    /** The reminder alarm at [at], or none. */
    private fun schedule(context: Context, at: Long?) {
        val alarms = context.getSystemService(AlarmManager::class.java)!!
        val remind = PendingIntent.getBroadcast(context, 0, receiverIntent(context, ACTION_REMIND),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        if (at == null) alarms.cancel(remind) else alarms.set(AlarmManager.RTC_WAKEUP, at, remind)
    }

    /** Asks, naming the site, whether to save the draft; tapping opens the app. */
    private fun notify(context: Context, entry: PendingSaveRules.Entry) {
        val manager = notifications(context)
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
            context.getString(R.string.tecolote_pending_save_channel), NotificationManager.IMPORTANCE_DEFAULT))
        val site = when (val origin = entry.origin) {
            is AutofillRules.Origin.Web -> origin.domain
            is AutofillRules.Origin.App -> AppIdentity.label(context, origin.packageName) ?: origin.packageName
        }
        // A request code per draft keeps each dismiss intent's id apart.
        val dismiss = PendingIntent.getBroadcast(context, entry.id.hashCode(),
            receiverIntent(context, ACTION_DISMISS).putExtra(EXTRA_ID, entry.id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.tecolote_pending_save_icon)
            .setContentTitle(context.getString(R.string.tecolote_pending_save_title, site))
            .setContentText(context.getString(R.string.tecolote_pending_save_text))
            .setAutoCancel(true)
            .addAction(Notification.Action.Builder(null,
                context.getString(R.string.tecolote_pending_save_dismiss), dismiss).build())
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE))
        }
        manager.notify(entry.id, NOTIFICATION_ID, builder.build())
    }
}
