/*
 * Builds the two visual forms of one autofill suggestion from the same title and optional
 * subtitle: a RemoteViews row for the dropdown menu and an InlinePresentation chip for keyboards
 * that show inline suggestions. Both forms hide the subtitle when it is null or empty. Both use
 * "title, subtitle" as the accessibility description, falling back to the title alone.
 */
package mx.sollevo.tecolote.autofill

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.service.autofill.InlinePresentation
import android.view.View
import android.widget.RemoteViews
import android.widget.inline.InlinePresentationSpec
import androidx.autofill.inline.UiVersions
import androidx.autofill.inline.v1.InlineSuggestionUi
import mx.sollevo.tecolote.R

/**
 * Las **dos** apariencias de una sugerencia: el menú desplegable y la
 * píldora inline del teclado.
 */
object Presentations {

    /** Fila del menú desplegable; sin subtítulo, la línea se oculta. */
    fun menu(context: Context, title: String, subtitle: String?): RemoteViews =
        RemoteViews(context.packageName, R.layout.tecolote_autofill_item).apply {
            // An empty subtitle counts as absent, so the row never shows a blank second line.
            if (subtitle.isNullOrEmpty()) {
                setViewVisibility(R.id.tecolote_autofill_subtitle, View.GONE)
            } else {
                setTextViewText(R.id.tecolote_autofill_subtitle, subtitle)
            }
            setContentDescription(
                R.id.tecolote_autofill_root,
                if (subtitle.isNullOrEmpty()) title else "$title, $subtitle",
            )
        }.also { it.setTextViewText(R.id.tecolote_autofill_title, title) }

    /**
     * Píldora inline. Null si el teclado no admite la UI inline v1.
     */
    fun inline(
        context: Context,
        spec: InlinePresentationSpec,
        title: String,
        subtitle: String?,
        pinned: Boolean = false,
    ): InlinePresentation? {
        // Returns null unless the keyboard's style lists inline UI version 1, the only content
        // builder used here.
        if (!UiVersions.getVersions(spec.style).contains(UiVersions.INLINE_UI_VERSION_1)) {
            return null
        }
        // La píldora exige un PendingIntent: abre la app.
        val openAppIntent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()

        // Request code 0 with FLAG_UPDATE_CURRENT makes every chip share one PendingIntent, and
        // FLAG_IMMUTABLE prevents the receiver from altering its intent.
        val pi = PendingIntent.getActivity(
            context, 0, openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Every chip uses the app's own launcher icon as its start icon.
        val builder = InlineSuggestionUi
            .newContentBuilder(pi)
            .setTitle(title)
            .setContentDescription(if (subtitle.isNullOrEmpty()) title else "$title, $subtitle")
            .setStartIcon(Icon.createWithResource(context, context.applicationInfo.icon))

        if (!subtitle.isNullOrEmpty()) {
            builder.setSubtitle(subtitle)
        }

        // The pinned flag is passed through unchanged, and the built slice carries the title,
        // subtitle and icon for the keyboard to render.
        return InlinePresentation(builder.build().slice, spec, pinned)
    }
}
