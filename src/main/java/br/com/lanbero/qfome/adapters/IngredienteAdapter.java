/*
 * Lists optional ingredients (extras), each with its title, price and a quantity the user changes
 * with plus and minus buttons. The quantity is kept on the shared ItemIngrediente objects, and the
 * list is available through getList. The caller can therefore read the chosen quantities from the
 * same list the adapter shows. The plus button disappears at 10 and the minus button disappears at
 * 0.
 */
package br.com.lanbero.qfome.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.model.ItemIngrediente;

import java.util.List;

public class IngredienteAdapter extends RecyclerView.Adapter<IngredienteAdapter.IngredienteViewHolder> {
    private Context context;
    private List<ItemIngrediente> ingredientes;

    public IngredienteAdapter(Context context, List<ItemIngrediente> ingredientes) {
        this.context = context;
        this.ingredientes = ingredientes;
    }

    @Override
    public IngredienteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_adicional_list, parent, false);

        return new IngredienteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(IngredienteViewHolder holder, int position) {
        holder._id = ingredientes.get(position).getIdServer();
        holder.tituloItem.setText(ingredientes.get(position).getIngrediente().getTitulo());
        holder.quantidadeItem.setText(String.valueOf(ingredientes.get(position).getQuantidade()));
        holder.precoItem.setText(ingredientes.get(position).getIngrediente().getPrecoString());
        holder.itemIngrediente = ingredientes.get(position);
        // Button visibility follows the bound quantity. For example, 0 shows only plus, 5 shows
        // both, and 10 shows only minus. This must be set on every bind because holders are
        // reused.
        holder.btAdd.setVisibility(ingredientes.get(position).getQuantidade() < 10 ? View.VISIBLE : View.INVISIBLE);
        holder.btRemove.setVisibility(ingredientes.get(position).getQuantidade() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return ingredientes.size();
    }

    /**
     * Returns the same list the adapter was built with, so quantities changed by the buttons are
     * visible to whoever holds it.
     */
    public List<ItemIngrediente> getList() {
        return ingredientes;
    }

    public static class IngredienteViewHolder extends RecyclerView.ViewHolder {
        int _id;
        LinearLayout item;
        TextView tituloItem, quantidadeItem, precoItem;
        ItemIngrediente itemIngrediente;
        ImageView btAdd, btRemove;

        IngredienteViewHolder(View view) {
            super(view);

            item = view.findViewById(R.id.item_ingrediente);
            tituloItem = view.findViewById(R.id.titulo_item);
            quantidadeItem = view.findViewById(R.id.quantidadeItem);
            precoItem = view.findViewById(R.id.preco_item);
            btAdd = view.findViewById(R.id.button_add);
            btRemove = view.findViewById(R.id.button_remove);

            // Buttons start as for a quantity of 0. Binding then sets them from the bound item's
            // quantity, and the click handlers below keep them in step.
            btRemove.setVisibility(View.INVISIBLE);

            btAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemIngrediente.incrementaQuantidade();
                    // The quantity is incremented first and then clamped. For example, 9 becomes
                    // 10 and the plus button hides; any value above 10 is reset to 10. The text is
                    // updated after the clamp so it never shows more than 10.
                    if (itemIngrediente.getQuantidade() >= 10) {
                        btAdd.setVisibility(View.INVISIBLE);
                        itemIngrediente.setQuantidade(10);
                    } else {
                        btAdd.setVisibility(View.VISIBLE);
                    }
                    quantidadeItem.setText(String.valueOf(itemIngrediente.getQuantidade()));
                    if (itemIngrediente.getQuantidade() > 0) {
                        btRemove.setVisibility(View.VISIBLE);
                    }
                }
            });

            btRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The text is updated right after decrementing. The minus button hides when
                    // the quantity reaches exactly 0.
                    itemIngrediente.decrementaQuantidade();
                    quantidadeItem.setText(String.valueOf(itemIngrediente.getQuantidade()));
                    if (itemIngrediente.getQuantidade() == 0) {
                        btRemove.setVisibility(View.INVISIBLE);
                    }

                    // After any decrement below 10 the plus button comes back. For example, 10
                    // becomes 9 and plus reappears.
                    if (itemIngrediente.getQuantidade() < 10) {
                        btAdd.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

}
