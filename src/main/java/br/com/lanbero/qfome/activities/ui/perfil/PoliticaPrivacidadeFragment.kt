/*
 * Shows the privacy policy screen by inflating a fixed layout. No views are wired, and
 * onActivityCreated only calls through to the superclass.
 */
package br.com.lanbero.qfome.activities.ui.perfil

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import br.com.lanbero.qfome.R

class PoliticaPrivacidadeFragment : Fragment() {

    companion object {
        fun newInstance() =
            PoliticaPrivacidadeFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.politica_privacidade_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }
}
