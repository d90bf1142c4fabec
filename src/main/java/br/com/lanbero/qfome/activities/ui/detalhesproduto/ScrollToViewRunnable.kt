/*
 * Smoothly scrolls the screen's ScrollView to one of four sections, chosen by the id of
 * viewDestination. Each target y is the sum of the sizes passed in for the sections above it, in
 * this order: informacoes, tamanhoSabor, outrosSabores, adicionais. The x position stays at 0.
 */
package br.com.lanbero.qfome.activities.ui.detalhesproduto

import android.view.View
import android.widget.ScrollView
import br.com.lanbero.qfome.R

class ScrollToViewRunnable(
    private val view: View,
    private val produtoInformacoesSize: Int,
    private val tamanhoSaborOpcaoSize: Int,
    private val outrosSaboresOpcaoSize: Int,
    private val adicionaisOpcaoSize: Int,
    private val viewDestination: View
) : Runnable {

    override fun run() {
        val scrollView: ScrollView

        // An id that matches none of the four branches leaves the scroll untouched.
        when (viewDestination.id) {
            R.id.outrosSaboresOpcao -> {
                scrollView = view.findViewById(R.id.scrollView)
                // For example, sizes 300 and 200 scroll to y = 500, past the information and
                // size/flavor sections.
                scrollView.smoothScrollTo(0, produtoInformacoesSize + tamanhoSaborOpcaoSize)
            }
            R.id.adicionaisOpcao -> {
                scrollView = view.findViewById(R.id.scrollView)
                scrollView.smoothScrollTo(
                    0,
                    produtoInformacoesSize + tamanhoSaborOpcaoSize + outrosSaboresOpcaoSize
                )
            }
            R.id.observacaoLayout -> {
                scrollView = view.findViewById(R.id.scrollView)
                scrollView.smoothScrollTo(
                    0, produtoInformacoesSize + tamanhoSaborOpcaoSize +
                            outrosSaboresOpcaoSize + adicionaisOpcaoSize
                )
            }
            R.id.tamanhoSaborOpcao -> {
                scrollView = view.findViewById(R.id.scrollView)
                scrollView.smoothScrollTo(0, produtoInformacoesSize)
            }
        }
    }

}
