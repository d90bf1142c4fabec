/*
 * Shows one establishment's menu. It reads the establishment id, the closed flag and the optional
 * product and cart entry flags from the fragment arguments. It fills a header with name, hours,
 * rating, category and delivery info, and pages the menu sections through a ViewPager with tabs. A
 * shared basket instance drives a floating cart bar, which is refreshed on every resume and
 * whenever itemAdicionadoCesta runs. Opening the cart needs the LOGGED_USER preference; otherwise
 * the login screen is started, and an OK result with the matching request code reopens the cart.
 */
package br.com.lanbero.qfome.activities.ui.cardapio

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.LoginActivity
import br.com.lanbero.qfome.activities.MainControllerActivity
import br.com.lanbero.qfome.adapters.AdapterUtil
import br.com.lanbero.qfome.adapters.SecaoCardapioAdapter
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.exception.CestaException
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.interfaces.ProdutoListener
import br.com.lanbero.qfome.model.CestaCompras
import br.com.lanbero.qfome.model.Estabelecimento
import br.com.lanbero.qfome.model.produto.Produto
import br.com.lanbero.qfome.model.secaoCardapio.SecaoCardapio
import br.com.lanbero.qfome.services.AnimationService
import br.com.lanbero.qfome.util.Util
import com.google.android.material.tabs.TabLayout

class CardapioFragment : Fragment() {
    /**
     * Stays null unless getExtras finds an ESTABELECIMENTO_ID above 0 and loads it from
     * DataSource.
     */
    private var estabelecimento: Estabelecimento? = null
    /**
     * Comes from CestaCompras.getInstance. It keeps its earlier value, null on the first load, if
     * that call throws CestaException.
     */
    private var cestaCompras: CestaCompras? = null
    private var frameLayout: FrameLayout? = null

    private var mViewPager: ViewPager? = null
    private var tabs: TabLayout? = null
    /**
     * Passed unchanged into SecaoCardapioAdapter when setUpSecoes builds it.
     */
    private var estabelecimentoFechado: Boolean = false

    private var secaoCardapioAdapter: SecaoCardapioAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.cardapio_fragment, container, false)
    }

    /**
     * Order matters. getExtras must resolve estabelecimento and the closed flag before setUpSecoes
     * hands them to the adapter, and setUpSecoes must build the adapter before setUpViews attaches
     * it to the ViewPager.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        carregaCesta()
        getExtras()
        setUpSecoes()
        setUpViews()
        setUpListeners()
    }

    /**
     * Reloads the basket so items added on other screens show up when the user comes back.
     */
    override fun onResume() {
        super.onResume()

        carregaCesta()
        // Only a non-empty basket triggers the animated reveal of the cart bar.
        if(!cestaCompras!!.isEmpty() ) {
            itemAdicionadoCesta()
        }
    }

    /**
     * A missing LOGGED_USER key counts as logged out.
     */
    private fun loggedUser(): Boolean {
        val preferences = Util.getPreferences(context)
        return preferences.getBoolean("LOGGED_USER", false)
    }

    private fun abrePaginaLogin() {
        activity?.let {
            var intent = Intent(it, LoginActivity::class.java)

            // 8903: retorno do login para abrir o carrinho
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                it.startActivityForResult(intent, 8903, null)
            } else {
                it.startActivityForResult(intent, 8903)
            }
        }
    }

    private fun carregaCesta() {
        try {
            cestaCompras = CestaCompras.getInstance(context)
        } catch (ce: CestaException) {
            // The failure is only reported to the user; setup continues afterwards.
            AdapterUtil.openDialogErro(context, "Não foi possível carregar a sua cesta, volte e tente novamente!")
        }
    }

    private fun setUpSecoes() {
        // context!! requires the fragment to be attached. The listener passes the same two
        // parcelable keys that the PRODUTO_ID path in getExtras uses.
        secaoCardapioAdapter = SecaoCardapioAdapter(childFragmentManager, context!!, estabelecimento, estabelecimentoFechado, object : ProdutoListener {
            override fun onSelected(produto: Produto, secaoCardapio: SecaoCardapio) {

                val mainActivity = activity as? MainControllerActivity
                val bundle = Bundle()
                bundle.putParcelable("PRODUTO_PARCELABLE", produto)
                bundle.putParcelable("SECAO_CARDAPIO_PARCELABLE", secaoCardapio)
                mainActivity?.navigateInternalFragment(R.id.action_navigation_cardapio_to_navigation_detalhe_produto,
                    bundle, false)
            }
        })
    }

    private fun getExtras() {
        // Every read here assumes the fragment was given an arguments Bundle.
        estabelecimentoFechado = arguments!!.getBoolean("ESTABELECIMENTO_FECHADO", false)

        val abreCarrinho = arguments!!.getBoolean("ENTRY_BY_CESTA", false)

        val idEstabelecimento = arguments!!.getInt("ESTABELECIMENTO_ID", 0)
        if (idEstabelecimento > 0) {
            estabelecimento = DataSource.getInstance(context).getEstabelecimento(idEstabelecimento)
        }

        val idProduto = arguments!!.getInt("PRODUTO_ID", 0)
        // Resetting the id to 0 means a later onActivityCreated, for example when the view is
        // rebuilt after coming back from the detail screen, does not open the same product again.
        arguments!!.putInt("PRODUTO_ID", 0)
        if (idProduto > 0) {
            context?.let { ctx ->
                val mainActivity = activity as? MainControllerActivity ?: return@let
                val bundle = Bundle()
                val produto = DataSource.getInstance(ctx).getProduto(idProduto)

                // Picks the first section whose secao equals the product's secaoCardapioID. If
                // none matches, a null section is stored in the bundle.
                val secaoCardapioSelecionada: SecaoCardapio? = estabelecimento?.secoes?.firstOrNull {
                    it.secao == produto.secaoCardapioID
                }

                bundle.putParcelable("PRODUTO_PARCELABLE", produto)
                bundle.putParcelable("SECAO_CARDAPIO_PARCELABLE", secaoCardapioSelecionada)
                mainActivity.navigateInternalFragment(R.id.action_navigation_cardapio_to_navigation_detalhe_produto,
                    bundle, false)
            }
        }

        // Returning here skips setEstabelecimentoInfo, which dereferences estabelecimento with !!.
        if (estabelecimento == null) {
            activity!!.finish()
            return
        }

        setEstabelecimentoInfo()

        // Opens the cart directly when the fragment was entered from the basket.
        if(abreCarrinho) {
            abreCarrinho()

            //Zera o extra para não abrir o carrinho novamente
            arguments!!.putBoolean("ENTRY_BY_CESTA", false)
        }
    }

    private fun setEstabelecimentoInfo() {
        // This offset is passed to getStatusHorario so the opening-hours status is worked out in
        // the establishment's timezone.
        val diffTime = Util.getDiffTimeWithFuso(context)

        requireView().findViewById<TextView>(R.id.tvNomeEstabelecimento).text = estabelecimento?.nome

        requireView().findViewById<TextView>(R.id.tvHorarioFuncionamento).text =
            estabelecimento?.getStatusHorario(diffTime)

        val rating = requireView().findViewById<TextView>(R.id.tvTextRating)
        if(estabelecimento!!.isNovo()) {
            rating.setText(R.string.novo)
        } else {
            rating.text = estabelecimento!!.getAvaliacaoMedia()
        }

        val categoria = requireView().findViewById<TextView>(R.id.tvTipoProdutos)
        if(estabelecimento!!.hasCategoriaPrincipal()) {
            categoria.text = estabelecimento!!.getCategoriaPrincipal()
        } else {
            // Fallback category text when the establishment has no main category.
            categoria.text = "Lanches"
        }

        val clock = requireView().findViewById<ImageView>(R.id.ivIconClock)
        clock.show()

        val entregaEm = requireView().findViewById<TextView>(R.id.tvTempoEntrega)
        entregaEm.show()
        // There are four cases. A time above 0 with free delivery shows "time | free text". A time
        // above 0 alone shows just the time. A time of 0 with free delivery shows only the free
        // text. With neither, both the text and the clock icon are hidden.
        if(estabelecimento!!.tempoEntrega > 0) {
            if(estabelecimento!!.entregaGratis()) {
                entregaEm.text = "${estabelecimento!!.tempoEntregaStr} | ${getEntregaGratisParams()}"
            }
            else {
                entregaEm.text = estabelecimento!!.tempoEntregaStr
            }
        } else if(estabelecimento!!.entregaGratis()) {
            entregaEm.text = getEntregaGratisParams()
        }
        else {
            entregaEm.hide()
            clock.hide()
        }
    }

    /**
     * Gives the plain free-delivery string, or the "from" string followed by the formatted minimum
     * when the minimum order value is above 0.
     */
    private fun getEntregaGratisParams(): String {
        var txt = getString(R.string.entrega_gratis)

        estabelecimento?.let {
            if(it.entregaGratis() && it.entregaValorMinimo > 0) {
                txt = "${getString(R.string.entrega_gratis_apartir)} ${it.entregaValorMinimoFormatado}"
            }
        }

        return txt
    }

    private fun setUpListeners() {
        // Only the establishment id is passed; the detail screen receives it under the
        // ESTABELECIMENTO_ID key.
        requireView().findViewById<ImageView>(R.id.ivIconInfo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val mainActivity = activity as? MainControllerActivity ?: return
                val bundle = Bundle()
                bundle.putInt("ESTABELECIMENTO_ID", estabelecimento!!.idEstabelecimento)
                mainActivity.navigateInternalFragment(R.id.action_navigation_cardapio_to_navigation_estabelecimento_detalhe, bundle)
            }
        })

        val cestaView = requireView().findViewById<ConstraintLayout>(R.id.cestaFloatingView)
        cestaView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                abreCarrinho()
            }
        })
    }

    /**
     * Does nothing when the host activity is not a MainControllerActivity.
     */
    private fun abreCarrinho() {
        val mainActivity = activity as? MainControllerActivity ?: return
        if (loggedUser()) {
            mainActivity.navigateInternalFragment(R.id.action_navigation_cardapio_to_navigation_carrinho_endereco)
        }
        else {
            abrePaginaLogin()
        }
    }

    /**
     * For a non-empty basket it shows the cart icon and the bar, with the subtotal and item count.
     * The early return skips the final hide. A null or empty basket hides the bar.
     */
    private fun showItensCarrinho() {
        cestaCompras?.let {
            if(!it.isEmpty()) {
                val mainActivity = activity as? MainControllerActivity
                mainActivity?.showIconCarrinho()

                requireView().findViewById<ConstraintLayout>(R.id.cestaFloatingView).show()
                requireView().findViewById<TextView>(R.id.tvCarrinhoValorTotal).text = cestaCompras!!.getSubtotalString()
                val quantidade = cestaCompras!!.getItens().size

                // The count is the size of getItens, so 1 gives the singular text and 3 gives "3
                // itens adicionados ao carrinho".
                requireView().findViewById<TextView>(R.id.tvCarrinhosItens).text = if (quantidade == 1) {
                    "$quantidade item adicionado ao carrinho"
                } else {
                    "$quantidade itens adicionados ao carrinho"
                }
                return
            }
        }
        requireView().findViewById<ConstraintLayout>(R.id.cestaFloatingView).hide()
    }

    /**
     * Public, so it can be called from outside this class as well as from onResume. The bar is
     * animated visible first, then its contents are filled.
     */
    fun itemAdicionadoCesta() {
        val cestaView = requireView().findViewById<ConstraintLayout>(R.id.cestaFloatingView)
        AnimationService.viewVisibleAnimator(cestaView)

        showItensCarrinho()
    }

    private fun setUpViews() {
        mViewPager = requireView().findViewById(R.id.container)
        tabs = requireView().findViewById(R.id.tabs)

        mViewPager?.adapter = secaoCardapioAdapter

        // The bar starts hidden until a non-empty basket reveals it.
        requireView().findViewById<ConstraintLayout>(R.id.cestaFloatingView).hide()

        // Runs after the adapter is set, so the tabs are built from the adapter's pages.
        tabs?.setupWithViewPager(mViewPager)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result with request code 8903 reopens the cart; any other result is ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                8903 -> {
                    abreCarrinho()
                }
            }
        }
    }

    companion object {
        /**
         * Creates the fragment with no arguments, so the caller must supply the arguments that
         * getExtras reads with !!.
         */
        fun newInstance(): CardapioFragment {
            return CardapioFragment()
        }
    }

}
