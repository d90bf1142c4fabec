package br.com.lanbero.qfome.carrinho;

import static br.com.lanbero.qfome.carrinho.Compra.*;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.EnderecosActivity;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoEnderecoFragment;
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoPagamentoFragment;
import br.com.lanbero.qfome.activities.ui.endereco.bottomsheet.EdicaoEnderecoBottomSheet;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.endereco.Endereco;

public class EnderecoTest extends TelaTeste {

    /** Rule: the fee is the server's for the address's neighbourhood, and pickup is free. */
    @Test
    public void novoEnderecoPorCepComBairroEscolhidoDaATaxaDoBairroERetiradaEGratis() {
        MainControllerActivity app = carrinhoCom("Pizzaria Bella Massa", "Água mineral");
        CarrinhoEnderecoFragment carrinho = abreCarrinho(app, "ana@exemplo.com");
        EnderecosActivity enderecos = abreEnderecos(app, carrinho);
        EdicaoEnderecoBottomSheet folha = digitaCep(enderecos, "77405070");
        esperaAte(() -> folha.getView().findViewById(R.id.initial_cep_error).isShown());
        assertEquals("O QFomeApp ainda não está em Gurupi. Insira um novo CEP", texto(folha, R.id.initial_cep_error));

        EditText cep = folha.getView().findViewById(R.id.initial_cep_edittext);
        cep.setText("");
        for (char c : "77015200".toCharArray()) cep.append(String.valueOf(c));
        EditText bairro = folha.getView().findViewById(R.id.bairro_edittext);
        esperaAte(() -> !bairro.isFocusable());
        espera(500);
        assertEquals("", bairro.getText().toString()); // Jardim Aureny is none of Palmas' neighbourhoods
        clica(bairro);
        tocaEm(folha(folha, "SelecionaBairroBottomSheet").getView(), "Taquaralto");
        assertEquals("Taquaralto", bairro.getText().toString());
        salvaEndereco(folha, "7", "Esquina");
        escolheEndereco(app, enderecos, "Rua dos Ipês, 7");
        assertEquals("Rua dos Ipês, 7 - Taquaralto", texto(carrinho, R.id.ruaNumeroBairro));

        CarrinhoPagamentoFragment pagamento = paraPagamento(app, carrinho);
        assertEquals("R$ 10,00", texto(pagamento, R.id.entregaValor));
        assertEquals("Total R$ 13,50", texto(pagamento, R.id.valorTotal));

        app.onBack();
        carrinho = esperaTela(app, CarrinhoEnderecoFragment.class);
        clica(carrinho.getView().findViewById(R.id.buscarEstabelecimentoBt));
        pagamento = paraPagamento(app, carrinho);
        assertEquals("Grátis", texto(pagamento, R.id.entregaValor));
        assertEquals("Total R$ 3,50", texto(pagamento, R.id.valorTotal));
    }

    @Test
    public void enderecoSalvoSemBairroPedeOBairroAntesDeVoltarAoCarrinho() {
        MainControllerActivity app = carrinhoCom("Pizzaria Bella Massa", "Água mineral");
        // saved before Palmas delivered by neighbourhood: a name off the list and no neighbourhood id
        Endereco antigo = new Endereco();
        antigo.setApelido("Casa");
        antigo.setRua("Rua dos Ipês");
        antigo.setNumero("12");
        antigo.setBairro("Jardim Aureny");
        antigo.setComplemento("");
        antigo.setPontoReferencia("Esquina");
        antigo.setCep("77015200");
        antigo.setCidade(DataSource.getInstance(app).getCidade(1));
        antigo.save(app);

        CarrinhoEnderecoFragment carrinho = abreCarrinho(app, "ana@exemplo.com");
        EnderecosActivity enderecos = abreEnderecos(app, carrinho);
        confirmaEndereco(enderecos, "Rua dos Ipês, 12");
        tocaEm(folha(enderecos.getSupportFragmentManager(), "SelecionaBairroParaEnderecoBottomSheet").getView(), "Plano Diretor Norte");
        devolveQuandoFechar(app, enderecos);
        assertEquals("Rua dos Ipês, 12 - Plano Diretor Norte", texto(carrinho, R.id.ruaNumeroBairro));

        CarrinhoPagamentoFragment pagamento = paraPagamento(app, carrinho);
        assertEquals("R$ 7,00", texto(pagamento, R.id.entregaValor));
    }
}
