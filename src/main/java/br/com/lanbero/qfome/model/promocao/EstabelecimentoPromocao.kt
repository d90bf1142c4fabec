package br.com.lanbero.qfome.model.promocao

import br.com.lanbero.qfome.model.Estabelecimento
import br.com.lanbero.qfome.model.produto.Produto

/**
 * Keeps the caller's list reference, so adicionaProduto also mutates that list.
 */
class EstabelecimentoPromocao(private val produtos: MutableList<Produto>, val estabelecimento: Estabelecimento) {

    fun adicionaProduto(produto: Produto) {
        produtos.add(produto)
    }

    fun itens(): MutableList<ProdutoPromocao> {
        /*
         * Se existir até 5 produtos, exiba cada um como um item único na promoção.
         * Se existir mais de 5 produtos, separe-os por grupos de acordo com a sua seção do cardápio,
         * mesmo que tenha apenas 1 item na seção.
         */
        val itensArray = mutableListOf<ProdutoPromocao>()

        // A product whose secaoCardapioID matches no section gets no item. It gets one item per
        // matching section if several match.
        if (this.produtos.size <= 5) {
            this.produtos.forEach { produto ->
                this.estabelecimento.secoes.forEach { cardapio ->
                    if(produto.secaoCardapioID == cardapio.secao) {
                        itensArray.add(ProdutoPromocao(mutableListOf(produto), cardapio))
                    }
                }
            }
        } else {
            // Items follow the section order, not the product order.
            this.estabelecimento.secoes.forEach { cardapio ->
                val produtosPorSecao = mutableListOf<Produto>()
                this.produtos.forEach { produto ->
                    if(produto.secaoCardapioID == cardapio.secao) {
                        produtosPorSecao.add(produto)
                    }
                }
                // Sections with no products produce no item.
                if(produtosPorSecao.isNotEmpty()) {
                    itensArray.add(ProdutoPromocao(produtosPorSecao, cardapio))
                }
            }
        }

        return itensArray
    }

}
