/*
 * Shows one establishment's menu as tabbed pages and can switch, on the same screen, to a basket
 * view hosted by a fragment, while a floating summary and a toolbar badge mirror the shared
 * basket. onCreate loads the basket, reads the intent extras to find the establishment, builds the
 * section adapter whose product callback opens a product dialog, attaches the basket fragment, and
 * then wires views and listeners. The flag cardapioVisible decides which view is on screen;
 * setCestaVisible and setCardapioVisible flip it, and onCreateOptionsMenu reads it after each
 * invalidateOptionsMenu. With the OPEN_CESTA extra the screen starts in basket-only mode, the
 * pager never gets an adapter, and back always leaves.
 */
package br.com.lanbero.qfome.activities

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.viewpager.widget.ViewPager

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.adapters.AdapterUtil
import br.com.lanbero.qfome.adapters.SecaoCardapioAdapter
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.exception.CestaException
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.fragments.CestaComprasFragment
import br.com.lanbero.qfome.interfaces.ProdutoListener
import br.com.lanbero.qfome.model.CestaCompras
import br.com.lanbero.qfome.model.Estabelecimento
import br.com.lanbero.qfome.model.produto.Produto
import br.com.lanbero.qfome.model.secaoCardapio.SecaoCardapio
import br.com.lanbero.qfome.services.AnimationService
import br.com.lanbero.qfome.services.ColorService
import br.com.lanbero.qfome.services.abreDialogPorSecaoeProduto
import br.com.lanbero.qfome.util.Util

import com.google.android.material.tabs.TabLayout
import com.mikepenz.actionitembadge.library.ActionItemBadge

import java.io.Serializable

class CardapioActivity : BaseActivity() {

    private var secoesCardapio: IntArray? = null
    private var mViewPager: ViewPager? = null
    private var vv: ViewPager? = null
    private var secaoCardapioAdapter: SecaoCardapioAdapter? = null
    private var tabs: TabLayout? = null
    /**
     * Filled only outside basket-only mode, so getIdEstabelecimento returns null when the screen
     * was opened with OPEN_CESTA.
     */
    private var idEstabelecimento: Int? = null
    private val CESTA_TAG = "CESTA_TAG"
    /**
     * True while the pager and tabs are shown, false while the basket frame is shown; menu items,
     * back handling and onResume all branch on it.
     */
    private var cardapioVisible = true
    private var cestaCompras: CestaCompras? = null
    private var modeCestaOnly: Boolean = false
    private var itemCesta: MenuItem? = null
    private var frameLayout: FrameLayout? = null
    private var cestaFragment: CestaComprasFragment? = null
    /**
     * Read from the extras before the adapter and the basket fragment are built, because both
     * receive it at construction.
     */
    private var estabelecimentoFechado: Boolean = false
    internal var estabelecimento: Estabelecimento? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detalhes_estabelecimento)
        setUpToolbar(R.string.title_activity_cardapio)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Must run before getExtras, which in basket-only mode takes the establishment id from the
        // loaded basket.
        carregaCesta()
        // May call finish() when no establishment is found; finish() only schedules the close, so
        // the setup below still runs.
        getExtras()
        secaoCardapioAdapter = SecaoCardapioAdapter(supportFragmentManager, this, estabelecimento, estabelecimentoFechado, object : ProdutoListener {
            override fun onSelected(produto: Produto, secao: SecaoCardapio) =
                abreDialogPorSecaoeProduto(this@CardapioActivity, produto, secao, estabelecimentoFechado)
        })
        // The fragment is created here so onResume, which runs after onCreate, can reload it.
        setUpFragment()
        setUpViews()
        setUpListeners()
    }

    override fun onResume() {
        super.onResume()
        // The basket is fetched again on every resume, including the first one after onCreate, so
        // the fragment, floating view and badge show its current contents; the floating view
        // belongs to the menu view and hides itself when the basket is empty.
        carregaCesta()
        cestaFragment!!.reloadCesta()
        // The floating summary and badge are refreshed only on the menu view; on the basket view
        // the floating view stays hidden.
        if (cardapioVisible) {
            itemAdicionadoCesta()
        }
    }

    /**
     * Replaces whatever is in frameCesta with a new basket fragment under CESTA_TAG; the closed
     * flag is set before the commit.
     */
    private fun setUpFragment() {
        cestaFragment = CestaComprasFragment()
        cestaFragment!!.setEstabelecimentoFechado(estabelecimentoFechado)
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.frameCesta, cestaFragment!!, CESTA_TAG)
        transaction.commit()
    }

    /**
     * On CestaException an error dialog is shown and cestaCompras keeps its previous value, which
     * is null on the first call.
     */
    private fun carregaCesta() {
        try {
            cestaCompras = CestaCompras.getInstance(applicationContext)
        } catch (e: CestaException) {
            AdapterUtil.openDialogErro(applicationContext,
                    "N\u00e3o foi poss\u00edvel carregar a sua cesta, volte e tente novamente!")
        }

    }

    /**
     * In basket-only mode the establishment comes from the basket and is looked up only if the
     * basket has items; otherwise ESTABELECIMENTO_ID is used, defaulting to 0, and only ids above
     * 0 are looked up. Either miss leaves estabelecimento null and the activity finishes.
     */
    private fun getExtras() {
        modeCestaOnly = intent.getBooleanExtra("OPEN_CESTA", false)
        estabelecimentoFechado = intent.getBooleanExtra("ESTABELECIMENTO_FECHADO", false)
        if (modeCestaOnly) {
            if (!cestaCompras!!.isEmpty) {
                val dataSource = DataSource
                        .getInstance(this)
                estabelecimento = dataSource
                        .getEstabelecimento(cestaCompras!!.idEstabelecimento!!)
            }
        } else {
            idEstabelecimento = intent
                    .getIntExtra("ESTABELECIMENTO_ID", 0)
            if (idEstabelecimento!! > 0) {
                val dataSource = DataSource
                        .getInstance(this)
                estabelecimento = dataSource
                        .getEstabelecimento(idEstabelecimento!!)
            }

        }

        if (estabelecimento == null) this.finish()
        else setEstabelecimentoInfo()

    }

    /**
     * With free delivery and a minimum order above 0 this yields the "free from" text followed by
     * the formatted minimum; in every other case, including no establishment, it yields the plain
     * free-delivery string.
     */
    private val entregaGratisParams: String
        get() {
            var result = getString(R.string.entrega_gratis)
            if (estabelecimento != null) {
                if (estabelecimento!!.entregaGratis()) {
                    if (estabelecimento!!.entregaValorMinimo > 0) {
                        result = "${getString(R.string.entrega_gratis_apartir)} ${estabelecimento!!.entregaValorMinimoFormatado}"
                    }
                }
            }
            return result
        }

    /**
     * Also called from setCardapioVisible to show again the delivery line and clock icon that
     * setCestaVisible hides.
     */
    private fun setEstabelecimentoInfo() {
        // The time-zone difference is passed to getStatusHorario so the open or closed status is
        // computed against it.
        val fuso = Util.getDiffTimeWithFuso(applicationContext)
        val tvNome = findViewById<TextView>(R.id.tvNomeEstabelecimento)
        tvNome.text = estabelecimento?.nome
        val tvHorario = findViewById<TextView>(R.id.tvHorarioFuncionamento)
        tvHorario.text = estabelecimento?.getStatusHorario(fuso)
        if (estabelecimento!!.isNovo) {
            findViewById<TextView>(R.id.tvTextRating).setText(R.string.novo)
        } else {
            findViewById<TextView>(R.id.tvTextRating).text = estabelecimento!!.avaliacaoMedia
        }

        if (estabelecimento!!.hasCategoriaPrincipal()) {
            findViewById<TextView>(R.id.tvTipoProdutos).text = estabelecimento!!.categoriaPrincipal
        } else {
            findViewById<TextView>(R.id.tvTipoProdutos).text = "Lanches"
        }
        findViewById<ImageView>(R.id.ivIconClock).show()
        val tvTempoEntrega = findViewById<TextView>(R.id.tvTempoEntrega)
        tvTempoEntrega.show()
        // Branches are checked in order: a positive delivery time with free delivery shows "time |
        // free text", time alone shows just the time, free delivery alone shows just the free
        // text, and with neither the text and clock icon are hidden.
        when {
            estabelecimento!!.tempoEntrega > 0 && estabelecimento!!.entregaGratis() ->
                tvTempoEntrega.text = estabelecimento!!.tempoEntregaStr + " | " + entregaGratisParams
            estabelecimento!!.tempoEntrega > 0 -> tvTempoEntrega.text = estabelecimento!!.tempoEntregaStr
            estabelecimento!!.entregaGratis() -> tvTempoEntrega.text = entregaGratisParams
            else -> {
                tvTempoEntrega.hide()
                findViewById<ImageView>(R.id.ivIconClock).hide()
            }
        }
    }

    override fun showSnackbarMessage(view: View, message: String) {
        super.showSnackbarMessage(view, message)
    }

    /**
     * Both launches use request code -1; a negative code means no result is delivered to
     * onActivityResult.
     */
    private fun setUpListeners() {
        findViewById<ImageView>(R.id.ivIconInfo).setOnClickListener {
            val detalhesIntent = Intent(this, EstabelecimentoInfoActivity::class.java)
            detalhesIntent.putExtra("ESTABELECIMENTO_ID", estabelecimento?.idEstabelecimento as Serializable?)
            // The overload taking an options Bundle exists only from API 16.
            if (Build.VERSION.SDK_INT >= 16) {
                startActivityForResult(detalhesIntent, -1, null)
            } else {
                startActivityForResult(detalhesIntent, -1)
            }

        }
        findViewById<ConstraintLayout>(R.id.cestaFloatingView)
                .setOnClickListener { abreCarrinho() }
    }


    /**
     * invalidateOptionsMenu makes onCreateOptionsMenu recompute item visibility for the new mode.
     */
    private fun changeVisibleViews() {
        if (cardapioVisible) {
            //se o cardapio esta visivel e é pressioando em vizualizar cesta
            setCestaVisible(true)
        } else {
            setCardapioVisible()
        }
        invalidateOptionsMenu()
    }

    /**
     * dialogsOpen lives in the companion object, so the list is shared by every instance of this
     * activity.
     */
    fun getDialogsOpen(): List<AlertDialog>? {
        return dialogsOpen
    }

    fun resetDialogsOpen() {
        dialogsOpen = ArrayList()
    }

    /**
     * setUpViews passes false because onResume reloads the fragment anyway; changeVisibleViews
     * passes true to show current contents.
     */
    private fun setCestaVisible(reload: Boolean) {
        frameLayout!!.show()
        mViewPager!!.hide()
        tabs!!.hide()
        findViewById<Group>(R.id.estabelecimentoViews).hide()

        if (reload) cestaFragment!!.reloadCesta()

        cardapioVisible = false
        changeToolbarTitle(R.string.cesta_title)
        findViewById<ConstraintLayout>(R.id.cestaFloatingView).hide()
        findViewById<TextView>(R.id.tvTempoEntrega).hide()
        findViewById<ImageView>(R.id.ivIconClock).hide()
    }

    /**
     * showItensCarrinho restores the floating summary, which is shown again only if the basket has
     * items.
     */
    private fun setCardapioVisible() {
        frameLayout!!.hide()
        mViewPager!!.show()
        tabs!!.show()
        findViewById<Group>(R.id.estabelecimentoViews).show()

        cardapioVisible = true
        changeToolbarTitle(R.string.title_activity_cardapio)
        showItensCarrinho()
        setEstabelecimentoInfo()
    }

    /**
     * Example: with 3 entries in itens the text reads "3 itens adicionados ao carrinho", with 1 it
     * uses the singular; an empty or unloaded basket hides the floating view.
     */
    private fun showItensCarrinho() {
        if (cestaCompras != null && !cestaCompras!!.isEmpty) {
            findViewById<ConstraintLayout>(R.id.cestaFloatingView).show()
            val tvValor = findViewById<TextView>(R.id.tvCarrinhoValorTotal)
            tvValor.text = cestaCompras!!.getSubtotalString()
            val size = cestaCompras!!.itens.size
            findViewById<TextView>(R.id.tvCarrinhosItens).text = if (size == 1) "1 item adicionado ao carrinho" else "$size itens adicionados ao carrinho"
        } else findViewById<ConstraintLayout>(R.id.cestaFloatingView).hide()
    }

    /**
     * Public so other code can call it after adding a product; the animation runs first, then
     * showItensCarrinho hides the view again if the basket is empty, and the menu is rebuilt to
     * update the badge count.
     */
    fun itemAdicionadoCesta() {
        AnimationService.viewVisibleAnimator(findViewById<ConstraintLayout>(R.id.cestaFloatingView))
        showItensCarrinho()
        invalidateOptionsMenu()
    }

    private fun setUpViews() {
        mViewPager = findViewById<View>(R.id.container) as ViewPager
        tabs = findViewById<View>(R.id.tabs) as TabLayout
        frameLayout = findViewById<View>(R.id.frameCesta) as FrameLayout
        // Looks up the same view as tabs.
        val tabLayout = findViewById<View>(R.id.tabs) as TabLayout

        // Outside basket-only mode the pager gets the section adapter and the tabs follow its
        // pages; in basket-only mode the basket view is shown at once.
        if (!modeCestaOnly) {
            mViewPager!!.adapter = secaoCardapioAdapter
            frameLayout!!.visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.cestaFloatingView).hide()
            tabLayout.setupWithViewPager(mViewPager)
        } else {
            setCestaVisible(false)
        }
        dialogsOpen = ArrayList()

    }

    /**
     * Item visibility depends on mode: the return-to-menu item only on the basket view outside
     * basket-only mode, the clear item only on the basket view with items, and the basket item
     * only on the menu view.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_cardapio, menu)
        itemCesta = menu.findItem(R.id.action_cesta)
        val itemCardapio = menu.findItem(R.id.action_cardapio)
        val itemLimpeCesta = menu.findItem(R.id.action_delete_itens)
        itemCardapio.isVisible = !cardapioVisible && !modeCestaOnly
        itemLimpeCesta.isVisible = !cardapioVisible && !cestaCompras!!.isEmpty
        itemCesta!!.isVisible = cardapioVisible

        // The badge shows the number of entries in itens and is drawn only on the menu view when
        // the basket has items.
        if (cestaCompras != null && !cestaCompras!!.isEmpty && cardapioVisible) {
            val size = cestaCompras!!.itens.size
            val badgeStyle = ColorService.createBadgeStylePrimary()
            ActionItemBadge.update(this, itemCesta, applicationContext.resources.getDrawable(R.drawable.ic_action_cart_simple_white), badgeStyle, size)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_cardapio -> {
                changeVisibleViews()
                true
            }
            R.id.action_cesta -> {
                abreCarrinho()
                true
            }
            R.id.action_delete_itens -> {
                showDialogConfirmDeleteItens()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * A RESULT_OK for FORMA_PAGAMENTO closes this screen too; other request codes go to the
     * superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FORMA_PAGAMENTO) {
            if (resultCode == Activity.RESULT_OK) {
                finish()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * On confirm the shared basket is reset and the fragment reloaded; the neutral button just
     * closes the dialog.
     */
    private fun showDialogConfirmDeleteItens() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.limpar_cesta)
        builder.setMessage(R.string.msg_limpar_cesta)
        builder.setPositiveButton(R.string.excluir
        ) { dialog, _ ->
            cestaCompras!!.reset(applicationContext)
            cestaFragment!!.reloadCesta()
            dialog.dismiss()
        }
        builder.setNeutralButton(R.string.cancelar, null)
        builder.show()
    }

    /**
     * From the basket view in normal mode, back returns to the menu instead of leaving the screen.
     */
    override fun onBackPressed() {
        if (modeCestaOnly || cardapioVisible) {
            super.onBackPressed()
        } else {
            changeVisibleViews()
        }
    }

    private fun abreCarrinho() {
        var carrinhoIntent = Intent(this, CarrinhoActivity::class.java)
        if (Build.VERSION.SDK_INT >= 16) {
            startActivityForResult(carrinhoIntent, -1, null)
        } else {
            startActivityForResult(carrinhoIntent, -1)
        }
    }

    fun getViewPager(): View? = mViewPager
    fun getIdEstabelecimento(): Int? = idEstabelecimento

    companion object {

        /**
         * Replaced with a new empty list by setUpViews and resetDialogsOpen.
         */
        private var dialogsOpen: List<AlertDialog>? = null
    }
}
