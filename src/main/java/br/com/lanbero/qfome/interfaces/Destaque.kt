/*
 * Highlight entry from the destaques endpoint, linking to lists of establishment and product keys.
 */
package br.com.lanbero.qfome.interfaces

data class Destaque(
    val pk: Int,
    val titulo: String,
    val imagem: String,
    val detalhes: DetalhesDestaque?,
    val estabelecimentos: List<EntidadePk>,
    val produtos: List<EntidadePk>
)
