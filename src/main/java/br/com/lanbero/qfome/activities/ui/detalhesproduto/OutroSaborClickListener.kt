/*
 * Handles the choice to pick another flavor. It switches the yes and no icons, shows the
 * other-options section, fills it with the given products at the chosen size, scrolls to that
 * section and recomputes the price.
 */
package br.com.lanbero.qfome.activities.ui.detalhesproduto

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.model.produto.TamanhoProduto

internal class OutroSaborClickListener(
    private val listProdutos: List<br.com.lanbero.qfome.model.produto.Produto>,
    private val fragment: DetalhesProdutoFragment,
    private val tamanhoProduto: TamanhoProduto
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Clicks while escolherOutroSabor is already true do nothing, so the list is not rebuilt
        // while the flag stays set.
        if (fragment.escolherOutroSabor != null && fragment.escolherOutroSabor!!) {
            return
        }

        fragment.escolherOutroSabor = true
        fragment.view?.findViewById<View>(R.id.iconCheckedYes)?.show()
        fragment.view?.findViewById<View>(R.id.iconCheckedNo)?.hide()
        fragment.view?.findViewById<ConstraintLayout>(R.id.adicionaisOpcao)?.show()

        fragment.mountListOutrasOpcoes(listProdutos, tamanhoProduto)
        fragment.scrollToView(fragment.view!!.findViewById(R.id.adicionaisOpcao))

        fragment.atualizaPrecoTotal()
    }
}
