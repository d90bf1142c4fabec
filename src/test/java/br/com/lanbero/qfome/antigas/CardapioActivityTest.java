package br.com.lanbero.qfome.antigas;

import static br.com.lanbero.qfome.antigas.Antigas.adicionaAgua;
import static br.com.lanbero.qfome.antigas.Antigas.cardapioDaPizzaria;
import static br.com.lanbero.qfome.antigas.Antigas.cesta;
import static br.com.lanbero.qfome.antigas.Antigas.encheCesta;
import static br.com.lanbero.qfome.antigas.Antigas.entraComo;
import static br.com.lanbero.qfome.antigas.Antigas.fazPedido;
import static br.com.lanbero.qfome.antigas.Antigas.menu;
import static br.com.lanbero.qfome.antigas.Antigas.snackbar;
import static br.com.lanbero.qfome.antigas.Antigas.ultimoNoServidor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.CardapioActivity;
import br.com.lanbero.qfome.activities.CarrinhoActivity;
import br.com.lanbero.qfome.activities.EstabelecimentoInfoActivity;
import br.com.lanbero.qfome.activities.PedidoDetalheActivity;
import br.com.lanbero.qfome.database.DataSource;

/** The older menu screen with its in-page cart (CestaComprasFragment). */
public class CardapioActivityTest extends TelaAntiga {

    @Test
    public void navegaPelasAbasEAdicionaUmProdutoACesta() {
        abreAppNaCidade(1);
        ActivityController<CardapioActivity> controle = cardapioDaPizzaria();
        CardapioActivity cardapio = controle.get();
        String tela = textoDa(cardapio);
        assertTrue(tela, tela.contains("Pizzaria Bella Massa") && tela.contains("Bebidas") && tela.contains("Muçarela"));

        adicionaAgua(cardapio);
        controle.pause().resume();
        assertEquals(1, DataSource.getInstance(cardapio).getCesta().getItens().size());
        assertTrue(textoDa(cardapio), textoDa(cardapio).contains("1 item adicionado ao carrinho"));
    }

    @Test
    public void infoDoCardapioMostraOsDadosDoRestaurante() {
        abreAppNaCidade(1);
        CardapioActivity cardapio = cardapioDaPizzaria().get();
        clica(cardapio.findViewById(R.id.ivIconInfo));
        EstabelecimentoInfoActivity info = abreProxima(cardapio, EstabelecimentoInfoActivity.class);
        String tela = textoDa(info);
        for (String esperado : new String[] {"Pizzaria Bella Massa", "Aberto das 00:00 às 23:59", "Avenida Brasil", "Dinheiro"}) {
            assertTrue(esperado + " em " + tela, tela.contains(esperado));
        }
    }

    @Test
    public void limparCestaEsvaziaEUmaCestaVaziaNaoSegueParaOPagamento() {
        abreAppNaCidade(1);
        encheCesta();
        CardapioActivity cesta = cesta();
        assertTrue(textoDa(cesta), textoDa(cesta).contains("Água mineral"));

        menu(cesta, R.id.action_delete_itens);
        clica(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(DataSource.getInstance(cesta).getCesta().isEmpty());
        assertEquals(View.VISIBLE, cesta.findViewById(R.id.cesta_vazia).getVisibility());

        clica(cesta.findViewById(R.id.formaPagamentoLayout));
        assertEquals("Adicione itens à cesta antes de continuar.", snackbar(cesta));
        assertNull(shadowOf(cesta).getNextStartedActivity());
    }

    @Test
    public void formaDePagamentoFazOPedidoEVoltaAoCardapioComOk() {
        abreAppNaCidade(1);
        entraComo("ana@exemplo.com");
        encheCesta();
        CardapioActivity cesta = cesta();
        CarrinhoActivity carrinho = fazPedido(cesta);

        assertEquals(Activity.RESULT_OK, shadowOf(carrinho).getResultCode());
        com.google.gson.JsonObject pedido = ultimoNoServidor("pedidos");
        assertEquals(1, pedido.get("usuario").getAsInt());
        assertEquals(107, pedido.getAsJsonArray("itens").get(0).getAsJsonObject().get("produto").getAsInt());
        PedidoDetalheActivity realizado = abreProxima(carrinho, PedidoDetalheActivity.class);
        String dialogo = textosVisiveis(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
        assertTrue(dialogo, dialogo.contains("Pizzaria Bella Massa") && dialogo.contains("(63) 3214-1010"));
        assertTrue(textoDa(realizado), textoDa(realizado).contains("Pedido #"));

        devolveResultado(cesta, carrinho);
        assertTrue(cesta.isFinishing());
    }
}
