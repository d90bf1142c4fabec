/*
 * Lists one product's sizes with their prices and, when a size row is tapped, starts the ordering
 * dialogs for that product in that size. A pizza whose section allows splitting at that size is
 * asked whether to pick more flavours. The flavour list shows the establishment's other pizzas
 * offered in that size, then continues to nextDialog, which chooses between the observation dialog
 * and a single-choice complements dialog. Other products go straight to the flavour or observation
 * dialogs in AdapterUtil. The static activity field is shared by the view holders and static
 * dialog methods, so they use the activity passed to the most recently constructed adapter.
 */
package br.com.lanbero.qfome.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.CardapioActivity;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.ItemIngrediente;
import br.com.lanbero.qfome.model.produto.ItemProduto;
import br.com.lanbero.qfome.model.produto.Produto;
import br.com.lanbero.qfome.model.produto.SecaoCardapioEnum;
import br.com.lanbero.qfome.model.produto.TamanhoProduto;
import br.com.lanbero.qfome.model.secaoCardapio.SecaoCardapio;

import java.util.ArrayList;
import java.util.List;

public class TamanhoCardapioAdapter extends RecyclerView.Adapter<TamanhoCardapioAdapter.TamanhoCardapioViewHolder> {

    private List<TamanhoProduto> tamanhoProdutos;
    private Context context;
    private Produto produto;
    private SecaoCardapio secaoCardapio;
    /**
     * Static because the static view holder and static dialog methods have no adapter instance to
     * read from; every new adapter overwrites it.
     */
    private static CardapioActivity cardapioActivity;

    public TamanhoCardapioAdapter(SecaoCardapio secaoCardapio, Context context, List<TamanhoProduto> tamanhoProdutos, Produto produto, CardapioActivity cardapioActivity) {
        this.context = context;
        this.tamanhoProdutos = tamanhoProdutos;
        this.produto = produto;
        this.secaoCardapio = secaoCardapio;
        this.cardapioActivity = cardapioActivity;
    }

    @Override
    public TamanhoCardapioAdapter.TamanhoCardapioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tamanho_list, parent, false);
        TamanhoCardapioAdapter.TamanhoCardapioViewHolder viewHolder = new TamanhoCardapioAdapter.TamanhoCardapioViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final TamanhoCardapioAdapter.TamanhoCardapioViewHolder holder, int position) {

        // The click listener is set once in the holder's constructor, so product, size and section
        // are copied onto the holder here and read only when a tap happens; a recycled holder acts
        // on whatever was bound to it last.
        TamanhoProduto tamanhoProduto = tamanhoProdutos.get(position);
        holder.tituloItem.setText(tamanhoProduto.getTamanho());
        holder.precoItem.setText(tamanhoProduto.getPrecoString());
        holder.tamanhoProduto = tamanhoProduto;
        holder.produto = produto;
        holder.secaoCardapio = secaoCardapio;

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }


    @Override
    public int getItemCount() {
        return tamanhoProdutos.size();
    }


    /**
     * Returns the backing list itself, so changes made through it show up in this adapter only
     * after it is notified.
     */
    public List<TamanhoProduto> getList() {
        return tamanhoProdutos;
    }

    public static class TamanhoCardapioViewHolder extends RecyclerView.ViewHolder {
        LinearLayout item;
        TextView precoItem;
        TextView tituloItem;
        int _id;
        Produto produto;
        TamanhoProduto tamanhoProduto;
        SecaoCardapio secaoCardapio;


        TamanhoCardapioViewHolder(View itemView) {
            super(itemView);

            item = itemView.findViewById(R.id.item_tamanho);
            tituloItem = itemView.findViewById(R.id.tvTitulo);
            precoItem = itemView.findViewById(R.id.valorItem);

            // Each tap builds a fresh ItemProduto from the holder's current fields, so choices
            // made in an abandoned dialog chain do not carry over to the next tap.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ItemProduto itemProduto = new ItemProduto(produto, tamanhoProduto);
                    if (produto.isPizza()) {
                        // Whether flavours can be split is decided per section by the size's name;
                        // without that, the pizza goes straight to the observation dialog.
                        if (secaoCardapio.habilitadoParaDivisao(tamanhoProduto.getTamanho())) {
                            openDialogDesejaEscolherSabores(view, itemProduto, secaoCardapio);
                        } else {
                            AdapterUtil.openDialogPizzaObservacao(view, itemProduto, cardapioActivity);
                        }
                    } else {
                        if (produto.hasSaboresOpcoes())
                            AdapterUtil.openDialogSabores(view.getContext(), itemProduto, cardapioActivity);
                        else
                            AdapterUtil.openDialogObservacao(view.getContext(), itemProduto, cardapioActivity);

                    }


                }
            });

        }
    }

    /**
     * Yes opens the flavour list; no skips it and continues with the item's own product; back has
     * no listener, so the dialog just closes and the item is dropped.
     */
    private static void openDialogDesejaEscolherSabores(View view, final ItemProduto itemProduto,
                                                        final SecaoCardapio secaoCardapio) {
        Context context = view.getContext();

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(context.getString(R.string.escolher_sabores_msg));

        dialog.setPositiveButton(context.getString(R.string.sim), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int id) {
                openDialogSaboresPizza(view, itemProduto, secaoCardapio);
            }
        }).setNegativeButton(context.getString(R.string.nao), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int id) {

                nextDialog(view, itemProduto, secaoCardapio, itemProduto.getProduto());
            }
        }).setNeutralButton((context.getString(R.string.voltar)), null);

        dialog.show();
    }


    /**
     * Builds the flavour-choice dialog: the header shows the pizza's title with its size and
     * price, and the list is bound to the same ItemProduto so selections made in SaborPizzaAdapter
     * are carried into nextDialog.
     */
    private static void openDialogSaboresPizza(View view,
                                               final ItemProduto itemProduto, final SecaoCardapio secaoCardapio) {
        final Produto produto = itemProduto.getProduto();
        final DataSource dataSource = DataSource.getInstance(view.getContext());
        final AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
        final LayoutInflater inflater = LayoutInflater.from(view.getContext());
        final View dialogView = inflater.inflate(R.layout.pizza_sabores, null);

        TextView tituloPizza = dialogView.findViewById(R.id.tvTitulo);
        TextView tvValorItem = dialogView.findViewById(R.id.valorItem);
        tituloPizza.setText(itemProduto.getProduto().getTitulo());
        tvValorItem.setText(itemProduto.getTamanhoePrecoString());

        RecyclerView listView = dialogView.findViewById(R.id.listSaboresPizza);
        listView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(view.getContext());
        listView.setLayoutManager(linearLayoutManager);
        listView.addItemDecoration(new DividerItemDecoration(view.getContext(),
                DividerItemDecoration.VERTICAL));

        // Candidates are every product in the pizza section of the same establishment, minus the
        // pizza already chosen (removal relies on Produto's equality), then narrowed to those sold
        // in the selected size.
        List<Produto> listSabores = dataSource.getCardapio(SecaoCardapioEnum.PIZZAS.getID(),
                produto.getIdEstabelecimento());
        listSabores.remove(produto);

        listSabores = removeProdutosSaboresIndisponiveis(listSabores, itemProduto);


        dialog.setView(dialogView).setNeutralButton(R.string.voltar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Going back replaces the item's size with an empty TamanhoProduto before closing,
                // so the abandoned item no longer holds the tapped size.
                itemProduto.setTamanhoProduto(new TamanhoProduto());
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.proximo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int id) {
                nextDialog(view, itemProduto, secaoCardapio, produto);
            }
        });

        SaborPizzaAdapter saborPizzaAdapter = new SaborPizzaAdapter(secaoCardapio,
                view.getContext(), listSabores, itemProduto, cardapioActivity);
        listView.setAdapter(saborPizzaAdapter);

        // The shown dialog is registered with the activity, so the activity can reach it through
        // its list of open dialogs.
        AlertDialog dialogAux = dialog.show();
        cardapioActivity.getDialogsOpen().add(dialogAux);
    }

    // Keeps only the flavours that are offered in the selected size
    private static List<Produto> removeProdutosSaboresIndisponiveis(List<Produto> produtos,
                                                                    ItemProduto itemProduto) {

        // With no size set, the input list itself is returned unfiltered; otherwise a new list is
        // built. Example: with size "Grande" selected, a flavour whose size options have the keys
        // "Media" and "Grande" is kept, and one with only "Media" is dropped.
        TamanhoProduto tamanhoProduto = itemProduto.getTamanhoProduto();
        List<Produto> produtoList = new ArrayList<>();
        if (tamanhoProduto == null)
            return produtos;

        for (Produto produto : produtos) {
            if (produto.getTamanhoOpcoes().containsKey(tamanhoProduto.getTamanho()))
                produtoList.add(produto);
        }

        return produtoList;
    }

    /**
     * Chooses the dialog after size and flavours. If the product's section has no ingredients for
     * this establishment, it opens the observation dialog. If the section limits ingredients to
     * exclusive subsections, single-choice complements open only when the ingredient type is 2 and
     * the product's subsection is one of them. Otherwise type 2 opens single-choice complements.
     * Any other combination opens no further dialog.
     */
    private static void nextDialog(View view, final ItemProduto itemProduto,
                                   final SecaoCardapio secaoCardapio, final Produto produto) {
        DataSource dataSource = DataSource.getInstance(view.getContext());
        // Ingredients are looked up from the passed product's section and establishment, which is
        // the originally tapped pizza in both callers, not any extra flavour.
        List<ItemIngrediente> ingredientesPorSecao =
                dataSource.getItemIngredientePorSecao(produto.getSecaoCardapio().getID(),
                        produto.getIdEstabelecimento());

        if (ingredientesPorSecao.isEmpty()) {
            AdapterUtil.openDialogPizzaObservacao(view, itemProduto, cardapioActivity);
        } else if (secaoCardapio.ingredienteSubsecaoExclusiva()) {
            if (secaoCardapio.getTipoIngrediente() == 2 &&
                    secaoCardapio.containsSubsecaoExclusiva(produto.getSubSecaoCardapio()))
                AdapterUtil.openDialogComplementosEscolhaUnica(view.getContext(), itemProduto, ingredientesPorSecao,
                        cardapioActivity, secaoCardapio);

        } else if (secaoCardapio.getTipoIngrediente() == 2)
            AdapterUtil.openDialogComplementosEscolhaUnica(view.getContext(), itemProduto, ingredientesPorSecao,
                    cardapioActivity, secaoCardapio);
    }

}
