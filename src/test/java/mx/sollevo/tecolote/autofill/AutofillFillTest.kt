/*
 * Runs TecoloteAutofillService end to end. AutofillHost installs apps, builds real
 * AssistStructures and sends fill and save requests. The TecoloteAutofill module is driven by the
 * function names JavaScript uses, to set the session index, switch the feature and read
 * diagnostics and pending requests. @Before leaves each test with no index and the feature on, so
 * a test must set an index before a fill can offer items. Rows with authentication are followed
 * into AutofillAuthActivity or SuggestionPickActivity through their IntentSender. Their results
 * are read from the shadowed activity after the main looper runs.
 */
package mx.sollevo.tecolote.autofill

import android.app.Activity
import android.os.Bundle
import android.service.autofill.Dataset
import android.view.View
import android.view.autofill.AutofillManager
import mx.sollevo.tecolote.autofill.AutofillHost.BROWSER
import mx.sollevo.tecolote.autofill.AutofillHost.LOGIN_APP
import mx.sollevo.tecolote.autofill.AutofillHost.fill
import mx.sollevo.tecolote.autofill.AutofillHost.form
import mx.sollevo.tecolote.autofill.AutofillHost.install
import mx.sollevo.tecolote.autofill.AutofillHost.item
import mx.sollevo.tecolote.autofill.AutofillHost.now
import mx.sollevo.tecolote.autofill.AutofillHost.password
import mx.sollevo.tecolote.autofill.AutofillHost.rows
import mx.sollevo.tecolote.autofill.AutofillHost.save
import mx.sollevo.tecolote.autofill.AutofillHost.service
import mx.sollevo.tecolote.autofill.AutofillHost.start
import mx.sollevo.tecolote.autofill.AutofillHost.username
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AutofillFillTest {
    private val modules = AutofillHost.modules()

    /**
     * Calls a TecoloteAutofill function by name with positional arguments, as the JS bridge would.
     */
    private fun js(function: String, vararg args: Any?) = modules.call("TecoloteAutofill", function, *args)

    /**
     * The default expiry is one minute after the shadow clock, so the index is live during the
     * test. The expiry goes over as a Double because JS numbers arrive that way.
     */
    private fun index(items: List<Map<String, Any?>>, expiresAt: Long = now() + 60_000) =
        js("setSessionIndex", items, expiresAt.toDouble())

    /**
     * The reason string of the last request's diagnostics, for example "matches(5)" or
     * "own_package".
     */
    private fun reason() = (js("getDiagnostics") as Map<*, *>)["reason"]

    /**
     * The text of each field value in field order; a value with no text yields null.
     */
    private val Dataset.texts get() = fieldValues!!.map { it?.textValue?.toString() }

    @Before
    fun enable() {
        // Clearing comes before enabling so that no index from an earlier test can make items
        // match.
        js("clearSessionIndex")
        js("setFeatureEnabled", true)
    }

    @Test
    fun fillsAnAppWithFiveOfItsItemsAndThePinnedSearchRow() {
        // install returns the signer identity that the service computes for the package. Putting
        // it in the item's androidApps entry is what lets the app match by certificate.
        val cert = install(LOGIN_APP)
        val app = listOf(mapOf("package" to LOGIN_APP, "certSha256" to cert))
        // Seven items belong to the app and one belongs only to other.com. The expected rows show
        // the first five app items and none from other.com.
        index((1..7).map { item("i$it", "Shop $it", "user$it", apps = app) } + item("x", "Other", "u", listOf("other.com")))
        val form = form(LOGIN_APP, username(), password())

        val response = fill(service(), form)!!

        // Each row reads "title / username", and the pinned search row comes last after the item
        // rows.
        assertEquals((1..5).map { "Shop $it / user$it" } + "Buscar en Tecolote", response.rows)
        // The first dataset covers the form's field ids in form order, username then password.
        assertEquals(form.ids, response.datasets!![0].fieldIds)
        assertNotNull(response.saveInfo)
        val diagnostics = js("getDiagnostics") as Map<*, *>
        // The reason counts the five rows offered, not the seven items that match.
        assertEquals("matches(5)", diagnostics["reason"])
        assertEquals(LOGIN_APP, diagnostics["packageName"])
    }

    @Test
    fun fillsASiteInAnAllowedBrowserWithTheItemsOfItsDomain() {
        // BROWSER is accepted as a browser here, so its page's web domain decides the origin
        // rather than its own signer.
        install(BROWSER)
        index(listOf(item("a", "Example", "ana", listOf("example.com")), item("b", "Elsewhere", "bo", listOf("example.org"))))
        // login.example.com is a subdomain of the item's example.com and matches; example.org does
        // not.
        val form = form(BROWSER, username(), password(), webDomain = "https://login.example.com")

        assertEquals(listOf("Example / ana", "Buscar en Tecolote"), fill(service(), form)!!.rows)
        assertEquals(true, (js("getDiagnostics") as Map<*, *>)["webSchemeHttps"])

        // The same page over http is refused before any matching, so no response is returned.
        val plain = form(BROWSER, username(), password(), webDomain = "http://login.example.com")
        assertNull(fill(service(), plain))
        assertEquals("origin_rejected:browser_not_https", reason())
    }

    @Test
    fun offersOnlyUnlockWhenTheIndexIsAbsentOrExpired() {
        install(LOGIN_APP)
        // An expiry one millisecond in the past counts as expired. The service then offers only
        // the unlock row instead of items.
        index(listOf(item("a", "Shop", "ana", listOf("shop.com"))), expiresAt = now() - 1)

        assertEquals(listOf("Desbloquear Tecolote"), fill(service(), form(LOGIN_APP, username(), password()))!!.rows)
        assertEquals("locked_offer_unlock", reason())
    }

    @Test
    fun answersNothingForItsOwnPackageTheFeatureOffOrAFormWithoutFields() {
        // A form from the app's own package is never filled.
        val own = form(AutofillHost.app.packageName, username(), password())
        assertNull(fill(service(), own))
        assertEquals("own_package", reason())

        install(LOGIN_APP)
        // A field with no hint and no text gives the service nothing to fill, so it reports
        // empty_fields.
        assertNull(fill(service(), form(LOGIN_APP, AutofillHost.Field())))
        assertEquals("empty_fields", reason())

        js("setFeatureEnabled", false)
        assertNull(fill(service(), form(LOGIN_APP, username(), password())))
        assertEquals("feature_disabled", reason())
        // Every request is counted, including the three above that got no response.
        assertEquals(3, (js("getDiagnostics") as Map<*, *>)["requestCount"])
        js("clearDiagnostics")
        // After clearDiagnostics there is no diagnostics map at all, not an empty one.
        assertNull(js("getDiagnostics"))
    }

    @Test
    fun carriesTheUsernameOfAnEarlierStepInTheClientState() {
        install(LOGIN_APP)
        val first = form(LOGIN_APP, username("ana"))
        val second = form(LOGIN_APP, password())

        // Two fill contexts model a two-step login in which the last one holds focus. The username
        // typed in the first step must come back in the client state for the password step.
        val state = fill(service(), first, second)!!.clientState!!

        assertEquals("ana", state.getCharSequence(TecoloteAutofillService.STATE_USERNAME).toString())
        // carriedStepFrom reads the step that was stored alongside the username. It must name the
        // same package.
        assertEquals(LOGIN_APP, carriedStepFrom(state)!!.packageName)
    }

    @Test
    fun aPickedRowFillsTheChosenCredentialOrCancels() {
        val cert = install(LOGIN_APP)
        index(listOf(item("a", "Shop", "ana", apps = listOf(mapOf("package" to LOGIN_APP, "certSha256" to cert)))))
        val form = form(LOGIN_APP, username(), password())
        val response = fill(service(), form)!!

        // start fills in the form's AssistStructure as the framework would, then returns the
        // activity intent the sender launched.
        val intent = start(response.datasets!![0].authentication!!, form)
        Robolectric.buildActivity(AutofillAuthActivity::class.java, intent).setup().use { controller ->
            val id = intent.getStringExtra(AutofillAuthActivity.EXTRA_REQUEST_ID)!!
            // The request id in the intent links the activity to the pending request that JS
            // reads. It records the kind, the picked item and the origin.
            val request = js("getPendingRequest", id, false) as Map<*, *>
            assertEquals("fill", request["kind"])
            assertEquals(mapOf("vaultId" to "v1", "itemId" to "a"), request["item"])
            assertEquals(LOGIN_APP, (request["origin"] as Map<*, *>)["packageName"])
            // The same kind is passed to the React screen as a launch option.
            assertEquals("fill", controller.get().reactActivityDelegate.shownLaunchOptions!!.getString("kind"))

            assertEquals(true, js("completeFill", id, "ana", "s3cret"))
            // The result is checked only after the main looper has run its pending work.
            ShadowLooper.idleMainLooper()
            val result = shadowOf(controller.get())
            assertEquals(Activity.RESULT_OK, result.resultCode)
            @Suppress("DEPRECATION")
            val dataset = result.resultIntent.getParcelableExtra<Dataset>(AutofillManager.EXTRA_AUTHENTICATION_RESULT)!!
            assertEquals(form.ids, dataset.fieldIds)
            assertEquals(listOf("ana", "s3cret"), dataset.texts)
            // A completed request is removed, so reading it again gives null.
            assertNull(js("getPendingRequest", id, false))
        }

        // The pinned search row carries no item; finishing it unfilled cancels.
        val search = start(fill(service(), form)!!.datasets!!.last().authentication!!, form)
        Robolectric.buildActivity(AutofillAuthActivity::class.java, search).setup().use { controller ->
            val id = search.getStringExtra(AutofillAuthActivity.EXTRA_REQUEST_ID)!!
            assertNull((js("getPendingRequest", id, false) as Map<*, *>)["item"])
            // Finishing with false, and without filling, cancels the activity instead of returning
            // a dataset.
            assertEquals(true, js("finishRequest", id, false))
            ShadowLooper.idleMainLooper()
            assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).resultCode)
            assertTrue(controller.get().isFinishing)
        }
    }

    @Test
    fun anUnknownRequestCancelsTheAuthActivity() {
        // The id names no pending request, so the activity cancels and finishes during setup with
        // no JS call.
        val intent = android.content.Intent(AutofillHost.app, AutofillAuthActivity::class.java)
            .putExtra(AutofillAuthActivity.EXTRA_REQUEST_ID, "gone")
        Robolectric.buildActivity(AutofillAuthActivity::class.java, intent).setup().use { controller ->
            assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).resultCode)
            assertTrue(controller.get().isFinishing)
        }
    }

    @Test
    fun aSaveHandsTheCapturedLoginToJsOnce() {
        install(LOGIN_APP)
        val form = form(LOGIN_APP, username("ana"), password("s3cret"))

        // A save answers with an IntentSender. It is started without a form because the captured
        // values travel through the pending request.
        val intent = start(save(service(), form)!!)
        Robolectric.buildActivity(AutofillAuthActivity::class.java, intent).setup().use {
            val id = intent.getStringExtra(AutofillAuthActivity.EXTRA_REQUEST_ID)!!
            val first = js("getPendingRequest", id, true) as Map<*, *>
            assertEquals("save", first["kind"])
            assertEquals(mapOf("username" to "ana", "password" to "s3cret"), first["captured"])
            // Reading with true a second time shows the captured username and password as null, so
            // JS receives them only once.
            val again = js("getPendingRequest", id, true) as Map<*, *>
            assertEquals(mapOf("username" to null, "password" to null), again["captured"])
        }

        // When the fields hold no text, save answers with no sender.
        assertNull("nothing typed, nothing to save", save(service(), form(LOGIN_APP, username(), password())))
    }

    @Test
    fun aSignUpFormGetsASuggestedPasswordInEveryNewField() {
        install(LOGIN_APP)
        // Both password fields carry the newPassword hint, marking a sign-up form.
        val form = form(LOGIN_APP, username("ana"), password(hint = "newPassword"), password(hint = "newPassword"))
        val response = fill(service(), form)!!
        // The suggestion row comes first. It is offered even though @Before left no index.
        assertEquals("Sugerir una contraseña / Contraseña segura de 20 caracteres", response.rows.first())
        // The reasons from the suggestion and from the locked index are joined with ";" in that
        // order.
        assertEquals("suggested_new_password;locked_offer_unlock", reason())

        // The client state from the response is passed on, or an empty Bundle when the response
        // has none.
        val intent = start(response.datasets!![0].authentication!!, form, response.clientState ?: Bundle())
        val controller = Robolectric.buildActivity(SuggestionPickActivity::class.java, intent).setup()
        val result = shadowOf(controller.get())
        assertEquals(Activity.RESULT_OK, result.resultCode)
        @Suppress("DEPRECATION")
        val dataset = result.resultIntent.getParcelableExtra<Dataset>(AutofillManager.EXTRA_AUTHENTICATION_RESULT)!!
        // drop(1) shows that the dataset leaves the username out and covers only the two new
        // password fields.
        assertEquals(form.ids.drop(1), dataset.fieldIds)
        val (first, second) = dataset.texts
        assertEquals(PasswordGenerator.LENGTH, first!!.length)
        // One generated password fills both fields, so the new and confirm values agree.
        assertEquals(first, second)

        // Without the extras from a dataset's sender, the activity cancels.
        val empty = Robolectric.buildActivity(SuggestionPickActivity::class.java).setup()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty.get()).resultCode)
    }
}
