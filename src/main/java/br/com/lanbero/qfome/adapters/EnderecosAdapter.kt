/*
 * Shows a list of Endereco entries as selectable cards in a RecyclerView and reports the chosen
 * position through onSelectItem. Tapping a card or its radio button goes through
 * handleOptionSelection, which may refuse addresses from another city. If it accepts, it records
 * the position in enderecoSelecionado, checks the button, posts the callback and unchecks the
 * buttons of every other attached row. Rows found through listView (the parent captured in
 * onCreateViewHolder) are unchecked directly. Rows bound later get their checked state by
 * comparing their position with enderecoSelecionado. A checked-change listener on each button
 * keeps the icon and card colour in step with its state.
 */
package br.com.lanbero.qfome.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.extension.invisible
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.model.endereco.Endereco
import br.com.lanbero.qfome.util.Util

import com.google.android.material.snackbar.Snackbar

import java.util.Locale

class EnderecosAdapter(
    val context: Context,
    private val activity: Activity,
    var enderecos: List<Endereco>,
    var enderecoSelecionado: Int = -1,
    val onSelectItem: (index: Int) -> Unit,
    private val escolherEndereco: Boolean = true,
) : RecyclerView.Adapter<EnderecosAdapter.ViewHolder>() {

    private val layoutInflater = LayoutInflater.from(context)
    /**
     * Holds the parent passed to onCreateViewHolder, and uncheckOthers walks its children. Only
     * views currently attached as children are reached this way.
     */
    private var listView: ViewGroup? = null

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titulo: TextView? = itemView.findViewById(R.id.titulo_endereco)
        val rua: TextView? = itemView.findViewById(R.id.rua_endereco)
        val bairro: TextView? = itemView.findViewById(R.id.bairro_endereco)
        val complemento: TextView? = itemView.findViewById(R.id.complemento_endereco)
        val cidade: TextView? = itemView.findViewById(R.id.cidade_endereco)
        val botaoSelecao = itemView.findViewById<RadioButton>(R.id.botao_selecao)
        val icone: ImageView? = itemView.findViewById(R.id.icone_endereco)
        val card = itemView.findViewById<CardView>(R.id.card_endereco)
        var posicao: Int = 0
        var endereco: Endereco? = null

        init {
            itemView.setOnClickListener { handleOptionSelection() }

            botaoSelecao.setOnClickListener { handleOptionSelection() }

            // Fires on every change to isChecked, including the ones made in onBindViewHolder and
            // uncheckOthers. This keeps the icon and card colour in step however the state was
            // set.
            botaoSelecao.setOnCheckedChangeListener { _, isChecked ->
                handleIcon(isChecked)

                val cardView = itemView.findViewById<CardView>(R.id.card_endereco)

                if (isChecked) {
                    cardView?.setCardBackgroundColor(
                        ContextCompat.getColor(context, R.color.colorPrimaryLight)
                    )
                } else {
                    cardView?.setCardBackgroundColor(
                        ContextCompat.getColor(context, R.color.white)
                    )
                }
            }
        }

        /**
         * getChildAt returns null for an index with no child, and the safe calls then skip that
         * index instead of failing.
         */
        fun uncheckOthers() {
            //Unselect other options
            for (i in 0..enderecos.size) {
                if (listView?.getChildAt(i) != itemView) {
                    listView?.getChildAt(i)?.findViewById<RadioButton>(R.id.botao_selecao)
                        ?.isChecked =
                        false
                }
            }
        }

        /**
         * The default argument reads posicao and enderecoSelecionado, so onBindViewHolder sets
         * posicao first. The nickname is checked for "casa" before "trabalho", so a nickname
         * containing both gets the house icon. A null endereco or nickname falls to the pin icon.
         */
        fun handleIcon(isChecked: Boolean = posicao == enderecoSelecionado) {
            if (isChecked) {
                icone?.setImageResource(
                    when {
                        endereco?.apelido?.lowercase(Locale.getDefault())?.contains("casa") == true -> R.drawable.ic_icon_house_filled
                        endereco?.apelido?.lowercase(Locale.getDefault())?.contains("trabalho") == true -> R.drawable.ic_icon_briefcase_filled
                        else -> R.drawable.baseline_room_black_48
                    }
                )
            } else {
                icone?.setImageResource(
                    when {
                        endereco?.apelido?.lowercase(Locale.getDefault())?.contains("casa") == true -> R.drawable.ic_icon_house
                        endereco?.apelido?.lowercase(Locale.getDefault())?.contains("trabalho") == true -> R.drawable.ic_icon_briefcase
                        else -> R.drawable.outline_location_on_black_48
                    }
                )
            }
        }

        /**
         * The nested posts delay onSelectItem to later turns of the main message queue, so it runs
         * after this click handling and the check change have completed.
         */
        fun selectOption() {
            enderecoSelecionado = posicao
            botaoSelecao.isChecked = true

            itemView.post {
                botaoSelecao.post {
                    onSelectItem(enderecoSelecionado)
                }
            }
        }

        /**
         * The city check is skipped in restricted mode. Otherwise, an address whose city id is
         * null or differs from the current one shows a Snackbar naming the current city and
         * returns with nothing selected. For example, an address in city 5 while the current city
         * is 7 is rejected.
         */
        fun handleOptionSelection() {
            if (!Util.inRestrictedMode(context)) {
                val idEnderecoCidade = endereco?.cidade?.id
                val idCidadeAtual = Util.getIdCidadeAtual(context)

                if (idEnderecoCidade == null || idEnderecoCidade.toInt() != idCidadeAtual) {
                    Snackbar.make(
                        activity.findViewById(android.R.id.content),
                        activity.getString(R.string.endereco_cadastrado_em) + " ${
                            DataSource.getInstance(activity)
                                .getCidade(Util.getIdCidadeAtual(activity)).cidadeUF
                        }",
                        Snackbar.LENGTH_LONG,
                    ).show()

                    return
                }
            }

            selectOption()
            // Runs after selectOption, so the row just checked is excluded by comparing against
            // itemView.
            uncheckOthers()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = layoutInflater.inflate(R.layout.endereco_selecionavel_item, parent, false)
        // Each call stores the same RecyclerView parent, so uncheckOthers can reach the sibling
        // rows.
        listView = parent
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return enderecos.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val endereco = enderecos[position]
        val ruaNumero = "${endereco.rua}, ${endereco.numero}"

        // With a blank nickname, the street and number become the title and the separate street
        // line is removed.
        if (!endereco.apelido.isBlank()) {
            holder.titulo?.text = endereco.apelido
            holder.rua?.text = ruaNumero
            holder.rua?.visibility = View.VISIBLE
        } else {
            holder.titulo?.text = ruaNumero
            holder.rua?.visibility = View.GONE
        }

        if (!endereco.bairro.isBlank()) {
            holder.bairro?.text = endereco.bairro
            holder.bairro?.visibility = View.VISIBLE
        } else {
            holder.bairro?.visibility = View.GONE
        }

        if (!endereco.complemento.isBlank()) {
            holder.complemento?.text = endereco.complemento
            holder.complemento?.visibility = View.VISIBLE
        } else {
            holder.complemento?.visibility = View.GONE
        }

        holder.cidade?.text = endereco.cidade.cidadeUF

        // Store the position of the item in the holder
        holder.posicao = position

        // Set the initial state of the RadioButton
        holder.botaoSelecao.isChecked = position == enderecoSelecionado

        // Dim the item if the address is out of the current city
        holder.card.alpha = if (Util.getIdCidadeAtual(context) != endereco.cidade.id?.toInt()) 0.5f else 1f

        holder.endereco = endereco

        holder.handleIcon()

        // Hiding the button does not change its checked state, which still drives the icon and
        // card colour.
        if (escolherEndereco) holder.botaoSelecao.show() else holder.botaoSelecao.invisible()
    }
}
