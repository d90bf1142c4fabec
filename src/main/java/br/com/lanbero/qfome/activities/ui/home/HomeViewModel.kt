/*
 * Keeps the home screen's text in LiveData, set once to a fixed string when the model is built.
 */
package br.com.lanbero.qfome.activities.ui.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is home Fragment"
    }
    /**
     * Read-only view of _text, so observers can watch the value but cannot change it.
     */
    val text: LiveData<String> = _text
}
