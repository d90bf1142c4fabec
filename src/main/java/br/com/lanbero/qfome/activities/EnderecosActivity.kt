/*
 * Shows the user's saved addresses, either to pick one and return it to the caller or just to
 * manage them, and lets the user add or edit addresses and change the current city. onCreate wires
 * the list, buttons and city dialog, then starts an asynchronous neighborhood load that fills the
 * shared bairros field. Tapping an address opens a selection sheet; if the current city delivers
 * by neighborhood and the address has none, the activity first tries a name match against bairros
 * and otherwise asks the user through another sheet before returning. Closing the edit sheet or
 * cancelling the selection sheet reloads the list from DataSource through resetView.
 */
package br.com.lanbero.qfome.activities

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.ui.endereco.bottomsheet.EdicaoEnderecoBottomSheet
import br.com.lanbero.qfome.activities.ui.endereco.bottomsheet.SelecaoEnderecoBottomSheet
import br.com.lanbero.qfome.activities.ui.endereco.bottomsheet.SelecionaBairroParaEnderecoBottomSheet
import br.com.lanbero.qfome.adapters.EnderecosAdapter
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.exception.CestaException
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.model.CestaCompras
import br.com.lanbero.qfome.model.endereco.Bairro
import br.com.lanbero.qfome.model.endereco.Endereco
import br.com.lanbero.qfome.services.clearPreferenceCardapio
import br.com.lanbero.qfome.services.getCidadeAtual
import br.com.lanbero.qfome.services.getCidadeAtualObj
import br.com.lanbero.qfome.services.getCidadesString
import br.com.lanbero.qfome.services.getIdCidadeInList
import br.com.lanbero.qfome.services.getPositionCidadeAtual
import br.com.lanbero.qfome.services.saveCidade
import br.com.lanbero.qfome.services.EnderecoService
import kotlinx.android.synthetic.main.activity_enderecos.*

class EnderecosActivity : BaseActivity() {

    private var dialogCidades: AlertDialog? = null
    // Stays null until EnderecoService's success callback runs, and also if the load fails,
    // because the error callback does nothing; readers must therefore handle null.
    private var bairros: List<Bairro>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enderecos)
        setUpList()
        setUpButtons()
        setUpSpinnerCidades()
        // This load runs last and finishes asynchronously, so a tap on an address can happen while
        // bairros is still null, in which case precisaSelecionarBairro falls back to asking the
        // user.
        carregaBairros()
    }

    private fun carregaBairros() {
        EnderecoService.getBairros(
            getCidadeAtualObj(this),
            { bairros = it },
            { _, _ -> }
        )
    }

    /**
     * Popula a lista de endereços
     */
    private fun setUpList() {
        val enderecos = DataSource.getInstance(this).enderecos
        exibeMensagemSemEnderecos(enderecos)
        // The default of -1 means no preselection; indexOfFirst below also yields -1 when no saved
        // address has this idLocal.
        val enderecoId = intent.getIntExtra("ID_ENDERECO_SELECIONADO", -1)
        // Defaults to true, so the screen is in pick-and-return mode unless the caller passes
        // false, which also switches the title to the my-addresses text.
        val selecionaEndereco = intent.getBooleanExtra("SELECT_ENDERECO", true)

        val indiceEnderecoSelecionado = enderecos.indexOfFirst { it.idLocal == enderecoId }

        enderecosView.adapter = EnderecosAdapter(
            this,
            this,
            enderecos,
            enderecoSelecionado = indiceEnderecoSelecionado,
            onSelectItem = { index ->
                val endereco = DataSource.getInstance(this).enderecos[index]
                val selecaoEnderecoBottomSheet = SelecaoEnderecoBottomSheet(
                    endereco = endereco,
                    onSelect = { selecaoEndereco ->
                        if (precisaSelecionarBairro(endereco)) {
                            SelecionaBairroParaEnderecoBottomSheet(
                                cidade = getCidadeAtualObj(this),
                                endereco = endereco,
                                bairros = bairros
                            ) {
                                // The chosen neighborhood is attached before finishing, so the
                                // returned address always carries one when the city delivers by
                                // neighborhood.
                                endereco.adicionaBairroObj(it, this)
                                selecaoEndereco.dismiss()
                                finishActivity(endereco)
                            }.showNow(supportFragmentManager, "SelecionaBairroParaEnderecoBottomSheet")
                        } else {
                            selecaoEndereco.dismiss()
                            finishActivity(endereco)
                        }
                    },
                    onEdit = { selecaoEndereco ->
                        selecaoEndereco.dismiss()
                        showEditEnderecoBottomSheet(endereco = endereco)
                    },
                    escolherEndereco = selecionaEndereco
                )
                selecaoEnderecoBottomSheet.showNow(supportFragmentManager, "selecaoEnderecoBottomSheet")
                selecaoEnderecoBottomSheet.dialog?.setOnCancelListener {
                    resetView()
                }

            },
            escolherEndereco = selecionaEndereco
        )
        enderecosView.layoutManager = LinearLayoutManager(this)
        textView.text = if (selecionaEndereco) getString(R.string.trocar_endereco) else getString(R.string.meus_enderecos)
    }

    // Returns true only when the current city is non-null, delivers by neighborhood, the address
    // has bairroId 0 and no name match exists; when a match is found it is attached to the address
    // as a side effect and false is returned.
    internal fun precisaSelecionarBairro(endereco: Endereco): Boolean {
        val cidade = getCidadeAtualObj(this)
        if (cidade != null && cidade.isEntregaPorBairro && endereco.bairroId == 0) {
            val bairro = procuraBairroCorrespondente(endereco)
            if (bairro == null) {
                return true
            }
            endereco.adicionaBairroObj(bairro, this)
            return false
        }
        return false
    }

    private fun procuraBairroCorrespondente(endereco: Endereco): Bairro? {
        if (bairros.isNullOrEmpty()) {
            return null
        }
        bairros?.forEach {
            // Matching ignores case and spaces, so an address neighborhood of "Vila Nova" matches
            // a loaded name of "vilanova" because both become "vilanova".
            if (endereco.bairro.toLowerCase().replace(" ", "") == it.nome.toLowerCase().replace(" ", "")) {
                return it
            }
        }
        return null
    }


    private fun setUpButtons() {
        botao_novo_endereco.setOnClickListener { showEditEnderecoBottomSheet() }
        layoutCidade.setOnClickListener {
            Intent(this, InserePrimeiroEndereco::class.java).apply {
                putExtra("MOSTRA_BOTAO_VOLTAR", true)
            }.also {
                startActivityForResult(it, 9183)
            }
        }
        backButton.setOnClickListener { onBackPressed() }
    }

    private fun setUpSpinnerCidades() {
        dialogCidades = AlertDialog.Builder(this)
            .setTitle("Escolha a cidade")
            .setItems(getCidadesString()) { _, index ->
                val cidadeAtual = getCidadeAtual()
                val cidadeId = getIdCidadeInList(index)
                // Choosing the city that is already current does nothing; any other choice, or an
                // index with no id, saves it and resets state.
                if (cidadeId == null || cidadeAtual != cidadeId) {
                    saveCidade(getIdCidadeInList(index))
                    clearPreferenceCardapio()
                    try {
                        // A CestaException from resetting the basket is swallowed so the city
                        // change still goes on to startActivitySplash.
                        CestaCompras.getInstance(this).reset(this)
                    } catch (e: CestaException) { }
                    startActivitySplash()
                }
            }
            .create()

        val posicaoCidadeAtual = getPositionCidadeAtual()
        // The safe call leaves the label empty when getCidadesString returns null.
        tvNomeCidade.text = getCidadesString()?.get(posicaoCidadeAtual)



    }

    /**
     * Metodo que atualiza a lista de endereços
     */
    internal fun resetView() {
        // The nullable cast means every update below is skipped if no adapter has been set yet.
        val adapter = enderecosView.adapter as EnderecosAdapter?
        val enderecos = DataSource.getInstance(this).enderecos
        exibeMensagemSemEnderecos(enderecos)
        // The selection is recomputed from the launch intent, so after an edit the originally
        // selected address stays highlighted if it still exists.
        val enderecoId = intent.getIntExtra("ID_ENDERECO_SELECIONADO", -1)

        val indiceEnderecoSelecionado = enderecos.indexOfFirst { it.idLocal == enderecoId }

        adapter?.enderecos = enderecos
        adapter?.enderecoSelecionado = indiceEnderecoSelecionado
        adapter?.notifyDataSetChanged()
    }

    /**
     * Exibe a mensagem caso não existam endereços salvos
     */
    private fun exibeMensagemSemEnderecos(enderecos: List<Endereco>) {
        if (enderecos.isEmpty()) {
            semEnderecosTv.show()
        } else {
            semEnderecosTv.hide()
        }
    }

    /**
     * Abre a janela de adição e edição de um endereço e
     * atualiza a lista de endereços ao fechá-la
     */
    internal fun showEditEnderecoBottomSheet(endereco: Endereco? = null) {
        val edicaoEnderecoBottomSheet = EdicaoEnderecoBottomSheet(endereco)
        edicaoEnderecoBottomSheet.showNow(supportFragmentManager, "novoEnderecoBottomSheet")
        // A dialog's dismiss listener fires on cancel as well as on save, so the list is reloaded
        // however the edit sheet closes.
        edicaoEnderecoBottomSheet.dialog?.setOnDismissListener {
            resetView()
        }
    }

    /**
     * Fecha a activity retornando o valor de id do
     * endereço selecionado
     */
    private fun finishActivity(endereco: Endereco) {
        val returnIntent = Intent()
        // Uses the same extra key the activity reads on launch, so the caller gets the chosen
        // address's local id under that key.
        returnIntent.putExtra("ID_ENDERECO_SELECIONADO", endereco.idLocal!!)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR only exists from API 23. This restores the default dark status bar
        // after leaving.
        if (Build.VERSION.SDK_INT >= 23) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
            // Masking with the inverted flag clears only the light-status-bar bit and keeps every
            // other system UI visibility flag unchanged.
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

}
