/*
 * Supports the product and ingredient screens: it opens product details or a closed-store dialog,
 * filters products by chosen size and ingredients by subsection, builds a sectioned adapter with
 * one header per subsection, and checks selection limits. The limit checks add up the quantities
 * of ItemIngrediente entries that share a subsection and compare the total with that subsection's
 * minimo or the IngredienteConfig maximum. Header positions are running totals of the earlier
 * subsections' item counts, so they line up only when the items are grouped in the same subsection
 * order as the list.
 */
package br.com.lanbero.qfome.services

import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.recyclerview.widget.RecyclerView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.DetalhesProduto
import br.com.lanbero.qfome.adapters.AdapterUtil
import br.com.lanbero.qfome.adapters.cardapio.SecaoIngredienteAdapter
import br.com.lanbero.qfome.model.ItemIngrediente
import br.com.lanbero.qfome.model.produto.Produto
import br.com.lanbero.qfome.model.produto.TamanhoProduto
import br.com.lanbero.qfome.model.secaoCardapio.IngredienteConfig
import br.com.lanbero.qfome.model.secaoCardapio.SecaoCardapio
import br.com.lanbero.qfome.model.secaoCardapio.SubSecaoIngrediente

/**
 * A closed establishment opens only the dialog; otherwise the product and section go to
 * DetalhesProduto as extras under plain string keys that the receiver has to read by the same
 * names.
 */
fun abreDialogPorSecaoeProduto(context: Context, produto: Produto, secaoCardapio: SecaoCardapio, estabelecimentoFechado: Boolean) {
    if (estabelecimentoFechado) {
        AdapterUtil.openDialogEstabelecimentoFechado(context)
    } else {
        val detalhesProdutoIntent = Intent(context, DetalhesProduto::class.java)
        detalhesProdutoIntent.putExtra("PRODUTO_PARCELABLE", produto)
        detalhesProdutoIntent.putExtra("SECAO_CARDAPIO_PARCELABLE", secaoCardapio)

        // The overload with an options Bundle, passed here as null, exists only from JELLY_BEAN
        // on, so older versions use the one-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            context.startActivity(detalhesProdutoIntent, null)
        } else {
            context.startActivity(detalhesProdutoIntent)
        }
    }
}

/**
 * Keeps, in input order, the products whose tamanhoOpcoes map has the chosen size as a key; an
 * empty input gives an empty list.
 */
fun removeProdutosSaboresIndisponiveis(listProdutos: List<Produto>, tamanhoEscolhido: TamanhoProduto): List<Produto> {
    val lista = mutableListOf<Produto>()

    listProdutos.forEach {
        if (it.tamanhoOpcoes.containsKey(tamanhoEscolhido.tamanho)) {
            lista.add(it)
        }
    }

    return lista
}

/**
 * Matches on the nested it.ingrediente.subsecao against the subsections' subsecao values.
 */
fun filtraIngredientesPorSecoes(subsecoesIngredientes: List<SubSecaoIngrediente>, ingredientes: List<ItemIngrediente>): List<ItemIngrediente> {
    val subsecoes = subsecoesIngredientes.map { it.subsecao }
    return ingredientes.filter { subsecoes.contains(it.ingrediente.subsecao) }
}


fun getAdapterSecoesIngredientes(context: Context, adapter: RecyclerView.Adapter<*>, subsecoesIngredientes: List<SubSecaoIngrediente>, ingredientes: List<ItemIngrediente>): SecaoIngredienteAdapter {
    val sections = mutableListOf<SecaoIngredienteAdapter.Section>()

    var totalAnterior = 0
    // The placeholder has subsection -1, so the first pass adds the count of items with subsection
    // -1, normally 0, and the first header sits at 0.
    var sub: SubSecaoIngrediente =
            SubSecaoIngrediente(-1, 0, 0, "")
    // Example: subsections A with 3 items, then B with 2, put headers at 0 and 3; the last
    // subsection's items are never added, because each pass adds only the previous one's count.
    for (subsecao in subsecoesIngredientes) {
        val titulo = subsecao.titulo
        val min = subsecao.minimo
        val max = subsecao.maximo
        // Each section header starts after the items of the previous subsections
        totalAnterior += getTamanhoSubsecao(ingredientes, sub.subsecao!!)
        sections.add(
                SecaoIngredienteAdapter.Section(
                        totalAnterior,
                        titulo,
                        mensagemSecaoIngredientes(min, max)))
        // sub trails one step behind, so the next pass adds this subsection's count.
        sub = subsecao
    }

    val sectionsArray = sections.toTypedArray()
    val sectionedAdapter =
            SecaoIngredienteAdapter(context,
                    R.layout.item_secao_ingrediente_row,
                    R.id.secaoTitulo,
                    R.id.secaoSubtitulo,
                    adapter)
    sectionedAdapter.setSections(sectionsArray)
    return sectionedAdapter

}

/**
 * Counts items by ItemIngrediente.subsecao, whatever their quantity.
 */
private fun getTamanhoSubsecao(ingredientes: List<ItemIngrediente>, subsecao: Int): Int {
    return ingredientes.filter { it.subsecao == subsecao }.size
}

/**
 * Adds up the positive quantities in the item's subsection and is true only when the total equals
 * the maximum exactly. Example: maximum 3 with quantities 2, 1 and 0 gives 3, so true; a total of
 * 4 would give false.
 */
fun atingiuMaximo(itemIngrediente: ItemIngrediente,
                  ingredientes: List<ItemIngrediente>,
                  ingredienteConfig: IngredienteConfig): Boolean {
    val subsecao = itemIngrediente.subsecao
    val maximo = ingredienteConfig.getMaxIngredientesSubsecao(subsecao)
    var contagem = 0
    for (ingrediente in ingredientes) {
        if (ingrediente.subsecao == subsecao) {
            if (ingrediente.quantidade > 0) {
                contagem += ingrediente.quantidade
            }
        }
    }
    return contagem == maximo
}

/**
 * Returns true at the first subsection whose summed positive quantities fall below minimo, and
 * false for an empty subsection list. The !! throws on a null subsecao. Example: minimo 2 with one
 * item of quantity 2 passes.
 */
fun temSecaoMontagemSemMinimo(itens: List<ItemIngrediente>, subsecoesIngredientes: List<SubSecaoIngrediente>): Boolean {
    for (ingrediente in subsecoesIngredientes) {
        val subsecao = ingrediente.subsecao!!
        var contagem = 0
        for (item in itens) {
            if (item.subsecao == subsecao) {
                if (item.quantidade > 0) {
                    contagem += item.quantidade
                }
            }
        }
        if (contagem < ingrediente.minimo) {
            return true
        }
    }
    return false
}

/**
 * Counts items with a positive quantity instead of adding quantities, so one item of quantity 2
 * against minimo 2 returns true here but passes temSecaoMontagemSemMinimo.
 */
fun temSecaoIngredienteNaoPreenchida(itens: List<ItemIngrediente>, subsecoesIngredientes: List<SubSecaoIngrediente>): Boolean {
    for (ingrediente in subsecoesIngredientes) {
        val subsecao = ingrediente.subsecao!!
        var contagem = 0
        for (item in itens) {
            if (item.subsecao == subsecao) {
                if (item.quantidade > 0) {
                    contagem++
                }
            }
        }
        if (contagem < ingrediente.minimo) {
            return true
        }
    }
    return false
}

/**
 * Builds the header subtitle, checking the branches in order. Example: min 2 and max 5 give
 * "Selecione de 2 a 5", and min 0 with max 1 matches the "até" branch. A min above max, or both 0,
 * leaves the empty string.
 */
private fun mensagemSecaoIngredientes(minimo: Int, maximo: Int): String {
    var msg = ""
    if (maximo > minimo && minimo > 0) {
        msg = "Selecione de " + minimo + " a " + maximo
    } else if (maximo == minimo && minimo > 1) {
        msg = "Selecione " + maximo
    } else if (maximo == minimo && minimo == 1) {
        msg = "Selecione " + maximo
    } else if (maximo > minimo && minimo == 0) {
        msg = "Selecione até " + maximo
    } else if (maximo == 1 && minimo == 0) {
        msg = "Selecione " + maximo
    }
    return msg
}
