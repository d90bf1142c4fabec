/*
 * Declares an empty ViewModel with no fields or methods of its own.
 */
package br.com.lanbero.qfome.activities.ui.detalhesproduto

import androidx.lifecycle.ViewModel

class DetalhesProdutoViewModel : ViewModel()
