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
        assertEquals("usuario=1 forma_pagamento=1 troco=10 cupom=3 valor_entrega=4 valor_total=6 valor_total_cliente=6 "
                + "registration_id=token-push-ana", campos(p, "usuario", "forma_pagamento", "troco", "cupom", "valor_entrega",
                "valor_total", "valor_total_cliente", "registration_id"));
        assertEquals("produto=107 quantidade=2", campos(p.getJSONArray("itens").getJSONObject(0), "produto", "quantidade"));
        assertEquals("endereco=Rua das Flores numero=100 cep=77001002 bairro_obj=11",
                campos(p.getJSONObject("endereco"), "endereco", "numero", "cep", "bairro_obj"));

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
