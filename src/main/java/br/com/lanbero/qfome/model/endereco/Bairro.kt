/*
 * Neighbourhood with a key and loose name matching.
 */
package br.com.lanbero.qfome.model.endereco

class Bairro(
        val pk: Int,
        val nome: String
) {
    /**
     * True when both names are equal after dropping non-alphanumerics and case, so "Vila-Nova"
     * equals "vila nova".
     */
    fun ehMesmoBairro(nomeBairro: String): Boolean {
        val nomeVerificado = nomeBairro.filter { it.isLetterOrDigit() }.toLowerCase()
        val nomeOriginal = this.nome.filter { it.isLetterOrDigit() }.toLowerCase()
        return nomeVerificado == nomeOriginal
    }
}
