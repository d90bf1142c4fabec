/*
 * Shows the shopping basket as a list with a subtotal and a payment button area. The basket comes
 * from the CestaCompras singleton, fetched again on every reloadCesta so the screen reflects its
 * latest state. onCreateView wires the views, prepares the list and reloads. Removals go through
 * removeItemCesta, which edits the basket and then reloads. Tapping the payment area is gated by a
 * closed establishment, an empty basket and connectivity, in that order. A successful payment
 * result finishes the host activity.
 */
package br.com.lanbero.qfome.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.adapters.CestaAdapter;
import br.com.lanbero.qfome.exception.CestaException;
import br.com.lanbero.qfome.model.CestaCompras;
import br.com.lanbero.qfome.model.produto.ItemProduto;
import br.com.lanbero.qfome.util.Util;

public class CestaComprasFragment extends BaseFragment {

    private TextView subTotal;
    private TextView cestaVazia;
    private RecyclerView rvItens;
    private CestaCompras cestaCompras;
    private CestaAdapter cestaAdapter;
    private RelativeLayout formaPagamentoLayout;
    /**
     * Set from outside through setEstabelecimentoFechado; read only on a tap and when the list is
     * rebuilt.
     */
    private boolean estabelecimentoFechado;

    /**
     * A CestaException leaves cestaCompras at its previous value, which is null on the first call,
     * so reloadCesta checks for null before writing the subtotal.
     */
    private void carregaCesta() {
        try {
            this.cestaCompras = CestaCompras.getInstance(getContext());
        } catch (CestaException e) {
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment Cesta.
     */
    public static CestaComprasFragment newInstance() {
        return new CestaComprasFragment();
    }

    public CestaComprasFragment() {
        // Runs at construction, before the fragment is attached; reloadCesta fetches the basket
        // again once the views exist.
        carregaCesta();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cesta_compras, container, false);
        // Views must be bound and the layout manager installed before reloadCesta, which writes to
        // subTotal and sets the adapter.
        setUpViews(view);
        setUpList();
        reloadCesta();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void setUpViews(View view) {
        subTotal = view.findViewById(R.id.subtotal_cesta);
        cestaVazia = view.findViewById(R.id.cesta_vazia);
        rvItens = view.findViewById(R.id.listItensCesta);

        formaPagamentoLayout = view.findViewById(R.id.formaPagamentoLayout);

        formaPagamentoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in priority order: a closed establishment is reported even when
                // the basket is empty, and connectivity is tested only once there is something to
                // order.
                if (estabelecimentoFechado) {
                    showSnackbarMessage(view, getString(R.string.fechado_pedido));
                } else if (cestaCompras.isEmpty()) {
                    showSnackbarMessage(view, getString(R.string.adicione_itens));
                } else if (!Util.infoConexacao(getContext())) {
                    showSnackbarMessage(view, getString(R.string.sem_internet_pedido));
                } else {
                    startActivityFormaPagamento();
                }
            }
        });
    }

    /**
     * Re-reads the singleton and then refreshes the subtotal, the list, the empty message and the
     * button colour, so any basket change made elsewhere shows up.
     */
    public void reloadCesta() {
        carregaCesta();
        if (cestaCompras != null) {
            subTotal.setText(cestaCompras.getSubtotalString());
        }
        loadDataList();
    }

    /**
     * Set this before reloadCesta so the button gets the grey colour on the next rebuild.
     */
    public void setEstabelecimentoFechado(boolean estabelecimentoFechado) {
        this.estabelecimentoFechado = estabelecimentoFechado;
    }

    /**
     * Edits the basket and then reloads, so the subtotal, the list and the empty state stay
     * consistent with it.
     */
    public void removeItemCesta(ItemProduto item) {
        cestaCompras.removeItem(item, getContext());
        reloadCesta();
    }

    /**
     * Only layout and dividers are set here; the adapter is attached later by loadDataList on each
     * reload.
     */
    private void setUpList() {
        rvItens.setHasFixedSize(true);

        LinearLayoutManager llm;
        llm = new LinearLayoutManager(getContext());

        rvItens.setLayoutManager(llm);
        rvItens.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
    }

    private void loadDataList() {
        // A new adapter holding the current items is built on every reload, instead of updating
        // the old one.
        this.cestaAdapter = new CestaAdapter(getContext(), this.cestaCompras.getItens(), true, this);
        this.rvItens.setAdapter(this.cestaAdapter);

        if (cestaCompras != null && cestaCompras.isEmpty()) {
            cestaVazia.setVisibility(View.VISIBLE);
            formaPagamentoLayout.setBackgroundColor(getResources().getColor(R.color.grayDark));
        } else {
            cestaVazia.setVisibility(View.GONE);
            formaPagamentoLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }

        // Checked last so it overrides the primary colour of a non-empty basket; the button is
        // grey when the basket is empty or the establishment is closed.
        if (estabelecimentoFechado) {
            formaPagamentoLayout.setBackgroundColor(getResources().getColor(R.color.grayDark));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == FORMA_PAGAMENTO) {
            // Only RESULT_OK finishes the host activity; other result codes for this request are
            // ignored, and other request codes go to the superclass.
            if (resultCode == Activity.RESULT_OK) {
                getActivity().finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
