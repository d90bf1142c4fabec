/*
 * Shows a sheet where the user rates an order's product and delivery and writes a text, then sends
 * them as an Avaliacao through salvaAvaliacao. The two rating bars write into fields that
 * enviaAvaliacao reads at send time. The inProgress flag blocks a second send while a request is
 * pending. On success the sheet closes and then the callback runs. On error the confirm button
 * comes back and a notification is shown, so the user can try again.
 */
package br.com.lanbero.qfome.activities.ui.pedido.bottomsheet

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.hideKeyboard
import br.com.lanbero.qfome.extension.invisible
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.model.Avaliacao
import br.com.lanbero.qfome.model.pedido.Pedido
import br.com.lanbero.qfome.services.salvaAvaliacao
import br.com.lanbero.qfome.services.showErrorNotification
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.hedgehog.ratingbar.RatingBar

/**
 * The order supplies the id for the review; callbackConfirma is called only after the server
 * accepts the save. One recreated by the system has no order and closes itself.
 */
class RealizarAvaliacaoBottomSheet(private val pedido: Pedido? = null,
                                   val callbackConfirma: (Avaliacao) -> Unit = {}): BottomSheetDialogFragment() {

    // Set to true before the request and back to false in both the success and the error callback.
    // Confirm clicks are ignored while it is true.
    var inProgress = false
    // Both ratings start at 5. They are truncated with toInt when sent, so a rating of 4.5 is sent
    // as 4.
    var ratingProduto = 5.0f
    var ratingEntrega = 5.0f


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null && pedido == null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Abre a bottom sheet já totalmente expandida
        dialog.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            val parentLayout =
                bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            BottomSheetBehavior.from(parentLayout).state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_realiza_avaliacao, container, false)
        view.findViewById<ImageButton>(R.id.btSair).setOnClickListener { dialog?.dismiss() }
        view.findViewById<Button>(R.id.confirmBt).setOnClickListener {
            if(!inProgress) {
                enviaAvaliacao()
            }
        }

        view.findViewById<RatingBar>(R.id.ratingProduto).setOnRatingChangeListener { rating ->
                ratingProduto = rating
        }
        view.findViewById<RatingBar>(R.id.ratingEntrega).setOnRatingChangeListener { rating ->
                ratingEntrega = rating
        }

        // The bars are set from the fields, so they open showing 5 stars unless the fields already
        // hold other values.
        view.findViewById<RatingBar>(R.id.ratingProduto).setStar(ratingProduto)
        view.findViewById<RatingBar>(R.id.ratingEntrega).setStar(ratingEntrega)

        return view
    }


    private fun enviaAvaliacao() {
        view?.let { view ->
            inProgress = true
            // The text and both ratings are read here, at the moment of the click, not while the
            // user edits them.
            val avaliacao = Avaliacao(pedido!!.id, view.findViewById<EditText>(R.id.editText).text.toString(), ratingProduto.toInt(), ratingEntrega.toInt())
            view.findViewById<SpinKitView>(R.id.progress).show()
            // invisible keeps the button's layout space, so the spinner takes its place without
            // the sheet changing size.
            view.findViewById<Button>(R.id.confirmBt).invisible()
            salvaAvaliacao(avaliacao,
                ok = {
                    dialog?.dismiss()
                    callbackConfirma(avaliacao)
                    inProgress = false
                },
                error = {_, _ ->
                    view.findViewById<SpinKitView>(R.id.progress).hide()
                    view.findViewById<Button>(R.id.confirmBt).show()
                    inProgress = false
                    showErrorNotification(this@RealizarAvaliacaoBottomSheet, "Não foi possível completar a requisição, verifique a conexão e tente novamente!")
                }

            )

        }
    }

    override fun onResume() {
        super.onResume()
        view?.let {
            // The keyboard is hidden in a post delayed by 1 ms, so it runs after the current
            // resume pass instead of during it.
            it.postDelayed({hideKeyboard()}, 1)
        }
    }

}
