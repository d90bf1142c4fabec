/*
 * Shows saved delivery addresses by nickname and full address, and lets the user pick one or
 * delete it. Addresses outside the current city are drawn at half opacity. Tapping one shows a
 * snackbar naming the current city instead of selecting it. Tapping an address in the current city
 * returns its local ID to the caller as an activity result and closes EnderecoActivity. A long
 * press opens a delete dialog that asks the activity to remove the address.
 */
package br.com.lanbero.qfome.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.EnderecoActivity;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.endereco.Endereco;
import br.com.lanbero.qfome.util.Util;

import java.util.List;

public class EnderecoAdapter extends RecyclerView.Adapter<EnderecoAdapter.EnderecoViewHolder> {

    private Context context;
    private List<Endereco> enderecos;
    private EnderecoActivity activity;

    public EnderecoAdapter(Context context, List<Endereco> enderecos, EnderecoActivity activity) {
        this.context = context;
        this.enderecos = enderecos;
        this.activity = activity;
    }

    /**
     * Takes the row view only to anchor the confirmation snackbar. The dialog itself is built from
     * the context given.
     */
    private static void showDialogOptions(final View view, final Context context, final Endereco e, final EnderecoActivity enderecoActivity) {

        final String[] items = {"Excluir endereço"};

        AlertDialog.Builder build = new AlertDialog.Builder(context);

        build.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int pos) {
                if (pos == 0) {
                    // The snackbar appears only when the activity reports the removal succeeded. A
                    // failed removal just closes the dialog without a message.
                    if (enderecoActivity.removeEndereco(e)) {
                        Util.showSnackbarMessage(view, context.getString(R.string.endereco_removido));
                    }
                }
                dialog.dismiss();
            }
        });

        build.show();
    }

    @Override
    public EnderecoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_endereco_list, parent, false);
        return new EnderecoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EnderecoViewHolder holder, int position) {
        Endereco endereco = enderecos.get(position);

        holder._id = endereco.getIdLocal();
        holder.tituloItem.setText(endereco.getApelido());
        holder.descricaoItem.setText(endereco.getEnderecoCompleto());
        holder.endereco = endereco;
        holder.activity = activity;

        // The city is compared by ID with the one Util reports for this context. For example, an
        // address in city 7 while the current city is 3 gets alpha 0.5, and one in city 3 gets 1.
        // Both branches set alpha because rows are reused.
        if (endereco.getCidade().getId() != Util.getIdCidadeAtual(context)) {
            holder.item.setAlpha(Float.valueOf("0.5"));
        } else {
            holder.item.setAlpha(Float.valueOf("1"));
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return enderecos.size();
    }

    public static class EnderecoViewHolder extends RecyclerView.ViewHolder {
        LinearLayout item;
        TextView tituloItem, descricaoItem;
        Endereco endereco;
        int _id;
        EnderecoActivity activity;

        EnderecoViewHolder(View view) {
            super(view);

            item = view.findViewById(R.id.item_endereco);
            tituloItem = view.findViewById(R.id.titulo_item);
            descricaoItem = view.findViewById(R.id.descricao_item);

            item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // This repeats the bind-time city check, so a dimmed row is never returned as
                    // the selection. The message adds the current city's "city/UF" text, loaded
                    // through DataSource, after the string resource.
                    if (endereco.getCidade().getId() != Util.getIdCidadeAtual(activity)) {
                        Util.showSnackbarMessage(item, activity.getString(R.string.endereco_cadastrado_em) + " " + DataSource.getInstance(activity).getCidade(Util.getIdCidadeAtual(activity)).getCidadeUF());
                    } else {
                        Intent intent = new Intent();
                        // The extra carries the address's local ID (getIdLocal), so the receiving
                        // activity must look it up by that ID under the key
                        // "ID_ENDERECO_SELECIONADO".
                        intent.putExtra("ID_ENDERECO_SELECIONADO", _id);
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    }
                }
            });

            item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showDialogOptions(item, item.getContext(), endereco, activity);
                    return true;
                }
            });
        }
    }
}
