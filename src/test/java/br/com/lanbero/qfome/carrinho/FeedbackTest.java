package br.com.lanbero.qfome.carrinho;

import static br.com.lanbero.qfome.carrinho.Compra.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import backend.BackendServer;
import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.ui.pedido.PedidoDetalheFragment;
import br.com.lanbero.qfome.util.Util;

public class FeedbackTest extends TelaTeste {

    @Test
    public void primeiroPedidoSemTokenDoGoogleEDepoisOFeedbackVaiAoServidor() throws Exception {
        MainControllerActivity app = carrinhoCom("Pizzaria Bella Massa", "Água mineral");
        tokenDoGoogle(null);
        confirmaPedido(revisaoComRetiradaEPix(app));
        esperaAte(() -> app.getSupportFragmentManager().findFragmentByTag("PedidoRealizadoBottomSheet") != null);
        JSONObject p = pedidosNoServidor().getJSONObject(1);
        assertEquals(2, p.getInt("tipo_entrega"));
        assertEquals(13, p.getInt("forma_pagamento"));
        assertTrue(p.isNull("registration_id"));

        esperaTela(app, PedidoDetalheFragment.class); // the app moved on to the order's tracking
        Fragment realizado = app.getSupportFragmentManager().findFragmentByTag("PedidoRealizadoBottomSheet");
        clica(realizado.getView().findViewById(R.id.btSair));
        Dialog dialogo = dialogo(app.getSupportFragmentManager(), "FeedbackDialog");
        clica(dialogo.findViewById(R.id.feedback_negativo_container));
        espera(1000);
        assertTrue(dialogo.findViewById(R.id.feedback_texto_container).isShown());
        ((EditText) dialogo.findViewById(R.id.feedback_edittext)).setText("Queria acompanhar o entregador no mapa");
        clica(dialogo.findViewById(R.id.botao_enviar_feedback));

        esperaAte(() -> Util.getPreferences(app).getBoolean("FEEDBACK", false));
        JSONArray feedbacks = new JSONObject(BackendServer.estado()).getJSONArray("feedbacks");
        assertEquals(1, feedbacks.length());
        assertEquals(1, feedbacks.getJSONObject(0).getInt("usuario"));
        assertEquals("Queria acompanhar o entregador no mapa", feedbacks.getJSONObject(0).getString("feedback"));
    }
}
