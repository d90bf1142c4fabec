/*
 * Shows the establishments found by a search: the current city's establishments are filtered by
 * the primary keys passed in, then sorted, then shown in a list, with a "closed" header when any
 * are closed. Every resume rebuilds the layout manager, reloads and re-sorts the data, and
 * installs a new adapter. When nothing matches, the list is hidden and the empty view is shown.
 * Tapping a row checks three things: whether the establishment has a menu, whether it is open, and
 * whether the shopping basket belongs to another establishment. It then navigates to the menu
 * through MainControllerActivity or shows a dialog.
 */
package br.com.lanbero.qfome.fragments.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.MainControllerActivity
import br.com.lanbero.qfome.adapters.AdapterUtil
import br.com.lanbero.qfome.adapters.SectionRecyclerViewAdapter
import br.com.lanbero.qfome.adapters.estabelecimento.EstabelecimentoAdapter
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.exception.CestaException
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.interfaces.EntidadePk
import br.com.lanbero.qfome.model.CestaCompras
import br.com.lanbero.qfome.model.Estabelecimento
import br.com.lanbero.qfome.services.getCidadeAtual
import br.com.lanbero.qfome.util.openDialogSemCardapio
import br.com.lanbero.qfome.util.Util
import kotlinx.android.synthetic.main.fragment_estabelecimentos_search_result.view.*

// The empty default lets the system recreate the page; SearchFragment then searches again and
// replaces it with one holding the results.
class EstabelecimentosSearchResultFragment(val estabelecimentosPk: List<EntidadePk> = ArrayList()) : Fragment() {

    // Replaced in full by loadEstabelecimentos and sorted in place by loadDataList; the same list
    // instance is handed to the adapter.
    private var estabelecimentos = mutableListOf<Estabelecimento>()

    companion object {
        // Passes the keys straight to the constructor, so the fragment keeps the caller's list
        // rather than reading it from arguments.
        fun newInstance(estabelecimentosPk: List<EntidadePk>): EstabelecimentosSearchResultFragment {
            return EstabelecimentosSearchResultFragment(estabelecimentosPk)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_estabelecimentos_search_result, container, false)
    }

    // setUpList runs first because loadDataList sets the adapter on the same RecyclerView. Both
    // run on every resume, so open or closed status is evaluated again after returning from the
    // menu screen.
    override fun onResume() {
        super.onResume()
        setUpList()
        loadEstabelecimentos()
    }

    private fun loadEstabelecimentos() {
        context?.let {
            val cidadeAtual = getCidadeAtual(it)
            // Each establishment is compared against every key. Keys with no match in the current
            // city are dropped, and duplicate keys do not produce duplicate rows. The order of the
            // keys is lost; the sort that follows decides the order.
            estabelecimentos = DataSource.getInstance(it).getEstabelecimentos(cidadeAtual).filter { c -> estabelecimentosPk.any { ce -> ce.pk == c.idEstabelecimento } }.toMutableList()
            loadDataList()
        }
    }

    private fun setUpList() {
        view?.apply {
            listEstabelecimentos.setHasFixedSize(true)
            listEstabelecimentos.layoutManager = LinearLayoutManager(context)
        }
    }

    private fun loadDataList() {
        // Computed once so that sorting, sectioning and click handling all judge isAberto with the
        // same offset.
        val diffTime: Long = Util.getDiffTimeWithFuso(context!!)
        estabelecimentos.sortWith(object : Comparator<Estabelecimento> {
            override fun compare(lhs: Estabelecimento, rhs: Estabelecimento): Int {
                // Open establishments come before closed ones. Within the same state, new ones
                // come first, then higher avaliacaoMedia, then nome ascending. Example: open A
                // rated 4.5, open B rated 4.8 and closed C give the order B, A, C.
                if (lhs.isAberto(diffTime) && rhs.isAberto(diffTime) || (!lhs.isAberto(diffTime) && !rhs.isAberto(diffTime))) {
                    if (lhs.isNovo() != rhs.isNovo()) {
                        return if (lhs.isNovo()) -1 else 1
                    }
                    return if (lhs.avaliacaoMedia == rhs.avaliacaoMedia) {
                        lhs.nome.compareTo(rhs.nome)
                    } else rhs.avaliacaoMedia!!.compareTo(lhs.avaliacaoMedia!!)
                }
                return if (lhs.isAberto(diffTime)) {
                    -1
                } else 1
            }
        })
        val adapter = EstabelecimentoAdapter(context!!, estabelecimentos, object : EstabelecimentoAdapter.OnItemClickListener {
            override fun onItemClicked(estabelecimento: Estabelecimento) {
                // A CestaException leaves compras null, which is handled the same as an empty
                // basket.
                var compras: CestaCompras? = null
                try {
                    compras = CestaCompras.getInstance(context!!)
                } catch (ignored: CestaException) {
                }
                if (DataSource.getInstance(context!!).hasCardapio(estabelecimento.idEstabelecimento!!)) {
                    if (estabelecimento.isAberto(diffTime)) {
                        // An empty basket, or one from this same establishment, opens the menu
                        // directly. A basket from another establishment asks first whether to
                        // discard it.
                        if (compras == null || compras.isEmpty()) {
                            startCardapioEstabelecimento(estabelecimento, false)
                        } else if (compras.idEstabelecimento.equals(estabelecimento.idEstabelecimento)) {
                            startCardapioEstabelecimento(estabelecimento, false)
                        } else {
                            openDialogNovoEstabelecimento(estabelecimento)
                        }
                    } else {
                        openDialogEstabelecimentoFechadoCardapio(estabelecimento)
                    }
                } else {
                    openDialogSemCardapio(context!!)
                }
            }
        })

        // Because the sort puts closed establishments last, a closed last item means at least one
        // is closed. The header goes at a position equal to the number of open ones. Example: 3
        // open and 2 closed place the header at 3, above the fourth row. If all are closed, the
        // header sits at 0.
        if (estabelecimentos.isNotEmpty() && !estabelecimentos.last().isAberto(diffTime)) {
            val sections = ArrayList<SectionRecyclerViewAdapter.Section>()
            val firstPosition = getQtdEstabelecimentosAbertos(diffTime, estabelecimentos)
            sections.add(SectionRecyclerViewAdapter.Section(firstPosition, getString(R.string.estabelecimentos_fechados)))
            // Sized to the section list so that toArray fills it and returns a typed array.
            val dummy = arrayOfNulls<SectionRecyclerViewAdapter.Section>(sections.size)
            val mSectionedAdapter = SectionRecyclerViewAdapter(context!!, R.layout.section_estabelecimentos, R.id.section_text, adapter)
            mSectionedAdapter.setSections(sections.toArray(dummy))
            view?.listEstabelecimentos?.adapter = mSectionedAdapter
        } else {
            view?.listEstabelecimentos?.adapter = adapter
        }
        // The empty view replaces the list when the filter kept nothing, for example when no key
        // matched this city.
        if (estabelecimentos.isEmpty()) {
            view?.apply {
                listEstabelecimentos?.hide()
                view?.sem_estabelecimentos?.show()
            }
        } else {
            view?.apply {
                listEstabelecimentos?.show()
                view?.sem_estabelecimentos?.hide()
            }
        }
    }

    // The fechado flag travels as ESTABELECIMENTO_FECHADO so the menu screen knows it was opened
    // while closed. Nothing happens if the host activity is not MainControllerActivity.
    private fun startCardapioEstabelecimento(estabelecimento: Estabelecimento, fechado: Boolean) {
        val activity = activity
        if (activity is MainControllerActivity) {
            val bundle = Bundle()
            bundle.putInt("ESTABELECIMENTO_ID", estabelecimento.idEstabelecimento!!)
            bundle.putBoolean("ESTABELECIMENTO_FECHADO", fechado)
            activity.navigateInternalFragment(R.id.action_navigation_search_to_navigation_cardapio, bundle)
        }
    }

    // The count of open establishments equals the index of the first closed one only because the
    // list is already sorted open-first.
    private fun getQtdEstabelecimentosAbertos(diffTime: Long, estabelecimentos: List<Estabelecimento>): Int {
        var qtd = 0
        for (e in estabelecimentos) {
            if (e.isAberto(diffTime)) {
                qtd++
            }
        }
        return qtd
    }

    // Discard resets the basket and then opens the menu. If that throws CestaException, an error
    // dialog is shown and no navigation happens. Keep closes the dialog and leaves the basket as
    // it was.
    private fun openDialogNovoEstabelecimento(estabelecimento: Estabelecimento) {
        val builder = AlertDialog.Builder(context!!)
        builder.setMessage(R.string.cesta_aberta)
                .setPositiveButton(R.string.descartar) { dialog, id ->
                    try {
                        CestaCompras.getInstance(context).reset(context)
                        dialog.dismiss()
                        startCardapioEstabelecimento(estabelecimento, false)
                    } catch (e: CestaException) {
                        AdapterUtil.openDialogErro(context)
                    }
                }.setNeutralButton(R.string.manter) { dialog, _ ->
                    dialog.dismiss()
                }
        builder.show()
    }

    // OK opens the menu in closed mode; the voltar button only closes the dialog.
    private fun openDialogEstabelecimentoFechadoCardapio(estabelecimento: Estabelecimento) {
        val builder = AlertDialog.Builder(context!!)
        builder.setMessage(R.string.estabelecimento_fechado)
                .setPositiveButton(R.string.ok) { dialog, id ->
                    startCardapioEstabelecimento(estabelecimento, true)
                    dialog.dismiss()
                }.setNeutralButton(R.string.voltar, null)
        builder.show()
    }

}
