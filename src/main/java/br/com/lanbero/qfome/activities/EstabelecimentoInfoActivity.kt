/*
 * Shows one establishment's details. The screen reads an establishment id from the launching
 * intent and loads the record through DataSource. It then fills in the name, opening hours, the
 * delivery line, one payment chip per distinct payment name, the two address lines and the logo.
 * onCreate runs processIntent before setUpInfo and before setting the action bar title, because
 * both read the lateinit estabelecimento that processIntent assigns.
 */
package br.com.lanbero.qfome.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.components.PaymentChip
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.model.Estabelecimento
import br.com.lanbero.qfome.model.pedido.FormaPagamentoEnum
import br.com.lanbero.qfome.services.ImageService

import com.google.android.flexbox.FlexboxLayout

class EstabelecimentoInfoActivity: BaseActivity() {

    /**
     * Set from the ESTABELECIMENTO_ID extra, and 0 when that extra is absent.
     */
    var idEstabelecimento:Int = 0
    /**
     * Assigned only in processIntent, and only when the id is positive.
     */
    lateinit var estabelecimento:Estabelecimento
    val hasAppPayment: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_estabelecimento_info);
        processIntent()
        setUpInfo()

        supportActionBar!!.title = estabelecimento.nome
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    };

    fun processIntent() {
        idEstabelecimento = intent.getIntExtra("ESTABELECIMENTO_ID", 0)

        // Only positive ids are looked up, so a missing extra (read as 0) or a negative id leads
        // to finish().
        if (idEstabelecimento > 0) {
            estabelecimento = DataSource.getInstance(this).getEstabelecimento(idEstabelecimento)
        } else {
            finish()
        }
    }

    fun setUpInfo() {
        findViewById<TextView>(R.id.tvName).text = estabelecimento.nome
        findViewById<TextView>(R.id.tvWorkTime).text =
                "Aberto das ${estabelecimento.horaAbre} às ${estabelecimento.horaFecha}"
        setWorkTimeAndDeliveryTv()
        setEstablishmentPaymentBox()
        findViewById<TextView>(R.id.tvName).text = estabelecimento.nome
        // The app payment section and its divider stay hidden unless hasAppPayment is true.
        if (hasAppPayment) {
            setAppPaymentBox()
            findViewById<FlexboxLayout>(R.id.app_payment_box).visibility = View.VISIBLE

            findViewById<LinearLayout>(R.id.line3).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvAppPayment).visibility = View.VISIBLE
        }
        // Indexes 0 and 1 are read, so this value must have at least two elements: the street line
        // and then the CEP/city line.
        val enderecoSplit = estabelecimento.enderecoCompletoSplit
        findViewById<TextView>(R.id.tvEndereco).text = enderecoSplit[0]
        findViewById<TextView>(R.id.tvCepCidade).text = enderecoSplit[1]

        ImageService.loadImageFromURL(estabelecimento.urlLogo, findViewById(R.id.logoEstabelecimento))
    }

    /**
     * Builds the delivery line. The time appears only when tempoEntrega > 0, and the clock icon is
     * shown with it. Free delivery is appended after " | " when a time exists, so a time string T
     * with free delivery gives "T | Entrega grátis". With tempoEntrega 0 and free delivery, the
     * text is just "Entrega grátis". With neither, the view is GONE.
     */
    fun setWorkTimeAndDeliveryTv() {
        var text = ""
        if (estabelecimento.tempoEntrega > 0) {
            text = estabelecimento.tempoEntregaStr
            findViewById<ImageView>(R.id.iconClock).visibility = View.VISIBLE
        }
        if (estabelecimento.entregaGratis()) {
            text = if (text.isBlank()) "Entrega grátis" else "$text | Entrega grátis"
        }
        findViewById<TextView>(R.id.tvTimeDelivery).visibility = if (text.isNotBlank()) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tvTimeDelivery).text = text
    }

    /**
     * Adds one chip per distinct payment name in list order. A later entry with an already seen
     * nome is skipped, so the icon comes from the first occurrence.
     */
    fun setEstablishmentPaymentBox() {
        var paymentList = setOf<String>()

        estabelecimento.formaPagamentos.forEach {
            if (!paymentList.contains(it.nome)) {
                val chip = PaymentChip(this)
                chip.setText(it.nome)
                chip.setIconDrawable(FormaPagamentoEnum.getIconDrawable(it))

                findViewById<FlexboxLayout>(R.id.establishment_payment_box).addView(chip)

                // plus returns a new set, which is why paymentList is a var that gets reassigned.
                paymentList = paymentList.plus(it.nome)
            }
        }
    }

    fun setAppPaymentBox() {

    }

}
