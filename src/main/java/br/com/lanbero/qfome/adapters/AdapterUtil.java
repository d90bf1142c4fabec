/*
 * Builds the chain of AlertDialogs that configures a menu product before it goes into the shopping
 * basket, plus error notices and the intents that open an establishment's menu or info screen.
 * openDialogComplementos creates a fresh ItemProduto and picks the first step from the ingredient
 * config's type. Each ingredient step writes its choices into that same ItemProduto and hands it
 * on to openDialogObservacao, which sets quantity and note and adds it to CestaCompras. The
 * selection dialogs are registered in the CardapioActivity's getDialogsOpen list, so
 * closeAllDialogs can dismiss the whole stack once an add succeeds.
 */
package br.com.lanbero.qfome.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.CardapioActivity;
import br.com.lanbero.qfome.activities.EstabelecimentoInfoActivity;
import br.com.lanbero.qfome.exception.CestaException;
import br.com.lanbero.qfome.model.CestaCompras;
import br.com.lanbero.qfome.model.Estabelecimento;
import br.com.lanbero.qfome.model.ItemIngrediente;
import br.com.lanbero.qfome.model.produto.ItemProduto;
import br.com.lanbero.qfome.model.produto.Produto;
import br.com.lanbero.qfome.model.produto.SaborProduto;
import br.com.lanbero.qfome.model.secaoCardapio.IngredienteConfig;
import br.com.lanbero.qfome.model.secaoCardapio.SecaoCardapio;
import br.com.lanbero.qfome.model.secaoCardapio.SubSecaoIngrediente;
import br.com.lanbero.qfome.util.Util;

import java.util.ArrayList;
import java.util.List;

public class AdapterUtil {

    /**
     * Returns a new list holding, in input order, every ingredient whose quantity is not zero; the
     * input list is left untouched and an empty input gives an empty result. For quantities [0, 2,
     * 1] the result holds the second and third items.
     */
    public static List<ItemIngrediente> getIngredientesEscolhidos(List<ItemIngrediente> listIngredientes) {
        List<ItemIngrediente> listEscolhidos = new ArrayList<>();
        for (ItemIngrediente ingrediente : listIngredientes)
            if (ingrediente.getQuantidade() != 0)
                listEscolhidos.add(ingrediente);
        return listEscolhidos;
    }

    /**
     * Asks whether to discard the current basket before opening another establishment's menu. The
     * basket is reset first, so navigation happens only if the reset succeeds; a CestaException
     * shows the generic error instead and does not navigate. The neutral button keeps the basket
     * and goes nowhere.
     */
    public static void openDialogNovoEstabelecimento(final Context context, final Estabelecimento estabelecimento) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(R.string.cesta_aberta)
                .setPositiveButton(R.string.descartar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            CestaCompras.getInstance(context).reset(context);
                            dialog.dismiss();
                            // Opens the menu with the closed flag false, since this path is
                            // reached from an open establishment.
                            startCardapioEstabelecimento(context, estabelecimento, false);
                        } catch (CestaException e) {
                            openDialogErro(context);
                        }
                    }
                })
                .setNeutralButton(R.string.manter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alert.show();
    }

    /**
     * Generic failure notice with a fixed message and a single OK button that only closes it.
     */
    public static void openDialogErro(Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage("Ocorreu um erro ao tentar realizar a ação escolhida, tente novamente!")
                .setNeutralButton(R.string.ok, null);
        alert.show();
    }

    /**
     * Same notice as above but with a message chosen by the caller.
     */
    public static void openDialogErro(Context context, String msg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(msg).setNeutralButton(R.string.ok, null);
        alert.show();
    }

    /**
     * Multi-choice additions step: the rows of IngredienteAdapter edit quantities on the given
     * list, and "next" copies the chosen ones into itemProduto before moving on to the note and
     * quantity step.
     */
    public static void openDialogComplementosTipoVarios(final Context context, final ItemProduto itemProduto, List<ItemIngrediente> list, final CardapioActivity cardapioActivity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.adicionais_sanduiche, null);
        TextView tvTitulo = view.findViewById(R.id.tvTitulo);
        tvTitulo.setText(R.string.selecione_adicionais);
        RecyclerView lista = view.findViewById(R.id.listAdicionaisSanduiche);
        lista.setHasFixedSize(true);
        lista.setLayoutManager(new LinearLayoutManager(context));
        lista.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        final IngredienteAdapter adapter = new IngredienteAdapter(context, list);
        lista.setAdapter(adapter);
        alertDialog.setView(view)
                .setPositiveButton(R.string.proximo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The list is read from the adapter at click time, so quantities changed
                        // in the rows are what get stored; only non-zero entries become additions.
                        itemProduto.setIngredientesAdicionais(getIngredientesEscolhidos(adapter.getList()));
                        openDialogObservacao(context, itemProduto, cardapioActivity);
                    }
                })
                .setNeutralButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = alertDialog.show();
        // Tracking the dialog lets closeAllDialogs dismiss it after the item reaches the basket,
        // instead of leaving it behind the observation dialog.
        cardapioActivity.getDialogsOpen().add(dialog);
    }

    /**
     * Single-choice complement step. The adapter receives itemProduto and the activity; unlike the
     * multi-choice step, the positive button copies nothing into itemProduto, so the observation
     * step sees only what the adapter itself recorded on it.
     */
    public static void openDialogComplementosEscolhaUnica(final Context context, final ItemProduto itemProduto, List<ItemIngrediente> list, final CardapioActivity cardapioActivity, SecaoCardapio secaoCardapio) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_opcoes, null);
        TextView tvTitulo = view.findViewById(R.id.tvTitulo);
        tvTitulo.setText(R.string.selecione_complemento);
        final RecyclerView lista = view.findViewById(R.id.listOpcoes);
        lista.setHasFixedSize(true);
        lista.setLayoutManager(new LinearLayoutManager(context));
        lista.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        final IngredienteEscolhaUnicaAdapter adapter = new IngredienteEscolhaUnicaAdapter(secaoCardapio, context, list, itemProduto, cardapioActivity);
        lista.setAdapter(adapter);
        alertDialog.setView(view)
                .setPositiveButton(R.string.proximo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        openDialogObservacao(context, itemProduto, cardapioActivity);
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.voltar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = alertDialog.show();
        cardapioActivity.getDialogsOpen().add(dialog);
    }

    /**
     * Size step with only a back button; the choice itself is handled by TamanhoCardapioAdapter,
     * which is given the product's getListTamanhosPromocao list, the product and the activity.
     */
    public static void openDialogTamanho(final Context c, final Produto produto, final CardapioActivity cardapioActivity, SecaoCardapio secaoCardapio) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(c);
        LayoutInflater inflater = LayoutInflater.from(c);
        View view = inflater.inflate(R.layout.dialog_opcoes, null);
        TextView tvTitulo = view.findViewById(R.id.tvTitulo);
        tvTitulo.setText(R.string.selecione_tamanho);
        final RecyclerView lista = view.findViewById(R.id.listOpcoes);
        lista.setHasFixedSize(true);
        lista.setLayoutManager(new LinearLayoutManager(c));
        lista.addItemDecoration(new DividerItemDecoration(c, DividerItemDecoration.VERTICAL));
        final TamanhoCardapioAdapter adapter = new TamanhoCardapioAdapter(secaoCardapio, c, produto.getListTamanhosPromocao(), produto, cardapioActivity);
        lista.setAdapter(adapter);
        alertDialog.setView(view)
                .setNeutralButton(R.string.voltar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = alertDialog.show();
        cardapioActivity.getDialogsOpen().add(dialog);
    }

    /**
     * Same size dialog as openDialogTamanho, except that the activity itself serves as the
     * Context.
     */
    public static void openDialogTamanhoPizzas(CardapioActivity cardapioActivity, Produto produto, SecaoCardapio secaoCardapio) {
        Context c = cardapioActivity;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(c);
        LayoutInflater inflater = LayoutInflater.from(c);
        View view = inflater.inflate(R.layout.dialog_opcoes, null);
        TextView tvTitulo = view.findViewById(R.id.tvTitulo);
        tvTitulo.setText(R.string.selecione_tamanho);
        final RecyclerView lista = view.findViewById(R.id.listOpcoes);
        lista.setHasFixedSize(true);
        lista.setLayoutManager(new LinearLayoutManager(c));
        lista.addItemDecoration(new DividerItemDecoration(c, DividerItemDecoration.VERTICAL));
        final TamanhoCardapioAdapter adapter = new TamanhoCardapioAdapter(secaoCardapio, c, produto.getListTamanhosPromocao(), produto, cardapioActivity);
        lista.setAdapter(adapter);
        alertDialog.setView(view)
                .setNeutralButton(R.string.voltar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = alertDialog.show();
        cardapioActivity.getDialogsOpen().add(dialog);
    }

    /**
     * Flavour step for an ItemProduto; as with the size step, only a back button is on the dialog
     * and SaborCardapioAdapter handles the selection.
     */
    public static void openDialogSabores(Context c, ItemProduto itemProduto, CardapioActivity cardapioActivity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(c);
        LayoutInflater inflater = LayoutInflater.from(c);
        View view = inflater.inflate(R.layout.dialog_opcoes, null);
        TextView tvTitulo = view.findViewById(R.id.tvTitulo);
        tvTitulo.setText(R.string.selecione_sabor);
        final RecyclerView lista = view.findViewById(R.id.listOpcoes);
        lista.setHasFixedSize(true);
        lista.setLayoutManager(new LinearLayoutManager(c));
        lista.addItemDecoration(new DividerItemDecoration(c, DividerItemDecoration.VERTICAL));
        final SaborCardapioAdapter adapter = new SaborCardapioAdapter(c, itemProduto, cardapioActivity);
        lista.setAdapter(adapter);
        alertDialog.setView(view)
                .setNeutralButton(R.string.voltar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = alertDialog.show();
        cardapioActivity.getDialogsOpen().add(dialog);
    }

    /**
     * Basic-ingredient step bounded by the config's minimum and maximum. The buttons are views
     * inside the layout rather than dialog buttons, because AlertDialog buttons close the dialog
     * on click; here a failed minimum check has to leave the list open with its selections intact.
     */
    public static void openDialogIngredientesBasicos(final Context context, final ItemProduto itemProduto,
                                                     final CardapioActivity cardapioActivity,
                                                     List<ItemIngrediente> dadosItens,
                                                     IngredienteConfig secaoIngrediente) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.dialog_opcoes_com_botao, null);
        String titulo = context.getString(R.string.selecione_ingredientes);

        final TextView tvTitulo = view.findViewById(R.id.tvTitulo);
        final TextView btProximo = view.findViewById(R.id.btProximo);
        final TextView btCancelar = view.findViewById(R.id.btCancelar);

        // The title template takes the maximum count; with a maximum of 3 the number 3 is inserted
        // where the template's placeholder sits.
        tvTitulo.setText(String.format(titulo, secaoIngrediente.getMaxIngredientes()));

        final RecyclerView lista = view.findViewById(R.id.listOpcoes);
        lista.setHasFixedSize(true);
        lista.setLayoutManager(new LinearLayoutManager(context));
        lista.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        final IngredienteBasicoAdapter adapter = new IngredienteBasicoAdapter(context, dadosItens, secaoIngrediente);
        lista.setAdapter(adapter);

        final int minimo = secaoIngrediente.getMinIngredientes();
        // Holds the adapter's list reference so the click handler checks the quantities as they
        // stand when "next" is pressed.
        final List<ItemIngrediente> itens = adapter.getList();

        alertDialog.setView(view);

        // The dialog is shown before the listeners are wired because the cancel handler needs the
        // AlertDialog instance that show() returns.
        final AlertDialog dialog = alertDialog.show();
        cardapioActivity.getDialogsOpen().add(dialog);

        btProximo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts ingredients with quantity above zero against the minimum. With a minimum
                // of 2 and one ingredient chosen, the warning appears and this dialog stays open.
                if (atingiuMinimo(itens, minimo)) {
                    itemProduto.setIngredientesAdicionais(getIngredientesEscolhidos(itens));
                    openDialogObservacao(context, itemProduto, cardapioActivity);
                } else {
                    showDialogLimiteMinimo(v.getContext(), minimo);
                }
            }
        });

        btCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Variant of the basic-ingredient step that groups ingredients under subsection headers, each
     * with its own minimum and maximum, and checks every subsection's minimum before moving on.
     */
    public static void openDialogIngredientesBasicosSubsecoes(final Context context,
                                                              final ItemProduto itemProduto,
                                                              final CardapioActivity cardapioActivity,
                                                              List<ItemIngrediente> dadosItens,
                                                              final IngredienteConfig secaoIngrediente) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.dialog_opcoes_com_botao, null);

        final TextView tvTitulo = view.findViewById(R.id.tvTitulo);
        final TextView btProximo = view.findViewById(R.id.btProximo);
        final TextView btCancelar = view.findViewById(R.id.btCancelar);

        tvTitulo.setText(R.string.selecione_ingredientes_basicos);

        final RecyclerView lista = view.findViewById(R.id.listOpcoes);
        lista.setHasFixedSize(true);
        lista.setLayoutManager(new LinearLayoutManager(context));
        lista.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

        final List<SubSecaoIngrediente> subsecoesIngredientes = secaoIngrediente.getSubSecoesIngredientes();
        // The same filtered list feeds both the base adapter and the header positions, so header
        // offsets and item positions count over identical data.
        final List<ItemIngrediente> ingredientesFiltrados = filtraIngredientesPorSecoes(subsecoesIngredientes, dadosItens);

        final IngredienteBasicoSecoesAdapter adapter = new IngredienteBasicoSecoesAdapter(context,
                ingredientesFiltrados, secaoIngrediente);
        // The sectioned wrapper, not the base adapter, is set on the RecyclerView so that header
        // rows are interleaved with the ingredient rows.
        final SectionRecyclerViewAdapter adapterWrapper = getAdapterSecoesIngredientes(context,
                adapter, subsecoesIngredientes, ingredientesFiltrados);
        lista.setAdapter(adapterWrapper);

        final List<ItemIngrediente> itens = adapter.getList();

        alertDialog.setView(view);

        final AlertDialog dialog = alertDialog.show();
        cardapioActivity.getDialogsOpen().add(dialog);

        btProximo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes only if every configured subsection reaches its own minimum; a single
                // subsection that falls short blocks the step.
                if (atingiuMinimo(itens, secaoIngrediente, subsecoesIngredientes)) {
                    itemProduto.setIngredientesAdicionais(getIngredientesEscolhidos(itens));
                    openDialogObservacao(context, itemProduto, cardapioActivity);
                } else {
                    // Uses the message without a number because the check does not report which
                    // subsection failed or what its minimum was.
                    showDialogLimiteMinimo(v.getContext());
                }
            }
        });

        btCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Collects the configured subsection ids, then keeps, in their original order, the items whose
     * ingredient belongs to one of them; items from any other subsection are dropped. An empty
     * subsection list yields an empty result.
     */
    private static List<ItemIngrediente> filtraIngredientesPorSecoes(
            List<SubSecaoIngrediente> subsecoesIngredientes, List<ItemIngrediente> dadosItens) {
        List<Integer> idsSubsecoes = new ArrayList<>();
        for (SubSecaoIngrediente s : subsecoesIngredientes) {
            idsSubsecoes.add(s.getSubsecao());
        }

        List<ItemIngrediente> ingredientesFiltrados = new ArrayList<>();
        for (ItemIngrediente item : dadosItens) {
            if (idsSubsecoes.contains(item.getIngrediente().getSubsecao())) {
                ingredientesFiltrados.add(item);
            }
        }

        return ingredientesFiltrados;
    }

    /**
     * Builds one header per configured subsection. Each header's position is the running total of
     * the item counts of all earlier subsections, so the offsets are right only when the items are
     * grouped by subsection in the same order as subsecoesIngredientes. For subsections A with 3
     * items, B with 2 and C, the headers land at 0, 3 and 5.
     */
    private static SectionRecyclerViewAdapter getAdapterSecoesIngredientes(final Context context,
            RecyclerView.Adapter mBaseAdapter, List<SubSecaoIngrediente> subsecoesIngredientes,
            List<ItemIngrediente> dadosItens) {
        List<SectionRecyclerViewAdapter.Section> sections = new ArrayList<SectionRecyclerViewAdapter.Section>();

        // Each header reads as the subsection title, a space, then this template filled with that
        // subsection's minimum and maximum.
        String template = context.getString(R.string.subsecao_min_max);

        // Sentinel for the first pass: its id is -1, so the first header's offset comes from
        // counting items with subsection -1, which is zero unless an item carries that id.
        SubSecaoIngrediente lastSSI = new SubSecaoIngrediente(-1, 0, 0, "");
        int preTamanho = 0;

        for (SubSecaoIngrediente ssi : subsecoesIngredientes) {
            String titulo = ssi.getTitulo();
            int min = ssi.getMinimo();
            int max = ssi.getMaximo();

            // The count is taken for the previous subsection, because a header's start offset
            // depends only on the items that come before it.
            int tamanhoSubsecao = getTamanhoSubsecao(dadosItens, lastSSI.getSubsecao());
            preTamanho += tamanhoSubsecao;

            sections.add(new SectionRecyclerViewAdapter.Section(preTamanho,
                    titulo + " " + String.format(template, min, max)));

            lastSSI = ssi;
        }

        // Sized to the list so toArray fills this array rather than allocating another.
        SectionRecyclerViewAdapter.Section[] dummy =
                new SectionRecyclerViewAdapter.Section[sections.size()];
        SectionRecyclerViewAdapter mSectionedAdapter = new SectionRecyclerViewAdapter(
                context, R.layout.section_promocoes, R.id.section_text, mBaseAdapter);
        mSectionedAdapter.setSections(sections.toArray(dummy));
        return mSectionedAdapter;
    }

    /**
     * Counts how many items report the given subsection id; it returns 0 when none do, which is
     * what gives the first header position 0.
     */
    private static int getTamanhoSubsecao(List<ItemIngrediente> dadosItens, int subsecaoId) {
        int c = 0;
        for (ItemIngrediente ii : dadosItens) {
            if (ii.getSubsecao() == subsecaoId) {
                c++;
            }
        }
        return c;
    }

    /**
     * Minimum-not-reached warning without a number, used by the subsection variant.
     */
    private static void showDialogLimiteMinimo(Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(R.string.limite_minimo_ingrediente);
        alertDialog.setPositiveButton(R.string.ok, null);
        alertDialog.show();
    }

    /**
     * Minimum warning whose template is filled with the required count; with a minimum of 2 the
     * message shows 2.
     */
    private static void showDialogLimiteMinimo(Context context, int min) {
        String template = context.getString(R.string.limite_minimo);
        String message = String.format(template, min);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(R.string.ok, null);
        alertDialog.show();
    }

    /**
     * Counts distinct selected items, not the sum of their quantities: quantities [3, 0] count as
     * 1. A minimum of zero or less always passes, and an empty list passes only in that case.
     */
    private static boolean atingiuMinimo(List<ItemIngrediente> itens, int min) {
        int quant = 0;
        for (ItemIngrediente item : itens) {
            if (item.getQuantidade() > 0) {
                quant++;
            }
        }
        if (quant >= min)
            return true;
        return false;
    }

    /**
     * Returns false at the first subsection whose selected-item count is below its minimum and
     * true otherwise, including when there are no subsections. With minimums A=1 and B=2 and
     * selections A=1 and B=1, B fails.
     */
    private static boolean atingiuMinimo(List<ItemIngrediente> itens,
            IngredienteConfig secaoIngredientes, List<SubSecaoIngrediente> subsecoesIngredientes
    ) {
        for (SubSecaoIngrediente ssi : subsecoesIngredientes) {
            int subsecao = ssi.getSubsecao();

            int quant = 0;
            for (ItemIngrediente item : itens) {
                if (item.getSubsecao() == subsecao) {
                    if (item.getQuantidade() > 0) {
                        quant++;
                    }
                }
            }

            if (quant < ssi.getMinimo()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Final step for a product: shows title, description and prices, lets the user set a quantity
     * from 1 to 10 and type a note, then adds the item to the basket. The back button has no
     * listener and closes only this dialog, leaving the earlier steps open.
     */
    public static void openDialogObservacao(final Context context, final ItemProduto itemProduto,
                                            final CardapioActivity cardapioActivity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.produto_detalhe, null);

        final TextView tvTitulo = view.findViewById(R.id.tvTitulo);
        final TextView tvQuantidade = view.findViewById(R.id.quantidadeItem);
        final TextView tvInfo = view.findViewById(R.id.infoItem);
        final TextView tvValorUnitario = view.findViewById(R.id.valor_unitario_item);
        final TextView tvValorTotal = view.findViewById(R.id.valor_total_item);
        final EditText edtObservacao = view.findViewById(R.id.edtObservacao);
        final ImageView btRemoveQtd = view.findViewById(R.id.button_remove);
        final ImageView btAddQtd = view.findViewById(R.id.button_add);

        // The remove button starts hidden and becomes visible only after an increment brings the
        // quantity above 1.
        btRemoveQtd.setVisibility(View.INVISIBLE);

        tvQuantidade.setText(String.valueOf(itemProduto.getQuantidade()));
        edtObservacao.setHint(R.string.observacao_hint);
        tvValorUnitario.setText(itemProduto.getPrecoString());
        // The total starts equal to the unit price string; once the quantity changes it is
        // recomputed from getPrecoTotal.
        tvValorTotal.setText(itemProduto.getPrecoString());
        tvTitulo.setText(itemProduto.getTituloPrincipal());

        // Hides the info row when the description without the note is blank or only whitespace.
        if (itemProduto.getDescricaoSemObs().trim().isEmpty()) {
            tvInfo.setVisibility(View.GONE);
        } else {
            tvInfo.setText(itemProduto.getDescricaoSemObs());
        }

        btAddQtd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The increment happens first and is then clamped: at 9 a tap gives 10 and hides
                // the add button, and any value above 10 is set back to 10.
                itemProduto.incrementaQuantidade();
                if (itemProduto.getQuantidade() >= 10) {
                    btAddQtd.setVisibility(View.INVISIBLE);
                    itemProduto.setQuantidade(10);
                } else {
                    btAddQtd.setVisibility(View.VISIBLE);
                }
                if (itemProduto.getQuantidade() > 1) {
                    btRemoveQtd.setVisibility(View.VISIBLE);
                }
                tvQuantidade.setText(String.valueOf(itemProduto.getQuantidade()));
                // Total is quantity times getPrecoTotal, e.g. 3 × 12.5 = 37.5, formatted as money
                // by Util.formatoDinheiro.
                double total = itemProduto.getQuantidade() * itemProduto.getPrecoTotal();
                tvValorTotal.setText(Util.formatoDinheiro(total));
            }
        });

        btRemoveQtd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemProduto.decrementaQuantidade();
                // Hiding the remove button at 1 keeps taps from pushing the quantity below 1.
                if (itemProduto.getQuantidade() == 1) {
                    btRemoveQtd.setVisibility(View.INVISIBLE);
                }
                if (itemProduto.getQuantidade() < 10) {
                    btAddQtd.setVisibility(View.VISIBLE);
                }
                tvQuantidade.setText(String.valueOf(itemProduto.getQuantidade()));
                double total = itemProduto.getQuantidade() * itemProduto.getPrecoTotal();
                tvValorTotal.setText(Util.formatoDinheiro(total));
            }
        });

        alertDialog.setView(view)
                .setPositiveButton(R.string.adicionar_cesta, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The note is read only on confirm, so text typed before pressing back is
                        // discarded.
                        itemProduto.setObservacao(edtObservacao.getText().toString());
                        try {
                            // If the basket rejects the item with a CestaException, the error
                            // notice appears, closeAllDialogs is skipped and the tracked selection
                            // dialogs stay open.
                            CestaCompras.getInstance(cardapioActivity).addItem(itemProduto, cardapioActivity);
                            dialog.dismiss();
                            // Order matters: this dialog is closed, then the tracked stack, and
                            // only after that is the activity told that an item was added.
                            closeAllDialogs(cardapioActivity);
                            cardapioActivity.itemAdicionadoCesta();
                        } catch (CestaException e) {
                            openDialogErro(context);
                        }
                    }
                })
                .setNeutralButton(R.string.voltar, null);
        alertDialog.show();
    }

    /**
     * Entry point for configuring a product: each branch wraps the product in a new ItemProduto,
     * so every flow starts from a clean item. Types 1 to 4 each pick one ingredient dialog, and
     * any other value goes straight to the note and quantity step with no ingredients chosen.
     */
    public static void openDialogComplementos(final Context context, List<ItemIngrediente> itensIngredientes, SecaoCardapio secaoCardapio, Produto produto, CardapioActivity cardapioActivity, IngredienteConfig ingredienteConfig) {
        if (ingredienteConfig.getTipoIngrediente() == 1) {
            openDialogComplementosTipoVarios(context, new ItemProduto(produto), itensIngredientes, cardapioActivity);
        } else if (ingredienteConfig.getTipoIngrediente() == 2) {
            openDialogComplementosEscolhaUnica(context, new ItemProduto(produto), itensIngredientes, cardapioActivity, secaoCardapio);
        } else if (ingredienteConfig.getTipoIngrediente() == 3) {
            openDialogIngredientesBasicos(context, new ItemProduto(produto), cardapioActivity, itensIngredientes, ingredienteConfig);
        } else if (ingredienteConfig.getTipoIngrediente() == 4) {
            openDialogIngredientesBasicosSubsecoes(context, new ItemProduto(produto), cardapioActivity, itensIngredientes, ingredienteConfig);
        } else {
            openDialogObservacao(context, new ItemProduto(produto), cardapioActivity);
        }
    }

    /**
     * Dismisses every tracked dialog and then clears the list. Any exception is swallowed, so if a
     * dismissal throws, resetDialogsOpen is skipped while the caller still goes on to
     * itemAdicionadoCesta.
     */
    private static void closeAllDialogs(CardapioActivity cardapioActivity) {
        try {
            for (AlertDialog dialog : cardapioActivity.getDialogsOpen()) {
                dialog.dismiss();
            }
            cardapioActivity.resetDialogsOpen();
        } catch (Exception e) {
        }
    }

    /**
     * Pizza counterpart of openDialogObservacao. It takes its Context from the given view, titles
     * the dialog with the pizza string plus the chosen size, lists the chosen flavours and uses
     * the same 1 to 10 quantity rules.
     */
    public static void openDialogPizzaObservacao(final View view, final ItemProduto itemProduto, final CardapioActivity cardapioActivity) {
        final Context context = view.getContext();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View viewDialogPizza = inflater.inflate(R.layout.pizza_detalhe, null);

        final TextView tvTitulo = viewDialogPizza.findViewById(R.id.tvTitulo);
        final TextView tvQuantidade = viewDialogPizza.findViewById(R.id.quantidadeItem);
        final TextView tvSabores = viewDialogPizza.findViewById(R.id.tvSabores);
        final TextView tvValorUnitario = viewDialogPizza.findViewById(R.id.valor_unitario_item);
        final TextView tvValorTotal = viewDialogPizza.findViewById(R.id.valor_total_item);
        final EditText edtObservacao = viewDialogPizza.findViewById(R.id.edtObservacao);
        final ImageView btRemoveQtd = viewDialogPizza.findViewById(R.id.button_remove);
        final ImageView btAddQtd = viewDialogPizza.findViewById(R.id.button_add);

        btRemoveQtd.setVisibility(View.INVISIBLE);

        tvQuantidade.setText(String.valueOf(itemProduto.getQuantidade()));
        edtObservacao.setHint(R.string.observacao_hint);
        tvSabores.setText(itemProduto.getSabores());
        tvValorUnitario.setText(itemProduto.getPrecoString());
        tvValorTotal.setText(itemProduto.getPrecoString());

        // Needs a size already set on itemProduto, since getTamanhoProduto() is dereferenced for
        // the title.
        tvTitulo.setText(context.getString(R.string.pizza) + " - " + itemProduto.getTamanhoProduto().getTamanho());

        btAddQtd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemProduto.incrementaQuantidade();
                if (itemProduto.getQuantidade() >= 10) {
                    btAddQtd.setVisibility(View.INVISIBLE);
                    itemProduto.setQuantidade(10);
                } else {
                    btAddQtd.setVisibility(View.VISIBLE);
                }
                if (itemProduto.getQuantidade() > 1) {
                    btRemoveQtd.setVisibility(View.VISIBLE);
                }
                tvQuantidade.setText(String.valueOf(itemProduto.getQuantidade()));
                double total = itemProduto.getQuantidade() * itemProduto.getPrecoTotal();
                tvValorTotal.setText(Util.formatoDinheiro(total));
            }
        });

        btRemoveQtd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemProduto.decrementaQuantidade();
                if (itemProduto.getQuantidade() == 1) {
                    btRemoveQtd.setVisibility(View.INVISIBLE);
                }
                if (itemProduto.getQuantidade() < 10) {
                    btAddQtd.setVisibility(View.VISIBLE);
                }
                tvQuantidade.setText(String.valueOf(itemProduto.getQuantidade()));
                double total = itemProduto.getQuantidade() * itemProduto.getPrecoTotal();
                tvValorTotal.setText(Util.formatoDinheiro(total));
            }
        });

        alertDialog.setView(viewDialogPizza)
                .setPositiveButton(R.string.adicionar_cesta, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        itemProduto.setObservacao(edtObservacao.getText().toString());
                        try {
                            // The basket is reached through the view's Context here, rather than
                            // through the activity as in openDialogObservacao.
                            CestaCompras.getInstance(view.getContext()).addItem(itemProduto, view.getContext());
                            dialog.dismiss();
                            closeAllDialogs(cardapioActivity);
                            cardapioActivity.itemAdicionadoCesta();
                        } catch (CestaException e) {
                            openDialogErro(context);
                        }
                    }
                })
                .setNeutralButton(R.string.voltar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Going back clears the chosen flavour and resets the quantity to 1 on the
                        // shared itemProduto, so the dialogs still holding this instance no longer
                        // see those choices.
                        itemProduto.setSaborProduto(new SaborProduto());
                        itemProduto.setQuantidade(1);
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Notice that a closed establishment cannot take items; its only button closes it.
     */
    public static void openDialogEstabelecimentoFechado(Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(R.string.estabelecimento_fechado_itens).setPositiveButton(R.string.ok, null);
        alert.show();
    }

    /**
     * Warns that the establishment is closed; OK still opens its menu with the closed flag set,
     * while back only closes the notice.
     */
    public static void openDialogEstabelecimentoFechadoCardapio(final Context context, final Estabelecimento estabelecimento) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(R.string.estabelecimento_fechado)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startCardapioEstabelecimento(context, estabelecimento, true);
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.voltar, null);
        alert.show();
    }

    /**
     * Opens CardapioActivity for the establishment, passing its id and the closed flag as extras
     * under plain string keys.
     */
    public static void startCardapioEstabelecimento(Context context,
                                                    Estabelecimento estabelecimento,
                                                    boolean fechado) {
        Intent i = new Intent(context, CardapioActivity.class);
        i.putExtra("ESTABELECIMENTO_ID", estabelecimento.getIdEstabelecimento());
        i.putExtra("ESTABELECIMENTO_FECHADO", fechado);
        context.startActivity(i);
    }

    /**
     * Opens EstabelecimentoInfoActivity with the same two extras, under the same keys, that
     * startCardapioEstabelecimento uses.
     */
    public static void startEstabelecimentoDetalhe(Context context,
                                                   Estabelecimento estabelecimento, boolean fechado) {
        Intent i = new Intent(context, EstabelecimentoInfoActivity.class);
        i.putExtra("ESTABELECIMENTO_ID", estabelecimento.getIdEstabelecimento());
        i.putExtra("ESTABELECIMENTO_FECHADO", fechado);
        context.startActivity(i);
    }
}
