/*
 * Shows promoted products grouped by establishment, and opens the chosen establishment when a
 * group is tapped. Once the view exists, setUpViews reads the promoted products from DataSource.
 * If there are none it shows the empty-state group. Otherwise it sorts them, groups them with
 * agrupaProdutoEstabelecimento and hands the groups to PromocaoItemAdapter. A tap puts the
 * establishment ID and a closed flag into a Bundle and asks MainControllerActivity to navigate to
 * the home destination.
 */
package br.com.lanbero.qfome.activities.ui.promocao

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.MainControllerActivity
import br.com.lanbero.qfome.adapters.promocao.PromocaoItemAdapter
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.model.produto.Produto
import br.com.lanbero.qfome.model.promocao.EstabelecimentoPromocao
import br.com.lanbero.qfome.util.Util

class PromocaoFragment : Fragment() {

    companion object {
        fun newInstance() = PromocaoFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.promocao_fragment, container, false)
    }

    /**
     * Setup runs here rather than in onCreateView because setUpViews looks up children of the
     * already inflated view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setUpViews()
    }

    override fun onResume() {
        super.onResume()
        (activity as? MainControllerActivity)?.removeIconCarrinho()
    }
    private fun setUpViews() {
        // Nothing is set up if the view is gone; inside run, context and findViewById refer to the
        // fragment's view.
        view?.run {
            val dataSource = DataSource.getInstance(context);
            val produtos = dataSource.produtoPromocoes

            if (produtos.isEmpty()) {
                findViewById<Group>(R.id.listaVazia).show()
                findViewById<RecyclerView>(R.id.listaPromocoes).hide()
                // Because run is inline, this return leaves setUpViews, so the hidden list gets no
                // adapter or layout manager.
                return
            }

            // Ordena por seção do cardápio e, em seguida, pelo preço
            produtos.sortWith(Comparator { p0, p1 ->
                when {
                    // Lower secaoCardapioID comes first and equal IDs fall back to precoProduto,
                    // e.g. section 1 at 9.90 precedes section 1 at 12.00, and both precede any
                    // section 2.
                    p0.secaoCardapioID < p1.secaoCardapioID -> -1
                    p0.secaoCardapioID > p1.secaoCardapioID -> 1
                    else -> p0.precoProduto.compareTo(p1.precoProduto)
                }
            })

            findViewById<RecyclerView>(R.id.listaPromocoes).adapter = PromocaoItemAdapter(
                view!!.context,
                agrupaProdutoEstabelecimento(produtos),
                object : PromocaoItemAdapter.OnItemClickListener {
                    override fun onItemClicked(promocao: EstabelecimentoPromocao) {
                        var bundle = Bundle()
                        bundle.putInt(
                            "ESTABELECIMENTO_ID",
                            promocao.estabelecimento.idEstabelecimento
                        )
                        // Open or closed is evaluated at tap time from isAberto with the
                        // Util.getDiffTimeWithFuso offset, and stored negated.
                        bundle.putBoolean(
                            "ESTABELECIMENTO_FECHADO",
                            !promocao.estabelecimento.isAberto(Util.getDiffTimeWithFuso(this@PromocaoFragment.context!!))
                        )
                        (activity as? MainControllerActivity)?.navigateInternalFragment(
                            R.id.action_navigation_promocoes_to_navigation_home,
                            bundle
                        )
                    }
                }
            )

            findViewById<RecyclerView>(R.id.listaPromocoes).layoutManager =
                LinearLayoutManager(view!!.context)
        }

    }

    /**
     * Keeps groups in the order each establishment first appears in the sorted list: for A
     * (establishment 1), B (establishment 2), C (establishment 1), group 1 is created with A, then
     * B makes group 2, then C is passed to group 1's adicionaProduto.
     */
    private fun agrupaProdutoEstabelecimento(promocoes: MutableList<Produto>): MutableList<EstabelecimentoPromocao> {
        var estabelecimentos = mutableListOf<EstabelecimentoPromocao>()

        promocoes.forEach { produto ->
            var estabelecimentoExiste = false
            estabelecimentos.forEach { estabelecimentoPromocao ->
                if (estabelecimentoPromocao.estabelecimento.idEstabelecimento == produto.idEstabelecimento) {
                    estabelecimentoPromocao.adicionaProduto(produto)
                    estabelecimentoExiste = true
                }
            }

            // A group is created only when none matched, so each idEstabelecimento appears at most
            // once in the list.
            if (!estabelecimentoExiste) {
                val estabelecimento = DataSource.getInstance(context!!)
                    .getEstabelecimento(produto.idEstabelecimento)
                var estabelecimentoPromocao = EstabelecimentoPromocao(
                    mutableListOf(produto),
                    estabelecimento
                )
                estabelecimentos.add(estabelecimentoPromocao)
            }
        }

        return estabelecimentos
    }
}
