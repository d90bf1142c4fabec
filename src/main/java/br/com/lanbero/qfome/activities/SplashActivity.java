/*
 * Downloads the data the app needs and then opens the main screen, counting finished requests to
 * know when all are done. getConfiguracoes queues three GET requests on a new Volley queue, for
 * server time, app version and the city list. The city reply saves the cities and picks a city,
 * either from storage or from a list dialog, after which getCardapioServer queues four POST
 * requests for establishments, menu, ingredients and promotions. Each request, whether it succeeds
 * or fails, calls finalizaRequisicao, which counts down from seven and at zero opens the main
 * screen or a retry dialog.
 */
package br.com.lanbero.qfome.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.Estabelecimento;
import br.com.lanbero.qfome.model.Ingrediente;
import br.com.lanbero.qfome.model.endereco.Cidade;
import br.com.lanbero.qfome.model.produto.Produto;
import br.com.lanbero.qfome.model.promocao.Promocao;
import br.com.lanbero.qfome.util.Util;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    /**
     * Progress added per finished request; it stays 0 until setProgressInBar runs, so requests
     * that finish earlier do not move the bar.
     */
    private int progressParcela;
    /**
     * Requests still unfinished. It is set in getConfiguracoes and otherwise changed only in
     * finalizaRequisicao, which background parsing threads also call.
     */
    private int requisicoesPendentes;
    private Integer cidadeAtual;
    /**
     * Set by any failed or malformed download and read when the count reaches zero. Only
     * getCardapioServer clears it.
     */
    private boolean erroBaixandoDados;
    /**
     * Created in getConfiguracoes and reused by getCardapioServer, so the menu requests can only
     * be queued after the configuration requests.
     */
    private RequestQueue requestQueue;
    /**
     * Error and no-internet dialogs still open, kept so that a retry can dismiss all of them.
     */
    private List<Dialog> dialogs;
    private ProgressBar progressBar;
    /**
     * Server time from the date/time reply; the menu download stores it as the last update
     * instant.
     */
    private Date instanteServidor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();

        tintPurpleStatusBar();
        dialogs = new ArrayList<>();

        progressBar = findViewById(R.id.progressBar);

        // With no city stored yet, the first-address screen opens and this screen closes without
        // downloading anything.
        if(hasCidadeAtual()){
            getInformacoes();
        }else {
            startActivityPrimeiroEndereco();
            finish();
        }
    }

    private Integer getLocalizacao(){
        cidadeAtual = 1;
        return cidadeAtual;
    }

    private void showDialogCidades(){
        if(hasCidadeAtual()){
            getCardapioServer(getCidadeAtual());
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.onde_voce_esta);
            // The dialog cannot be cancelled, so the menu requests are never queued until a city
            // is chosen. The list index picked is turned into a city ID before it is saved and
            // used.
            builder.setItems(getCidadesString(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cidadeAtual = getIdCidadeInList(which);
                    saveCidade();
                    getCardapioServer(cidadeAtual);
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    private void saveCidade() {
        // Passes the chosen city to the inherited saveCidade(Integer).
        this.saveCidade(cidadeAtual);
    }

    private void getInformacoes(){
        // The connection check decides between starting the downloads and showing the no-internet
        // dialog.
        if(Util.infoConexacao(this)) {
            getConfiguracoes();
        }else{
            showDialogSemInternet();
        }
    }

    private void getConfiguracoes() {
        final List<Cidade> listaCidades = new ArrayList<>();

        String urlDataHora = "https://painel.delivery.example/api/" + getString(R.string.request_datahora);
        JsonObjectRequest jObDataHora = new JsonObjectRequest(Request.Method.GET, urlDataHora, new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                try {
                    // The difference is the local time minus the server time in milliseconds. For
                    // example, a device at 10:00:05 and a server at 10:00:00 store 5000. An
                    // unparsable date stores 0 instead.
                    Date dataServidor = Util.getDateFromString(json.getString("datahora"), "yyyy-MM-dd HH:mm:ss");
                    instanteServidor = dataServidor;
                    if (dataServidor != null) {
                        long diff = new Date().getTime() - dataServidor.getTime();
                        Util.getPreferences(getApplicationContext()).edit().putLong("DIFF_TIME_DATETIME", diff).apply();
                    }
                    else {
                        Util.getPreferences(getApplicationContext()).edit().putLong("DIFF_TIME_DATETIME", 0).apply();
                    }
                } catch (Exception e) {
                    erroBaixandoDados = true;
                    e.printStackTrace();
                }
                finalizaRequisicao();
            }
        }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                erroBaixandoDados = true;
                finalizaRequisicao();
                VolleyLog.d("SJ", "Error: " + error.getMessage());
            }
        }) {
            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                erroBaixandoDados = true;
                return super.parseNetworkError(volleyError);
            }
        };

        String urlVersao = "https://painel.delivery.example/api/" + getString(R.string.request_versao_app);
        JsonObjectRequest jObVersao = new JsonObjectRequest(Request.Method.GET, urlVersao, new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                // A malformed version reply is only logged and does not mark the download as
                // failed; only a network error does.
                try {
                    String versao = json.getString("versao");
                    int prioridade = json.getInt("prioridade");

                    SharedPreferences.Editor edit = Util.getPreferences(getApplicationContext()).edit();
                    edit.putString("LAST_APP_VERSION", versao);
                    edit.putInt("LAST_APP_VERSION_PRIORITY", prioridade);
                    edit.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finalizaRequisicao();
            }
        }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                erroBaixandoDados = true;
                finalizaRequisicao();
                VolleyLog.d("VersaoApp Download", "Error: " + error.getMessage());
            }
        }) {
            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                erroBaixandoDados = true;
                return super.parseNetworkError(volleyError);
            }
        };

        String urlCidade = "https://painel.delivery.example/api/" + getString(R.string.request_cidade);
        JsonArrayRequest jArCidadeReq = new JsonArrayRequest(JsonArrayRequest.Method.GET, urlCidade, new Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                for (int i = 0; i < response.length(); i++) {
                    try {
                        // A city that fails to parse marks the download as failed, but the loop
                        // goes on with the remaining cities. The missing optional fields default
                        // to false and 0.
                        JSONObject obj = (JSONObject) response.get(i);
                        int id = obj.getInt("pk");
                        String nome = obj.getString("nome");
                        String uf = obj.getString("uf");
                        boolean isPorBairro = obj.optBoolean("entrega_por_bairro", false);
                        double fuso_diferenca = obj.optDouble("fuso_diferenca", 0);

                        Cidade cidade = new Cidade(id, nome, uf);
                        cidade.setEntregaPorBairro(isPorBairro);
                        cidade.setFusoDiferenca((float) fuso_diferenca);

                        // city 2 is only listed in restricted mode
                        if(id == 2) {
                            if (Util.inRestrictedMode(getApplicationContext()))
                                listaCidades.add(cidade);
                        }else {
                            listaCidades.add(cidade);
                        }
                    } catch (Exception e) {
                        erroBaixandoDados = true;
                        e.printStackTrace();
                    }
                }
                // The cities are saved and a city is chosen before this request counts itself
                // down. With a stored city, the four menu requests are therefore queued while the
                // city request is still counted as pending.
                if (listaCidades.size() > 0) {
                    DataSource.getInstance(getApplicationContext()).saveCidades(listaCidades);
                    showDialogCidades();
                }
                else {
                    erroBaixandoDados = true;
                    openDialogErroDados();
                }
                finalizaRequisicao();
            }
        }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                erroBaixandoDados = true;
                // Without cities the four menu requests counted below are never queued, so the
                // count cannot reach zero: the dialog shows here, as for an empty city list.
                openDialogErroDados();
                finalizaRequisicao();
                VolleyLog.d("Cidade Download", "Error: " + error.getMessage());
            }
        }) {
            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                erroBaixandoDados = true;
                return super.parseNetworkError(volleyError);
            }
        };

        // All three configuration requests share the same retry policy.
        jObDataHora.setRetryPolicy(getRetryPolicy(15));
        jArCidadeReq.setRetryPolicy(getRetryPolicy(15));
        jObVersao.setRetryPolicy(getRetryPolicy(15));

        requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jObDataHora);
        requestQueue.add(jObVersao);
        requestQueue.add(jArCidadeReq);
        // Seven is the three requests above plus the four that getCardapioServer queues later.
        // Assigning it after the add calls still comes before every callback, because Volley
        // delivers responses on the main thread, which is running this method.
        requisicoesPendentes = 7;
    }


    private void getCardapioServer(Integer cidadeAtual) {

        final List<Estabelecimento> listaEstabelecimentos = new ArrayList<>();
        final List<Produto> listaCardapio = new ArrayList<>();
        final List<Ingrediente> listaIngrediente = new ArrayList<>();
        final List<Promocao> listaPromocoes = new ArrayList<>();

        // The same body goes to all four POST requests. It holds the city, the stored last-update
        // date when one is non-blank, and the API key. An exception while building it is ignored,
        // and the requests are sent with whatever keys were already set.
        final JSONObject infos = new JSONObject();
        try {
            if(!Util.getDataAtualizacaoCardapio(this).trim().isEmpty())
                infos.put("data_alteracao", Util.getDataAtualizacaoCardapio(this));

            infos.put("cidade", cidadeAtual);
            Util.setAccessApiKey(infos);
        } catch (Exception e) {
        }

        RetryPolicy policy = getRetryPolicy(15);
        // Resets the failure flag for this round. From here on, failures from the menu requests
        // and from configuration requests still in flight decide the outcome.
        erroBaixandoDados = false;

        final Context context = getApplicationContext();


        String urlEstabelecimento = "https://painel.delivery.example/api/" + getString(R.string.request_estabelecimento);
        JsonArrayRequest jArReqEstabelecimento = new JsonArrayRequest(JsonArrayRequest.Method.POST, urlEstabelecimento, infos, new Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Parsing runs on a separate thread, so finalizaRequisicao is called from that
                // thread once storage is done. Establishments that fail to parse are skipped
                // without flagging a failure, and an empty result saves nothing.
                new Thread(() -> {
                    for (int i = 0; i < response.length(); i++) {
                        try {
                            JSONObject obj = (JSONObject) response.get(i);
                            Estabelecimento estabelecimento = new Estabelecimento(obj, context);
                            listaEstabelecimentos.add(estabelecimento);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (listaEstabelecimentos.size() > 0)
                        DataSource.getInstance(getApplicationContext()).saveEstabelecimentos(listaEstabelecimentos);
                    finalizaRequisicao();
                }).start();
            }
        }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                erroBaixandoDados = true;
                VolleyLog.d("Estabelecimentos Download", "Error: " + error.getMessage());
                finalizaRequisicao();
            }
        }) {
            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                erroBaixandoDados = true;
                return super.parseNetworkError(volleyError);
            }
        };

        String urlMenu = "https://painel.delivery.example/api/" + getString(R.string.request_menu);
        JsonArrayRequest jArReqCardapio = new JsonArrayRequest(JsonArrayRequest.Method.POST, urlMenu, infos, new Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Holds the IDs, as strings, of exactly the products that parsed, in the same
                // order as listaCardapio; both are passed to saveProdutos.
                final List<String> ids = new ArrayList<>();
                new Thread(() -> {
                    for (int i = 0; i < response.length(); i++) {
                        try {
                            // A missing required field throws, and that one product is dropped.
                            // ingrediente_config may be null, foto_produto defaults to empty, and
                            // assembly options are set only when present.
                            JSONObject obj = (JSONObject) response.get(i);
                            int id = obj.getInt("pk");
                            String nome = obj.getString("titulo");
                            double preco = obj.getDouble("preco");
                            String descricao = obj.getString("descricao");
                            int secaoCardapio = obj.getInt("secao_cardapio");
                            int subsecaoCardapio = obj.getInt("subsecao_cardapio");
                            JSONObject tamanhoOpcoes = obj.getJSONObject("tamanho_opcoes");
                            JSONObject saboresOpcoes = obj.getJSONObject("sabores_opcoes");
                            int estabelecimento = obj.getInt("estabelecimento");
                            boolean disponivel = obj.getBoolean("disponivel");
                            JSONObject ingredienteConfig = obj.optJSONObject("ingrediente_config");
                            String fotoProduto = obj.optString("foto_produto", "");

                            Produto produto = new Produto(id, nome, descricao, preco, secaoCardapio, subsecaoCardapio,
                                    tamanhoOpcoes, saboresOpcoes, estabelecimento, fotoProduto);

                            if (!disponivel)
                                produto.setIndisponivel();

                            JSONArray montagemOpcoes = obj.optJSONArray("montagem_opcoes");
                            if (montagemOpcoes != null)
                                produto.setMontagemOpcoes(montagemOpcoes);
                            produto.setIngredienteConfig(ingredienteConfig);

                            ids.add(String.valueOf(id));
                            listaCardapio.add(produto);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // When a last-update date was sent, an empty reply still counts as success and
                    // is passed to saveProdutos.
                    if (listaCardapio.size() > 0 || infos.has("data_alteracao")) {
                        DataSource.getInstance(getApplicationContext()).saveProdutos(listaCardapio, ids);

                        // instanteServidor is null when the date/time reply failed or has not been
                        // parsed yet; the stored update date is then left unchanged.
                        if (instanteServidor != null)
                            saveAtualizacaoCardapio(instanteServidor);
                    }
                    else {
                        // An empty first menu is a failed download. finalizaRequisicao shows the
                        // dialog on the UI thread.
                        erroBaixandoDados = true;
                    }
                    finalizaRequisicao();
                }).start();
            }
        }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                erroBaixandoDados = true;
                VolleyLog.d("Cardapio Download", "Error: " + error.getMessage());
                finalizaRequisicao();
            }
        }) {
            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                erroBaixandoDados = true;
                return super.parseNetworkError(volleyError);
            }
        };

        String urlIngrediente = "https://painel.delivery.example/api/" + getString(R.string.request_ingrediente);
        JsonArrayRequest jArReqIngrediente = new JsonArrayRequest(JsonArrayRequest.Method.POST, urlIngrediente, infos, new Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                new Thread(() -> {
                    for (int i = 0; i < response.length(); i++) {
                        try {
                            JSONObject obj = (JSONObject) response.get(i);
                            int id = obj.getInt("pk");
                            String nome = obj.getString("titulo");
                            double preco = obj.getDouble("preco");
                            int secao = obj.getInt("secao");
                            int subsecao = obj.getInt("subsecao");
                            int estabelecimento = obj.getInt("estabelecimento");
                            boolean disponivel = obj.getBoolean("disponivel");

                            Ingrediente ingrediente = new Ingrediente(id, nome, preco, secao, subsecao, estabelecimento);
                            ingrediente.setDisponivel(disponivel);
                            listaIngrediente.add(ingrediente);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (listaIngrediente.size() > 0)
                        DataSource.getInstance(getApplicationContext()).saveIngredientes(listaIngrediente);
                    finalizaRequisicao();
                }).start();
            }
        }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                erroBaixandoDados = true;
                finalizaRequisicao();
                VolleyLog.d("Ingredientes Download", "Error: " + error.getMessage());
            }
        }) {
            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                erroBaixandoDados = true;
                return super.parseNetworkError(volleyError);
            }
        };

        String urlPromocao = "https://painel.delivery.example/api/" + getString(R.string.request_promocao);
        JsonArrayRequest jArReqPromocao = new JsonArrayRequest(JsonArrayRequest.Method.POST, urlPromocao, infos, new Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                new Thread(() -> {
                    for (int i = 0; i < response.length(); i++) {
                        try {
                            JSONObject obj = (JSONObject) response.get(i);
                            Promocao promocao = new Promocao(obj);
                            listaPromocoes.add(promocao);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Unlike the other lists, promotions are saved even when the reply yields
                    // none.
                    DataSource.getInstance(getApplicationContext()).savePromocoes(listaPromocoes);
                    finalizaRequisicao();
                }).start();
            }
        }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                erroBaixandoDados = true;
                VolleyLog.d("Promocoes Download", "Error: " + error.getMessage());
                finalizaRequisicao();
            }
        }) {
            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                erroBaixandoDados = true;
                return super.parseNetworkError(volleyError);
            }
        };

        // All four menu requests share one policy object.
        jArReqEstabelecimento.setRetryPolicy(policy);
        jArReqCardapio.setRetryPolicy(policy);
        jArReqIngrediente.setRetryPolicy(policy);
        jArReqPromocao.setRetryPolicy(policy);

        requestQueue.add(jArReqEstabelecimento);
        requestQueue.add(jArReqCardapio);
        requestQueue.add(jArReqIngrediente);
        requestQueue.add(jArReqPromocao);

        setProgressInBar();
    }

    private void setProgressInBar() {
        // The step divides 100 among the requests still pending plus one, and the bar starts at
        // one step. For example, with the city request still pending and four menu requests
        // queued, 5 are pending: the step is 100 / 6 = 16, and the bar goes from 16 to 96 after
        // five more calls. With 4 pending, the step is 20 and the bar reaches 100.
        progressParcela = 100 / (requisicoesPendentes+1);
        progressBar.setProgress(progressParcela);
    }

    /**
     * The dialog cannot be cancelled, so the only ways out are retrying or closing the screen. It
     * is recorded so that a later retry can dismiss it.
     */
    private void openDialogErroDados() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.erro_baixar_dados)
                .setPositiveButton(R.string.tentar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        getInformacoesNovamente();
                    }
                })
                .setNeutralButton(R.string.sair, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.setCancelable(false);
        Dialog d = builder.show();
        dialogs.add(d);
    }

    /**
     * A retry with a connection dismisses every open dialog and restarts from the three
     * configuration requests, which sets the counter back to seven.
     */
    private void getInformacoesNovamente() {
        if(Util.infoConexacao(this)){
            closeAllDialogs();
            getConfiguracoes();
        }else
            showDialogSemInternet();
    }

    private void showDialogSemInternet() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.erro_internet)
                .setPositiveButton(R.string.tentar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        getInformacoesNovamente();
                    }
                })
                .setNeutralButton(R.string.sair, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.setCancelable(false);
        Dialog d = builder.show();
        dialogs.add(d);
    }

    private void closeAllDialogs() {
        for (Dialog dialog:dialogs)
            dialog.dismiss();
        // The list is replaced rather than cleared after the dismiss loop.
        dialogs = new ArrayList<>();
    }

    /**
     * Called once for each finished request, from the main thread or from a parsing thread, one
     * call at a time. When the counter reaches zero or below, it shows the error dialog if any
     * failure was flagged, and otherwise opens the main screen.
     */
    private synchronized void finalizaRequisicao() {
        progressBar.setProgress(progressBar.getProgress()+progressParcela);
        requisicoesPendentes--;
        if(requisicoesPendentes <=0) {
            if (erroBaixandoDados) {
                // Callers may be parsing threads, so the dialog is built on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openDialogErroDados();
                    }
                });
            }
            else {
                startActivityMain(true);
            }
        }
    }
}
