/*
 * Declares a ViewModel with no state or methods of its own.
 */
package br.com.lanbero.qfome.activities.ui.carrinho

import androidx.lifecycle.ViewModel

class CarrinhoViewModel : ViewModel()
