/*
 * Gives the app's fragments shared helpers: hiding the soft keyboard, showing a long Snackbar, and
 * opening MainActivity or CarrinhoActivity. CarrinhoActivity is started for a result under
 * FORMA_PAGAMENTO, which subclasses match in onActivityResult.
 */
package br.com.lanbero.qfome.fragments;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import br.com.lanbero.qfome.activities.MainActivity;
import br.com.lanbero.qfome.activities.CarrinhoActivity;

import com.google.android.material.snackbar.Snackbar;

public abstract class BaseFragment extends Fragment{

    protected final String TAG = "SampleStore";
    /**
     * Request code for the CarrinhoActivity launch; CestaComprasFragment.onActivityResult compares
     * against it to recognise the payment flow's answer.
     */
    public static final int FORMA_PAGAMENTO = 1827;

    /**
     * Fecha o teclado
     */
    protected void closeKeyboard() {
        // Any failure, such as no host activity, is logged and swallowed, so calling this never
        // interrupts the caller.
        try {
            final View view = getActivity().getCurrentFocus();
            // With no focused view there is no window token to hide the keyboard from, so nothing
            // is done.
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error occured when try close keyboard");
        }
    }

    /**
     * Exibe uma mensagem na tela
     * @param message - Mensagem que será exibida.
     */
    protected void showSnackbarMessage(View view, String message) {
        // Snackbar.make needs a view with a suitable parent; failures are logged together with the
        // text instead of propagating.
        try {
            Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                    .show();
        } catch (Exception e) {
            Log.e(TAG, "Não foi possível exibir a mensagem a seguir na Snackbar: " + message);
        }
    }

    protected void startActivityMain() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        this.startActivity(intent);
    }

    /**
     * Inicia CarrinhoActivity
     */
    protected void startActivityFormaPagamento() {
        Intent intent = new Intent(getActivity(), CarrinhoActivity.class);
        // Launched for a result so the calling fragment's onActivityResult receives
        // FORMA_PAGAMENTO with the outcome.
        this.startActivityForResult(intent, FORMA_PAGAMENTO);
    }


}
