/*
 * Shows ingredients as tappable rows. Each tap turns an ingredient on or off by changing its
 * quantity, and a limit caps how many may be chosen in each subsection. At bind time the adapter
 * hands every view holder the same shared ingredient list and config. The holder's click handler
 * then reads and changes those objects directly, so the selection lives in the ItemIngrediente
 * quantities rather than in the views. A rebind restores the check icon from those quantities, and
 * getList exposes the same list so the caller can read the choices afterwards.
 */
package br.com.lanbero.qfome.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.model.ItemIngrediente;
import br.com.lanbero.qfome.model.secaoCardapio.IngredienteConfig;

import java.util.List;

public class IngredienteBasicoSecoesAdapter extends RecyclerView.Adapter<IngredienteBasicoSecoesAdapter.IngredienteBasicoSecoesViewHolder> {
    private Context context;
    private IngredienteConfig ingredienteConfig;
    private List<ItemIngrediente> ingredientes;

    private static int maximoItens;
    private static int minimoItens;

    public IngredienteBasicoSecoesAdapter(Context context, List<ItemIngrediente> ingredientes, IngredienteConfig ingredienteConfig) {
        this.context = context;
        this.ingredientes = ingredientes;
        this.ingredienteConfig = ingredienteConfig;
        maximoItens = ingredienteConfig.getMaxIngredientes();
        minimoItens = ingredienteConfig.getMinIngredientes();
    }

    @Override
    public IngredienteBasicoSecoesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ingrediente_list, parent, false);
        return new IngredienteBasicoSecoesViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(IngredienteBasicoSecoesViewHolder holder, int position) {
        ItemIngrediente itemIngrediente = ingredientes.get(position);
        // Every holder gets the whole list rather than just its own row, because atingiuMaximo
        // must count selections in rows that are off screen or bound to other holders.
        holder.ingredientes = ingredientes;
        holder.itemIngrediente = itemIngrediente;
        holder.ingredienteConfig = ingredienteConfig;
        holder.tituloItem.setText(itemIngrediente.getIngrediente().getTitulo());
        // The selected flag and the check icon follow the stored quantity, so rows rebound after
        // scrolling still show items chosen earlier. INVISIBLE keeps the icon's space so titles
        // stay aligned.
        holder.selected = itemIngrediente.getQuantidade() > 0;
        holder.checkItem.setVisibility(itemIngrediente.getQuantidade() > 0 ? View.VISIBLE : View.INVISIBLE);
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
     * Returns the same list the rows change, so the caller sees the quantities set by taps.
     */
    public List<ItemIngrediente> getList() {
        return ingredientes;
    }

    public static class IngredienteBasicoSecoesViewHolder extends RecyclerView.ViewHolder {
        LinearLayout item;
        TextView tituloItem;
        ImageView checkItem;
        int _id;
        List<ItemIngrediente> ingredientes;
        ItemIngrediente itemIngrediente;
        IngredienteConfig ingredienteConfig;
        boolean selected;

        IngredienteBasicoSecoesViewHolder(View itemView) {
            super(itemView);

            item = itemView.findViewById(R.id.item_lanche);
            tituloItem = itemView.findViewById(R.id.titulo_item);
            checkItem = itemView.findViewById(R.id.ic_selected);

            // The listener is set once per holder but reads itemIngrediente, selected and the
            // shared list when tapped, so it acts on whichever row was bound last.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deselecting is never limited. Only a new selection is checked against the
                    // subsection limit; when the limit is reached the quantity stays as it is and
                    // a dialog is shown instead.
                    if(selected) {
                        itemIngrediente.decrementaQuantidade();
                        selected = false;
                    } else {
                        if(!atingiuMaximo()) {
                            itemIngrediente.incrementaQuantidade();
                            selected = true;
                        } else {
                            showDialogLimiteItens(v.getContext());
                        }
                    }

                    changeVisibilityCheckItem();
                }
            });

            // At creation selected is still false, so the icon starts hidden until
            // onBindViewHolder sets the real state.
            changeVisibilityCheckItem();
        }

        private void changeVisibilityCheckItem() {
            checkItem.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }

        private void showDialogLimiteItens(Context context) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.limite_atingido);
            builder.setMessage(R.string.limite_atingido_ingrediente);

            builder.setPositiveButton(R.string.ok, null);

            builder.show();
        }

        // True when the selected ingredients of this item's subsection already reach its limit
        private boolean atingiuMaximo() {
            int idSecao = itemIngrediente.getSubsecao();
            int maxSecao = ingredienteConfig.getMaxIngredientesSubsecao(idSecao);
            int rep = 0;

            // Counts the rows in the same subsection whose quantity is positive. With a limit of 2
            // and two such rows already chosen, rep is 2, the method returns true and the tap
            // opens the limit dialog instead of selecting a third.
            for(ItemIngrediente i : ingredientes) {
                if(i.getSubsecao() == idSecao && i.getQuantidade() > 0) {
                    rep++;
                }
            }

            return rep == maxSecao;
        }
    }
}
