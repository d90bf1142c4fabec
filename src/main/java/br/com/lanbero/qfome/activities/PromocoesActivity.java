/*
 * Shows the products on promotion as one vertical list divided under section headers. onCreate
 * sets up the toolbar and views, then setUpList configures the RecyclerView and calls
 * loadDataList. loadDataList reads the promoted products from DataSource, sorts them by section
 * and price, and wraps a PromocaoAdapter in a SectionRecyclerViewAdapter whose headers start where
 * each non-empty section begins. When there are no promotions, the list is hidden and a message
 * view is shown in its place.
 */
package br.com.lanbero.qfome.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.adapters.PromocaoAdapter;
import br.com.lanbero.qfome.adapters.SectionRecyclerViewAdapter;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.produto.Produto;
import br.com.lanbero.qfome.model.produto.SecaoCardapioEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PromocoesActivity extends BaseActivity {

    private RecyclerView rvPromocoes;
    private PromocaoAdapter promocaoAdapter;
    private TextView tvSemPromocoes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promocoes);
        setUpToolbar(R.string.title_activity_promocoes);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setUpViews();
        setUpList();
    }

    private void setUpList() {
        rvPromocoes.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rvPromocoes.setLayoutManager(llm);
        rvPromocoes.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        loadDataList();
    }

    private void setUpViews() {
        rvPromocoes = findViewById(R.id.listPromocoes);
        tvSemPromocoes = findViewById(R.id.sem_promocoes);
    }

    private void loadDataList() {
        List<Produto> promocoes = DataSource.getInstance(this).getProdutoPromocoes();
        // Sorts by section ID and then by price within a section, so each section's products form
        // one unbroken run that the headers from getSecoesPromocao can point at. For example,
        // (section 2, 5.0), (1, 9.0), (2, 3.0) becomes (1, 9.0), (2, 3.0), (2, 5.0).
        Collections.sort(promocoes, new Comparator<Produto>() {
            @Override
            public int compare(Produto o1, Produto o2) {
                if (o1.getSecaoCardapioID() < o2.getSecaoCardapioID()) return -1;
                if (o1.getSecaoCardapioID() > o2.getSecaoCardapioID()) return 1;
                return o1.getPrecoProduto().compareTo(o2.getPrecoProduto());
            }
        });
        // This must run before setAdapterPromocoes, because getSecoesPromocao wraps this field
        // rather than the list it is given.
        promocaoAdapter = new PromocaoAdapter(this, promocoes);
        setAdapterPromocoes(promocoes);
        if (promocoes.isEmpty()) {
            rvPromocoes.setVisibility(View.GONE);
            tvSemPromocoes.setVisibility(View.VISIBLE);
        } else {
            rvPromocoes.setVisibility(View.VISIBLE);
            tvSemPromocoes.setVisibility(View.GONE);
        }
    }

    private void setAdapterPromocoes(List<Produto> promocoes) {
        // With an empty list no adapter is attached at all; loadDataList hides the RecyclerView in
        // that case.
        if (!promocoes.isEmpty()) {
            SectionRecyclerViewAdapter sectionRecyclerViewAdapter = getSecoesPromocao(promocoes);
            rvPromocoes.setAdapter(sectionRecyclerViewAdapter);
        }
    }

    private SectionRecyclerViewAdapter getSecoesPromocao(List<Produto> promocoes) {
        int inicioSecao = 0;
        List<SectionRecyclerViewAdapter.Section> sections = new ArrayList<>();
        SecaoCardapioEnum[] secoesItens = SecaoCardapioEnum.values();
        // Header start positions add up in the enum's declaration order, so they line up with the
        // sorted list only when that order follows ascending getID(). Products whose section ID
        // matches no constant are counted under no header. Example: sections with IDs 1, 2, 3
        // holding 2, 0 and 3 products give a header at 0 for section 1 and a header at 2 for
        // section 3.
        for (SecaoCardapioEnum secao : secoesItens) {
            int quantidade = getQuantidadeSecao(promocoes, secao.getID());
            int fimSecao = inicioSecao + quantidade;
            // Empty sections get no header and leave the running start position unchanged.
            if (quantidade > 0) {
                sections.add(new SectionRecyclerViewAdapter.Section(inicioSecao, secao.getTitulo()));
                inicioSecao = fimSecao;
            }
        }
        // The array is sized to the list, so toArray fills it instead of allocating a new one.
        SectionRecyclerViewAdapter.Section[] dummy = new SectionRecyclerViewAdapter.Section[sections.size()];
        SectionRecyclerViewAdapter mSectionedAdapter = new SectionRecyclerViewAdapter(this, R.layout.section_promocoes, R.id.section_text, promocaoAdapter);
        mSectionedAdapter.setSections(sections.toArray(dummy));
        return mSectionedAdapter;
    }

    private int getQuantidadeSecao(List<Produto> produtos, int secaoID) {
        int quantidade = 0;
        for (Produto produto : produtos) {
            if (produto.getSecaoCardapioID() == secaoID) {
                quantidade++;
            }
        }
        return quantidade;
    }

}
