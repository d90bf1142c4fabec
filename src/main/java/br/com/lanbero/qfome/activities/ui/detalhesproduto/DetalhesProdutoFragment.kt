/*
 * Shows one product passed in the fragment arguments and lets the user build an order item before
 * adding it to the shopping basket: quantity, size or flavor, a second pizza flavor, ingredients
 * or assembly options, and a note. onViewCreated calls getExtras, which reads the two Parcelables
 * and runs mountInfo. mountInfo loads the ingredients, picks the ingredient config, creates
 * itemProduto, fills the views and decides which option sections to build. configureButtons then
 * wires the quantity and add buttons. The listener objects built here receive the fragment itself,
 * and escolheTamanho, selecionaProduto, verificaDivisaoPizza and mountListOutrasOpcoes are never
 * called inside this class. itemProduto collects every choice, and verificaItensObrigatorios reads
 * it both to block adding and to style the add button.
 */
package br.com.lanbero.qfome.activities.ui.detalhesproduto

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.MainControllerActivity
import br.com.lanbero.qfome.adapters.cardapio.IngredienteQuantidadeItemAdapter
import br.com.lanbero.qfome.adapters.cardapio.OpcaoDescricaoItemAdapter
import br.com.lanbero.qfome.adapters.cardapio.SaborItemAdapter
import br.com.lanbero.qfome.adapters.cardapio.TamanhoItemAdapter
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.model.CestaCompras
import br.com.lanbero.qfome.model.ItemIngrediente
import br.com.lanbero.qfome.model.produto.ItemProduto
import br.com.lanbero.qfome.model.produto.Produto
import br.com.lanbero.qfome.model.produto.SaborProduto
import br.com.lanbero.qfome.model.produto.SecaoCardapioEnum
import br.com.lanbero.qfome.model.produto.TamanhoProduto
import br.com.lanbero.qfome.model.secaoCardapio.IngredienteConfig
import br.com.lanbero.qfome.model.secaoCardapio.SecaoCardapio
import br.com.lanbero.qfome.services.ImageService
import br.com.lanbero.qfome.services.filtraIngredientesPorSecoes
import br.com.lanbero.qfome.services.getAdapterSecoesIngredientes
import br.com.lanbero.qfome.services.removeProdutosSaboresIndisponiveis
import br.com.lanbero.qfome.services.temSecaoIngredienteNaoPreenchida
import br.com.lanbero.qfome.services.temSecaoMontagemSemMinimo
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import kotlinx.android.synthetic.main.detalhes_produto_fragment.view.*

class DetalhesProdutoFragment : Fragment() {

    // Set in getExtras from the arguments bundle. Because it is lateinit, reading it before
    // onViewCreated has run throws.
    lateinit var produto: Produto
    // Ingredients of the product's menu section for the product's establishment, loaded in
    // mountInfo. An empty list turns off the whole ingredient-choice path in
    // temIngredientesParaEscolher.
    lateinit var listIngredientes: List<ItemIngrediente>
    // Holds the product's own config, or the section's config when the product has none or an
    // empty one. Once listIngredientes is non-empty, the ingredient checks dereference it with !!.
    var ingredienteConfig: IngredienteConfig? = null
    // Null means the second-flavor question has not been answered. While that question is visible
    // on a pizza, null blocks adding. The "no" button sets it to false, and escondeOpcaoOutroSabor
    // resets it to null.
    var escolherOutroSabor: Boolean? = null
    // Becomes true on the first tap that passes validation and is never reset, so later taps do
    // nothing even if adding to the basket threw.
    private var itemAdicionado = false

    // Created in mountInfo and filled in by the listeners and the quantity buttons. Most readers
    // use !!, so they rely on mountInfo having run.
    var itemProduto: ItemProduto? = null

    // Menu section from the arguments. It supplies the fallback ingredient config and decides
    // whether a pizza size may be split between flavors.
    private lateinit var secaoCardapio: SecaoCardapio

    companion object {
        /**
         * Returns a fragment with no arguments. The caller must set a bundle with both Parcelable
         * keys, otherwise getExtras skips mountInfo and nothing is filled in.
         */
        fun newInstance(): DetalhesProdutoFragment {
            return DetalhesProdutoFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.detalhes_produto_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The apply block runs only when the host activity exposes a framework action bar.
        this.activity?.actionBar?.apply {
            setDisplayShowHomeEnabled(true)
            title = getString(R.string.cardapio)
        }

        // Builds itemProduto and the sections before the buttons are wired, because the button
        // handlers read itemProduto.
        getExtras()

        configureButtons()
    }

    private fun getExtras() {
        // Any failure here, such as a missing key making !! throw, finishes the host activity
        // instead of showing a half-built screen.
        try {
            arguments?.let {
                produto = it.getParcelable("PRODUTO_PARCELABLE")!!
                secaoCardapio = it.getParcelable("SECAO_CARDAPIO_PARCELABLE")!!

                mountInfo()
            }
        } catch (e: Exception) {
            this.activity?.finish()
            e.printStackTrace()
        }
    }

    private fun mountInfo() {
        // Loads by the product's section id and establishment id, not by the section passed in the
        // arguments.
        listIngredientes = DataSource.getInstance(context).getItemIngredientePorSecao(
            produto.getSecaoCardapio().getID(),
            produto.getIdEstabelecimento()
        )

        ingredienteConfig = produto.getIngredienteConfig()
        // Example: if the product config is null or empty, the section's config from the arguments
        // is used. Otherwise the product's own config is kept.
        ingredienteConfig = if (ingredienteConfig == null || ingredienteConfig!!.isEmpty()) secaoCardapio.getIngredienteConfig()
        else ingredienteConfig

        // Must come before atualizaPrecoTotal, which dereferences itemProduto with !!.
        itemProduto = ItemProduto(produto)

        atualizaPrecoTotal()

        view?.let {
            it.nomeProduto.text = produto.getTituloPrincipal()

            if (produto.getDescricao().isNotBlank()) {
                it.descricaoProduto.text = produto.getDescricao()
            } else {
                it.descricaoProduto.hide()
            }

            // The ingredient path and the size/flavor/assembly path are exclusive. When
            // ingredients can be chosen, no size, flavor or assembly section is built.
            if (temIngredientesParaEscolher()) {
                mountIngredientesAdicionais()
            } else {
                if (produto.hasSaboresTamanhosOpcoes()){
                    mountTamanhoSaboresOpcoes()
                }
                if (produto.hasMontagem()) {
                    mountMontagem()
                }
            }

            // Also rejects the literal text "null" stored as a photo path. The path is appended to
            // a fixed base URL.
            if (produto.getFotoProduto().isNotBlank() && produto.getFotoProduto() != "null") {
                it.fotoProduto.show()
                ImageService.loadImageFromURL(
                    "https://painel.app.example${produto.getFotoProduto()}",
                    it.fotoProduto,
                    20
                )
            } else {
                it.fotoProduto.hide()
            }
        }
    }

    private fun configureButtons() {
        view?.let {
            it.aumentaQuantidade.setOnClickListener {
                // Keeps the quantity within 1 to 10. Example: at 9 a tap sets 10, shows the
                // decrease button and hides the increase button. At 10 the tap changes nothing.
                if (itemProduto?.getQuantidade()!! < 10) {
                    itemProduto?.setQuantidade(itemProduto!!.getQuantidade()!! + 1)
                    view?.let {
                        it.diminuiQuantidade?.show()
                    }
                    if (itemProduto?.getQuantidade() == 10) {
                        view?.let {
                            it.aumentaQuantidade?.hide()
                        }
                    }

                    atualizaPrecoTotal()
                    YoYo.with(Techniques.FadeInDown).duration(300)
                        .playOn(view?.qtdItem)
                }
                // Runs even when the quantity did not change, so the label always matches
                // itemProduto.
                view?.qtdItem?.text = "${itemProduto?.getQuantidade()}"
            }

            it.diminuiQuantidade.setOnClickListener {
                // Mirror of the increase handler. At 2 a tap sets 1 and hides the decrease button,
                // and at 1 nothing changes.
                if (itemProduto?.getQuantidade()!! > 1) {
                    itemProduto?.setQuantidade(itemProduto!!.getQuantidade()!! - 1)
                    view?.let {
                        it.aumentaQuantidade?.show()
                    }
                    if (itemProduto?.getQuantidade() == 1) {
                        view?.let {
                            it.diminuiQuantidade?.hide()
                        }
                    }
                    atualizaPrecoTotal()
                    YoYo.with(Techniques.FadeInUp).duration(300)
                        .playOn(view?.qtdItem)
                }
                view?.qtdItem?.text = "${itemProduto?.getQuantidade()}"
            }

            it.adicionaCarrinho.setOnClickListener {

                adicionaItemAoCarrinho()
            }
        }
    }

    // True only when the list is non-empty, the config is non-empty, and the config is either not
    // limited to exclusive subsections or includes this product's subsection. Example: an
    // exclusive config that lacks the product's subsection returns false even when ingredients
    // exist.
    private fun temIngredientesParaEscolher(): Boolean {
        if (listIngredientes.isNotEmpty()) {
            if (!ingredienteConfig?.isEmpty()!!) {
                if (ingredienteConfig?.ingredienteSubsecaoExclusiva()!!
                    && !ingredienteConfig?.containsSubsecaoExclusiva(produto.getSubSecaoCardapio())!!
                ) {
                    return false
                }
                return true
            }
        }
        return false
    }

    // Only tipo 3 and tipo 4 can report a missing required choice. Example for tipo 3: with a
    // minimum of 2 and one ingredient selected, it returns true. Tipo 4 defers to
    // temSecaoIngredienteNaoPreenchida for each subsection. Any other tipo returns false.
    private fun temIngredientesObrigatoriosParaEscolher(): Boolean {
        if (temIngredientesParaEscolher()) {

            when (ingredienteConfig?.getTipoIngrediente()) {
                3 -> { // multipla escolha
                    if (itemProduto?.getIngredientesAdicionais()!!.size < ingredienteConfig?.getMinIngredientes()!!) {
                        return true
                    }
                }
                4 -> {
                    if (temSecaoIngredienteNaoPreenchida(
                            itemProduto?.getIngredientesAdicionais()!!,
                            ingredienteConfig?.getSubSecoesIngredientes()!!
                        )
                    ) {
                        return true
                    }
                }
            }
        }
        return false
    }

    private fun adicionaItemAoCarrinho() {
        // The flag blocks a second add while the delayed navigation is still pending.
        if (verificaItensObrigatorios() && !itemAdicionado) {
            itemAdicionado = true
            itemProduto?.let {
                // Copies the note field into the item just before it is stored.
                it.setObservacao(view?.observacaoField?.text.toString())
            }

            try {
                CestaCompras.getInstance(context).addItem(itemProduto, context)

                // Navigates back 300 ms after a successful add, and only when the host is a
                // MainControllerActivity.
                view?.adicionaCarrinho?.postDelayed( {
                    (activity as? MainControllerActivity)?.onBack()
                }, 300)
            } catch (e: Exception) {
                // On failure it returns silently, and itemAdicionado stays true.
                return
            }
        }
    }

    // Checks the rules in a fixed order, and the first one that fails scrolls to and shakes its
    // section. Order: size, then flavor, then the pizza second-flavor question, then the pizza
    // second-flavor list, then required ingredients, then required assembly. Passing false checks
    // silently, which the button styling uses.
    private fun verificaItensObrigatorios(mostraAlerta: Boolean = true): Boolean {
        if (produto.hasTamanhoOpcoes() && !itemProduto!!.hasTamanhoProduto()) {
            if (mostraAlerta){
                showAlertaItensObrigatorios(
                    view?.tvObrigatorioTamanhoSabores,
                    view?.tamanhoSaborOpcao
                )
            }
            return false
        }
        else if (produto.hasSaboresOpcoes() && !itemProduto!!.hasSaborProduto()) {
            if (mostraAlerta){
                showAlertaItensObrigatorios(
                    view?.tvObrigatorioTamanhoSabores,
                    view?.tamanhoSaborOpcao
                )
            }
            return false
        } else if (produto.isPizza() && view?.outrosSaboresOpcao?.visibility!! == View.VISIBLE && escolherOutroSabor == null) {
            if (mostraAlerta){
                showAlertaItensObrigatorios(
                    view?.tvObrigatorioOutrosSabores,
                    view?.outrosSaboresOpcao
                )
            }
            return false
        } else if ((produto.isPizza() && view?.adicionaisOpcao?.visibility!! == View.VISIBLE && itemProduto!!.getSaborProduto().isEmpty())) {
            if (mostraAlerta){
                showAlertaItensObrigatorios(view?.tvObrigatorioAdicionais, view?.adicionaisOpcao)
            }
            return false
        } else if (!produto.isPizza() && temIngredientesObrigatoriosParaEscolher()) {
            if (mostraAlerta){
                showAlertaItensObrigatorios(view?.tvObrigatorioAdicionais, view?.adicionaisOpcao)
            }
            return false
        } else if (!produto.isPizza() && produto.hasMontagem() && produto.temOpcoesMontagemObrigatoria() && temSecaoMontagemSemMinimo(
                itemProduto!!.getIngredientesAdicionais(),
                produto.getSubsecoesMontagem()
            )
        ) {
            if (mostraAlerta){
                showAlertaItensObrigatorios(view?.tvObrigatorioAdicionais, view?.adicionaisOpcao)
            }
            return false
        } else return true
    }

    // Scrolls to the section first, then shakes the label. viewSection must be non-null because of
    // the !!.
    private fun showAlertaItensObrigatorios(
        viewLabel: View?,
        viewSection: View?
    ) {
        view?.let {
            scrollToView(viewSection!!)
            YoYo.with(Techniques.Shake).duration(1000).playOn(viewLabel)
        }
    }

    private fun mountIngredientesAdicionais() {
        // A null config or an unlisted tipo builds no section.
        when (ingredienteConfig?.getTipoIngrediente()) {
            1 -> { // lista os ingredientes adicionais com quantidade
                view?.let {
                    it.adicionaisOpcao.show()
                    it.adicionaisTitulo.text = "Adicionais"
                    it.tvObrigatorioAdicionais.hide()
                    it.listaAdicionais.apply {
                        layoutManager = LinearLayoutManager(this@DetalhesProdutoFragment.context)
                        adapter = IngredienteQuantidadeItemAdapter(
                            it.context,
                            listIngredientes,
                            true,
                            IngredienteQuantidadeListener(it, this@DetalhesProdutoFragment)
                        )
                    }
                }
            }
            2 -> { // lista os ingredientes para escolher 1
                view?.let {
                    it.adicionaisOpcao.show()
                    it.adicionaisTitulo.text = "Escolha um complemento"
                    it.tvObrigatorioAdicionais.hide()
                    it.listaAdicionais.apply {
                        layoutManager = LinearLayoutManager(this@DetalhesProdutoFragment.context)
                        adapter = OpcaoDescricaoItemAdapter(
                            it.context,
                            listIngredientes,
                            null,
                            OpcaoIngredienteClickListener(it, this@DetalhesProdutoFragment)
                        )
                    }
                }
            }
            3 -> { // lista os ingredientes para escolher vários
                view?.let {
                    it.adicionaisOpcao.show()
                    it.adicionaisTitulo.text = "Selecione os ingredientes"
                    it.adicionaisSubtitulo.show()

                    // These bounds drive both the "required" label and the subtitle text, and max
                    // is also given to the listener as the selection limit.
                    val min = ingredienteConfig!!.getMinIngredientes()
                    val max = ingredienteConfig!!.getMaxIngredientes()

                    if (min > 0) {
                        it.tvObrigatorioAdicionais.show()
                    } else {
                        it.tvObrigatorioAdicionais.hide()
                    }

                    // Examples: min 1 and max 3 give "de 1 a 3". Min 2 and max 2 give "Selecione 2
                    // ingredientes". Min 0 and max 4 give "até 4". Max below min gives an empty
                    // subtitle.
                    it.adicionaisSubtitulo.text = when {
                        max > min && min > 0 -> {
                            "Selecione de $min a $max ingredientes"
                        }
                        max == min && min > 1 -> {
                            "Selecione $max ingredientes"
                        }
                        max == min && min == 1 -> {
                            "Selecione $max ingrediente"
                        }
                        max > min && min == 0 -> {
                            "Selecione até $max ingredientes"
                        }
                        max == 1 && min == 0 -> {
                            "Selecione $max ingrediente"
                        }
                        else -> {
                            ""
                        }
                    }

                    it.listaAdicionais.apply {
                        layoutManager = LinearLayoutManager(this@DetalhesProdutoFragment.context)
                        adapter = OpcaoDescricaoItemAdapter(
                            it.context,
                            listIngredientes,
                            null,
                            OpcaoIngredienteLimiteClickListener(
                                it,
                                max,
                                this@DetalhesProdutoFragment
                            )
                        )
                    }
                }
            }
            4 -> { // lista os ingredientes por subsecao
                view?.let { view ->
                    view.adicionaisOpcao.show()
                    view.adicionaisTitulo.text = "Selecione os ingredientes"

                    // At build time nothing is selected yet, so the label shows whenever any
                    // subsection has an unmet requirement.
                    if (temIngredientesObrigatoriosParaEscolher()) {
                        view.tvObrigatorioAdicionais.show()
                    } else {
                        view.tvObrigatorioAdicionais.hide()
                    }

                    // Groups the ingredients by the config's subsections. The flat adapter is then
                    // wrapped by the sectioned adapter returned from getAdapterSecoesIngredientes.
                    val listSecoesIngredientes =
                        filtraIngredientesPorSecoes(
                            ingredienteConfig!!.getSubSecoesIngredientes(),
                            listIngredientes
                        )

                    val adapterIngredientes = IngredienteQuantidadeItemAdapter(
                        view.context,
                        listSecoesIngredientes,
                        true,
                        IngredienteSecaoQuantidadeClickListener(
                            view,
                            listSecoesIngredientes,
                            this@DetalhesProdutoFragment
                        )
                    )

                    view.listaAdicionais.apply {
                        layoutManager = LinearLayoutManager(this@DetalhesProdutoFragment.context)
                        adapter = getAdapterSecoesIngredientes(
                            view.context, adapterIngredientes,
                            ingredienteConfig!!.getSubSecoesIngredientes(),
                            listSecoesIngredientes
                        )
                    }
                }
            }
        }
    }

    // Same structure as tipo 4, but the subsections and their ingredient grouping come from the
    // product's assembly data.
    private fun mountMontagem() {
        view?.let { view ->
            view.adicionaisOpcao.show()
            view.adicionaisTitulo.text = "Monte o seu produto"

            // Only shows the label. Adding is blocked by the assembly check in
            // verificaItensObrigatorios.
            if (produto.temOpcoesMontagemObrigatoria()) {
                view.tvObrigatorioAdicionais.show()
            } else {
                view.tvObrigatorioAdicionais.hide()
            }

            val listSecoesMontagem = produto.getSubsecoesMontagem()
            val listIngredientesPorSubsecao =
                produto.getIngredientesPorSubsecaoMontagem(listIngredientes)

            val adapterIngredientes = IngredienteQuantidadeItemAdapter(
                view.context,
                listIngredientesPorSubsecao,
                true,
                MontagemItemClickListener(
                    view,
                    listIngredientesPorSubsecao,
                    listSecoesMontagem,
                    this@DetalhesProdutoFragment
                )
            )

            view.listaAdicionais.apply {
                layoutManager = LinearLayoutManager(this@DetalhesProdutoFragment.context)
                adapter = getAdapterSecoesIngredientes(
                    view.context,
                    adapterIngredientes,
                    listSecoesMontagem,
                    listIngredientesPorSubsecao
                )
            }
        }
    }

    private fun mountTamanhoSaboresOpcoes() {
        // Shows the container first, then fills it with sizes or flavors.
        view?.let { view ->
            view.tamanhoSaborOpcao?.show()
        }

        // When a product has both, sizes take precedence and no flavor list is built here.
        if (produto.hasTamanhoOpcoes()) {
            mountListTamanhos()
        } else if (produto.hasSaboresOpcoes()) {
            mountListSabores()
        }
    }

    private fun mountListTamanhos() {
        view?.let { view ->
            view.tamanhoSaborTitulo.text = getString(R.string.selecione_tamanho)

            // Sizes come from the promotion-aware list, and the same list is given to the listener
            // so both see the same objects.
            var tamanhos = produto.getListTamanhosPromocao()

            view.listaTamanhoSabores.apply {
                adapter = TamanhoItemAdapter(
                    view.context,
                    tamanhos,
                    TamanhosItemClickListener(view, tamanhos, this@DetalhesProdutoFragment)
                )

                layoutManager = LinearLayoutManager(this@DetalhesProdutoFragment.context)
            }
        }
    }

    // Marks the size and sets the item's unit price to that size's price. Other sizes are not
    // unmarked, and the total label is not refreshed until atualizaPrecoTotal is called.
    fun escolheTamanho(tamanhoProduto: TamanhoProduto) {
        tamanhoProduto.setSelecionado(true)
        itemProduto?.setTamanhoProduto(tamanhoProduto)
        itemProduto?.setPreco(tamanhoProduto.getPreco())
    }

    private fun mountListSabores() {
        view?.let { view ->
            view.tamanhoSaborTitulo.text = getString(R.string.selecione_sabor)

            // Flavors come from the promotion-aware list, shared by the adapter and its listener.
            var sabores = produto.getListSaboresPromocao()

            view.listaTamanhoSabores.apply {
                adapter = SaborItemAdapter(
                    view.context,
                    sabores,
                    SaboresItemClickListener(view, sabores, this@DetalhesProdutoFragment)
                )
                layoutManager = LinearLayoutManager(this@DetalhesProdutoFragment.context)
            }
        }
    }

    // Marks one product and clears every other product in the list that is not equal to it, so at
    // most that entry stays selected.
    fun selecionaProduto(produto: Produto, produtos: List<Produto>) {
        produto.setSelecionado(true)
        produtos.forEach {
            if (it != produto) {
                it.setSelecionado(false)
            }
        }
    }

    fun verificaDivisaoPizza(tamanhoProduto: TamanhoProduto) {
        // Example: a pizza whose section allows splitting this size has its second-flavor state
        // reset and then offered again. A non-pizza or a non-splittable size only hides the
        // option, unless the product uses assembly, because hiding would also hide the assembly
        // section in adicionaisOpcao.
        if (produto.isPizza() && secaoCardapio.habilitadoParaDivisao(tamanhoProduto.getTamanho())) {
            escondeOpcaoOutroSabor()
            mostraOpcaoOutroSabor(tamanhoProduto)
        } else if (!produto.hasMontagem()) {
            escondeOpcaoOutroSabor()
        }
    }

    private fun atualizaEstiloBotaoAdicionar() {
        try {
            // Silent validity check: yellow button with purple text when the item can be added,
            // gray button otherwise.
            if (verificaItensObrigatorios(false)) {
                view?.adicionaCarrinho?.background =
                    resources.getDrawable(R.drawable.button_primary_rounded_yellow)
                val color = ContextCompat.getColor(this.context!!, R.color.purplePrimary)
                view?.adicionarLabel?.setTextColor(color)
                view?.precoItemTotal?.setTextColor(color)
            } else {
                view?.adicionaCarrinho?.background =
                    resources.getDrawable(R.drawable.button_primary_rounded_gray)
                val color = ContextCompat.getColor(this.context!!, R.color.grayDark)
                view?.adicionarLabel?.setTextColor(color)
                view?.precoItemTotal?.setTextColor(color)
            }
        } catch (e: Exception) {
        }
    }

    // Restyles the add button before showing the total. It should run after every change to
    // itemProduto so both stay current.
    fun atualizaPrecoTotal() {
        atualizaEstiloBotaoAdicionar()
        view?.let { view ->
            view.precoItemTotal.text = itemProduto!!.getPrecoItemTotalString()
        }
    }

    private fun escondeOpcaoOutroSabor() {
        view?.let { view ->
            view.outrosSaboresOpcao.hide()
            view.adicionaisOpcao.hide()
            view.iconCheckedNo.hide()
            view.iconCheckedYes.hide()
            escolherOutroSabor = null
        }
    }

    private fun mostraOpcaoOutroSabor(tamanhoProduto: TamanhoProduto) {
        view?.let {
            val outrosSaboresDisponiveis = getOutrosSaboresDisponiveis(tamanhoProduto)
            // With no other flavor available for this size, the question is never shown and
            // escolherOutroSabor stays null.
            if (outrosSaboresDisponiveis.isEmpty()) return

            it.outrosSaboresOpcao.show()

            it.btNo.setOnClickListener {
                escolherOutroSabor = false
                view?.iconCheckedNo?.show()
                view?.iconCheckedYes?.hide()
                view?.adicionaisOpcao?.hide()
                // Stores an empty flavor so the price no longer includes a second flavor, then
                // refreshes the total.
                itemProduto?.setSaborProduto(SaborProduto())
                atualizaPrecoTotal()
            }

            it.btYes.setOnClickListener(
                OutroSaborClickListener(
                    outrosSaboresDisponiveis,
                    this,
                    tamanhoProduto
                )
            )
        }
    }

    // Heights are measured now, and the scroll itself runs 100 ms later through
    // ScrollToViewRunnable with those four section heights.
    fun scrollToView(viewDestination: View) {
        view?.let { view ->
            val produtoInformacoesSize = view.produtoInformacoes.measuredHeight // header
            val tamanhoSaborOpcaoSize = view.tamanhoSaborOpcao.measuredHeight // tamanho e sabores
            val outrosSaboresOpcaoSize = view.outrosSaboresOpcao.measuredHeight // outros sabores
            val adicionaisOpcaoSize = view.adicionaisOpcao.measuredHeight // adicionais e ingredientes

            view.scrollView.postDelayed(ScrollToViewRunnable(view, produtoInformacoesSize, tamanhoSaborOpcaoSize, outrosSaboresOpcaoSize, adicionaisOpcaoSize, viewDestination), 100)
        }
    }

    // Reuses the additions list and title to offer the other flavors priced for the chosen size.
    fun mountListOutrasOpcoes(
        produtos: List<Produto>,
        tamanhoProduto: TamanhoProduto
    ) {
        view?.let { view ->
            view.adicionaisTitulo.text = "Escolha o outro sabor"
            view.listaAdicionais.apply {
                layoutManager = LinearLayoutManager(this@DetalhesProdutoFragment.context)
                adapter = OpcaoDescricaoItemAdapter(
                    view.context,
                    produtos,
                    tamanhoProduto,
                    OpcoesOutrasItemClickListener(view, this@DetalhesProdutoFragment, produtos, tamanhoProduto)
                )
            }
        }
    }

    private fun getOutrosSaboresDisponiveis(tamanhoProduto: TamanhoProduto): List<Produto> {
        // Loads every pizza of the same establishment. The !! requires the product to carry an
        // establishment id.
        val listAllSabores = DataSource.getInstance(context).getCardapio(
            SecaoCardapioEnum.PIZZAS.getID(),
            produto.getIdEstabelecimento()!!
        )

        // Removes the current product by equality so it is not offered as its own second flavor.
        listAllSabores.remove(produto)

        // Drops flavors that are unavailable for the given size, and the result decides whether
        // the question is shown.
        return removeProdutosSaboresIndisponiveis(listAllSabores.toMutableList(), tamanhoProduto)
    }
}
