/*
 * Shows a bottom sheet listing a city's Bairro items, opened at full height, where tapping one
 * passes it to the callback and closes the sheet. If the caller passed no list, onStart asks
 * EnderecoService.getBairros for the city's list and shows it on success; otherwise the given list
 * is shown at once. A fetched list is kept in the mutable bairros field, so later starts of the
 * same instance reuse it. showList swaps the progress view for the RecyclerView.
 */
package br.com.lanbero.qfome.activities.ui.endereco.bottomsheet

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.adapters.endereco.BairroAdapter
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.model.endereco.Bairro
import br.com.lanbero.qfome.model.endereco.Cidade
import br.com.lanbero.qfome.services.EnderecoService

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlinx.android.synthetic.main.fragment_seleciona_bairro.view.*

class SelecionaBairroBottomSheet(
    private val cidade: Cidade? = null,
    private var bairros: List<Bairro>? = null,
    private val callback: (bairro: Bairro) -> Unit = {}
) : BottomSheetDialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (rotation, process restore): the caller's city, list and
        // callback are not kept, so the sheet closes.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // The state is set in the show listener, once the dialog's views exist, so the sheet
            // opens fully expanded rather than collapsed.
            setOnShowListener { d ->
                val bottomSheetDialog = d as BottomSheetDialog
                // design_bottom_sheet is the Material container that BottomSheetBehavior is
                // attached to.
                val layout = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                val behavior = BottomSheetBehavior.from(layout)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_seleciona_bairro, container, false).apply {
            btSair.setOnClickListener {
                dialog?.dismiss()
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // onStart runs each time the sheet becomes visible, so the server is asked only until a
        // list has been stored.
        if (bairros == null) {
            carregaBairros()
        } else {
            showList()
        }
    }

    private fun carregaBairros() {
        EnderecoService.getBairros(cidade, success = {
            bairros = it
            showList()
        }, fail = { _, _ ->
            // Closes with a message; opening the list again asks the server again.
            context?.let { Toast.makeText(it, R.string.erro_baixar_dados, Toast.LENGTH_LONG).show() }
            dialog?.dismiss()
        })
    }

    private fun showList() {
        // view is null if the answer arrives after the view is gone; then nothing is drawn, though
        // bairros stays stored.
        view?.apply {
            progress.hide()
            listaBairros.show()
            // Inside apply, plain context is the view's; the qualified one is the fragment's.
            listaBairros.layoutManager = LinearLayoutManager(this@SelecionaBairroBottomSheet.context)
            // Reached only after bairros has been assigned, either by the caller or by the success
            // branch above.
            listaBairros.adapter = BairroAdapter(context, bairros!!,
                onItemClickListener = object : BairroAdapter.OnItemClickListener {
                    override fun onItemClicked(bairro: Bairro) {
                        // The callback runs before dismiss, while the fragment is still attached.
                        callback(bairro)
                        dialog?.dismiss()
                    }
                })
        }
    }
}
