/*
 * Lists pizza flavours for the size already chosen on an ItemProduto, each row priced for that
 * size. A tap builds a SaborProduto from the flavour's title and its price at that size and stores
 * it on the shared ItemProduto. It then loads the complements for the product's menu section and
 * establishment. With no complements the pizza observation dialog opens. Otherwise the
 * single-choice complement dialog opens only when the section's ingredient type is 2, and, if the
 * section limits ingredients to exclusive subsections, only when the product's subsection is one
 * of them; in every other case no dialog opens.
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
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.ItemIngrediente;
import br.com.lanbero.qfome.model.produto.ItemProduto;
import br.com.lanbero.qfome.model.produto.Produto;
import br.com.lanbero.qfome.model.produto.SaborProduto;
import br.com.lanbero.qfome.model.secaoCardapio.SecaoCardapio;

import java.util.List;

public class SaborPizzaAdapter extends RecyclerView.Adapter<SaborPizzaAdapter.SaborPizzaViewHolder> {

    private Context context;
    private List<Produto> saboresPizzas;

    private ItemProduto itemProduto;

    private SecaoCardapio secaoCardapio;

    /**
     * Static, so constructing any SaborPizzaAdapter replaces the activity used by the holders of
     * every instance.
     */
    private static CardapioActivity cardapioActivity;

    public static class SaborPizzaViewHolder extends RecyclerView.ViewHolder {

        // Dados
        int _id;

        ItemProduto itemProduto;

        SecaoCardapio secaoCardapio;

        // Item
        LinearLayout item;
        TextView tituloItem;
        TextView descricaoItem;
        TextView precoItem;

        Produto saborPizza;

        SaborPizzaViewHolder(View itemView) {
            super(itemView);

            item = itemView.findViewById(R.id.item_tamanho);
            tituloItem = itemView.findViewById(R.id.id__list_view_titulo_item);
            descricaoItem = itemView.findViewById(R.id.id__v_descricao_item);
            precoItem = itemView.findViewById(R.id.preco_item);


            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // Precondition: a size must already be set on itemProduto, since both the bind
                    // and this price lookup read it.
                    final String tamanho = itemProduto.getTamanhoProduto().getTamanho();

                    // Cria instancia a partir do sabor escolhido
                    final SaborProduto saborProduto = new SaborProduto(saborPizza.getTitulo(), saborPizza.getPreco(tamanho));

                    // The shared ItemProduto is changed before any dialog opens, so the flavour
                    // stays set even when no dialog follows.
                    itemProduto.setSaborProduto(saborProduto);

                    // Busca os complementos da seção do produto no estabelecimento
                    final DataSource dataSource = DataSource.getInstance(v.getContext());
                    // Queried on each tap, keyed by the section id of the base product and its
                    // establishment, not by the tapped flavour.
                    final List<ItemIngrediente> complementos = dataSource.getItemIngredientePorSecao(itemProduto.getProduto().getSecaoCardapio().getID(), itemProduto.getProduto().getIdEstabelecimento());

                    if (complementos.isEmpty()) {
                        AdapterUtil.openDialogPizzaObservacao(v, itemProduto, cardapioActivity);
                    }
                    else {
                        // Tipo de ingrediente 2: complementos de escolha única
                        if (secaoCardapio.ingredienteSubsecaoExclusiva()) {

                            if (secaoCardapio.getTipoIngrediente().intValue() == 2) {

                                // Example: an exclusive-subsection section of type 2 whose list
                                // lacks this product's subsection opens nothing.
                                if (secaoCardapio.containsSubsecaoExclusiva(itemProduto.getProduto().getSubSecaoCardapio())) {
                                    AdapterUtil.openDialogComplementosEscolhaUnica(v.getContext(), itemProduto, complementos, cardapioActivity, secaoCardapio);
                                }
                            }
                        }
                        else {

                            if (secaoCardapio.getTipoIngrediente().intValue() == 2) {
                                AdapterUtil.openDialogComplementosEscolhaUnica(v.getContext(), itemProduto, complementos, cardapioActivity, secaoCardapio);
                            }
                        }
                    }
                }
            });
        }
    }


    public SaborPizzaAdapter(SecaoCardapio secaoCardapio, Context context, List<Produto> saboresPizzas, ItemProduto itemProduto, CardapioActivity cardapioActivity) {
        this.context = context;
        this.saboresPizzas = saboresPizzas;
        this.itemProduto = itemProduto;
        this.secaoCardapio = secaoCardapio;
        SaborPizzaAdapter.cardapioActivity = cardapioActivity;
    }


    @Override
    public SaborPizzaViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_sabor_pizza_mini_list, viewGroup, false);
        return new SaborPizzaViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SaborPizzaViewHolder itemViewHolder, int position) {

        Produto saborPizza = saboresPizzas.get(position);
        itemViewHolder.tituloItem.setText(saborPizza.getTitulo());
        itemViewHolder.descricaoItem.setText(saborPizza.getDescricao());
        itemViewHolder.precoItem.setText(saborPizza.getPrecoTamanhoString(itemProduto.getTamanhoProduto().getTamanho()));

        itemViewHolder.itemProduto = itemProduto;
        itemViewHolder.saborPizza = saborPizza;
        itemViewHolder.secaoCardapio = secaoCardapio;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return saboresPizzas.size();
    }

    public List<Produto> getList() {
        return saboresPizzas;
    }
}
