package mx.sollevo.tecolote.autofill

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ICancellationSignal
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.service.autofill.ISaveCallback
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.View
import android.view.ViewStructure
import android.view.autofill.AutofillManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import expo.modules.kotlin.ModuleRegistry
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import mx.sollevo.tecolote.R
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem

/**
 * The framework's and the other apps' part in the autofill tests: installed apps with their
 * signing certificates, their forms as real AssistStructures, fill and save requests as the
 * framework sends them, and activities started from a dataset's IntentSender.
 */
object AutofillHost {
    val app get() = RuntimeEnvironment.getApplication()!!

    const val LOGIN_APP = "com.example.shop"
    const val BROWSER = "com.android.chrome"

    init {
        // No network here: a domain's asset links are read from local data only.
        AssetLinksVerifier.fetcher = { null }
    }

    fun modules() = ModuleRegistry(app)

    /** The wall clock the app reads here (robolectric.properties instruments its package). */
    fun now() = ShadowSystem.currentTimeMillis()

    /** Installs [pkg] signed with a certificate of its own; returns its signer identity. */
    fun install(pkg: String, label: String = pkg): String {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("cert:$pkg".toByteArray()))) }
        })
        return AutofillRules.signerIdentity(AppIdentity.signers(app, pkg))!!
    }

    class Field(
        val hint: String? = null,
        val inputType: Int = InputType.TYPE_CLASS_TEXT,
        val text: String = "",
    )

    fun username(text: String = "") = Field(View.AUTOFILL_HINT_USERNAME, text = text)
    fun password(text: String = "", hint: String = View.AUTOFILL_HINT_PASSWORD) = Field(hint, text = text)

    /** A form of [pkg] (at [webDomain], a URL, when it is a browser page) with its field views. */
    class Form(val structure: AssistStructure, val views: List<EditText>) {
        val ids get() = views.map { it.autofillId }
    }

    fun form(pkg: String, vararg fields: Field, webDomain: String? = null, pageText: String? = null): Form {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = LinearLayout(activity)
        if (pageText != null) root.addView(TextView(activity).apply { text = pageText })
        val views = fields.map { f ->
            // A browser's page nodes carry the page's web domain.
            object : EditText(activity) {
                override fun onProvideAutofillStructure(structure: ViewStructure, flags: Int) {
                    super.onProvideAutofillStructure(structure, flags)
                    if (webDomain != null) structure.setWebDomain(webDomain)
                }
            }.apply {
                f.hint?.let { setAutofillHints(it) }
                inputType = f.inputType
                setText(f.text)
                root.addView(this)
            }
        }
        activity.setContentView(root)
        val structure = AssistStructure(activity, true, 0)
        structure.setActivityComponent(ComponentName(pkg, "$pkg.LoginActivity"))
        return Form(structure, views)
    }

    fun service(): TecoloteAutofillService = Robolectric.setupService(TecoloteAutofillService::class.java)

    /** Sends a fill request for [forms] (the last one focused) and waits for the answer. */
    fun fill(service: TecoloteAutofillService, vararg forms: Form, clientState: Bundle? = null): FillResponse? {
        val contexts = forms.map { FillContext(1, it.structure, it.ids.first()) }
        val request = FillRequest(1, contexts, emptyList(), clientState, 0, null, null)
        var response: FillResponse? = null
        val answered = CountDownLatch(1)
        val callback = FillCallback(object : IFillCallback.Stub() {
            override fun onCancellable(cancellation: ICancellationSignal?) {}
            override fun onSuccess(r: FillResponse?) { response = r; answered.countDown() }
            override fun onFailure(requestId: Int, message: CharSequence?) { answered.countDown() }
        }, 1)
        service.onFillRequest(request, CancellationSignal(), callback)
        assertTrue("the fill was answered", answered.await(10, TimeUnit.SECONDS))
        return response
    }

    /** Sends a save request for [forms] and returns the sender the service answered with. */
    fun save(service: TecoloteAutofillService, vararg forms: Form): IntentSender? {
        var sender: IntentSender? = null
        val binder = object : ISaveCallback.Stub() {
            override fun onSuccess(s: IntentSender?) { sender = s }
            override fun onFailure(message: CharSequence?) {}
        }
        val callback = SaveCallback::class.java.getDeclaredConstructor(ISaveCallback::class.java)
            .apply { isAccessible = true }.newInstance(binder)
        service.onSaveRequest(SaveRequest(ArrayList(forms.map { FillContext(1, it.structure, it.ids.first()) }), null, null), callback)
        return sender
    }

    /** Starts what [sender] names, as the framework does with the form and the client state filled in. */
    fun start(sender: IntentSender, form: Form? = null, clientState: Bundle? = null): Intent {
        val fillIn = Intent()
            .putExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE, form?.structure)
            .putExtra(AutofillManager.EXTRA_CLIENT_STATE, clientState)
        sender.sendIntent(app, 0, fillIn, null, null)
        return shadowOf(app).nextStartedActivity
    }

    val FillResponse.rows get() = datasets!!.map(::row)

    /** The text a dataset's menu row shows: its title, then its subtitle when shown. */
    fun row(dataset: Dataset): String {
        val view = dataset.getFieldPresentation(0)!!.apply(app, FrameLayout(app))
        val title = view.findViewById<TextView>(R.id.tecolote_autofill_title)!!.text
        val subtitle = view.findViewById<TextView>(R.id.tecolote_autofill_subtitle)!!
        return if (subtitle.visibility == View.VISIBLE) "$title / ${subtitle.text}" else "$title"
    }

    fun item(id: String, title: String, username: String, domains: List<String> = emptyList(), apps: List<Map<String, String>> = emptyList()) =
        mapOf("vaultId" to "v1", "itemId" to id, "title" to title, "username" to username, "domains" to domains, "androidApps" to apps)
}
