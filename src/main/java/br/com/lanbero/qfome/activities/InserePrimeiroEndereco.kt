/*
 * Hosts the first-address form fragment. It passes along whether that fragment should show a back
 * button, taken from the MOSTRA_BOTAO_VOLTAR extra, which defaults to false.
 */
package br.com.lanbero.qfome.activities

import android.os.Bundle

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.ui.insereprimeiroendereco.InserePrimeiroEnderecoFragment

class InserePrimeiroEndereco : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.insere_primeiro_endereco_activity)
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing one, so a second copy is not stacked.
        if (savedInstanceState == null) {
            val fragment = InserePrimeiroEnderecoFragment.newInstance()
            fragment.mostraBotaoVoltar = this.mostraBotaoVoltar()

            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commitNow()
        }

        tintPurpleStatusBar()
    }

    private fun mostraBotaoVoltar(): Boolean {
        return this.intent.getBooleanExtra("MOSTRA_BOTAO_VOLTAR", false)
    }
}
