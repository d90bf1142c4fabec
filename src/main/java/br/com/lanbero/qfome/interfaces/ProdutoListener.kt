/*
 * Callback fired with a chosen product together with the menu section it came from.
 */
package br.com.lanbero.qfome.interfaces

import br.com.lanbero.qfome.model.produto.Produto
import br.com.lanbero.qfome.model.secaoCardapio.SecaoCardapio

interface ProdutoListener {
    fun onSelected(produto: Produto, secao: SecaoCardapio)
}
