/*
 * Runs a three-step cart checkout inside one container. The address fragment is placed first, and
 * the payment and review fragments are then stacked on top of it with add. Moving forward goes
 * through revisaoPagamento and revisaoFinal. Going back removes the top fragment by calling the
 * previous step's method with fromNext set, and step records which fragment is on top. The pedido,
 * estabelecimento and buscarPedidoEstabelecimento values held here are copied into the later
 * fragments before they are shown.
 */
package br.com.lanbero.qfome.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoEnderecoFragment
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoPagamentoFragment
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoRevisaoFragment
import br.com.lanbero.qfome.model.Estabelecimento
import br.com.lanbero.qfome.model.pedido.Pedido

class CarrinhoActivity : AppCompatActivity() {

    private lateinit var carrinhoEnderecoFragment: CarrinhoEnderecoFragment
    /**
     * Created on first use and reused afterwards, so returning to a step shows the same instance.
     */
    private var carrinhoRevisaoFragment: CarrinhoRevisaoFragment? = null
    private var carrinhoPagamentoFragment: CarrinhoPagamentoFragment? = null

    // Current checkout step: 1 = endereço, 2 = pagamento, 3 = revisão
    private var step = 1

    /**
     * While true, every back press is ignored, so the user cannot leave any step.
     */
    var inProgressPedido = false

    /**
     * Must be assigned before revisaoPagamento or revisaoFinal runs, because both read it and an
     * unset lateinit property throws.
     */
    lateinit var pedido: Pedido
    lateinit var estabelecimento: Estabelecimento
    var buscarPedidoEstabelecimento = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.carrinho_activity)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.carrinho)
        }

        carrinhoEnderecoFragment = CarrinhoEnderecoFragment.newInstance()
        revisaoEndereco()
    }

    /**
     * With fromNext false, this replaces the container content with the address fragment. With
     * fromNext true, it only removes the payment fragment to uncover the address fragment left
     * underneath, so that path needs revisaoPagamento to have run first.
     */
    fun revisaoEndereco(fromNext: Boolean = false) {
        if (!fromNext) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, carrinhoEnderecoFragment)
                .commitNow()
        } else {
            supportFragmentManager.beginTransaction()
                .remove(carrinhoPagamentoFragment as Fragment)
                .commitNow()
        }
        step = 1
    }

    fun revisaoPagamento(fromNext: Boolean = false) {
        if (carrinhoPagamentoFragment == null) {
            carrinhoPagamentoFragment = CarrinhoPagamentoFragment.newInstance()
        }
        if (!fromNext) {
            // Values are pushed only when moving forward; on the way back the existing fragment
            // keeps what it already had.
            carrinhoPagamentoFragment?.pedido = this.pedido
            carrinhoPagamentoFragment?.estabelecimento = this.estabelecimento
            carrinhoPagamentoFragment?.buscarPedidoEstabelecimento = this.buscarPedidoEstabelecimento

            // Using add instead of replace keeps the address fragment in the container below,
            // which lets back navigation just remove this one.
            supportFragmentManager.beginTransaction()
                .add(R.id.container, carrinhoPagamentoFragment!!)
                .commitNow()
        } else {
            supportFragmentManager.beginTransaction()
                .remove(carrinhoRevisaoFragment as Fragment)
                .commitNow()
        }

        step = 2
    }

    /**
     * Refreshes the review fragment's data on each call before adding it, so each visit sees the
     * current pedido.
     */
    fun revisaoFinal() {
        if (carrinhoRevisaoFragment == null) {
            carrinhoRevisaoFragment = CarrinhoRevisaoFragment.newInstance()
        }
        carrinhoRevisaoFragment?.pedido = this.pedido
        carrinhoRevisaoFragment?.estabelecimento = this.estabelecimento
        carrinhoRevisaoFragment?.buscarPedidoEstabelecimento = this.buscarPedidoEstabelecimento
        supportFragmentManager.beginTransaction()
            .add(R.id.container, carrinhoRevisaoFragment!!)
            .commitNow()

        step = 3
    }

    fun voltaParaCardapio() {
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        if (inProgressPedido) {
            return
        }

        // On step 3, back removes the review fragment and sets step to 2. A second press removes
        // the payment fragment and sets step to 1. A third press leaves the activity.
        when (step) {
            1 -> super.onBackPressed()
            2 -> revisaoEndereco(true)
            3 -> revisaoPagamento(true)
        }
    }

    /**
     * Results are forwarded to the address fragment whatever the request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        carrinhoEnderecoFragment.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }
}
