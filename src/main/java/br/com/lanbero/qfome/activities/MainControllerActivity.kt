/*
 * Runs the app's main screen: a bottom navigation bar bound to a NavController, a back button, a
 * city selector and one secondary action button that either shows notifications or the cart, each
 * with a count badge. onCreate wires navigation first and then runs the startup checks, which need
 * navController set. onStart and onResume repeat the update check, the load-age check and the
 * notification count. Fragments call the public methods to navigate, to toggle the nav bar and
 * back button, and to switch the secondary button between cart and notification mode. Those modes
 * share one badge and are kept apart by two flags. Activity results are passed down to the
 * fragments inside the first NavHostFragment.
 */
package br.com.lanbero.qfome.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.ui.cardapio.CardapioFragment
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoEnderecoFragment
import br.com.lanbero.qfome.activities.ui.home.bottomsheet.ValidarTelefoneDataNascimentoBottomSheet
import br.com.lanbero.qfome.activities.ui.pedido.PedidoDetalheFragment
import br.com.lanbero.qfome.activities.ui.perfil.PerfilFragment
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.database.EstabelecimentosDataSource
import br.com.lanbero.qfome.exception.CestaException
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.model.CestaCompras
import br.com.lanbero.qfome.services.AuthService
import br.com.lanbero.qfome.services.clearPreferenceCardapio
import br.com.lanbero.qfome.services.getCidadeAtual
import br.com.lanbero.qfome.services.getCidadesString
import br.com.lanbero.qfome.services.getIdCidadeInList
import br.com.lanbero.qfome.services.getPositionCidadeAtual
import br.com.lanbero.qfome.services.saveCidade
import br.com.lanbero.qfome.services.DispositivoService
import br.com.lanbero.qfome.services.openGooglePlay
import br.com.lanbero.qfome.services.UsuarioService
import br.com.lanbero.qfome.util.NotificationCenterController
import br.com.lanbero.qfome.util.Util

import com.allenliu.badgeview.BadgeFactory
import com.allenliu.badgeview.BadgeView
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView

import kotlinx.android.synthetic.main.activity_main_controller.*

class MainControllerActivity : AppCompatActivity() {
    private lateinit var navView: BottomNavigationView
    // One badge serves both modes of secondaryActionBt. Whichever mode first needs it creates it
    // and binds it to the button; later calls only show it, hide it or change its count.
    private var badgeView: BadgeView? = null
    private var badgeViewPedido: BadgeView? = null

    // While this is true, the qtd > 0 branch of atualizaNotificacoes is skipped, so the
    // notification count does not overwrite the cart count on the shared badge.
    private var iconCarrinhoAtivo = false
    // The hide branch of atualizaNotificacoes requires this flag, so a zero notification count
    // only hides the button while it is in notification mode.
    private var iconNotificacoesAtivo = false

    // Assigned in setUpSpinnerCidades, which setUpViews runs from onCreate.
    private lateinit var dialogCidades: AlertDialog
    private lateinit var navController: NavController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main_controller)

        navView = findViewById(R.id.nav_view)

        // This must be set before setupWithNavController and before getExtras, which navigates
        // with it.
        navController = findNavController(R.id.nav_host_fragment)
        val appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.navigation_home,
                R.id.navigation_search,
                R.id.navigation_promocoes,
                R.id.navigation_notifications,
                R.id.navigation_orders,
                R.id.navigation_perfil
            )
        )

        navView.setupWithNavController(navController)

        setUpViews()
        hideBackButton()

        NotificationCenterController.setMainControllerActivity(this)
        AuthService.init(this)
        // These checks run after AuthService.init and after navController exists. Each one reads
        // its own preference or intent extra independently.
        checagemUsuarioLogado()
        getExtras()
        checagemUsuarioTelefoneValidado()
        salvaAcessoDispositivo()
    }

    private fun setUpViews() {
        setUpSpinnerCidades()

        // Opens InserePrimeiroEndereco with request code 9183. A RESULT_OK for that code finishes
        // this activity in onActivityResult.
        layoutCidade.setOnClickListener {
            val i = Intent(this, InserePrimeiroEndereco::class.java)
            i.putExtra("MOSTRA_BOTAO_VOLTAR", true)
            // The overload that takes an options Bundle exists only from API 16; older devices use
            // the two-argument form.
            if (Build.VERSION.SDK_INT >= 16)
                startActivityForResult(i, 9183, null)
            else
                startActivityForResult(i, 9183)
        }

        backButton.setOnClickListener {
            onBack()
        }
    }

    override fun onResume() {
        super.onResume()

        // This can start SplashActivity and finish this activity. The two calls after it still run
        // in the same pass.
        verificaTempoCarregamento()
        atualizaNotificacoes()
        showBadgePedidosAndamento()
    }

    override fun onDestroy() {
        EstabelecimentosDataSource.clear()
        super.onDestroy()
    }

    private fun getExtras() {
        // The default -1 means there is no notification extra. Any id of 0 or above loads that
        // order and opens navigation_orders with it under "pedido". Any failure in the lookup or
        // navigation is swallowed, so startup goes on.
        val idPedido = intent.getIntExtra("ID_PEDIDO_NOTIFICACAO", -1)

        if (idPedido > -1) {
            try {
                val pedido = DataSource.getInstance(this).getPedido(idPedido)

                val bundle = Bundle()
                bundle.putParcelable("pedido", pedido)
                navController.navigate(R.id.navigation_orders, bundle)
            } catch (e: Exception) {
                /* */
            }
        }
    }

    private fun salvaAcessoDispositivo() {
        try {
            // The access record is sent 2000 ms later on the main thread. The try covers only the
            // posting, not the delayed call.
            navView.postDelayed({
                DispositivoService.salvaAcessoDispositivo(this)
            }, 2000)
        } catch (e: Exception) {
        }
    }

    private fun verificaTempoCarregamento() {
        val ultimoCarregamento = Util.getMinutosUltimoCarregamento(this)
        // For example, 21 minutes since the last load restarts through the splash; exactly 20
        // minutes does not.
        if (ultimoCarregamento > 20) {
            startActivitySplash()
        }
    }

    private fun checagemUsuarioLogado() {
        if (Util.getPreferences(this).getBoolean("LOGGED_USER", false)) {
            val token = Util.getPreferences(this).getString("TOKEN_USER", "")!!

            // A logged-in user whose stored token is blank gets a new token requested through
            // UsuarioService.
            if (token.isBlank()) {
                UsuarioService.criaTokenLoginAtualizacao(this)
            }
        }
    }

    private fun checagemUsuarioTelefoneValidado() {
        if (Util.getPreferences(this).getBoolean("LOGGED_USER", false)) {
            // No error callback is given, so a failed request does nothing here. When
            // telefone_validado is false, the confirmation sheet opens with the returned phone
            // number.
            UsuarioService.telefoneEhValidado(this, successCallback = { body ->
                if (!body!!["telefone_validado"].asBoolean) {
                    abreBottomSheetConfirmarDados(body["telefone"].asString)
                }
            }, errorCallback = null)
        }
    }

    fun onBack() {
        onBackPressed()
    }

    fun abreBottomSheetConfirmarDados(telefone: String) {
        try {
            // This is a two-step flow. The first sheet's callback opens a second sheet, with 2 as
            // its extra argument, under the same tag. That sheet's callbackBack restarts the flow
            // from the first sheet. An IllegalStateException from show, such as one after the
            // state is saved, is ignored.
            ValidarTelefoneDataNascimentoBottomSheet(telefone, callback = { telefone ->
                ValidarTelefoneDataNascimentoBottomSheet(
                    telefone,
                    2,
                    callback = {},
                    callbackBack = {
                        abreBottomSheetConfirmarDados(telefone)
                    })
                    .show(supportFragmentManager, "ValidarTelefoneDataNascimentoBottomSheet")
            }).show(supportFragmentManager, "ValidarTelefoneDataNascimentoBottomSheet")
        } catch (e: IllegalStateException) {
        }
    }

    fun backToAndNavigate(backTo: Int, action: Int, bundle: Bundle? = null, showNavBar: Boolean = true) {
        // popBackStack with inclusive false pops down to backTo but keeps it. For example, with
        // stack A, B, C and backTo A, the stack becomes A, and then action is pushed on top.
        navController.popBackStack(backTo, false)

        navigateInternalFragment(action, bundle, showNavBar)
    }

    fun backAndNavigate(action: Int, bundle: Bundle? = null, showNavBar: Boolean = true) {
        // Only the top destination is removed before navigating.
        navController.popBackStack()

        navigateInternalFragment(action, bundle, showNavBar)
    }

    fun navigateInternalFragment(
            action: Int,
            bundle: Bundle? = null,
            showNavBar: Boolean = true
    ) {
        // A null bundle uses the overload without arguments. In both cases the back button is then
        // shown.
        bundle?.let {
            navController.navigate(action, bundle)
        } ?: navController.navigate(action)

        backButton.show()
        if (showNavBar) {
            showNavView()
        } else {
            hideNavView()
        }
    }

    fun showNavView() {
        navView.show()
        gradientView.show()
    }

    fun hideNavView() {
        navView.hide()
        gradientView.hide()
    }

    fun hideBackButton() {
        backButton.hide()
    }

    fun showBackButton() {
        backButton.show()
    }

    private fun setUpSpinnerCidades() {
        val builder = AlertDialog.Builder(this)

        builder.setTitle("Escolha a cidade")
        // which is the tapped index. A city that is null or differs from the current one is saved,
        // the menu preferences are cleared, the cart is reset and the app restarts through the
        // splash. Tapping the current city does nothing. A CestaException is ignored so the
        // restart still happens.
        dialogCidades = builder.setItems(getCidadesString(this)) { _, which ->
            val cidadeAtual = getCidadeAtual(this)
            val idCidadeSelecionada = getIdCidadeInList(this, which)

            if (idCidadeSelecionada == null || cidadeAtual != idCidadeSelecionada) {
                saveCidade(this, getIdCidadeInList(this, which))
                clearPreferenceCardapio(this)

                try {
                    CestaCompras.getInstance(this).reset(this)
                } catch (e: CestaException) {
                    /* */
                }

                startActivitySplash()
            }
        }.create()

        val pos = getPositionCidadeAtual(this)

        // This shows the name at the saved city's position. If the city list is null, the text is
        // set to null.
        tvNomeCidade.text = getCidadesString(this)?.get(pos)
    }

    fun atualizaNotificacoes() {
        // The views are touched on the UI thread, so callers may invoke this from any thread.
        runOnUiThread {
            val ds = DataSource.getInstance(this)
            val qtd = ds.countNotificacoes
            // For example, a count of 3 with the cart inactive switches the button to
            // notifications and shows the badge with 3; a later count of 0 hides them. A count
            // above 0 while the cart is active changes nothing.
            if (qtd == 0 && iconNotificacoesAtivo) {
                badgeView?.hide()
                secondaryActionBt.hide()

                iconNotificacoesAtivo = false
            } else if (qtd > 0 && !iconCarrinhoAtivo) {
                showIconNotificacao()

                if (badgeView != null) {
                    badgeView?.show()
                    badgeView?.setBadgeCount(qtd)
                } else {
                    badgeView = BadgeFactory.create(this)
                        .setTextColor(ContextCompat.getColor(this, R.color.purplePrimary))
                        .setWidthAndHeight(15, 15)
                        .setBadgeBackground(ContextCompat.getColor(this, R.color.primaryYellow))
                        .setTextSize(10)
                        .setBadgeGravity(Gravity.CENTER_VERTICAL)
                        .setBadgeCount(qtd)
                        .setShape(1)
                        .setSpace(0, 0)
                        .bind(secondaryActionBt)
                }
            }
        }
    }

    private fun showIconNotificacao() {
        secondaryActionBt.setImageDrawable(getDrawable(R.drawable.ic_action_notifications))
        secondaryActionBt.show()

        // The count is read again one second after opening the notifications screen, so the badge
        // follows any change made there.
        secondaryActionBt.setOnClickListener {
            navController.navigate(R.id.navigation_notifications)

            secondaryActionBt.postDelayed({
                atualizaNotificacoes()
            }, 1000)

        }

        iconNotificacoesAtivo = true
        iconCarrinhoAtivo = false
    }

    fun showIconCarrinho() {
        iconNotificacoesAtivo = false

        iconCarrinhoAtivo = true
        secondaryActionBt.setImageDrawable(getDrawable(R.drawable.ic_action_cart_simple))
        secondaryActionBt.show()

        // A logged-in user goes from the menu to the cart address screen; anyone else gets
        // LoginActivity with code 8903. NavController throws IllegalArgumentException when the
        // action is not valid from the current destination; that case is ignored here.
        secondaryActionBt.setOnClickListener {
            try {
                if (loggedUser()) {
                    navController.navigate(R.id.action_navigation_cardapio_to_navigation_carrinho_endereco)
                } else {
                    abrePaginaLogin()
                }
            } catch (e: IllegalArgumentException) {
                /* */
            }
        }

        // Existe o BadgeView? se sim, mostra e atualiza a quantidade
        if (badgeView != null) {
            badgeView?.show()
            // The cart badge counts the entries in CestaCompras.itens.
            badgeView?.setBadgeCount(CestaCompras.getInstance(this).itens.size)
        } else {
            // Se não existe o Badge
            badgeView = BadgeFactory.create(this)
                .setTextColor(ContextCompat.getColor(this, R.color.purplePrimary))
                .setWidthAndHeight(15, 15)
                .setBadgeBackground(ContextCompat.getColor(this, R.color.primaryYellow))
                .setTextSize(10)
                .setBadgeGravity(Gravity.CENTER_VERTICAL)
                .setBadgeCount(CestaCompras.getInstance(this).itens.size)
                .setShape(1)
                .setSpace(0, 0)
                .bind(secondaryActionBt)
        }
    }

    private fun loggedUser() = Util.getPreferences(this).getBoolean("LOGGED_USER", false)

    fun removeIconCarrinho() {
        // Only the cart flag is cleared; iconNotificacoesAtivo keeps its value.
        iconCarrinhoAtivo = false
        secondaryActionBt.hide()

        badgeView?.hide()
    }

    fun addIconCarrinho() {
        // The icon, listener and badge count stay as they were last set, since this only changes
        // visibility and the flag.
        iconCarrinhoAtivo = true
        secondaryActionBt.show()

        badgeView?.show()
    }

    fun showBadgePedidosAndamento() {
        val menuView = navView.getChildAt(0) as BottomNavigationMenuView
        val pedidosView = menuView.getChildAt(2) as BottomNavigationItemView
    }

    private fun abreSpotlight() {

    }

    fun notificaFragmentDetalhe() {
        // The returns exit the whole function because forEach is inline. So only the first
        // NavHostFragment is searched, and only its first PedidoDetalheFragment is updated.
        supportFragmentManager.fragments.forEach { f ->
            if (f is NavHostFragment) {
                f.childFragmentManager.fragments.forEach { ff ->
                    if (ff is PedidoDetalheFragment) {
                        ff.atualizaAcompanhamento()
                        return
                    }
                }
                return
            }
        }
    }

    fun startActivitySplash() {
        val i = Intent(this, SplashActivity::class.java)
        // A negative request code delivers no result back. This activity then finishes, so the
        // splash replaces it.
        if (Build.VERSION.SDK_INT >= 16) {
            startActivityForResult(i, -1, null);
        } else {
            startActivityForResult(i, -1);
        }
        finish()
    }

    override fun onStart() {
        super.onStart()
        verificaUltimaVersao()
    }

    private fun verificaUltimaVersao() {
        val lastVersion = Util.getPreferences(this).getString("LAST_APP_VERSION", "")
        // A stored priority of exactly 1 makes the update mandatory.
        val isCriticalVersion =
            Util.getPreferences(this).getInt("LAST_APP_VERSION_PRIORITY", 0) == 1

        // trim with it <= ' ' strips spaces and control characters. A blank stored version skips
        // the comparison.
        if (lastVersion!!.trim { it <= ' ' }.isNotEmpty()) {
            // Versions are compared part by part as numbers. The dialog appears only when the
            // stored version is after the running one.
            if (Util.comparaVersoes(lastVersion, Util.getAppVersion()) > 0) {
                showDialogAtualizacao(isCriticalVersion)
            }
        }
    }

    private fun showDialogAtualizacao(critico: Boolean) {
        // In the critical case the dialog cannot be cancelled and offers only updating or exiting,
        // where exiting finishes this activity. Otherwise "not now" just dismisses it.
        AlertDialog.Builder(this)?.run {
            if (critico) {
                setMessage(R.string.atualizacao_app_critico)
                    .setPositiveButton(R.string.atualizar) { _, _ ->
                        openGooglePlay(this@MainControllerActivity)
                    }
                    .setNeutralButton(R.string.sair) { _, _ ->
                        finish()
                    }
                setCancelable(false)
            } else {
                setMessage(R.string.atualizacao_app)
                    .setPositiveButton(R.string.atualizar) { _, _ ->
                        openGooglePlay(this@MainControllerActivity)
                    }
                    .setNeutralButton(R.string.agora_nao, null)
            }
            show()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // The nav bar is shown again after every back press, even if the screen left behind had
        // hidden it.
        showNavView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK results are handled. Code 1928 goes to the first
        // CarrinhoEnderecoFragment. Code 8903, the login result, goes to every CardapioFragment
        // and PerfilFragment child; both checks are separate ifs, so each match receives it. Code
        // 9183 finishes this activity.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1928) {
                supportFragmentManager.fragments.forEach { f ->
                    if (f is NavHostFragment) {
                        f.childFragmentManager.fragments.forEach { ff ->
                            if (ff is CarrinhoEnderecoFragment) {
                                ff.onActivityResult(requestCode, resultCode, data)
                                return
                            }
                        }
                        return
                    }
                }
            } else if (requestCode == 8903) {
                supportFragmentManager.fragments.forEach { f ->
                    if (f is NavHostFragment) {
                        f.childFragmentManager.fragments.forEach { ff ->
                            if (ff is CardapioFragment) {
                                ff.onActivityResult(requestCode, resultCode, data)
                            }
                            if (ff is PerfilFragment) {
                                ff.onActivityResult(requestCode, resultCode, data)
                            }
                        }
                        return
                    }
                }
            } else if (requestCode == 9183) {
                finish()
            }
        }
    }

    private fun abrePaginaLogin() {
        // Code 8903 makes the login result reach the menu and profile fragments through
        // onActivityResult.
        val i = Intent(this, LoginActivity::class.java)
        if (Build.VERSION.SDK_INT >= 16) {
            startActivityForResult(i, 8903, null)
        } else {
            startActivityForResult(i, 8903)
        }
    }
}
