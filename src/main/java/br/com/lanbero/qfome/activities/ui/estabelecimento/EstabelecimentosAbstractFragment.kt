/*
 * Shows a list of establishments in one inflated layout, which also holds a loading spinner, an
 * error panel with a retry button and an empty-list message. Each subclass implements
 * loadEstabelecimentos, fills estabelecimentos and then calls loadDataList. loadDataList sorts the
 * list by a time offset, builds the adapter and, when the last item is closed, adds a header for
 * the closed ones. A tap on an item checks in turn for a menu, whether the place is open and what
 * the shopping basket holds, before the host activity navigates to the menu.
 */
package br.com.lanbero.qfome.activities.ui.estabelecimento

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.MainControllerActivity
import br.com.lanbero.qfome.adapters.AdapterUtil
import br.com.lanbero.qfome.adapters.SectionRecyclerViewAdapter
import br.com.lanbero.qfome.adapters.estabelecimento.EstabelecimentoAdapter
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.database.EstabelecimentosDataSource
import br.com.lanbero.qfome.exception.CestaException
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.model.CestaCompras
import br.com.lanbero.qfome.model.Estabelecimento
import br.com.lanbero.qfome.util.openDialogSemCardapio
import br.com.lanbero.qfome.util.Util

import com.github.ybq.android.spinkit.SpinKitView

abstract class EstabelecimentosAbstractFragment : Fragment() {
    /**
     * Set by subclasses before loadDataList runs. That method sorts it in place, and onResume
     * renders it again whenever it is non-empty.
     */
    protected var estabelecimentos: MutableList<Estabelecimento> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_estabelecimentos, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreateView, so the view exists for the view!! helpers that the load calls.
        // The error panel is hidden before the first load starts.
        setUpList()
        (activity as? MainControllerActivity)?.removeIconCarrinho()
        hideError()
        loadEstabelecimentos()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on return re-sorts the list and re-checks opening state with the current time
        // offset. An empty list is left alone.
        if (this.estabelecimentos.isNotEmpty()) {
            loadDataList()
        }
    }

    /**
     * The retry button passes true, and the exclusive-list subclass then leaves the main spinner
     * hidden.
     */
    abstract fun loadEstabelecimentos(retry: Boolean = false)

    protected fun showLoading() {
        view!!.findViewById<SpinKitView>(R.id.progress)?.visibility = View.VISIBLE
    }

    protected fun hideLoading() {
        view!!.findViewById<SpinKitView>(R.id.progress)?.visibility = View.GONE
    }

    /**
     * Resets the retry button to a clickable labelled state, which undoes
     * showTentarNovamenteLoading.
     */
    protected fun showError() {
        view!!.findViewById<RecyclerView>(R.id.listEstabelecimentos).visibility = View.GONE
        view!!.findViewById<ConstraintLayout>(R.id.erro_layout_container).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.erro_textview).visibility = View.VISIBLE
        view!!.findViewById<SpinKitView>(R.id.progress_tentar_novamente).visibility = View.GONE
        view!!.findViewById<Button>(R.id.botao_tentar_novamente).visibility = View.VISIBLE
        view!!.findViewById<Button>(R.id.botao_tentar_novamente).text = (getString(R.string.tentar))
        view!!.findViewById<Button>(R.id.botao_tentar_novamente).setClickable(true)
        view!!.findViewById<SpinKitView>(R.id.progress_tentar_novamente).visibility = View.GONE
    }

    /**
     * Swaps the label for a small spinner and blocks further taps until showError restores the
     * button.
     */
    protected fun showTentarNovamenteLoading() {
        view!!.findViewById<SpinKitView>(R.id.progress_tentar_novamente).visibility = View.VISIBLE
        view!!.findViewById<Button>(R.id.botao_tentar_novamente).text = ("")
        view!!.findViewById<Button>(R.id.botao_tentar_novamente).setClickable(false)
    }

    protected fun showLoadingError() {
        showError()
        view!!.findViewById<TextView>(R.id.erro_textview).text = (getString(R.string.erro_carregar_estabelecimentos))
        // Each failure registers a new listener in place of the previous one.
        view!!.findViewById<Button>(R.id.botao_tentar_novamente).setOnClickListener {
            showTentarNovamenteLoading()
            loadEstabelecimentos(true)
        }
    }

    protected fun hideError() {
        view!!.findViewById<ConstraintLayout>(R.id.erro_layout_container)?.visibility = View.GONE
        view!!.findViewById<RecyclerView>(R.id.listEstabelecimentos)?.visibility = View.VISIBLE
    }

    private fun setUpList() {
        view?.let {
            it.findViewById<RecyclerView>(R.id.listEstabelecimentos).setHasFixedSize(true)
            it.findViewById<RecyclerView>(R.id.listEstabelecimentos).layoutManager = LinearLayoutManager(it.context)
        }
    }

    protected fun loadDataList() {
        // The same offset is given to the comparator and to every isAberto call, so sorting and
        // open checks agree.
        val diffTime = Util.getDiffTimeWithFuso(context!!)
        // The closed-section header below goes at a position equal to the count of open items. It
        // marks the boundary only if this comparator sorts open items first.
        estabelecimentos.sortWith(EstabelecimentosDataSource.getEstabelecimentoComparator(diffTime))
        val listener = EstabelecimentoAdapter.OnItemClickListener { estabelecimento ->
            var compras: CestaCompras? = null
            // If the basket can't be loaded, compras stays null and a tap skips the basket check
            // and opens the menu.
            try {
                compras = CestaCompras.getInstance(context!!)
            } catch (e: CestaException) {
            }

            // The checks run in order: no menu, then closed, then a basket that belongs to another
            // establishment.
            if (!DataSource.getInstance(context!!).hasCardapio(estabelecimento.idEstabelecimento)) {
                openDialogSemCardapio(context!!)
            } else if (!estabelecimento.isAberto(diffTime)) {
                openDialogEstabelecimentoFechadoCardapio(estabelecimento)
            } else if (compras != null && compras.isEmpty()) {
                startCardapioEstabelecimento(estabelecimento, false)
            } else {
                // If the basket holds id 7, tapping id 7 opens the menu and tapping id 9 asks
                // whether to discard it. A null basket id also opens the menu.
                val idEstabelecimento = compras?.idEstabelecimento
                if (compras == null || idEstabelecimento == null || idEstabelecimento == estabelecimento.idEstabelecimento) {
                    startCardapioEstabelecimento(estabelecimento, false)
                } else {
                    openDialogNovoEstabelecimento(estabelecimento)
                }
            }
        }
        val adapter = EstabelecimentoAdapter(context!!, estabelecimentos, listener)
        // A plain adapter is used when the last item is open. Otherwise the list is sectioned, for
        // example 5 items with 3 open put the header at position 3. An empty list also takes the
        // sectioned branch, with a count of 0.
        if (estabelecimentos.size > 0 && estabelecimentos[estabelecimentos.size - 1].isAberto(diffTime)) {
            view?.findViewById<RecyclerView>(R.id.listEstabelecimentos)?.adapter = adapter
        } else {
            val mSections: MutableList<SectionRecyclerViewAdapter.Section> = ArrayList()

            mSections.add(SectionRecyclerViewAdapter.Section(getQtdEstabelecimentosAbertos(diffTime, estabelecimentos), getString(R.string.estabelecimentos_fechados)))
            val mSectionedAdapter = SectionRecyclerViewAdapter(
                    context!!,
                    R.layout.section_estabelecimentos,
                    R.id.section_text,
                    adapter)
            mSectionedAdapter.setSections(mSections.toTypedArray())
            view?.findViewById<RecyclerView>(R.id.listEstabelecimentos)?.adapter = mSectionedAdapter
        }

        // An empty list swaps the list for the no-establishments message.
        if (estabelecimentos.isEmpty()) {
            view?.findViewById<RecyclerView>(R.id.listEstabelecimentos)?.hide()
            view?.findViewById<TextView>(R.id.sem_estabelecimentos)?.show()
        } else {
            view?.findViewById<RecyclerView>(R.id.listEstabelecimentos)?.show()
            view?.findViewById<TextView>(R.id.sem_estabelecimentos)?.hide()
        }
    }

    /**
     * Navigation happens only when the host is MainControllerActivity and the fragment is one of
     * the three subclasses tested. A null id throws at the !! below.
     */
    private fun startCardapioEstabelecimento(estabelecimento: Estabelecimento, fechado: Boolean) {
        (activity as? MainControllerActivity)?.let {

            val args = Bundle()
            args.putInt("ESTABELECIMENTO_ID", estabelecimento.idEstabelecimento!!)
            args.putBoolean("ESTABELECIMENTO_FECHADO", fechado)

            // Each subclass opens the menu through its own navigation action.
            if (this is CategoriaFragment) {
                it.navigateInternalFragment(R.id.action_navigation_categoria_to_navigation_cardapio, args)
            } else if (this is DestaqueFragment) {
                it.navigateInternalFragment(R.id.action_navigation_destaque_to_navigation_cardapio, args)
            } else if (this is EstabelecimentosExclusivosFragment) {
                it.navigateInternalFragment(R.id.action_navigation_exclusivos_to_navigation_cardapio, args)
            }
        }
    }

    /**
     * Uses the same offset as the sort, so the count matches the open items the comparator saw.
     */
    private fun getQtdEstabelecimentosAbertos(diffTime: Long, estabelecimentos: List<Estabelecimento>): Int {
        var count = 0
        for (estabelecimento in estabelecimentos) {
            if (estabelecimento.isAberto(diffTime)) {
                ++count
            }
        }
        return count
    }

    /**
     * Discarding clears the basket and then opens the new menu. If clearing fails, an error dialog
     * is shown and the user stays on this screen. Keeping the basket only closes the dialog.
     */
    private fun openDialogNovoEstabelecimento(estabelecimento: Estabelecimento) {
        val builder = AlertDialog.Builder(context!!)
        builder.setMessage(R.string.cesta_aberta)
                .setPositiveButton(R.string.descartar) { di, _ ->
                    try {
                        // Limpa cesta
                        CestaCompras.getInstance(context).reset(context)
                        di.dismiss()
                        startCardapioEstabelecimento(estabelecimento, false)
                    } catch (e: CestaException) {
                        AdapterUtil.openDialogErro(context)
                    }
                }
                .setNeutralButton(R.string.manter) { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    /**
     * Lets the user browse a closed establishment's menu with ESTABELECIMENTO_FECHADO set to true.
     * Back, with no listener, just closes the dialog.
     */
    private fun openDialogEstabelecimentoFechadoCardapio(estabelecimento: Estabelecimento) {
        val builder = AlertDialog.Builder(context!!)
        builder.setMessage(R.string.estabelecimento_fechado)
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    startCardapioEstabelecimento(estabelecimento, true)
                    dialog.dismiss()
                }
                .setNeutralButton(R.string.voltar, null)
        builder.show()
    }
}
