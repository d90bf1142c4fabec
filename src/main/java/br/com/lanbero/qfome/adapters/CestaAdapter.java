/*
 * Lists the items in the shopping basket with title, quantity price, an optional note and optional
 * flavours. A constructor flag chooses between the full basket row and the compact review row.
 * Tapping or long-pressing a row opens a one-option dialog. Choosing that option hands the item to
 * CestaComprasFragment.removeItemCesta, so the fragment does the actual removal and list refresh.
 * Rows react only when a fragment was given.
 */
package br.com.lanbero.qfome.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.fragments.CestaComprasFragment;
import br.com.lanbero.qfome.model.produto.ItemProduto;

import java.util.List;

public class CestaAdapter extends RecyclerView.Adapter<CestaAdapter.CestaViewHolder> {
    private Context context;
    private List<ItemProduto> itensCesta;
    /**
     * true selects item_cesta_list and false selects item_cesta_revisao_list. Both layouts must
     * contain every view ID the holder looks up.
     */
    private boolean listLarge;
    private CestaComprasFragment cestaComprasFragment;

    public CestaAdapter(Context context, List<ItemProduto> itensCesta, boolean isLarge, CestaComprasFragment cestaComprasFragment) {
        this.context = context;
        this.itensCesta = itensCesta;
        this.listLarge = isLarge;
        this.cestaComprasFragment = cestaComprasFragment;
    }

    /**
     * Static so the holder can call it. The item and fragment come in as parameters, captured by
     * the click listener, because no outer adapter instance is reachable.
     */
    private static void showDialogOptions(Context context, final ItemProduto itemProduto, final CestaComprasFragment cestaComprasFragment) {

        final String[] items = {"Excluir item"};

        AlertDialog.Builder build = new AlertDialog.Builder(context);

        build.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int pos) {
                // Position 0 is the only entry, "Excluir item". Any pick still dismisses the
                // dialog.
                if (pos == 0) {
                    removeItemCesta(itemProduto, cestaComprasFragment);
                }
                dialog.dismiss();
            }
        });

        build.show();
    }

    private static void removeItemCesta(ItemProduto itemProduto, CestaComprasFragment fragment) {
        fragment.removeItemCesta(itemProduto);
    }

    @Override
    public CestaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        if (listLarge) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cesta_list, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cesta_revisao_list, parent, false);
        }
        return new CestaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CestaViewHolder holder, int position) {

        ItemProduto itemProduto = itensCesta.get(position);

        holder._id = itemProduto.getId();
        holder.tituloItem.setText(itemProduto.getTituloPrincipal());

        holder.precoItem.setText(itemProduto.getPrecoQuantidade());
        holder.itemProduto = itemProduto;

        // The note is trimmed before the empty check, so a description of only spaces hides the
        // note view instead of showing a blank line.
        if (itemProduto.getDescricao().trim().isEmpty()) {
            holder.observacaoItem.setVisibility(View.GONE);
        } else {
            holder.observacaoItem.setText(itemProduto.getDescricao());
            holder.observacaoItem.setVisibility(View.VISIBLE);
        }

        // The flavours text is not trimmed, so a string of only spaces still counts as present and
        // is shown.
        if (itemProduto.getSabores().isEmpty()) {
            holder.saborItem.setVisibility(View.GONE);
        } else {
            holder.saborItem.setText(itemProduto.getSabores());
            holder.saborItem.setVisibility(View.VISIBLE);
        }

        // The type icon is hidden in both layouts, but with INVISIBLE rather than GONE, so it
        // still takes up its space.
        holder.iconTypeItem.setVisibility(View.INVISIBLE);

        // Copying the fragment into the holder at bind time is what turns the click handlers on.
        // With a null fragment the rows ignore taps.
        holder.cestaComprasFragment = cestaComprasFragment;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return itensCesta.size();
    }

    public static class CestaViewHolder extends RecyclerView.ViewHolder {
        LinearLayout item;
        TextView tituloItem, saborItem, observacaoItem, precoItem;
        ImageView iconTypeItem;
        CestaComprasFragment cestaComprasFragment;
        int _id;
        ItemProduto itemProduto;

        CestaViewHolder(View view) {
            super(view);
            item = view.findViewById(R.id.item_lanche);
            tituloItem = view.findViewById(R.id.titulo_item);
            saborItem = view.findViewById(R.id.sabor_item);
            observacaoItem = view.findViewById(R.id.observacao_item);
            precoItem = view.findViewById(R.id.preco_item);
            iconTypeItem = view.findViewById(R.id.iconType);

            // Tap and long press do the same thing. The long-press handler returns true so the
            // system treats the press as handled.
            item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (cestaComprasFragment != null) {
                        showDialogOptions(view.getContext(), itemProduto, cestaComprasFragment);
                    }
                }
            });
            item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (cestaComprasFragment != null) {
                        showDialogOptions(view.getContext(), itemProduto, cestaComprasFragment);
                    }
                    return true;
                }
            });
        }
    }
}
