/*
 * Shows a feedback dialog that first offers a positive or a negative choice. The positive choice
 * opens the app's store listing and marks feedback as given. The negative choice slides the choice
 * panel out and a text panel in, where the send button works only for non-blank text and submits
 * through FeedbackService. On success the dialog closes, the FEEDBACK preference is set and a
 * snackbar thanks the user. On failure the spinner hides and an error text appears. All view state
 * lives in the inflated layout and is looked up by id each time.
 */
package br.com.lanbero.qfome.fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import br.com.lanbero.qfome.BuildConfig
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.services.FeedbackService
import br.com.lanbero.qfome.services.UsuarioService
import br.com.lanbero.qfome.util.Util

import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.snackbar.Snackbar

class FeedbackDialog : DialogFragment() {

    /**
     * Builds the dialog from the inflated layout and sets its starting state: choice panel
     * visible, text panel and error hidden. Both activity and context must be attached, because
     * the !! operators throw otherwise.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val activity = activity!!
        val inflater = activity.layoutInflater
        val view = inflater.inflate(R.layout.fragment_feedback_dialog, null)

        configurarBotoes(view)

        view.findViewById<ConstraintLayout>(R.id.feedback_botoes_container).visibility = View.VISIBLE
        view.findViewById<ConstraintLayout>(R.id.feedback_texto_container).visibility = View.GONE
        view.findViewById<TextView>(R.id.erro_textview).visibility = View.GONE

        // The button must start disabled because the text watcher only reacts to edits, and the
        // field starts empty.
        desabilitarEnvioFeedback(view)

        val builder = AlertDialog.Builder(context!!)
        builder.setView(view)
        val dialog = builder.create()

        // A transparent window background leaves only the layout's own drawing visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return dialog
    }

    private fun configurarBotoes(view: View) {
        view.findViewById<ImageView>(R.id.close_icon).setOnClickListener {
            dialog?.dismiss()
        }

        // The finally block records completion and dismisses the dialog even when the web fallback
        // also throws. In that case the exception still propagates after these two steps.
        view.findViewById<ConstraintLayout>(R.id.feedback_positivo_container).setOnClickListener {
            try {
                val packageName = BuildConfig.APPLICATION_ID
                // Falls back to the web store page when no Play Store app can handle the link
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
                }
            } finally {
                completouFeedback()
                dialog?.dismiss()
            }
        }

        view.findViewById<ConstraintLayout>(R.id.feedback_negativo_container).setOnClickListener {
            // The title changes before the panel swap animation starts.
            view.findViewById<TextView>(R.id.title).text = "Ajude-nos a melhorar!"
            mostrarTextoFeedback(view)
        }

        // The spinner replaces the button label and any earlier error is hidden. A request is sent
        // only when a context and a logged-in user id are both available.
        view.findViewById<Button>(R.id.botao_enviar_feedback).setOnClickListener {
            view.findViewById<Button>(R.id.botao_enviar_feedback).text = ""
            view.findViewById<SpinKitView>(R.id.progress_mandar_feedback).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.erro_textview).visibility = View.GONE
            context?.let { c ->
                UsuarioService.getIdUsuarioLogado(c)?.let { idUsuario ->
                    val textoFeedback = view.findViewById<EditText>(R.id.feedback_edittext).text.toString()
                    // The first lambda handles success. The second lambda ignores both of its
                    // arguments and restores the label, so the user can retry.
                    FeedbackService.enviarFeedback(idUsuario, textoFeedback, {
                        dialog?.dismiss()
                        completouFeedback()
                        Snackbar.make(view, "Obrigado pelo feedback!", Snackbar.LENGTH_SHORT).show()
                    }, { _, _ ->
                        view.findViewById<SpinKitView>(R.id.progress_mandar_feedback).visibility = View.GONE
                        view.findViewById<Button>(R.id.botao_enviar_feedback).text = getString(R.string.enviar_feedback)
                        view.findViewById<TextView>(R.id.erro_textview).visibility = View.VISIBLE
                    })
                }
            }
        }

        view.findViewById<EditText>(R.id.feedback_edittext).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Whitespace-only input such as "   " counts as empty and keeps the button
                // disabled.
                if (s.toString().isNotBlank()) {
                    habilitarEnvioFeedback(view)
                } else {
                    desabilitarEnvioFeedback(view)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Stores FEEDBACK = true in the preferences returned by Util. Nothing is stored if the
     * fragment has no context. apply() writes in the background without blocking.
     */
    @SuppressLint("CommitPrefEdits")
    internal fun completouFeedback() {
        context?.let { c ->
            val editor = Util.getPreferences(c).edit()
            editor.putBoolean("FEEDBACK", true)
            editor.apply()
        }
    }

    /**
     * Enabling changes the background, the text colour and the clickable state together, and
     * desabilitarEnvioFeedback reverses all of them.
     */
    private fun habilitarEnvioFeedback(view: View) {
        view.findViewById<Button>(R.id.botao_enviar_feedback).background = resources.getDrawable(R.drawable.button_primary_rounded_yellow)
        view.findViewById<Button>(R.id.botao_enviar_feedback).setTextColor(ContextCompat.getColor(context!!, R.color.purplePrimary))
        view.findViewById<Button>(R.id.botao_enviar_feedback).isEnabled = true
        view.findViewById<Button>(R.id.botao_enviar_feedback).isClickable = true
    }

    private fun desabilitarEnvioFeedback(view: View) {
        view.findViewById<Button>(R.id.botao_enviar_feedback).background = resources.getDrawable(R.drawable.button_primary_rounded_gray)
        view.findViewById<Button>(R.id.botao_enviar_feedback).setTextColor(ContextCompat.getColor(context!!, R.color.grayDark))
        view.findViewById<Button>(R.id.botao_enviar_feedback).isEnabled = false
        view.findViewById<Button>(R.id.botao_enviar_feedback).isClickable = false
    }

    /**
     * Runs a two-stage slide. The choice panel moves left by the container width. At its end, the
     * text panel is shown and placed one width to the right, then slides back to 0. For a 600 px
     * container, it starts at translationX 600 and ends at 0. post delays the second animation
     * until the visibility change has been laid out.
     */
    private fun mostrarTextoFeedback(view: View) {
        view.findViewById<ConstraintLayout>(R.id.feedback_botoes_container).animateBackwards(view.findViewById(R.id.feedback_container)).withEndAction {
            view.findViewById<ConstraintLayout>(R.id.feedback_botoes_container).visibility = View.GONE
            view.findViewById<ConstraintLayout>(R.id.feedback_texto_container).visibility = View.VISIBLE
            view.findViewById<ConstraintLayout>(R.id.feedback_texto_container).translationX = view.findViewById<ConstraintLayout>(R.id.feedback_container).width.toFloat()
            view.findViewById<ConstraintLayout>(R.id.feedback_texto_container).post {
                view.findViewById<ConstraintLayout>(R.id.feedback_texto_container).animateBackwards(view.findViewById(R.id.feedback_container))
            }
        }
    }

    /**
     * The target is computed from the current translationX when the method is called. From 0 it
     * goes to minus the container width, and from +width it goes to 0. Alpha is forced to 1 over
     * ANIMATION_DURATION milliseconds.
     */
    internal fun View.animateBackwards(container: View): ViewPropertyAnimator =
            this.animate()
                    .translationX(translationX - container.width)
                    .alpha(1f)
                    .setDuration(ANIMATION_DURATION)

    companion object {
        // Duration in milliseconds for each stage of the slide.
        const val ANIMATION_DURATION = 300L
        // Readable everywhere, but only the companion object can reassign it.
        var TAG = "FeedbackDialog"
            private set
    }

}
