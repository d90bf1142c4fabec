/*
 * Shows notifications with a title, an optional description, a time text from
 * Util.getDataDiferenca, a round photo and a read state. Binding resets every visual from the
 * Notificacao. A tap on an unread row marks the model as read and updates that row's views in
 * place, so a later rebind of the same item draws the same faded state. The holder borrows the
 * adapter's context at bind time to load the read-state drawable.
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
import br.com.lanbero.qfome.components.CircleTransform;
import br.com.lanbero.qfome.model.Notificacao;
import br.com.lanbero.qfome.util.Util;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NotificacaoAdapter extends RecyclerView.Adapter<NotificacaoAdapter.NotificacaoViewHolder> {
    private Context context;
    private List<Notificacao> notificacoes;
    private ImageLoader mImageLoader;

    public NotificacaoAdapter(Context context, List<Notificacao> notificacoes) {
        this.context = context;
        this.notificacoes = notificacoes;
    }

    @Override
    public NotificacaoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notificacao_list, parent, false);
        return new NotificacaoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(NotificacaoViewHolder holder, int position) {
        Notificacao notificacao = notificacoes.get(position);
        // The holder's click handler needs a context to load the icon, and the static holder has
        // no other way to reach one, so it is passed in here.
        holder.context = this.context;
        holder.notificacao = notificacao;
        holder.tituloItem.setText(notificacao.getTitulo());

        // A description that is empty or only whitespace hides the view with GONE, so it takes no
        // space. Otherwise the text is shown and VISIBLE is set again, because the recycled row
        // may have been hidden.
        if(!notificacao.getDescricao().trim().isEmpty()) {
            holder.descricaoItem.setText(notificacao.getDescricao());
            holder.descricaoItem.setVisibility(View.VISIBLE);
        } else
            holder.descricaoItem.setVisibility(View.GONE);

        holder.datetimeItem.setText(Util.getDataDiferenca(notificacao.getDatetime()));

        // Both branches set the alpha and the icon. Read rows fade to 0.65 and unread ones return
        // to full opacity, since a recycled row may carry the other state.
        if(notificacao.isVisualizada()) {
            holder.item.setAlpha(Float.valueOf("0.65"));
            holder.iconVisualizado.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_action_not_visualized));
        } else {
            holder.item.setAlpha(Float.valueOf("1"));
            holder.iconVisualizado.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_action_visualized));
        }

        // Picasso crops the photo to fill the view and applies CircleTransform before placing it.
        // Each bind starts a new load into the reused ImageView.
        Picasso.get().load(notificacao.getUrlFoto()).centerCrop().transform(new CircleTransform(20, 0)).fit().into(holder.fotoItem);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return notificacoes.size();
    }

    public static class NotificacaoViewHolder extends RecyclerView.ViewHolder {
        LinearLayout item;
        TextView tituloItem;
        TextView descricaoItem;
        TextView datetimeItem;
        ImageView fotoItem;
        ImageView iconVisualizado;
        Notificacao notificacao;
        Context context;

        NotificacaoViewHolder(View itemView) {
            super(itemView);

            item = itemView.findViewById(R.id.item_lanche);
            tituloItem = itemView.findViewById(R.id.titulo_item);
            descricaoItem = itemView.findViewById(R.id.descricao_item);
            datetimeItem = itemView.findViewById(R.id.datetime_item);
            fotoItem = itemView.findViewById(R.id.fotoNotificacao);
            iconVisualizado = itemView.findViewById(R.id.iconVisualizado);

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only unread notifications react. The tap applies the same alpha and icon a
                    // bound read row gets and sets the flag on the model, so onBindViewHolder
                    // shows the same state after scrolling. The adapter itself is not notified.
                    if(!notificacao.isVisualizada()) {
                        item.setAlpha(Float.valueOf("0.65"));
                        iconVisualizado.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_not_visualized));
                        notificacao.setVisualizada(true);
                    }
                }
            });
        }
    }
}
