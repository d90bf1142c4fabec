package br.com.lanbero.qfome.navegacao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.MainControllerActivity;

/** What a user does on the screens of these tests: rows of lists, dialogs, the screen on top. */
public final class Telas {
    private Telas() {
    }

    /** The app started as TelaTeste.abreAppNaCidade starts it, under its controller: recreate() turns the phone. */
    public static ActivityController<MainControllerActivity> abreAppGiravel(int cidade) {
        return TelaTeste.controle(TelaTeste.abreAppNaCidade(cidade));
    }

    /** With no server, the screen of that type on top shows "tentar"; it is tapped and the phone turns before the answer comes. Returns the screen then on top. */
    public static <T extends Fragment> T tentaEGiraAntesDaResposta(ActivityController<MainControllerActivity> tela, Class<T> tipo) {
        BackendServer.setForaDoAr(true);
        tela.recreate();
        View tentar = telaAtual(tela.get(), tipo).getView().findViewById(R.id.botao_tentar_novamente);
        TelaTeste.esperaAte(tentar::isShown);
        BackendServer.setForaDoAr(false);
        tentar.performClick();
        tela.recreate();
        return telaAtual(tela.get(), tipo);
    }

    /** The dialog on top, once it shows. */
    public static Dialog dialogo() {
        TelaTeste.esperaAte(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    public static String mensagem(Dialog dialogo) {
        return ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps a dialog's button (DialogInterface.BUTTON_POSITIVE, _NEUTRAL, _NEGATIVE). */
    public static void aperta(Dialog dialogo, int botao) {
        TelaTeste.clica(dialogo instanceof AlertDialog ? ((AlertDialog) dialogo).getButton(botao)
                : ((android.app.AlertDialog) dialogo).getButton(botao));
    }

    /** Lays the whole list out, as on a screen tall and wide enough to show every row. */
    private static void estende(RecyclerView lista) {
        TelaTeste.esperaAte(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        int tamanho = View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY);
        lista.measure(tamanho, tamanho);
        lista.layout(0, 0, 20000, 20000);
    }

    /** The row at that position of a list. */
    public static View linha(RecyclerView lista, int posicao) {
        TelaTeste.esperaAte(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() > posicao);
        estende(lista);
        return lista.getLayoutManager().findViewByPosition(posicao);
    }

    /** The first row that shows that text. */
    public static View linhaCom(RecyclerView lista, String texto) {
        estende(lista);
        for (int i = 0; i < lista.getChildCount(); i++) {
            if (TelaTeste.textosVisiveis(lista.getChildAt(i)).contains(texto)) return lista.getChildAt(i);
        }
        throw new AssertionError(texto + " não está na lista: " + textos(lista));
    }

    /** The texts of a whole list, top to bottom. */
    public static java.util.List<String> textos(RecyclerView lista) {
        estende(lista);
        return TelaTeste.textosVisiveis(lista);
    }

    /** The system's back key. */
    public static void volta(MainControllerActivity principal) {
        principal.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String texto(View linha, int id) {
        return ((TextView) linha.findViewById(id)).getText().toString();
    }

    /** Types as a user does, one letter after another. */
    public static void digita(EditText campo, String texto) {
        for (int i = 1; i <= texto.length(); i++) {
            campo.setText(texto.substring(0, i));
            TelaTeste.espera(150);
        }
    }

    /** The screen the main screen shows now (the navigation's current fragment), once it is of that type. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T telaAtual(MainControllerActivity principal, Class<T> tipo) {
        NavHostFragment host = (NavHostFragment) principal.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        TelaTeste.esperaAte(() -> tipo.isInstance(host.getChildFragmentManager().getPrimaryNavigationFragment())
                && host.getChildFragmentManager().getPrimaryNavigationFragment().getView() != null);
        return (T) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }
}
