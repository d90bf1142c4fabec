/*
 * An empty ViewModel with no state; LoginFragment declares a field of its type.
 */
package br.com.lanbero.qfome.activities.ui.login

import androidx.lifecycle.ViewModel

class LoginViewModel : ViewModel() {

}
