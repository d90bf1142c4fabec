package br.com.lanbero.qfome.activities.ui.insereprimeiroendereco.bottomsheet

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.adapters.primeiroendereco.bottomsheet.CidadeItemBottomSheetAdapter
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.model.endereco.Cidade
import br.com.lanbero.qfome.services.getCidadesServidor
import br.com.lanbero.qfome.util.Util

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import android.content.res.Resources
import android.widget.FrameLayout

import kotlinx.android.synthetic.main.fragment_insere_cidade_bottom_sheet.view.*

class InsereCidadeBottomSheet(private var nomeCidade: String = "",
                              private var cidades: MutableList<Cidade>? = null,
                              private var onItemSelected: (Cidade) -> Unit = {}
): BottomSheetDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (rotation, process restore): the caller's callback is not kept,
        // so the sheet closes.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {

            setOnShowListener { di ->
                val d = di as BottomSheetDialog
                val bottomSheetInternal = d.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
                BottomSheetBehavior.from(bottomSheetInternal).state = BottomSheetBehavior.STATE_EXPANDED
                // Peek height equals the screen height, so a collapsed sheet is still full size
                // instead of a partial strip.
                BottomSheetBehavior.from(bottomSheetInternal).peekHeight = Resources.getSystem().displayMetrics.heightPixels
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_insere_cidade_bottom_sheet, container, false)

        view.btBack.setOnClickListener {
            dialog?.dismiss()
        }

        view.cidadeEditText.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every keystroke and filters the full city list again, not the previous
                // result.
                atualizaLista(s.toString())
            }
        })

        return view
    }

    // The list (filtered by the name the sheet was opened with) needs the view, which exists only
    // from here.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        carregaCidades()
    }

    // ------------------------------------------------------------------------
    // Funções diversas
    // ------------------------------------------------------------------------

    private fun atualizaLista(busca: String) {

        // Verifica se a view do fragment já foi criada!
        view?.let { view ->

            nomeCidade = busca

            // Verifica se a lista de cidades já foi preenchida, se sim, ela está no modo de digitação ou refresh da lista
            // Se não, ela está preenchendo a lista
            if (view.listaCidades.adapter != null) {

                // The adapter is only set after cidades has been filled, so the non-null assertion
                // holds here.
                val cidades = filtraCidades(busca, cidades!!)

                if (cidades.isEmpty()) {
                    view.labelNaoAtendemos.show()
                }
                else {
                    view.labelNaoAtendemos.hide()
                }

                // A blank search matches every city, so the label stays hidden while the list is
                // cleared until something is typed.
                if (busca.isBlank()) {
                    (view.listaCidades.adapter as CidadeItemBottomSheetAdapter).setData(mutableListOf())
                }
                else {
                    (view.listaCidades.adapter as CidadeItemBottomSheetAdapter).setData(cidades)
                }
            } else {

                // Carrega do servidor!
                carregaCidades()
            }
        }
    }

    // Builds the list only from cities already fetched. Otherwise it fetches them, stores the result
    // and builds the list from it, filtered by the latest text. On failure cidades stays null, and
    // the next call fetches again.
    private fun carregaCidades() {

        // Verifica se a view do fragment já foi criada!
        view?.let { view ->

            // Verifica se a lista de cidades já foi buscada no servidor!
            if (cidades != null) {

                val cidades = filtraCidades(nomeCidade, cidades!!)

                if (cidades.isEmpty()) {
                    view.labelNaoAtendemos.show()
                }
                else {
                    view.labelNaoAtendemos.hide()
                }

                view.listaCidades.layoutManager = LinearLayoutManager(view.context)
                view.listaCidades.adapter = CidadeItemBottomSheetAdapter(view.context, cidades, { cidade ->
                    onItemSelected(cidade)
                })
            } else {

                // Busca lista de cidades do servidor
                getCidadesServidor(
                        { data ->
                             cidades = data.map { value -> Cidade(value) }.toMutableList()
                             carregaCidades()
                        },
                        {
                        }
                )
            }
        }
    }

    // Matching ignores spaces and case. For example, "o br" becomes "obr", which is found in
    // "riobranco" from "Rio Branco".
    private fun filtraCidades(busca: String, cidades: MutableList<Cidade>): MutableList<Cidade> {
        // The city with id 2 is kept only when Util.inRestrictedMode returns true. All other ids
        // always pass this step.
        return cidades.filter { cidade ->
            if (cidade.id != 2) {
                true
            }
            else {

                // Verifica se é para buscar a cidade de id 2 ou não
                Util.inRestrictedMode(context)
            }
        }.filter { cidade ->
            cidade.nome.replace(" ", "").toLowerCase().contains(busca.replace(" ", "").toLowerCase())
        }.toMutableList()
    }
}
