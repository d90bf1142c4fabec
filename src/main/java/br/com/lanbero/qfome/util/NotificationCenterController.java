package br.com.lanbero.qfome.util;

import java.lang.ref.WeakReference;

import br.com.lanbero.qfome.activities.MainActivity;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.PedidoDetalheActivity;

/**
 * Static registry of the screens that refresh when a notification arrives. Each screen registers
 * itself in onCreate; only weak references are kept, so a closed screen is not held in memory.
 */
public class NotificationCenterController {

    private static WeakReference<MainActivity> mainActivity = new WeakReference<>(null);
    private static WeakReference<MainControllerActivity> mainControllerActivity = new WeakReference<>(null);
    private static WeakReference<PedidoDetalheActivity> pedidoDetalheActivity = new WeakReference<>(null);

    public static void setMainActivity(MainActivity activity) {
        mainActivity = new WeakReference<>(activity);
    }

    public static void setMainControllerActivity(MainControllerActivity activity) {
        mainControllerActivity = new WeakReference<>(activity);
    }

    public static void setPedidoDetalheActivity(PedidoDetalheActivity activity) {
        pedidoDetalheActivity = new WeakReference<>(activity);
    }

    /**
     * Refreshes the notification badge of the main screens still alive.
     */
    public static void atualizaNotificacoes() {
        MainActivity main = mainActivity.get();
        if (main != null) {
            main.atualizaNotificacoes();
        }

        MainControllerActivity mainController = mainControllerActivity.get();
        if (mainController != null) {
            mainController.atualizaNotificacoes();
        }
    }

    /**
     * Refreshes the status tracker of the order screens still alive: the older order screen and
     * the order detail shown inside the main screen.
     */
    public static void mostraAcompanhamento() {
        PedidoDetalheActivity pedidoDetalhe = pedidoDetalheActivity.get();
        if (pedidoDetalhe != null) {
            pedidoDetalhe.mostraAcompanhamento();
        }

        MainControllerActivity mainController = mainControllerActivity.get();
        if (mainController != null) {
            mainController.notificaFragmentDetalhe();
        }
    }
}
