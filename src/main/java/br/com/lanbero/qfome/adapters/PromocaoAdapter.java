/*
 * Shows promotional products in a RecyclerView and opens a detail dialog when a row is tapped.
 * Each row shows the title, the establishment name looked up in DataSource by the product's
 * establishment id, the current price, and a struck-through old price only when it differs from
 * the current one. Binding stores the product and establishment on the view holder, and the click
 * listener reads them at tap time. The dialog's button leads to the menu, to a dialog about
 * changing establishment, or to a closed-establishment dialog, depending on the opening hours and
 * the shopping basket. Logos go through one static image loader that is set up on first use.
 */
package br.com.lanbero.qfome.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.CestaCompras;
import br.com.lanbero.qfome.model.Estabelecimento;
import br.com.lanbero.qfome.model.produto.Produto;
import br.com.lanbero.qfome.util.Util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class PromocaoAdapter extends RecyclerView.Adapter<PromocaoAdapter.PromocaoViewHolder> {

    private Context context;
    private List<Produto> promocoes;

    /**
     * Shared by every adapter instance and by the static dialog code; stays null until
     * loadImageLogo first runs and is never reset.
     */
    private static ImageLoader mImageLoader;



    /**
     * The listener is attached once per holder, but produto and estabelecimento are reassigned on
     * every bind, so a recycled holder always opens the dialog for the row it currently shows.
     */
    public static class PromocaoViewHolder extends RecyclerView.ViewHolder {

        // Dados
        int _id;

        // Item
        LinearLayout item;
        TextView tituloItem;
        TextView estabelecimentoItem;
        TextView precoItem;
        TextView precoAntigoItem;
        TextView aPartirItem;

        Produto produto;

        Estabelecimento estabelecimento;


        PromocaoViewHolder(View itemView) {
            super(itemView);

            item = itemView.findViewById(R.id.item_produto);
            tituloItem = itemView.findViewById(R.id.id__list_view_titulo_item);
            estabelecimentoItem = itemView.findViewById(R.id.estabelecimento_item);
            precoItem = itemView.findViewById(R.id.preco_item);

            precoAntigoItem = itemView.findViewById(R.id.preco_item_antigo);
            aPartirItem = itemView.findViewById(R.id.a_partir);

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    PromocaoAdapter.openDialogPromocao(v, produto, estabelecimento);
                }
            });
        }
    }


    public PromocaoAdapter(Context context, List<Produto> promocoes) {
        this.context = context;
        this.promocoes = promocoes;
    }


    @Override
    public PromocaoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_promocao_list, viewGroup, false);
        return new PromocaoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PromocaoViewHolder itemViewHolder, int position) {

        Produto promocao = promocoes.get(position);
        // The lookup runs on every bind, and the establishment must exist for each promotion's id
        // because its name is read below without a check.
        Estabelecimento estabelecimento = DataSource.getInstance(context).getEstabelecimento(promocao.getIdEstabelecimento());

        itemViewHolder.produto = promocao;
        itemViewHolder.estabelecimento = estabelecimento;
        itemViewHolder.tituloItem.setText(promocao.getTituloPrincipal());
        itemViewHolder.estabelecimentoItem.setText(estabelecimento.getNome());
        itemViewHolder.precoItem.setText(promocao.getPrecoProduto());

        // Prices are compared as text, ignoring case, so "R$ 10,00" against "R$ 12,00" shows the
        // old price and equal strings hide it; the else branch is needed because a recycled holder
        // may still have it visible.
        if (!promocao.getPrecoProduto().equalsIgnoreCase(promocao.getPrecoAntigo())) {
            // setPaintFlags replaces the whole flag set, leaving only anti-aliasing and
            // strike-through.
            itemViewHolder.precoAntigoItem.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            itemViewHolder.precoAntigoItem.setText(promocao.getPrecoAntigo());
            itemViewHolder.precoAntigoItem.setVisibility(View.VISIBLE);
        }
        else {
            itemViewHolder.precoAntigoItem.setVisibility(View.GONE);
        }

        // Set in both branches for the same recycling reason as the old price.
        if (promocao.hasSaboresTamanhosOpcoes()) {
            itemViewHolder.aPartirItem.setVisibility(View.VISIBLE);
        }
        else {
            itemViewHolder.aPartirItem.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return promocoes.size();
    }

    /**
     * Static so the view holder can call it without an adapter reference; all it needs comes from
     * the arguments and the view's context.
     */
    public static void openDialogPromocao(View view, final Produto promocao, final Estabelecimento estabelecimento) {

        final Context context = view.getContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(context);
        // The parent is null because AlertDialog supplies the container once setView is called.
        View dialogView = inflater.inflate(R.layout.dialog_promocao, null);

        TextView nomeEstabelecimentoDialog = dialogView.findViewById(R.id.nomeEstabelecimentoDialog);
        ImageView logoEstabelecimento = dialogView.findViewById(R.id.logoEstabelecimento);
        TextView horarioDetalhesEstabelecimento = dialogView.findViewById(R.id.horarioFuncEstabelecimento);
        TextView tituloDialogPromocao = dialogView.findViewById(R.id.id__list_view_titulo_item);
        TextView descricaoDialogPromocao = dialogView.findViewById(R.id.id__v_descricao_item);
        final TextView precoDialogPromocao = dialogView.findViewById(R.id.preco_item);
        TextView precoAntigoDialogPromocao = dialogView.findViewById(R.id.preco_antigo_item);
        TextView aPartirDialogPromocao = dialogView.findViewById(R.id.a_partir);
        TextView validadePromocao = dialogView.findViewById(R.id.validade_texto);

        loadImageLogo(context, estabelecimento.getUrlLogo(), logoEstabelecimento);
        nomeEstabelecimentoDialog.setText(estabelecimento.getNome());
        horarioDetalhesEstabelecimento.setText(estabelecimento.getHorarioFuncionamento());
        tituloDialogPromocao.setText(promocao.getTituloPrincipal());
        descricaoDialogPromocao.setText(promocao.getDescricao());

        // A description of only whitespace hides the view; getDescricao must not return null here.
        if (promocao.getDescricao().trim().isEmpty()) {
            descricaoDialogPromocao.setVisibility(View.GONE);
        }

        precoDialogPromocao.setText(promocao.getPrecoProduto());

        // There is no else because the dialog layout is inflated fresh on each call, so no earlier
        // state needs undoing.
        if (!promocao.getPrecoProduto().equalsIgnoreCase(promocao.getPrecoAntigo())) {
            precoAntigoDialogPromocao.setText(promocao.getPrecoAntigo());
            precoAntigoDialogPromocao.setVisibility(View.VISIBLE);
            precoAntigoDialogPromocao.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // A day value of 0 or more selects the weekly text with the weekday name from
        // Util.getDiaSemanaServidor; -1 or lower selects the daily text filled with the closing
        // hour.
        if (promocao.getPromocao().getDiaPromocao().intValue() > -1) {
            validadePromocao.setText(String.format(context.getString(R.string.promocao_valida_semanal), Util.getDiaSemanaServidor(promocao.getPromocao().getDiaPromocao().intValue())));
        }
        else {
            validadePromocao.setText(String.format(context.getString(R.string.promocao_valida_diaria), estabelecimento.getHoraFecha()));
        }

        if (promocao.hasSaboresTamanhosOpcoes()) {
            aPartirDialogPromocao.setVisibility(View.VISIBLE);
        }
        else {
            aPartirDialogPromocao.setVisibility(View.GONE);
        }

        // Computed once when the dialog opens and captured by the button, so the open check uses
        // this offset even if the user waits before tapping.
        final long diffTime = Util.getDiffTimeWithFuso(context);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(dialogView)
        // Add action buttons
                .setPositiveButton(R.string.abrir_cardapio, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        DataSource dataSource = DataSource.getInstance(context);
                        CestaCompras cestaCompras = dataSource.getCesta();

                        // Closed leads to the closed dialog; open with an empty basket, or a
                        // basket from this same establishment, opens the menu; a basket from
                        // another establishment leads to the change dialog.
                        if (estabelecimento.isAberto(diffTime)) {

                            if (cestaCompras.isEmpty()) {
                                AdapterUtil.startCardapioEstabelecimento(context, estabelecimento, false);
                            }
                            else {
                                // Comparing doubleValue matches ids held as different Number
                                // types, e.g. Long 5 and Integer 5.
                                if (cestaCompras.getIdEstabelecimento().doubleValue() == estabelecimento.getIdEstabelecimento().doubleValue()) {
                                    AdapterUtil.startCardapioEstabelecimento(context, estabelecimento, false);
                                }
                                else {
                                    AdapterUtil.openDialogNovoEstabelecimento(context, estabelecimento);
                                }
                            }
                        }
                        else {
                            AdapterUtil.openDialogEstabelecimentoFechadoCardapio(context, estabelecimento);
                        }
                    }
                })

                .setNeutralButton(R.string.voltar, null);

        builder.show();
    }


    /**
     * Shows a plain message dialog whose single OK button just closes it.
     */
    private static void openDialogSemCardapio(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(R.string.sem_cardapio)
                .setPositiveButton(R.string.ok, null);

        // Create the AlertDialog object and show it
        builder.show();
    }


    private static void loadImageLogo(Context context, String url, ImageView imagemLogo) {

        // The loader is configured with the context from the first call; later calls reuse that
        // configuration and ignore their own context for it.
        if (mImageLoader == null) {

            // The launcher icon stands in while loading, for an empty URL and on failure, and a
            // corner radius of 1000 px makes logos of ordinary size look round.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.mipmap.ic_launcher)
                    .showImageOnFail(R.mipmap.ic_launcher)
                    .showImageOnLoading(R.mipmap.ic_launcher)
                    .displayer(new RoundedBitmapDisplayer(1000))
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            // 1048576000 bytes is 1000 × 1048576, so each cache is capped at 1000 MiB.
            ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
                    .defaultDisplayImageOptions(options)
                    .memoryCacheSize(1048576000)
                    .diskCacheSize(1048576000)
                    .threadPoolSize(5)
                    .writeDebugLogs()
                    .build();

            // Inicializa o ImageLoader
            mImageLoader = ImageLoader.getInstance();
            mImageLoader.init(configuration);
        }
        mImageLoader.displayImage(url, imagemLogo);
    }


}
