/*
 * Holds a search result: matching establishments and products, each as EntidadePk.
 */
package br.com.lanbero.qfome.interfaces

data class RetornoBusca(
        val estabelecimentos: List<EntidadePk>,
        val produtos: List<EntidadePk>
)
