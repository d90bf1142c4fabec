/*
 * Help screen that only inflates the ajuda_fragment layout. newInstance builds it without
 * arguments.
 */
package br.com.lanbero.qfome.activities.ui.perfil

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import br.com.lanbero.qfome.R

class AjudaFragment : Fragment() {


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.ajuda_fragment, container, false)
    }


    companion object {
        fun newInstance() = AjudaFragment()
    }

}
