/*
 * Checks the address step of checkout and the address list activity against the test backend. It
 * covers new addresses by postal code and their neighbourhood fees, saved addresses without a
 * known neighbourhood, failed neighbourhood downloads, sheets after the activity is recreated,
 * selection in a scrolled list, and editing. Addresses are stored on the device with salvo before
 * the list opens. Several tests start EnderecosActivity directly with Robolectric instead of going
 * through the cart.
 */
package br.com.lanbero.qfome.carrinho;

import static br.com.lanbero.qfome.carrinho.Compra.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.EnderecosActivity;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.ui.carrinho.*;
import br.com.lanbero.qfome.activities.ui.endereco.bottomsheet.EdicaoEnderecoBottomSheet;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.endereco.Endereco;

public class EnderecoTest extends TelaTeste {

    /** An address saved on the phone in Palmas, as older versions or the server left it. */
    private static void salvo(Context app, String apelido, String numero, String bairro) {
        // Street, postal code, reference point and city 1 are fixed; only the nickname, number and
        // neighbourhood name vary, and save stores the record on the device.
        Endereco e = new Endereco();
        e.setApelido(apelido);
        e.setRua("Rua dos Ipês");
        e.setNumero(numero);
        e.setBairro(bairro);
        e.setComplemento("");
        e.setPontoReferencia("Esquina");
        e.setCep("77015200");
        e.setCidade(DataSource.getInstance(app).getCidade(1));
        e.save(app);
    }

    /** Request queues of Volley still running (one cache thread each). */
    private static long filasDoVolley() {
        // Counts live threads that are Volley CacheDispatcher instances, one per started request
        // queue, as a measure of queues not yet stopped.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.CacheDispatcher).count();
    }

    /** Rule: the fee is the server's for the address's neighbourhood, and pickup is free. */
    @Test
    public void novoEnderecoPorCepComBairroEscolhidoDaATaxaDoBairroERetiradaEGratis() {
        MainControllerActivity app = carrinhoCom("Pizzaria Bella Massa", "Água mineral");
        CarrinhoEnderecoFragment carrinho = abreCarrinho(app, "ana@exemplo.com");
        EnderecosActivity enderecos = abreEnderecos(app, carrinho);
        // The baseline is taken before the sheet starts any lookup and compared again just before
        // saving.
        long filas = filasDoVolley();
        EdicaoEnderecoBottomSheet folha = digitaCep(enderecos, "77405070");
        // A postal code outside the served cities is refused inside the sheet with an error line.
        esperaAte(() -> folha.getView().findViewById(R.id.initial_cep_error).isShown());
        assertEquals("O QFomeApp ainda não está em Gurupi. Insira um novo CEP", texto(folha, R.id.initial_cep_error));

        EditText cep = folha.getView().findViewById(R.id.initial_cep_edittext);
        cep.setText("");
        // The field is cleared first, so the second code is typed into an empty field.
        for (char c : "77015200".toCharArray()) cep.append(String.valueOf(c));
        EditText bairro = folha.getView().findViewById(R.id.bairro_edittext);
        esperaAte(() -> !bairro.isFocusable());
        // The field turns non-focusable once the lookup is done; the extra 500 ms gives a late
        // fill time to arrive, so the empty check means the field stayed empty.
        espera(500);
        assertEquals("", bairro.getText().toString()); // Jardim Aureny is none of Palmas' neighbourhoods
        // Tapping the empty neighbourhood field opens a picker sheet as a child of the edit sheet.
        clica(bairro);
        tocaEm(folha(folha, "SelecionaBairroBottomSheet").getView(), "Taquaralto");
        assertEquals("Taquaralto", bairro.getText().toString());
        esperaAte(() -> filasDoVolley() == filas); // each postal code lookup's queue ends with it
        salvaEndereco(folha, "7", "Esquina");
        // The new address appears in the list as "Rua dos Ipês, 7".
        escolheEndereco(app, enderecos, "Rua dos Ipês, 7");
        assertEquals("Rua dos Ipês, 7 - Taquaralto", texto(carrinho, R.id.ruaNumeroBairro));

        CarrinhoPagamentoFragment pagamento = paraPagamento(app, carrinho);
        // Taquaralto's R$ 10,00 fee plus one unit at R$ 3,50 gives R$ 13,50.
        assertEquals("R$ 10,00", texto(pagamento, R.id.entregaValor));
        assertEquals("Total R$ 13,50", texto(pagamento, R.id.valorTotal));

        app.onBack();
        carrinho = esperaTela(app, CarrinhoEnderecoFragment.class);
        // Back on the address step, pickup replaces the chosen delivery address.
        clica(carrinho.getView().findViewById(R.id.buscarEstabelecimentoBt));
        pagamento = paraPagamento(app, carrinho);
        assertEquals("Grátis", texto(pagamento, R.id.entregaValor));
        // With pickup the fee reads as free and the total is the product alone.
        assertEquals("Total R$ 3,50", texto(pagamento, R.id.valorTotal));
    }

    /**
     * A saved address whose neighbourhood name is not on the list needs a neighbourhood chosen in
     * a sheet before the result returns to the cart.
     */
    @Test
    public void enderecoSalvoSemBairroPedeOBairroAntesDeVoltarAoCarrinho() {
        MainControllerActivity app = carrinhoCom("Pizzaria Bella Massa", "Água mineral");
        // saved before Palmas delivered by neighbourhood: a name off the list and no neighbourhood id
        salvo(app, "Casa", "12", "Jardim Aureny");

        CarrinhoEnderecoFragment carrinho = abreCarrinho(app, "ana@exemplo.com");
        EnderecosActivity enderecos = abreEnderecos(app, carrinho);
        confirmaEndereco(enderecos, "Rua dos Ipês, 12");
        // The picker opens in the activity's own fragment manager right after confirming, and the
        // choice is what the cart then shows.
        tocaEm(folha(enderecos.getSupportFragmentManager(), "SelecionaBairroParaEnderecoBottomSheet").getView(), "Plano Diretor Norte");
        devolveQuandoFechar(app, enderecos);
        assertEquals("Rua dos Ipês, 12 - Plano Diretor Norte", texto(carrinho, R.id.ruaNumeroBairro));

        CarrinhoPagamentoFragment pagamento = paraPagamento(app, carrinho);
        // The fee follows the neighbourhood chosen here, not the name stored with the address.
        assertEquals("R$ 7,00", texto(pagamento, R.id.entregaValor));
    }

    /**
     * With the backend down, both neighbourhood pickers fail to load; each failure shows a toast
     * and leaves no picker open.
     */
    @Test
    public void listasDeBairrosQueNaoChegamAvisamEFecham() {
        salvo(abreAppNaCidade(1), "Casa", "12", "Jardim Aureny");
        BackendServer.setForaDoAr(true);
        // Built directly with Robolectric, without the cart; the app opened in city 1 supplies the
        // context used to store the address.
        EnderecosActivity enderecos = Robolectric.buildActivity(EnderecosActivity.class).setup().get();
        FragmentManager folhas = enderecos.getSupportFragmentManager();
        confirmaEndereco(enderecos, "Rua dos Ipês, 12");
        // The picker must be absent once its download has failed.
        esperaAte(() -> folhas.findFragmentByTag("SelecionaBairroParaEnderecoBottomSheet") == null);
        assertEquals("Não foi possível baixar os dados. Tente novamente.", ShadowToast.getTextOfLatestToast());

        // The toast record is cleared so the next check only sees a toast from the second picker.
        ShadowToast.reset();
        // Cancelling the selection sheet opens the edit sheet for that same address.
        clica(folha(folhas, "selecaoEnderecoBottomSheet").getView().findViewById(R.id.cancel_button));
        Fragment edicao = folha(folhas, "novoEnderecoBottomSheet");
        EditText bairro = edicao.getView().findViewById(R.id.bairro_edittext);
        esperaAte(() -> !bairro.isFocusable());
        clica(bairro);
        esperaAte(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast must appear first, and then the edit sheet must hold no neighbourhood picker.
        esperaAte(() -> edicao.getChildFragmentManager().findFragmentByTag("SelecionaBairroBottomSheet") == null);
    }

    /**
     * Recreating the activity must leave no sheet behind, neither the picker opened for a saved
     * address nor the one opened from the edit sheet.
     */
    @Test
    public void folhasDeEnderecoFechamQuandoATelaERecriada() {
        salvo(abreAppNaCidade(1), "Casa", "12", "Jardim Aureny");
        ActivityController<EnderecosActivity> tela = Robolectric.buildActivity(EnderecosActivity.class).setup();
        confirmaEndereco(tela.get(), "Rua dos Ipês, 12");
        folha(tela.get().getSupportFragmentManager(), "SelecionaBairroParaEnderecoBottomSheet");
        tela.recreate();
        // After recreate, tela.get() returns the new activity, whose fragment manager must hold no
        // fragments.
        esperaAte(() -> tela.get().getSupportFragmentManager().getFragments().isEmpty());

        EdicaoEnderecoBottomSheet edicao = digitaCep(tela.get(), "77001002");
        EditText bairro = edicao.getView().findViewById(R.id.bairro_edittext);
        esperaAte(() -> !bairro.isFocusable());
        clica(bairro);
        folha(edicao, "SelecionaBairroBottomSheet");
        tela.recreate();
        esperaAte(() -> tela.get().getSupportFragmentManager().getFragments().isEmpty());
        // The last dialog must no longer be showing, while the saved address still appears in the
        // list.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(comTexto(tela.get().findViewById(R.id.enderecosView), "Rua dos Ipês, 12"));
    }

    /**
     * Tapping the last of eight saved addresses after scrolling must check its radio button and no
     * other row's.
     */
    @Test
    public void enderecoTocadoNaListaRoladaFicaMarcado() {
        MainControllerActivity app = abreAppNaCidade(1);
        for (int i = 1; i <= 8; i++) salvo(app, "Casa " + i, "" + i, "Centro");
        EnderecosActivity enderecos = Robolectric.buildActivity(EnderecosActivity.class).setup().get();
        RecyclerView lista = enderecos.findViewById(R.id.enderecosView);
        lista.scrollToPosition(7);
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        // Laid out by hand only 600 px tall, so just the rows around position 7 exist as children.
        lista.layout(0, 0, 1080, 600);
        RadioButton ultimo = lista.getLayoutManager().findViewByPosition(7).findViewById(R.id.botao_selecao);
        clica(ultimo);
        assertTrue(ultimo.isChecked());
        // Among the rows laid out, only the one at position 7 may be checked; any other checked
        // row fails the test.
        for (int i = 0; i < lista.getChildCount(); i++) {
            assertEquals(lista.getChildAt(i) == lista.getLayoutManager().findViewByPosition(7),
                    ((RadioButton) lista.getChildAt(i).findViewById(R.id.botao_selecao)).isChecked());
        }
    }

    /**
     * An edit saved with an unserved city is refused with a message and leaves the stored address
     * unchanged. Saving with the served city and a new nickname then updates the list row.
     */
    @Test
    public void edicaoRecusaCidadeQueNaoAtendemosEOApelidoNovoMostraARua() {
        salvo(abreAppNaCidade(1), "empty", "12", "Centro"); // saved with no nickname
        EnderecosActivity enderecos = Robolectric.buildActivity(EnderecosActivity.class).setup().get();
        tocaEm(enderecos.findViewById(R.id.enderecosView), "Rua dos Ipês, 12");
        clica(folha(enderecos.getSupportFragmentManager(), "selecaoEnderecoBottomSheet").getView().findViewById(R.id.cancel_button));
        EdicaoEnderecoBottomSheet edicao = (EdicaoEnderecoBottomSheet) folha(enderecos.getSupportFragmentManager(), "novoEnderecoBottomSheet");
        EditText bairro = edicao.getView().findViewById(R.id.bairro_edittext);
        // Waits until the neighbourhood field is filled and no longer focusable before any field
        // is changed.
        esperaAte(() -> !bairro.isFocusable() && bairro.getText().length() > 0);

        ((EditText) edicao.getView().findViewById(R.id.cidade_edittext)).setText("Gurupi");
        clica(edicao.getView().findViewById(R.id.botao_novo_endereco));
        View janela = edicao.getDialog().getWindow().getDecorView();
        esperaAte(() -> textosVisiveis(janela).contains("O QFomeApp ainda não está em Gurupi"));
        // The stored address still has city id 1, so the refused save changed nothing.
        assertEquals(1, (int) DataSource.getInstance(enderecos).getEnderecos().get(0).getCidade().getId());

        ((EditText) edicao.getView().findViewById(R.id.cidade_edittext)).setText("Palmas");
        ((EditText) edicao.getView().findViewById(R.id.apelido_edittext)).setText("Trabalho");
        clica(edicao.getView().findViewById(R.id.botao_novo_endereco));
        // The first row is read once and polled until its title shows the new nickname; its street
        // line must then be shown as well.
        View linha = enderecos.<RecyclerView>findViewById(R.id.enderecosView).getChildAt(0);
        esperaAte(() -> "Trabalho".equals(texto(linha, R.id.titulo_endereco)));
        assertTrue(linha.findViewById(R.id.rua_endereco).isShown());
    }
}
