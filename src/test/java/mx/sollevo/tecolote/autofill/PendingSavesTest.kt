/*
 * Drives the draft feature end to end through the test host. A sign-up form is filled, the user
 * picks the suggested password, and the module's JS functions list, take, notify and clear the
 * resulting drafts. Time advances by idling the main looper, while notifications and alarms are
 * read from Robolectric shadows. Work that runs on its own thread is polled with waitFor. The
 * @Before step clears the session index, turns the feature on and grants the notification
 * permission, so each test starts with drafts possible.
 */
package mx.sollevo.tecolote.autofill

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import android.service.autofill.Dataset
import android.view.autofill.AutofillManager
import java.time.Duration
import mx.sollevo.tecolote.autofill.AutofillHost.BROWSER
import mx.sollevo.tecolote.autofill.AutofillHost.Form
import mx.sollevo.tecolote.autofill.AutofillHost.LOGIN_APP
import mx.sollevo.tecolote.autofill.AutofillHost.app
import mx.sollevo.tecolote.autofill.AutofillHost.fill
import mx.sollevo.tecolote.autofill.AutofillHost.form
import mx.sollevo.tecolote.autofill.AutofillHost.install
import mx.sollevo.tecolote.autofill.AutofillHost.password
import mx.sollevo.tecolote.autofill.AutofillHost.save
import mx.sollevo.tecolote.autofill.AutofillHost.service
import mx.sollevo.tecolote.autofill.AutofillHost.start
import mx.sollevo.tecolote.autofill.AutofillHost.username
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PendingSavesTest {
    private val modules = AutofillHost.modules()
    /**
     * Getters, so each read takes a fresh shadow of the system service.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun js(function: String, vararg args: Any?) = modules.call("TecoloteAutofill", function, *args)

    @Suppress("UNCHECKED_CAST")
    private fun drafts() = js("listPendingSaves") as List<Map<String, Any?>>

    /**
     * Moves the main looper clock forward by duration, running anything scheduled in between.
     */
    private fun later(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** Waits for work that runs on a thread of its own (the draft's record, the receiver). */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // Up to 500 rounds with a 10 ms sleep each, roughly five seconds, before the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /** The user picks the suggestion row of [form]; returns the suggested password once it is a draft. */
    private fun suggest(form: Form): String {
        // The count is taken before the pick, so the wait below notices the new draft even when
        // older ones exist.
        val count = drafts().size
        // The first dataset of the fill response needs authentication; start turns that into the
        // intent the suggestion picker is opened with.
        val intent = start(fill(service(), form)!!.datasets!![0].authentication!!, form)
        // setup runs the picker through its lifecycle, and its result intent carries the dataset
        // handed back to autofill.
        val result = shadowOf(Robolectric.buildActivity(SuggestionPickActivity::class.java, intent).setup().get()).resultIntent
        @Suppress("DEPRECATION")
        val dataset = result.getParcelableExtra<Dataset>(AutofillManager.EXTRA_AUTHENTICATION_RESULT)!!
        waitFor("the draft") { drafts().size > count }
        // The first field value of that dataset is taken as the suggested password.
        return dataset.fieldValues!![0].textValue.toString()
    }

    /**
     * The "newPassword" hint marks the password field as a new one, which makes the form a
     * sign-up.
     */
    private fun signUp(pkg: String, webDomain: String? = null) =
        form(pkg, username("ana"), password(hint = "newPassword"), webDomain = webDomain)

    @Before
    fun enable() {
        js("clearSessionIndex")
        js("setFeatureEnabled", true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun aSuggestedPasswordIsADraftThatJsListsWithoutValuesTakesWithThemAndThatExpires() {
        install(LOGIN_APP)
        val password = suggest(signUp(LOGIN_APP))

        val draft = drafts().single()
        // The listing leaves the password out, while takePendingSave below returns it.
        assertFalse("password" in draft)
        assertEquals(LOGIN_APP, (draft["origin"] as Map<*, *>)["packageName"])
        val taken = js("takePendingSave", draft["id"]) as Map<*, *>
        assertEquals("ana", taken["username"])
        assertEquals(password, taken["password"])
        // True here because the notification permission was granted in @Before.
        assertEquals(true, js("canNotifyPendingSaves"))

        // After TTL_MS the draft is neither listed nor taken.
        later(Duration.ofMillis(PendingSaveRules.TTL_MS))
        assertEquals(emptyList<Any>(), drafts())
        assertNull(js("takePendingSave", draft["id"]))
    }

    @Test
    fun aDueDraftIsNotifiedOnceOnAnotherSiteOrByTheReminderAndDismissRemovesIt() {
        // The app label "Shop" becomes the name in the first notification's title.
        install(LOGIN_APP, label = "Shop")
        install(BROWSER)
        suggest(signUp(LOGIN_APP))
        val site = form(BROWSER, username(), password(), webDomain = "https://shop.example.com")

        // Ten seconds later the draft is old enough to be shown when the user fills a form on
        // another site.
        later(Duration.ofSeconds(10))
        fill(service(), site)
        assertEquals("¿Guardar la contraseña de Shop?", notifications.allNotifications.single().extras.getString("android.title"))
        // Clearing the tray and filling again shows that a draft is notified only once.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        fill(service(), site)
        assertEquals(0, notifications.size())

        // A second draft, this time from a web form, so the reminder below names its domain.
        suggest(form(BROWSER, username("bo"), password(hint = "newPassword"), webDomain = "https://shop.example.com"))
        // Numbers cross the JS bridge as Double, so the time is turned back into milliseconds.
        val createdAt = (drafts().first()["createdAt"] as Double).toLong()
        val reminder = alarms.peekNextScheduledAlarm()!!
        // The reminder alarm is set for the new draft's creation time plus PROMPT_DELAY_MS.
        assertEquals(createdAt + PendingSaveRules.PROMPT_DELAY_MS, reminder.triggerAtTime)
        later(Duration.ofMillis(PendingSaveRules.PROMPT_DELAY_MS))
        // The alarm's receiver does its work off the main thread, hence the wait.
        alarms.fireAlarm(reminder)
        waitFor("the reminder") { notifications.size() == 1 }
        val notification = notifications.allNotifications.single()
        // The title names the web domain without its scheme.
        assertEquals("¿Guardar la contraseña de shop.example.com?", notification.extras.getString("android.title"))

        // The notification's single action dismisses its draft. Only the earlier, already-notified
        // draft remains.
        notification.actions.single().actionIntent.send()
        waitFor("the dismiss") { drafts().size == 1 && notifications.size() == 0 }
    }

    @Test
    fun finishingASaveOfTheDraftsSiteRemovesIt() {
        install(LOGIN_APP)
        suggest(signUp(LOGIN_APP))

        // A save of the same app's login form. Finishing it below while the auth activity is alive
        // links it to the draft.
        val intent = start(save(service(), form(LOGIN_APP, username("ana"), password("s3cret")))!!)
        Robolectric.buildActivity(AutofillAuthActivity::class.java, intent).setup().use {
            js("finishRequest", intent.getStringExtra(AutofillAuthActivity.EXTRA_REQUEST_ID), true)
        }
        assertEquals(emptyList<Any>(), drafts())
    }

    @Test
    fun turningTheFeatureOffClearsTheDraftsAndTheReminder() {
        install(LOGIN_APP)
        suggest(signUp(LOGIN_APP))
        // Switching the feature off must drop the drafts and cancel the pending reminder alarm.
        js("setFeatureEnabled", false)
        assertEquals(emptyList<Any>(), drafts())
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
