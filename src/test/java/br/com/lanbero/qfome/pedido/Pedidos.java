/*
 * Static steps shared by the order tests. entraComo opens the app and signs a user in. fazPedido
 * places an order directly over HTTP and stores it locally, so it must run after sign-in because
 * it reads the signed-in user's id. The navigation helpers then reach the orders tab pages and the
 * detail, always through the first in-progress row. The remaining helpers read views, answer the
 * system permission screen and fire the status alarm.
 */
package br.com.lanbero.qfome.pedido;

import static br.com.lanbero.qfome.TelaTeste.abreAppNaCidade;
import static br.com.lanbero.qfome.TelaTeste.clica;
import static br.com.lanbero.qfome.TelaTeste.entra;
import static br.com.lanbero.qfome.TelaTeste.espera;
import static br.com.lanbero.qfome.TelaTeste.esperaAte;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.ui.pedido.PedidoDetalheFragment;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.endereco.Endereco;
import br.com.lanbero.qfome.model.pedido.FormaPagamentoEnum;
import br.com.lanbero.qfome.model.pedido.Pedido;
import br.com.lanbero.qfome.model.pedido.TipoEntregaEnum;
import br.com.lanbero.qfome.model.produto.ItemProduto;
import br.com.lanbero.qfome.services.CidadeServiceKt;
import br.com.lanbero.qfome.services.UsuarioService;

/** Shared steps of the order tests: a signed-in user with an order placed, the orders tab, the alarm. */
final class Pedidos {

    /**
     * Only static helpers, so no instances.
     */
    private Pedidos() {
    }

    /** The app started in Palmas, the user signed in from the profile tab. */
    static MainControllerActivity entraComo(String email) throws Exception {
        // City id 1 is the one the Javadoc names.
        MainControllerActivity principal = abreAppNaCidade(1);
        clica(principal.findViewById(R.id.navigation_perfil));
        clica(telaAtual(principal).getView().findViewById(R.id.loginBt));
        // Every email signs in with the same password.
        entra(principal, email, "senha123");
        return principal;
    }

    /**
     * One X-Burguer from Hamburgueria do Zé (11), cash, delivered to Centro: sent to the server and
     * stored as CarrinhoRevisaoFragment does when the server answers 201.
     */
    static Pedido fazPedido(Context contexto) throws Exception {
        DataSource ds = DataSource.getInstance(contexto);
        // Product 111 is read from the local database; singletonList is immutable, so the item
        // list is copied into an ArrayList.
        List<ItemProduto> itens = new ArrayList<>(Collections.singletonList(new ItemProduto(ds.getProduto(111))));
        Pedido pedido = new Pedido(itens, 11);
        // The id of the signed-in user, so entraComo must come first.
        pedido.setIdUsuario(UsuarioService.INSTANCE.getIdUsuarioLogado(contexto));
        Endereco endereco = new Endereco("Casa", "Rua 7", "120", "Centro", "Portão azul", "77001-002", "");
        endereco.setCidade(CidadeServiceKt.getCidadeAtualObj(contexto));
        endereco.setBairroId(11);
        pedido.setEnderecoEntrega(endereco);
        pedido.setFormaPagamento(FormaPagamentoEnum.DINHEIRO);
        pedido.setTroco(0);
        pedido.setValorEntrega(3.0);
        pedido.setTipoEntrega(TipoEntregaEnum.ENTREGA_NORMAL);

        // The request path comes from the request_pedido string resource, appended to the fixed
        // base address.
        HttpURLConnection con = (HttpURLConnection) new URL("https://painel.pedidos.example/api/"
                + contexto.getString(R.string.request_pedido)).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = con.getOutputStream()) {
            out.write(pedido.toJSON().toString().getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request; anything but 201 fails here, before the body is read.
        assertEquals(201, con.getResponseCode());
        ByteArrayOutputStream corpo = new ByteArrayOutputStream();
        try (InputStream in = con.getInputStream()) {
            byte[] bloco = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop; the body is collected
            // as bytes and decoded as UTF-8 once.
            for (int n; (n = in.read(bloco)) > 0; ) corpo.write(bloco, 0, n);
        }
        // The server's JSON answer is loaded into the order before saveServer stores it, the same
        // sequence the Javadoc gives.
        pedido.setDados(new JSONObject(corpo.toString("UTF-8")));
        pedido.saveServer(contexto);
        return pedido;
    }

    /** The screen shown in the main screen's navigation host. */
    static Fragment telaAtual(MainControllerActivity principal) {
        NavHostFragment host = (NavHostFragment) principal.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        List<Fragment> telas = host.getChildFragmentManager().getFragments();
        // The navigation host's last child fragment is taken as the one on screen; an empty list
        // would throw here.
        return telas.get(telas.size() - 1);
    }

    /** The list page of the orders tab at that position (0 in progress, 1 finished), laid out. */
    static RecyclerView listaDaAba(MainControllerActivity principal, int posicao) {
        RecyclerView lista = paginaDaAba(principal, posicao).findViewById(R.id.rv);
        // measure(0, 0) uses UNSPECIFIED specs. The fixed 1000×3000 layout then creates the row
        // views that getChildAt reads.
        lista.measure(0, 0);
        lista.layout(0, 0, 1000, 3000);
        return lista;
    }

    static View paginaDaAba(MainControllerActivity principal, int posicao) {
        ViewPager pager = telaAtual(principal).getView().findViewById(R.id.viewPager);
        // instantiateItem returns the page fragment already held for that position, or builds one,
        // so its view can be searched.
        return ((Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, posicao)).getView();
    }

    /** Orders tab → the first order in progress → its detail, with the server's status read. */
    static PedidoDetalheFragment abreDetalhe(MainControllerActivity principal) {
        clica(principal.findViewById(R.id.navigation_orders));
        RecyclerView lista = listaDaAba(principal, 0);
        // Always the first row, so with several orders in progress it opens whichever the list
        // shows on top.
        clica(lista.getChildAt(0).findViewById(R.id.detalhesBt));
        return detalheAberto(principal);
    }

    static PedidoDetalheFragment detalheAberto(MainControllerActivity principal) {
        // Waits for the detail to become the current screen, then 800 ms for it to load the
        // server's status.
        esperaAte(() -> telaAtual(principal) instanceof PedidoDetalheFragment);
        PedidoDetalheFragment detalhe = (PedidoDetalheFragment) telaAtual(principal);
        espera(800);
        return detalhe;
    }

    static String texto(Fragment tela, int id) {
        return ((android.widget.TextView) tela.getView().findViewById(id)).getText().toString();
    }

    static boolean visivel(Fragment tela, int id) {
        return tela.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The user answers the system's permission screen, which hands the answer back to the activity. */
    static void respondePermissao(ShadowActivity tela, String permissao, boolean concede) {
        Intent pedido = tela.getNextStartedActivity();
        // The next started activity must be the platform's permission request; otherwise the test
        // fails.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", pedido.getAction());
        // The permission is granted on the shadow before the result arrives, so a permission check
        // in the result handler sees it.
        if (concede) tela.grantPermissions(permissao);
        // The result carries the extras the system screen returns: the permission names and one
        // grant or denial code per name.
        tela.receiveResult(pedido, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permissao})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {concede ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The repeating "STATUS_PEDIDO_LISTENER" alarm goes off, as the system fires it. */
    static void disparaAlarme(Context contexto) {
        AlarmManager alarmes = (AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE);
        // Fires whichever alarm is scheduled next; the 500 ms then let the status poll it starts
        // finish.
        shadowOf(alarmes).fireAlarm(shadowOf(alarmes).peekNextScheduledAlarm());
        espera(500);
    }
}
