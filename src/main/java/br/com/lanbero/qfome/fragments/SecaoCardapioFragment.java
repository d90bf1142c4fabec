/*
 * Shows one tab of an establishment's menu: the products of one section read from the local
 * DataSource, optionally grouped under subsection headers. newInstance injects the context,
 * establishment, closed flag, section and listener; the section is looked up from the
 * establishment, so the establishment must be set first. Creating the view loads the list. Tapping
 * a product either opens the closed-establishment dialog or passes the product and section to the
 * ProdutoListener. A NullPointerException while loading finishes the host activity.
 */
package br.com.lanbero.qfome.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.adapters.AdapterUtil;
import br.com.lanbero.qfome.adapters.SectionRecyclerViewAdapter;
import br.com.lanbero.qfome.adapters.cardapio.CardapioItemAdapter;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.interfaces.ProdutoListener;
import br.com.lanbero.qfome.model.Estabelecimento;
import br.com.lanbero.qfome.model.produto.Produto;
import br.com.lanbero.qfome.model.produto.SecaoCardapioEnum;
import br.com.lanbero.qfome.model.secaoCardapio.SecaoCardapio;
import br.com.lanbero.qfome.model.secaoCardapio.SubSecaoCardapio;
import br.com.lanbero.qfome.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Classe que representa uma aba do cardápio.
 */
public class SecaoCardapioFragment extends BaseFragment {

    private RecyclerView rvCardapio;
    private SecaoCardapio secaoCardapio;
    private SecaoCardapioEnum secaoCardapioEnum;
    /**
     * Taken from the section; when empty the list is shown without headers.
     */
    private List<SubSecaoCardapio> subSecoesCardapio;

    private Estabelecimento estabelecimento;
    private boolean estabelecimentoFechado;

    private ProdutoListener listener;
    /**
     * Context given to newInstance, used for the adapters and the dialog rather than getContext().
     */
    private Context context;
    private LinearLayoutManager llm;

    private int lastScrollDirection;

    /*
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SecaoCardapioFragment.
     */
    public static SecaoCardapioFragment newInstance(int sectionNumber, Context context, Estabelecimento estabelecimento, boolean estabelecimentoFechado, ProdutoListener listener) {
        SecaoCardapioFragment fragment = new SecaoCardapioFragment();
        fragment.setContext(context);
        fragment.setEstabelecimento(estabelecimento);
        fragment.setEstabelecimentoFechado(estabelecimentoFechado);
        // Must come after setEstabelecimento, because setSecaoCardapio reads the section by
        // position from the establishment.
        fragment.setSecaoCardapio(sectionNumber);

        fragment.listener = listener;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cardapio_list, container, false);

        setUpViews(view);
        setUpList(view);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void setUpViews(View view) {
    }

    private void setContext(Context context) {
        this.context = context;
    }

    private void setUpList(View view) {
        rvCardapio = view.findViewById(R.id.listCardapioItens);
        rvCardapio.setHasFixedSize(true);

        llm = new LinearLayoutManager(getContext());
        rvCardapio.setLayoutManager(llm);
        loadDataList();
    }

    /**
     * Counts the products whose subsection number equals subsecao; an empty list gives 0.
     */
    private int getTamanhoSubsecao(List<Produto> itens, int subsecao) {
        int count = 0;
        for (Produto produto : itens) {
            if (produto.getSubSecaoCardapio() == subsecao) {
                count++;
            }
        }

        return count;
    }

    private void loadDataList() {
        loadDataProdutos();
    }

    private void loadDataProdutos() {
        // The offset is computed once per load and captured by the click listener, so every tap
        // checks opening hours with the same value.
        final long diff = Util.getDiffTimeWithFuso(getContext());

        try {

            DataSource dataSource = DataSource.getInstance(getContext());
            // Products are queried by the section's code and the establishment id; a null
            // establishment or section throws here and reaches the catch below.
            final List<Produto> cardapio = dataSource.getCardapio(secaoCardapio.getSecao(), estabelecimento.getIdEstabelecimento());
            setAdapterCardapio(new CardapioItemAdapter(context, cardapio, new CardapioItemAdapter.OnItemClickListener() {
                @Override
                public void onItemClicked(Produto produto) {
                    // Opening is checked at tap time rather than when the list is built, so a list
                    // that stays on screen still respects closing time.
                    if (!estabelecimento.isAberto(diff)) {
                        AdapterUtil.openDialogEstabelecimentoFechado(SecaoCardapioFragment.this.context);
                    } else {
                        listener.onSelected(produto, secaoCardapio);
                    }
                }
            }), cardapio);

        } catch (NullPointerException e) {
            // Finishing the activity is the response to missing data during loading, instead of
            // showing a partial list.
            requireActivity().finish();
        }
    }

    private void setAdapterCardapio(RecyclerView.Adapter adapter, List<Produto> itens) {
        // Without subsections the product adapter is used as is; otherwise it is wrapped so that
        // headers are inserted between items.
        if (subSecoesCardapio.isEmpty()) {
            rvCardapio.setAdapter(adapter);
        } else {
            SectionRecyclerViewAdapter sectionedAdapter = getSubsecoesCardapio(itens, adapter);
            rvCardapio.setAdapter(sectionedAdapter);
        }
    }

    private SectionRecyclerViewAdapter getSubsecoesCardapio(List<Produto> itens, RecyclerView.Adapter adapter) {
        List<SectionRecyclerViewAdapter.Section> sections = new ArrayList<>();
        int posicao = 0;

        // Header positions are cumulative counts, so the product list must be grouped in
        // subsection order. For subsections numbered 1 and 2, with three products numbered 1: the
        // first header goes at the count of products numbered 0, which is 0. The second goes at 0
        // plus the count numbered 1, which is 3, right after those three items.
        for (SubSecaoCardapio subsecao : subSecoesCardapio) {
            posicao = posicao + getTamanhoSubsecao(itens, subsecao.getSubsecao() - 1);
            sections.add(new SectionRecyclerViewAdapter.Section(posicao, subsecao.getTitulo()));
        }

        // Used only to give toArray the element type; sizing it to the list lets toArray fill it
        // directly.
        SectionRecyclerViewAdapter.Section[] dummy = new SectionRecyclerViewAdapter.Section[sections.size()];
        SectionRecyclerViewAdapter sectionedAdapter = new SectionRecyclerViewAdapter(context, R.layout.section_cardapio, R.id.section_text, adapter);
        sectionedAdapter.setSections(sections.toArray(dummy));
        return sectionedAdapter;
    }

    /**
     * Resolves the section at this tab position, its enum and its subsections; requires
     * estabelecimento to be set already.
     */
    private void setSecaoCardapio(int position) {

        secaoCardapio = estabelecimento.getSecao(position);
        secaoCardapioEnum = SecaoCardapioEnum.getSecaoCardapio(secaoCardapio.getSecao());
        subSecoesCardapio = secaoCardapio.getSubsecoes();

    }

    public void setEstabelecimento(Estabelecimento estabelecimento) {
        this.estabelecimento = estabelecimento;
    }

    public void setEstabelecimentoFechado(boolean estabelecimentoFechado) {
        this.estabelecimentoFechado = estabelecimentoFechado;
    }


}
