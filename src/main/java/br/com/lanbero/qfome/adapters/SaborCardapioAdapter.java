/*
 * Lists the flavour choices of a single ItemProduto and hands the chosen one to the observation
 * dialog. The list is taken from itemProduto.getProduto().getListSaboresPromocao() when the
 * adapter is built, so getList returns that same list. A tap sets the row's SaborProduto on the
 * shared ItemProduto and then calls AdapterUtil.openDialogObservacao with the CardapioActivity.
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
import br.com.lanbero.qfome.model.produto.ItemProduto;
import br.com.lanbero.qfome.model.produto.SaborProduto;

import java.util.List;

public class SaborCardapioAdapter extends RecyclerView.Adapter<SaborCardapioAdapter.SaborCardapioViewHolder> {

    private Context context;
    private List<SaborProduto> saborProdutos;

    private ItemProduto itemProduto;
    /**
     * Static, so each new adapter overwrites it, and holders from any instance use the activity
     * passed to the most recently built adapter.
     */
    private static CardapioActivity cardapioActivity;

    public static class SaborCardapioViewHolder extends RecyclerView.ViewHolder {

        // Dados
        int _id;

        ItemProduto itemProduto;

        // Item Tamanho
        LinearLayout item;
        TextView tituloItem;
        TextView precoItem;

        SaborProduto saborProduto;

        SaborCardapioViewHolder(View itemView) {
            super(itemView);

            item = itemView.findViewById(R.id.item_tamanho);
            tituloItem = itemView.findViewById(R.id.id__list_view_titulo_item);
            precoItem = itemView.findViewById(R.id.preco_item);

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // This changes the ItemProduto shared by every row, so the last tapped flavour
                    // is the one carried into the dialog.
                    itemProduto.setSaborProduto(saborProduto);

                    AdapterUtil.openDialogObservacao(v.getContext(), itemProduto, cardapioActivity);
                }
            });
        }
    }


    public SaborCardapioAdapter(Context context, ItemProduto itemProduto, CardapioActivity cardapioActivity) {
        this.context = context;
        this.saborProdutos = itemProduto.getProduto().getListSaboresPromocao();
        this.itemProduto = itemProduto;
        SaborCardapioAdapter.cardapioActivity = cardapioActivity;
    }


    @Override
    public SaborCardapioViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_tamanho_list, viewGroup, false);
        return new SaborCardapioViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SaborCardapioViewHolder itemViewHolder, int position) {

        SaborProduto saborProduto = saborProdutos.get(position);
        itemViewHolder.tituloItem.setText(saborProduto.getTitulo());
        // saboresMesmoValor does not depend on the position, so within one adapter either every
        // row shows a price or none does, and a recycled holder never keeps a stale price from
        // another row.
        if (!itemProduto.saboresMesmoValor()) {
            itemViewHolder.precoItem.setText(saborProduto.getPrecoString());
        }

        itemViewHolder.saborProduto = saborProduto;

        itemViewHolder.itemProduto = itemProduto;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    @Override
    public int getItemCount() {
        return saborProdutos.size();
    }

    public List<SaborProduto> getList() {
        return  saborProdutos;
    }
}
