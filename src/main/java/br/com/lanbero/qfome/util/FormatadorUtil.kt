/*
 * Formats phone numbers and birth dates for display by stripping separators and re-inserting them
 * based on digit count.
 */
package br.com.lanbero.qfome.util

object FormatadorUtil {

    fun formataTelefone(telefone : String) : String {
        var telefone = removeFormatacaoTelefone(telefone)
        // With 11 digits, "11987654321" becomes "(11) 98765-4321"; with 10, "1132654321" becomes
        // "(11) 3265-4321"; other lengths return stripped but unformatted.
        if (telefone.length == 11) {
            telefone = "(${telefone.substring(0,2)}) ${telefone.substring(2,7)}-${telefone.substring(7)}"
        } else if (telefone.length == 10) {
            telefone = "(${telefone.substring(0,2)}) ${telefone.substring(2,6)}-${telefone.substring(6)}"
        }

        return telefone
    }

    /**
     * Only spaces, parentheses and hyphens are removed; dots or a plus sign remain.
     */
    fun removeFormatacaoTelefone(telefone: String) : String {
        return telefone
            .replace(" ", "")
            .replace("(", "")
            .replace(")", "")
            .replace("-", "")
    }

    fun formataDataNascimento(dataNascimento : String) : String {
        var dataNascimento = dataNascimento.replace("/","")
        dataNascimento = dataNascimento.trim()
        // "01021990" becomes "01/02/1990"; trim affects only the ends, so inner spaces break the
        // length match.
        if (dataNascimento.length == 8)
            dataNascimento = "${dataNascimento.substring(0, 2)}/${dataNascimento.substring(2, 4)}/${dataNascimento.substring(4)}"

        return dataNascimento
    }

}
