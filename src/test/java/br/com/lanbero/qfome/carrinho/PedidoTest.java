package br.com.lanbero.qfome.carrinho;

import static br.com.lanbero.qfome.carrinho.Compra.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.Test;

import backend.BackendServer;
import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoEnderecoFragment;
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoPagamentoFragment;
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoRevisaoFragment;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.CestaCompras;
import br.com.lanbero.qfome.model.pedido.Pedido;

public class PedidoTest extends TelaTeste {

    @Test
    public void pedidoChegaAoServidorComItensEnderecoPagamentoCupomETotaisEFicaNoAparelho() throws Exception {
        MainControllerActivity app = carrinhoCom("Pizzaria Bella Massa", "Água mineral");
        CarrinhoEnderecoFragment carrinho = abreCarrinho(app, "ana@exemplo.com");
        aumenta(carrinho, 1);
        entregaEm(app, carrinho, "77001002", "100");
        CarrinhoPagamentoFragment pagamento = paraPagamento(app, carrinho);
        aplicaCupom(pagamento, "DESCONTO5");
        pagaEmDinheiro(pagamento, "1000");
        CarrinhoRevisaoFragment revisao = paraRevisao(app, pagamento);
        assertEquals("Total R$ 6,00", texto(revisao, R.id.valorTotal));
        tokenDoGoogle("token-push-ana");
        confirmaPedido(revisao);

        esperaAte(() -> app.getSupportFragmentManager().findFragmentByTag("PedidoRealizadoBottomSheet") != null);
        JSONObject p = pedidosNoServidor().getJSONObject(1);
        assertEquals(1, p.getInt("usuario"));
        JSONObject item = p.getJSONArray("itens").getJSONObject(0);
        assertEquals(107, item.getInt("produto"));
        assertEquals(2, item.getInt("quantidade"));
        JSONObject endereco = p.getJSONObject("endereco");
        assertEquals("Rua das Flores 100 77001002 11", endereco.getString("endereco") + " " + endereco.getString("numero")
                + " " + endereco.getString("cep") + " " + endereco.getInt("bairro_obj"));
        assertEquals(1, p.getInt("forma_pagamento"));
        assertEquals(10.0, p.getDouble("troco"), 0);
        assertEquals(3, p.getInt("cupom"));
        assertEquals(4.0, p.getDouble("valor_entrega"), 0);
        assertEquals(6.0, p.getDouble("valor_total"), 0);
        assertEquals(6.0, p.getDouble("valor_total_cliente"), 0);
        assertEquals("token-push-ana", p.getString("registration_id"));

        Pedido local = DataSource.getInstance(app).getPedido(p.getInt("pk"));
        assertEquals(6.0, local.getValorTotal(), 0.001);
        assertEquals(10.0, local.getTroco(), 0);
        assertTrue(CestaCompras.getInstance(app).getItens().isEmpty());
    }

    @Test
    public void estabelecimentoFechadoEFalhaNoServidorMostramOErro() throws Exception {
        MainControllerActivity app = carrinhoCom("Pizzaria Bella Massa", "Água mineral");
        CarrinhoEnderecoFragment carrinho = abreCarrinho(app, "ana@exemplo.com");
        aumenta(carrinho, 4);
        clica(carrinho.getView().findViewById(R.id.buscarEstabelecimentoBt));
        CarrinhoPagamentoFragment pagamento = paraPagamento(app, carrinho);
        // the summer coupon's last day
        BackendServer.setClock(Clock.fixed(Instant.parse("2020-03-20T15:00:00Z"), ZoneId.of("America/Sao_Paulo")));
        aplicaCupom(pagamento, "VERAO2020");
        pagaComPix(pagamento);
        CarrinhoRevisaoFragment revisao = paraRevisao(app, pagamento);

        BackendServer.setEstabelecimentoFechado(10, true);
        confirmaPedido(revisao);
        Fragment erro = folha(revisao, "PedidoErroBottomSheet");
        assertEquals("Estabelecimento fechou", texto(erro, R.id.tituloErro));
        assertEquals(app.getString(R.string.erro_estabelecimento_fechado), texto(erro, R.id.mensagemErro));
        clica(erro.getView().findViewById(R.id.btSair));

        // reopened after midnight: the coupon has expired, the server refuses the order
        BackendServer.setEstabelecimentoFechado(10, false);
        BackendServer.setClock(Clock.fixed(Instant.parse("2020-03-21T15:00:00Z"), ZoneId.of("America/Sao_Paulo")));
        confirmaPedido(revisao);
        erro = folha(revisao, "PedidoErroBottomSheet");
        assertEquals("Não foi possível enviar o pedido", texto(erro, R.id.tituloErro));
        assertEquals(1, pedidosNoServidor().length());
        assertTrue(DataSource.getInstance(app).getPedidos().isEmpty());
    }
}
