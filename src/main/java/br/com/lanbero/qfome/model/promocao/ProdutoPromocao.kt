package br.com.lanbero.qfome.model.promocao

import br.com.lanbero.qfome.model.produto.Produto
import br.com.lanbero.qfome.model.produto.SecaoCardapioEnum
import br.com.lanbero.qfome.model.secaoCardapio.SecaoCardapio

class ProdutoPromocao(val produtos: List<Produto>, val secaoCardapio: SecaoCardapio) {

    fun titulo(): String {
        // An empty list falls through to the count wording, giving "0 produtos…".
        return if (produtos.size == 1) {
            produtos[0].tituloPrincipal
        } else {
            // The pizza section uses fixed wording instead of its title. For example, three products
            // elsewhere give "3 produtos da seção Bebidas".
            if (secaoCardapio.secao != SecaoCardapioEnum.PIZZAS.getID()) {
                "${produtos.size} produtos da seção ${secaoCardapio.titulo.capitalize()}"
            } else {
                "${produtos.size} sabores de Pizza"
            }
        }
    }
}
