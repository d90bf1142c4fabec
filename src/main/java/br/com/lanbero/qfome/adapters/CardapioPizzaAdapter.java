/*
 * Binds a list of menu products to rows that show the title, description and price. A
 * struck-through old price appears only for promoted items whose price has changed. Each holder
 * keeps its product, menu section and closed-state flag from binding. A static helper can open a
 * size-selection dialog that lists a product's promotion sizes through TamanhoCardapioAdapter.
 * That dialog reaches the menu activity through a static field that every instance shares.
 */
package br.com.lanbero.qfome.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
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
import br.com.lanbero.qfome.model.produto.Produto;
import br.com.lanbero.qfome.model.secaoCardapio.SecaoCardapio;

import java.util.List;

public class CardapioPizzaAdapter extends RecyclerView.Adapter<CardapioPizzaAdapter.CardapioViewHolder> {
    private Context context;
    private List<Produto> produtoList;
    /**
     * Static, so every instance and the static dialog helper share one activity, and that activity
     * is the one passed to the most recently constructed adapter.
     */
    private static CardapioActivity cardapioActivity;
    private boolean estabelecimentoFechado;
    private SecaoCardapio secaoCardapio;

    public CardapioPizzaAdapter(boolean estabelecimentoFechado, SecaoCardapio secaoCardapio, Context context, List<Produto> produtoList, CardapioActivity activity) {
        this.secaoCardapio = secaoCardapio;
        this.context = context;
        this.produtoList = produtoList;
        this.estabelecimentoFechado = estabelecimentoFechado;
        cardapioActivity = activity;
    }

    /**
     * Builds the dialog from dialog_opcoes with a titled, divided, vertical list of sizes and a
     * neutral back button that only dismisses it. Because the method is static, it takes the
     * section as a parameter and uses the shared activity field.
     */
    private static void openDialogTamanho(View view, final Produto produto, SecaoCardapio secaoCardapio) {

        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        View dialogView = inflater.inflate(R.layout.dialog_opcoes, null);

        TextView tvTitulo = dialogView.findViewById(R.id.tvTitulo);
        tvTitulo.setText(R.string.selecione_tamanho);

        //Itens da lista
        RecyclerView recyclerView = dialogView.findViewById(R.id.listOpcoes);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));

        // The size adapter gets the product's promotion size list plus the section, product and
        // activity, so it has what it needs to act when a size is picked.
        TamanhoCardapioAdapter adapter = new TamanhoCardapioAdapter(secaoCardapio, view.getContext(), produto.getListTamanhosPromocao(), produto, cardapioActivity);
        recyclerView.setAdapter(adapter);

        builder.setView(dialogView)
                .setNeutralButton(R.string.voltar, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        // show() both displays the dialog and returns it. It is added to the activity's
        // open-dialog list so the activity can track it.
        cardapioActivity.getDialogsOpen().add(builder.show());
    }

    @Override
    public CardapioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cardapio_pizza_list, parent, false);

        return new CardapioViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CardapioViewHolder holder, int position) {

        Produto produto = produtoList.get(position);

        holder._id = produto.get_id();
        holder.tituloItem.setText(produto.getTitulo());
        holder.descricaoItem.setText(produto.getDescricao());
        String precoProduto = produto.getPrecoProduto();
        holder.precoItem.setText(precoProduto);
        holder.produto = produto;
        holder.secaoCardapio = secaoCardapio;
        holder.estabelecimentoFechado = estabelecimentoFechado;


        // "A partir" (from) is shown for products with flavour, size or option choices, where the
        // listed price is a starting price.
        if(produto.hasSaboresTamanhosOpcoes()){
            holder.aPartir.setVisibility(View.VISIBLE);
        }else{
            holder.aPartir.setVisibility(View.GONE);
        }

        // Both conditions must hold. For example, a promoted product priced "R$ 20,00" with old
        // price "R$ 25,00" shows the old price. If both strings are "R$ 20,00", the old price
        // stays hidden even though the product is promoted.
        if ((produto.hasPromocao()) && (!produto.getPrecoProduto().equalsIgnoreCase(produto.getPrecoAntigo()))) {
            holder.precoAntigoItem.setText(produto.getPrecoAntigo());
            holder.precoAntigoItem.setVisibility(View.VISIBLE);
            // setPaintFlags replaces all the paint flags, so anti-aliasing is passed in along with
            // the strike-through.
            holder.precoAntigoItem.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        } else {
            holder.precoAntigoItem.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return produtoList.size();
    }

    /**
     * Besides its views, the holder keeps the bound product, its menu section and the closed flag,
     * so later click handling can use them without going back to the adapter.
     */
    public static class CardapioViewHolder extends RecyclerView.ViewHolder {
        int _id;
        LinearLayout item;
        TextView tituloItem, descricaoItem, precoItem, precoAntigoItem, aPartir;
        Produto produto;
        boolean estabelecimentoFechado;
        SecaoCardapio secaoCardapio;

        CardapioViewHolder(View view) {
            super(view);
            item = view.findViewById(R.id.item_lanche);
            tituloItem = view.findViewById(R.id.titulo_item);
            descricaoItem = view.findViewById(R.id.descricao_item);
            precoItem = view.findViewById(R.id.preco_item);
            precoAntigoItem = view.findViewById(R.id.preco_antigo_item);
            aPartir = view.findViewById(R.id.a_partir);

            item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                }
            });

            String[] opcoes = new String[1];
            opcoes[0] = "Editar";
        }
    }
}
