/*
 * Lists orders and opens the detail screen of the one tapped. Binding fills in the title, the time
 * text, the status, the total and the establishment's name, and keeps the order id in the holder.
 * The name is looked up through DataSource by the order's establishment id. The click handler
 * reads the stored id, so it opens the order bound last to that row.
 */
package br.com.lanbero.qfome.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.PedidoDetalheActivity;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.pedido.Pedido;
import br.com.lanbero.qfome.util.Util;

import java.util.List;

public class PedidoAdapter extends RecyclerView.Adapter<PedidoAdapter.PedidoViewHolder> {
    private Context context;
    private List<Pedido> pedidosList;

    public PedidoAdapter(Context context, List<Pedido> pedidosList) {
        this.context = context;
        this.pedidosList = pedidosList;
    }

    @Override
    public PedidoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pedido_list, parent, false);
        return new PedidoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PedidoViewHolder holder, int position) {
        Pedido pedido = pedidosList.get(position);
        // Kept in the holder because the static holder's click listener has no access to the list
        // or to the position.
        holder._id = pedido.getId();
        holder.tituloItem.setText(pedido.getTituloLanches());
        holder.datetimeItem.setText(Util.getDataDiferenca(pedido.getData()));
        holder.statusItem.setText(pedido.getStatusPedidoString());
        holder.precoItem.setText(pedido.getValorTotalString());

        // Starts empty so that, on a recycled row, the old name is cleared when the lookup fails.
        String nomeEstabelecimento = "";
        try {
            // Any exception from the lookup, or from getNome on its result, ends in the catch, so
            // a missing establishment gives an empty name rather than a crash.
            nomeEstabelecimento = DataSource.getInstance(context).getEstabelecimento(pedido.getIdEstabelecimento()).getNome();
        } catch (Exception e) {
            // establishment not found: leave the name empty
        }
        holder.estabelecimentoItem.setText(nomeEstabelecimento);

        // Orders whose status reports cancelado() get dark red status text; the others get the
        // row's own colour back, as a recycled row may come from a cancelled order.
        if(pedido.getStatusPedido().cancelado()) {
            holder.statusItem.setTextColor(context.getResources().getColor(R.color.redDark));
        } else {
            holder.statusItem.setTextColor(context.getResources().getColor(R.color.green_money));
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return pedidosList.size();
    }

    public static class PedidoViewHolder extends RecyclerView.ViewHolder {
        int _id;
        LinearLayout item;
        TextView tituloItem;
        TextView statusItem;
        TextView datetimeItem;
        TextView precoItem;
        TextView estabelecimentoItem;

        PedidoViewHolder(View itemView) {
            super(itemView);

            item = itemView.findViewById(R.id.item_lanche);
            tituloItem = itemView.findViewById(R.id.titulo_item);
            statusItem = itemView.findViewById(R.id.status_item);
            datetimeItem = itemView.findViewById(R.id.datetime_item);
            precoItem = itemView.findViewById(R.id.preco_item);
            estabelecimentoItem = itemView.findViewById(R.id.estabelecimento_item);

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the detail screen from the tapped view's context, passing the order
                    // id under the key PEDIDO_ID.
                    Intent intent = new Intent(v.getContext(), PedidoDetalheActivity.class);
                    intent.putExtra("PEDIDO_ID", _id);
                    v.getContext().startActivity(intent);
                }
            });
        }
    }
}
