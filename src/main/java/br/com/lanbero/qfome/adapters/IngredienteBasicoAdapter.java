/*
 * Shows the basic ingredients as a checklist where each row is either selected (quantity above 0)
 * or not. Tapping a row increments or decrements its ItemIngrediente quantity and toggles a check
 * icon. Before selecting, the holder counts the selected items in the shared list and refuses with
 * a limit dialog when the count has reached the configured maximum. The limits come from
 * IngredienteConfig in the constructor.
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

public class IngredienteBasicoAdapter extends RecyclerView.Adapter<IngredienteBasicoAdapter.IngredienteBasicoViewHolder> {
    private Context context;
    private List<ItemIngrediente> ingredientes;
    /**
     * Both limits are static, so every instance and every holder read the values from the most
     * recently constructed adapter.
     */
    private static int minimoItens;
    private static int maximoItens;

    public IngredienteBasicoAdapter(Context context, List<ItemIngrediente> ingredientes, IngredienteConfig config) {
        this.context = context;
        this.ingredientes = ingredientes;
        maximoItens = config.getMaxIngredientes();
        minimoItens = config.getMinIngredientes();
    }

    @Override
    public IngredienteBasicoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ingrediente_list, parent, false);
        return new IngredienteBasicoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(IngredienteBasicoViewHolder holder, int position) {
        ItemIngrediente itemIngrediente = ingredientes.get(position);

        holder.ingredientes = ingredientes;
        holder.itemIngrediente = itemIngrediente;
        holder.tituloItem.setText(itemIngrediente.getIngrediente().getTitulo());
        // Selection state is rebuilt from the item's quantity on each bind, so a reused holder
        // never keeps the previous row's check.
        holder.selected = itemIngrediente.getQuantidade() > 0;
        holder.checkItem.setVisibility(holder.selected ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return ingredientes.size();
    }

    public List<ItemIngrediente> getList() {
        return ingredientes;
    }

    public static class IngredienteBasicoViewHolder extends RecyclerView.ViewHolder {
        LinearLayout item;
        TextView tituloItem;
        ImageView checkItem;
        ItemIngrediente itemIngrediente;
        int _id;
        boolean selected;
        List<ItemIngrediente> ingredientes;

        IngredienteBasicoViewHolder(View view) {
            super(view);

            item = view.findViewById(R.id.item_endereco);
            tituloItem = view.findViewById(R.id.titulo_item);
            checkItem = view.findViewById(R.id.ic_selected);

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Deselecting always works. Selecting is checked against the limit first; when
                    // blocked, selected stays false and the check stays hidden.
                    if (selected) {
                        itemIngrediente.decrementaQuantidade();
                        selected = false;
                    } else {
                        if (!atingiuMaximo(ingredientes)) {
                            itemIngrediente.incrementaQuantidade();
                            selected = true;
                        } else {
                            showDialogLimiteItens(view.getContext());
                        }
                    }

                    checkItem.setVisibility(((selected) ? View.VISIBLE : View.INVISIBLE));
                }
            });
        }

        private void showDialogLimiteItens(Context context) {
            String mensagem = context.getString(R.string.limite_atingido_msg);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(R.string.limite_atingido);

            // The limit message is a format string that receives the maximum number of items.
            alertDialog.setMessage(String.format(mensagem, maximoItens));

            alertDialog.setPositiveButton(R.string.ok, null);
            alertDialog.show();
        }

        /**
         * Counts every item in the list with quantity above 0, not just this row's item, and
         * returns true only when the count equals maximoItens. For example, with a maximum of 3
         * and three items already selected, a fourth tap is blocked.
         */
        private boolean atingiuMaximo(List<ItemIngrediente> itensEscolhidos) {
            int qtdadeSelecionada = 0;
            boolean atingiuMaximo = false;

            for (ItemIngrediente item : itensEscolhidos) {
                if (item.getQuantidade() > 0)
                    qtdadeSelecionada++;
            }

            if (qtdadeSelecionada == maximoItens)
                atingiuMaximo = true;

            return atingiuMaximo;
        }


    }

}
