/*
 * Shows the user's orders from the local DataSource in a vertical RecyclerView with dividers, or a
 * first-order message when there are none, and puts the main menu in the action bar.
 */
package br.com.lanbero.qfome.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.adapters.PedidoAdapter;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.pedido.Pedido;

import com.github.clans.fab.FloatingActionButton;

import java.util.List;

public class PedidosActivity extends BaseActivity {
    private RecyclerView rvPedidos;
    private PedidoAdapter pedidoAdapter;
    private TextView tvPrimeiroPedido;
    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedidos);
        setUpToolbar(R.string.title_activity_pedidos);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // setUpViews must run first, since loadDataList toggles tvPrimeiroPedido and would find
        // the field still null otherwise.
        setUpViews();
        setUpList();
    }

    private void setUpViews() {
        tvPrimeiroPedido = findViewById(R.id.primeiro_pedido);
    }

    private void setUpList() {
        rvPedidos = findViewById(R.id.listPedidos);
        rvPedidos.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvPedidos.setLayoutManager(layoutManager);
        rvPedidos.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        loadDataList();
    }

    private void loadDataList() {
        // Loaded only in onCreate, so orders stored later appear only after the activity is
        // recreated.
        List<Pedido> pedidos = DataSource.getInstance(this).getPedidos();

        pedidoAdapter = new PedidoAdapter(this, pedidos);
        rvPedidos.setAdapter(pedidoAdapter);

        // With an empty list, the list is hidden and the first-order text shown; otherwise the
        // reverse.
        if (pedidos.isEmpty()) {
            rvPedidos.setVisibility(View.GONE);
            tvPrimeiroPedido.setVisibility(View.VISIBLE);
        } else {
            rvPedidos.setVisibility(View.VISIBLE);
            tvPrimeiroPedido.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
}
