/*
 * Handles the choice of another product as the flavor option. It builds a SaborProduto from the
 * chosen product's title and its price at the size given to the constructor. The fragment then
 * switches to that product and stores this flavor on its itemProduto. After that the listener
 * redraws the add-ons list, scrolls to the notes section and updates the total.
 */
package br.com.lanbero.qfome.activities.ui.detalhesproduto

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.adapters.cardapio.OpcaoDescricaoItemAdapter
import br.com.lanbero.qfome.model.produto.Produto
import br.com.lanbero.qfome.model.produto.SaborProduto
import br.com.lanbero.qfome.model.produto.TamanhoProduto

class OpcoesOutrasItemClickListener(
    private val view: View,
    private val fragment: DetalhesProdutoFragment,
    private val produtos: List<Produto>,
    private val tamanhoProduto: TamanhoProduto
) : OpcaoDescricaoItemAdapter.OnItemClickListener<Produto> {
    override fun onItemClicked(opcao: Produto) {
        // The price comes from the chosen product at the constructor's tamanhoProduto, not from
        // any size the user picks later.
        val saborProduto = SaborProduto(
            opcao.getTitulo(),
            opcao.getPreco(tamanhoProduto.tamanho)
        )

        fragment.selecionaProduto(opcao, produtos)
        // Runs after selecionaProduto, so the flavor is set on whatever itemProduto the fragment
        // holds once the switch is done; a null itemProduto skips the assignment.
        fragment.itemProduto?.saborProduto = saborProduto

        val listaAdicionais = view.findViewById<RecyclerView>(R.id.listaAdicionais)
        // A missing adapter on listaAdicionais throws here, before the scroll and price update
        // run.
        listaAdicionais.adapter?.notifyDataSetChanged() ?: throw NullPointerException()

        val layout = view.findViewById<ConstraintLayout>(R.id.observacaoLayout)
        fragment.scrollToView(layout)
        fragment.atualizaPrecoTotal()
    }
}
