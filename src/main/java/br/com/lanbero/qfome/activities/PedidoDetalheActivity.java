/*
 * Shows one stored order: payment, delivery mode, totals, items and a three-step progress
 * indicator for its status. onCreate loads the order by an id from the intent and finishes if none
 * is found; otherwise it fills the views, may open a rating dialog for a delivered, unrated order
 * and a confirmation dialog for a just-placed one, and registers itself with
 * NotificationCenterController. atualizaPassosPedido rereads the order from DataSource on every
 * onResume and through mostraAcompanhamento, which posts the refresh to the UI thread. A submitted
 * rating is POSTed with Volley and saved locally only after a 201 reply.
 */
package br.com.lanbero.qfome.activities;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.adapters.CestaAdapter;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.Avaliacao;
import br.com.lanbero.qfome.model.Estabelecimento;
import br.com.lanbero.qfome.model.pedido.Pedido;
import br.com.lanbero.qfome.util.NotificationCenterController;
import br.com.lanbero.qfome.util.Util;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

public class PedidoDetalheActivity extends BaseActivity {

    private RecyclerView rvItens;

    private Pedido pedido;
    private Estabelecimento estabelecimento;
    /**
     * Order id taken from the intent, reused to reload the order in atualizaPassosPedido and to
     * build the rating.
     */
    private int idPedido;

    private TextView tvEntrega;
    private TextView tvTotalPedido;
    private TextView tvTrocoDinheiro;
    private TextView tvBandeiraCartao;
    private TextView tvStatusPedido;
    private TextView tvDescricaoStatus;
    private TextView tvEndereco;
    private TextView tvEnderecoCompleto;
    private TextView tvMesa;
    private TextView tvDesconto;

    private ImageView icStep1;
    private ImageView icStep2;
    private ImageView icStep3;
    private LinearLayout lineStep;

    private RelativeLayout btEndereco;
    private RelativeLayout btBuscarEstabelecimento;
    private RelativeLayout btEstaEstabelecimento;
    private RelativeLayout btCartao;
    private RelativeLayout btDinheiro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedido_detalhe);

        getPedido();
        // getPedido calls finish() but onCreate keeps running, so this return stops the setup
        // below, which dereferences pedido.
        if (pedido == null) {
            return;
        }
        setUpTitle();
        setUpViews();
        setInfos();
        setUpList();
        showDialogAvaliacao();
        showDialogPedidoRealizado();

        // Hands this instance to NotificationCenterController; mostraAcompanhamento is the public
        // entry point, and it posts its refresh to the UI thread.
        NotificationCenterController.setPedidoDetalheActivity(this);
    }

    private void showDialogAvaliacao() {
        // Prompts only once the order is delivered and has no stored Avaliacao, so the prompt
        // comes back on each open until a rating is saved.
        if (pedido.getStatusPedido().entregue() && pedido.getAvaliacao() == null) {
            openDialogAvaliacao();
        }
    }

    private void showDialogPedidoRealizado() {
        // Only an intent carrying PEDIDO_REALIZADO true shows the confirmation; the extra defaults
        // to false.
        if (getIntent().getBooleanExtra("PEDIDO_REALIZADO", false)) {
            openDialogPedidoRealizado();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the status on every return to the foreground, picking up changes stored while
        // the screen was hidden.
        atualizaPassosPedido();
    }

    private void setUpTitle() {
        setUpToolbar("Pedido #" + pedido.getId());

        estabelecimento = DataSource
                .getInstance(getApplicationContext())
                .getEstabelecimento(pedido.getIdEstabelecimento());

        // The subtitle is set only when the establishment is stored locally.
        if (estabelecimento != null) {
            setToolbarSubtitle(estabelecimento.getNome());
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_base, menu);
        return true;
    }

    private void openDialogAvaliacao() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_avaliacao, null);

        TextView tvTitulo = view.findViewById(R.id.tvTitulo);
        final EditText edtComentario = view.findViewById(R.id.edtComentario);
        final RatingBar avaliacaoRefeicao = view.findViewById(R.id.avaliacaoRefeicao);
        final RatingBar avaliacaoEntrega = view.findViewById(R.id.avaliacaoEntrega);

        tvTitulo.setText(R.string.titulo_avaliacao);

        alertDialog.setView(view)
                .setPositiveButton(R.string.avaliar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // getRating returns a float and the cast truncates, so 3.5 stars is sent
                        // as 3. The Cancelar button has no listener and only closes the dialog.
                        Avaliacao avaliacao =
                                new Avaliacao(idPedido,
                                        edtComentario.getText().toString(),
                                        (int) avaliacaoRefeicao.getRating(),
                                        (int) avaliacaoEntrega.getRating());

                        sendAvaliacao(avaliacao);
                    }
                }).setNeutralButton(R.string.cancelar, null);

        alertDialog.show();
    }

    private void openDialogPedidoRealizado() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_pedido_realizado, null);

        TextView tvTituloEstabelecimento = view.findViewById(R.id.titulo_estabelecimento);
        TextView tvNumeroPedido = view.findViewById(R.id.numero_pedido);
        TextView tvDataEnvio = view.findViewById(R.id.data_envio);
        TextView tvTelefones = view.findViewById(R.id.telefonesEstabelecimento);

        // Without the establishment stored locally, its name and phones stay empty.
        if (estabelecimento != null) {
            tvTituloEstabelecimento.setText(estabelecimento.getNome());
        }
        tvNumeroPedido.setText("#" + pedido.getId());
        tvDataEnvio.setText(Util.getHoraMinuto(pedido.getData()));
        if (estabelecimento != null) {
            tvTelefones.setText(estabelecimento.getTelefonesString());
        }

        alertDialog.setView(view)
                .setNeutralButton(R.string.voltar_caps, null);

        alertDialog.show();
    }

    private void sendAvaliacao(final Avaliacao avaliacao) {
        RetryPolicy retryPolicy = getRetryPolicy(15);

        // Both listeners are null, so nothing reacts to success or error beyond the parse hook
        // below.
        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.POST, "https://admin.example/api/" + getString(R.string.request_pedido_avaliacao), avaliacao.toJSON(), null, null) {
                    @Override
                    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                        // parseNetworkResponse runs on a Volley worker thread, so the status is
                        // copied to a final local and the database write is posted to the UI
                        // thread.
                        final int mStatusCode = response.statusCode;

                        PedidoDetalheActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 201: avaliacao criada no servidor
                                if (mStatusCode == 201) {
                                    // Any other status stores nothing, so showDialogAvaliacao asks
                                    // again the next time the order is opened.
                                    DataSource.getInstance(getApplicationContext()).saveAvaliacao(avaliacao);
                                }
                            }
                        });
                        // Returning the parent's parse keeps Volley's normal JSON handling of the
                        // reply.
                        return super.parseNetworkResponse(response);
                    }
                };
        request.setRetryPolicy(retryPolicy);

        // A new request queue is created for each submission.
        Volley.newRequestQueue(getApplicationContext())
                .add(request);
    }

    private void getPedido() {

        // Tries PEDIDO_ID first and falls back to ID_PEDIDO_NOTIFICACAO; an id of 0 or less counts
        // as absent. Example: with only ID_PEDIDO_NOTIFICACAO = 42 in the intent, order 42 is
        // loaded.
        idPedido = getIntent().getIntExtra("PEDIDO_ID", 0);

        if (idPedido > 0) {
            pedido = DataSource.getInstance(this).getPedido(idPedido);
        } else {
            idPedido = getIntent().getIntExtra("ID_PEDIDO_NOTIFICACAO", 0);
            if (idPedido > 0) {
                pedido = DataSource.getInstance(this).getPedido(idPedido);
            }
        }

        // With no order found there is nothing to show, so the activity closes.
        if (pedido == null) {
            finish();
        }
    }

    private void setUpViews() {
        tvTrocoDinheiro = findViewById(R.id.troco_dinheiro);
        tvBandeiraCartao = findViewById(R.id.bandeira_cartao);
        tvTotalPedido = findViewById(R.id.total_pedido);
        tvStatusPedido = findViewById(R.id.status_pedido);
        tvDescricaoStatus = findViewById(R.id.descricao_status);
        tvEntrega = findViewById(R.id.entrega_valor);

        icStep1 = findViewById(R.id.icon_step1);
        icStep2 = findViewById(R.id.icon_step2);
        icStep3 = findViewById(R.id.icon_step3);
        lineStep = findViewById(R.id.line_step);

        tvTrocoDinheiro = findViewById(R.id.troco_dinheiro);
        tvBandeiraCartao = findViewById(R.id.bandeira_cartao);
        tvEndereco = findViewById(R.id.endereco);
        tvEnderecoCompleto = findViewById(R.id.endereco_selecionado);
        tvMesa = findViewById(R.id.endereco_estou_selecionado);
        tvDesconto = findViewById(R.id.total_desconto);

        rvItens = findViewById(R.id.listItens);

        btEndereco = findViewById(R.id.button_select_endereco);
        btBuscarEstabelecimento = findViewById(R.id.button_select_endereco_estabelecimento);
        btEstaEstabelecimento = findViewById(R.id.button_select_esta_estabelecimento);
        btDinheiro = findViewById(R.id.button_dinheiro);
        btCartao = findViewById(R.id.button_cartao);
    }

    private void setInfos() {
        // Card orders hide the cash row and show the card's name; cash orders hide the card row
        // and describe the change.
        if (pedido.getFormaPagamento().isCartao()) {
            btDinheiro.setVisibility(View.GONE);
            tvBandeiraCartao.setText(pedido.getFormaPagamento().getNome());
            tvBandeiraCartao.setVisibility(View.VISIBLE);
        } else {
            btCartao.setVisibility(View.GONE);
            // A troco of zero means exact cash: 0.0 shows Não preciso de troco, while any other
            // amount shows Troco para followed by getTrocoString.
            if (pedido.getTroco().doubleValue() == 0.0) {
                tvTrocoDinheiro.setText("Não preciso de troco");
            } else {
                tvTrocoDinheiro.setText("Troco para " + pedido.getTrocoString());
            }
            tvTrocoDinheiro.setVisibility(View.VISIBLE);
        }

        // Each delivery type hides the other two address buttons; only ENTREGA_NORMAL fills the
        // address views, and only ESTA_NO_ESTABELECIMENTO shows the table, read from the delivery
        // address's complemento.
        switch (pedido.getTipoEntrega()) {
            case BUSCAR_ESTABELECIMENTO:
                btEndereco.setVisibility(View.GONE);
                btEstaEstabelecimento.setVisibility(View.GONE);
                break;
            case ENTREGA_NORMAL:
                btBuscarEstabelecimento.setVisibility(View.GONE);
                btEstaEstabelecimento.setVisibility(View.GONE);
                tvEndereco.setText(pedido.getEnderecoEntrega().getApelido());
                tvEnderecoCompleto.setText(pedido.getEnderecoEntrega().getEnderecoCompleto());
                tvEnderecoCompleto.setVisibility(View.VISIBLE);
                break;
            case ESTA_NO_ESTABELECIMENTO:
                btBuscarEstabelecimento.setVisibility(View.GONE);
                btEndereco.setVisibility(View.GONE);
                tvMesa.setVisibility(View.VISIBLE);
                tvMesa.setText(pedido.getEnderecoEntrega().getComplemento());
                break;
        }

        // Without a coupon the discount view keeps its layout text; with one it reads the discount
        // followed by (#coupon name).
        if (pedido.hasCupom()) {
            tvDesconto.setText(pedido.getValorDescontoString() + " (#" + pedido.getCupom().getNomeCupom() + ")");
        }



        tvTotalPedido.setText(pedido.getValorTotalString());
        tvEntrega.setText(pedido.getValorEntregaString());
    }

    /**
     * Public so it can be called from outside the UI thread; the refresh itself runs through
     * runOnUiThread.
     */
    public void mostraAcompanhamento() {
        PedidoDetalheActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                atualizaPassosPedido();
            }
        });
    }

    public void atualizaPassosPedido() {
        // Recarrega o pedido do banco
        pedido = DataSource.getInstance(PedidoDetalheActivity.this).getPedido(idPedido);

        tvStatusPedido.setText(pedido.getStatusPedidoString());
        tvDescricaoStatus.setText(pedido.getDescricaoStatus());

        Drawable stepI = getApplicationContext().getResources().getDrawable(R.drawable.ic_step1);
        Drawable stepII = getApplicationContext().getResources().getDrawable(R.drawable.ic_step2);
        Drawable stepIII = getApplicationContext().getResources().getDrawable(R.drawable.ic_step3);
        Drawable stepEntregue = getApplicationContext().getResources().getDrawable(R.drawable.ic_step_entregue);
        Drawable stepOk = getApplicationContext().getResources().getDrawable(R.drawable.ic_step_ok);
        Drawable stepVazio = getApplicationContext().getResources().getDrawable(R.drawable.ic_step_empty);
        Drawable stepCancelado = getApplicationContext().getResources().getDrawable(R.drawable.ic_step_cancel);

        // A blank description, including one made only of spaces, hides the description line.
        if (pedido.getDescricaoStatus().trim().isEmpty()) {
            tvDescricaoStatus.setVisibility(View.GONE);
        } else {
            tvDescricaoStatus.setVisibility(View.VISIBLE);
        }

        // Each step is shown as done, current or empty: NA_COZINHA, for example, gives step 1
        // done, step 2 current and step 3 empty. ENTREGUE and every status not listed collapse the
        // indicator to the middle icon, showing delivered or cancelled.
        switch (pedido.getStatusPedido()) {
            case AGUARDANDO_CONFIRMACAO:
                icStep1.setImageDrawable(stepI);
                icStep2.setImageDrawable(stepVazio);
                icStep3.setImageDrawable(stepVazio);
                break;
            case NA_COZINHA:
                icStep1.setImageDrawable(stepOk);
                icStep2.setImageDrawable(stepII);
                icStep3.setImageDrawable(stepVazio);
                break;
            case PRONTO_PARA_ENTREGA:
                icStep1.setImageDrawable(stepOk);
                icStep2.setImageDrawable(stepOk);
                icStep3.setImageDrawable(stepIII);
                break;
            case ENTREGUE:
                icStep1.setVisibility(View.GONE);
                icStep2.setImageDrawable(stepEntregue);
                icStep3.setVisibility(View.GONE);
                lineStep.setVisibility(View.GONE);
                break;
            default:
                icStep1.setVisibility(View.GONE);
                icStep2.setImageDrawable(stepCancelado);
                icStep3.setVisibility(View.GONE);
                lineStep.setVisibility(View.GONE);
                break;
        }

        // Cancelled orders also get red status text.
        if (pedido.getStatusPedido().cancelado()) {
            tvStatusPedido.setTextColor(getResources().getColor(R.color.redDark));
        }
    }

    private void setUpList() {
        rvItens.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvItens.setLayoutManager(layoutManager);
        rvItens.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        loadDataList();
    }

    private void loadDataList() {
        // The item list is built once from the order loaded in onCreate; later reloads in
        // atualizaPassosPedido don't rebuild it.
        CestaAdapter cestaAdapter = new CestaAdapter(this, pedido.getItens(), false, null);
        rvItens.setAdapter(cestaAdapter);
    }
}
