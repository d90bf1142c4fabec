/*
 * Lists ingredients where a tap picks exactly one of them for a product and goes straight on to a
 * notes dialog. Binding copies the row's ingredient, the product and the section into the holder.
 * The click then replaces the product's extra ingredients with a new one-element list holding the
 * tapped ingredient, so an earlier pick is dropped rather than added to. Which dialog opens
 * depends on whether the product is a pizza, and both dialogs receive the activity kept in a
 * static field.
 */
package br.com.lanbero.qfome.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.CardapioActivity;
import br.com.lanbero.qfome.model.ItemIngrediente;
import br.com.lanbero.qfome.model.produto.ItemProduto;
import br.com.lanbero.qfome.model.secaoCardapio.SecaoCardapio;

import java.util.ArrayList;
import java.util.List;

public class IngredienteEscolhaUnicaAdapter extends RecyclerView.Adapter<IngredienteEscolhaUnicaAdapter.IngredienteEscolhaUnicaViewHolder> {
    private Context context;
    private List<ItemIngrediente> ingredienteAdicionais;
    private ItemProduto itemProduto;
    private SecaoCardapio secaoCardapio;
    /**
     * Static, so every instance and every holder share it. Each construction overwrites it, and
     * the static nested holders reach it only through this field.
     */
    private static CardapioActivity cardapioActivity;

    public IngredienteEscolhaUnicaAdapter(SecaoCardapio secaoCardapio, Context context, List<ItemIngrediente> ingredienteAdicionais, ItemProduto itemProduto, CardapioActivity cardapioActivity) {
        this.context = context;
        this.ingredienteAdicionais = ingredienteAdicionais;
        this.itemProduto = itemProduto;
        this.secaoCardapio = secaoCardapio;
        IngredienteEscolhaUnicaAdapter.cardapioActivity = cardapioActivity;
    }

    @Override
    public IngredienteEscolhaUnicaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tamanho_list, parent, false);
        return new IngredienteEscolhaUnicaViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(IngredienteEscolhaUnicaViewHolder holder, int position) {
        ItemIngrediente itemIngrediente = ingredienteAdicionais.get(position);
        holder.tituloItem.setText(itemIngrediente.getIngrediente().getTitulo());
        // Each row shows its own price text next to the title.
        holder.precoItem.setText(itemIngrediente.getIngrediente().getPrecoString());
        // The click handler reads these fields, so they are set on every bind to make a recycled
        // row act on its current ingredient.
        holder.itemIngrediente = itemIngrediente;
        holder.itemProduto = itemProduto;
        holder.secaoCardapio = secaoCardapio;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return ingredienteAdicionais.size();
    }

    public List<ItemIngrediente> getList() {
        return ingredienteAdicionais;
    }

    public static class IngredienteEscolhaUnicaViewHolder extends RecyclerView.ViewHolder {
        LinearLayout item;
        TextView tituloItem;
        TextView precoItem;
        int _id;
        ItemIngrediente itemIngrediente;
        ItemProduto itemProduto;
        SecaoCardapio secaoCardapio;

        IngredienteEscolhaUnicaViewHolder(View itemView) {
            super(itemView);

            item = itemView.findViewById(R.id.item_tamanho);
            tituloItem = itemView.findViewById(R.id.titulo_item);
            precoItem = itemView.findViewById(R.id.preco_item);

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh list on each tap means the product holds only the last chosen
                    // ingredient.
                    List<ItemIngrediente> listaIngredientes = new ArrayList<>();

                    // Quantity is set to one before the item is stored, so the product receives it
                    // already counted, however often the row was tapped.
                    itemIngrediente.setQuantidade(1);
                    listaIngredientes.add(itemIngrediente);

                    itemProduto.setIngredientesAdicionais(listaIngredientes);

                    // Pizzas go to the pizza notes dialog, which is given the tapped view. Other
                    // products get the plain notes dialog, which is given only the view's context.
                    if(itemProduto.getProduto().isPizza()) {
                        AdapterUtil.openDialogPizzaObservacao(v, itemProduto, cardapioActivity);
                    } else {
                        AdapterUtil.openDialogObservacao(v.getContext(), itemProduto, cardapioActivity);
                    }
                }
            });
        }
    }
}
