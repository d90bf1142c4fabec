/*
 * Lists notifications read from the local DataSource in a vertical RecyclerView with dividers, or
 * shows the empty-state text in its place when there are none.
 */
package br.com.lanbero.qfome.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.adapters.NotificacaoAdapter;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.Notificacao;

import java.util.List;

public class NotificacoesActivity extends BaseActivity {
    private RecyclerView rvNotificacoes;
    private NotificacaoAdapter notificacaoAdapter;
    private TextView semNotificacoes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificacoes);
        setUpToolbar(R.string.title_activity_notificacoes);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setUpList();
    }

    private void setUpList() {
        semNotificacoes = findViewById(R.id.sem_notificacoes);
        rvNotificacoes = findViewById(R.id.list_notificacoes);
        rvNotificacoes.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvNotificacoes.setLayoutManager(layoutManager);
        rvNotificacoes.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        loadDataList();
    }

    private void loadDataList() {
        // The query runs only in onCreate, so notifications stored while the screen is open appear
        // only after it is recreated.
        List<Notificacao> notificacaos = DataSource.getInstance(this).getNotificacoes(true);

        notificacaoAdapter = new NotificacaoAdapter(this, notificacaos);
        rvNotificacoes.setAdapter(notificacaoAdapter);

        // Exactly one of the list and the no-notifications text ends up visible.
        if (notificacaos.isEmpty()) {
            rvNotificacoes.setVisibility(View.GONE);
            semNotificacoes.setVisibility(View.VISIBLE);
        } else {
            rvNotificacoes.setVisibility(View.VISIBLE);
            semNotificacoes.setVisibility(View.GONE);
        }
    }
}
