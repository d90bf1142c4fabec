/*
 * Shows the details of one establishment, looked up by the id in the fragment arguments.
 * onActivityCreated calls processIntent, which loads the record through DataSource or closes the
 * host activity. setUpInfo then fills the inflated views with the name, hours, delivery line,
 * payment chips, address and logo. The estabelecimento field is state that every setUp method
 * reads, so those methods may run only after processIntent has assigned it.
 */
package br.com.lanbero.qfome.activities.ui.cardapio

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.components.PaymentChip
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.model.Estabelecimento
import br.com.lanbero.qfome.model.pedido.FormaPagamentoEnum
import br.com.lanbero.qfome.services.ImageService

import kotlinx.android.synthetic.main.estabelecimento_detalhe_fragment.view.*

class EstabelecimentoDetalheFragment : Fragment() {
    // Only processIntent assigns this field. Because it is lateinit, reading it before that
    // assignment throws.
    lateinit var estabelecimento: Estabelecimento
    var idEstabelecimento: Int = 0

    // Controls the app payment branch in setUpInfo. While it is false, app_payment_box, line3 and
    // tvAppPayment keep the visibility the layout gives them.
    val hasAppPayment = false

    companion object {
        fun newInstance() = EstabelecimentoDetalheFragment()
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.estabelecimento_detalhe_fragment, container, false)
    }

    // processIntent must run first: setUpInfo reads estabelecimento, and only processIntent
    // assigns it. Without an id it assigns nothing and closes the screen, so nothing is shown.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        processIntent()

        if (::estabelecimento.isInitialized) setUpInfo()
    }

    fun processIntent() {
        // arguments!! throws if the fragment was created without a Bundle. A missing key gives 0,
        // which the check below handles the same way as any id that is not positive.
        idEstabelecimento = arguments!!.getInt("ESTABELECIMENTO_ID", 0)
        if (idEstabelecimento > 0) {
            estabelecimento = DataSource.getInstance(context).getEstabelecimento(idEstabelecimento)
        } else {
            activity?.finish()
        }
    }

    fun setUpInfo() {
        // view is null before onCreateView and after the view is destroyed, and then this block
        // sets nothing.
        view?.apply {
            tvName.text = estabelecimento.nome

            tvWorkTime.text = "Aberto das ${estabelecimento.horaAbre} às ${estabelecimento.horaFecha}"

            setWorkTimeAndDeliveryTv()

            setEstablishmentPaymentBox()

            tvName.text = estabelecimento.nome

            if (hasAppPayment) {
                setAppPaymentBox()

                app_payment_box.visibility = View.VISIBLE
                line3.visibility = View.VISIBLE
                tvAppPayment.visibility = View.VISIBLE
            }

            // Indexes 0 and 1 are read, so the split address must have at least two parts or this
            // line throws.
            val enderecoSplit = estabelecimento.enderecoCompletoSplit

            tvEndereco.text = enderecoSplit[0]
            tvCepCidade.text = enderecoSplit[1]

            val urlLogo = estabelecimento.urlLogo
            ImageService.loadImageFromURL(urlLogo, logoEstabelecimento)
        }
    }

    fun setWorkTimeAndDeliveryTv() {
        view?.apply {
            var tempoEntregaTv = ""

            // For example, a tempoEntrega of 0 with free delivery shows "Entrega grátis". A
            // positive tempoEntrega with free delivery shows tempoEntregaStr followed by " |
            // Entrega grátis".
            if (estabelecimento.tempoEntrega > 0) {
                tempoEntregaTv = estabelecimento.tempoEntregaStr
                iconClock.visibility = View.VISIBLE
            }

            if (estabelecimento.entregaGratis()) {
                tempoEntregaTv = if (tempoEntregaTv.isBlank()) "Entrega grátis" else "$tempoEntregaTv | Entrega grátis"
            }

            // The text view is hidden when neither case added any text.
            tvTimeDelivery.visibility = if (tempoEntregaTv.isBlank()) View.GONE else View.VISIBLE
            tvTimeDelivery.text = tempoEntregaTv
        }
    }

    fun setEstablishmentPaymentBox() {
        // Holds the names already shown. Two payment forms with the same nome produce one chip,
        // which uses the icon of the first one.
        var existsFormasPagamento = setOf<String>()

        for (fp in estabelecimento.formaPagamentos) {
            if (!existsFormasPagamento.contains(fp.nome)) {
                // context!! and view!! throw if the fragment is not attached or has no view.
                val chip = PaymentChip(context!!)
                chip.setText(fp.nome)
                chip.setIconDrawable(FormaPagamentoEnum.getIconDrawable(fp))

                view!!.establishment_payment_box.addView(chip)
                existsFormasPagamento = existsFormasPagamento.plus(fp.nome)
            }
        }
    }

    fun setAppPaymentBox() {

    }
}
