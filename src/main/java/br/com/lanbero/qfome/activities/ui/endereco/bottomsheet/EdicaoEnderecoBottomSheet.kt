/*
 * Shows a bottom sheet for creating a new delivery address, or editing the one passed to the
 * constructor. A new address opens on the CEP layout with the keyboard shown. An existing address
 * opens the manual form, filled from its fields. Both CEP fields get a CEPHandler whose callback
 * runs cityCaptured. For cities that deliver by neighbourhood, cityCaptured loads the
 * neighbourhood list, tries to match the name already typed and turns the field into a picker.
 * Saving validates the required fields, looks up the city by name and UF, copies the form into the
 * address and calls save; deleting asks for confirmation first.
 */
package br.com.lanbero.qfome.activities.ui.endereco.bottomsheet

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.fragments.AlertDialog
import br.com.lanbero.qfome.model.endereco.Bairro
import br.com.lanbero.qfome.model.endereco.Cidade
import br.com.lanbero.qfome.model.endereco.Endereco
import br.com.lanbero.qfome.services.EnderecoService
import br.com.lanbero.qfome.util.ui.RequiredFieldTextWatcher

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.snackbar.Snackbar

/**
 * A null endereco means "create". Otherwise the given object is filled and changed in place on
 * save.
 */
class EdicaoEnderecoBottomSheet(val endereco: Endereco? = null) : BottomSheetDialogFragment() {
    /**
     * Written by cityCaptured. Saving resolves its city through getCidade instead.
     */
    private var cidade: Cidade? = null
    /**
     * Stays null until EnderecoService returns, and also when the request fails. The picker may
     * therefore receive null.
     */
    private var bairros: List<Bairro>? = null
    /**
     * Holds the neighbourhood text present when a city was captured, so it can be matched once the
     * list loads.
     */
    private var nomeBairroBuscaCEP: String = ""
    /**
     * Set only through escolheBairro. Its pk becomes bairroId on save.
     */
    private var bairroSelecionado: Bairro? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (rotation, process restore): the address being edited and the
        // caller's dismiss listener are not kept, so the sheet closes.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    /**
     * Forces the expanded state each time the dialog is shown, so the whole form is visible
     * instead of only the collapsed peek height.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        dialog.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)

            val behavior = BottomSheetBehavior.from(bottomSheet!!)

            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.fragment_novo_endereco_bottom_sheet_dialog, container, false)

        val close: ImageView = view.findViewById(R.id.close_icon)
        close.setOnClickListener { dialog?.dismiss() }

        // The CEP entry layout shows only for a new address, and the manual form only when
        // editing. The two visibilities are always opposite.
        view.findViewById<ConstraintLayout>(R.id.initial_layout).visibility =
            endereco?.let { View.GONE } ?: View.VISIBLE

        view.findViewById<ConstraintLayout>(R.id.manual_layout).visibility =
            endereco?.let { View.VISIBLE } ?: View.GONE

        if (endereco == null) {
            // showSoftInput is posted to the field's queue so it runs after the view is attached.
            // Called directly here, the keyboard request could be ignored.
            if (view.findViewById<EditText>(R.id.initial_cep_edittext).requestFocus()) {
                view.findViewById<EditText>(R.id.initial_cep_edittext).post {
                    val imm =
                        activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    imm?.showSoftInput(
                        view.findViewById<EditText>(R.id.initial_cep_edittext),
                        InputMethodManager.SHOW_IMPLICIT
                    )
                }
            }
        }

        // Each CEP field gets its own handler with its own progress and error views. Both report
        // the found city to the same cityCaptured.
        view.findViewById<EditText>(R.id.initial_cep_edittext).addTextChangedListener(
            CEPHandler(
                context,
                activity,
                view,
                view.findViewById(R.id.initial_cep_edittext),
                view.findViewById(R.id.initial_cep_progress),
                view.findViewById(R.id.initial_cep_error)
            ) { capturedCidade -> cityCaptured(capturedCidade) })

        view.findViewById<EditText>(R.id.manual_cep_edittext).addTextChangedListener(
            CEPHandler(
                context,
                activity,
                view,
                view.findViewById(R.id.manual_cep_edittext),
                view.findViewById(R.id.manual_cep_progress),
                view.findViewById(R.id.manual_cep_error)
            ) { capturedCidade -> cityCaptured(capturedCidade) })

        registerRequiredFieldsWatcher(view)

        view.findViewById<Button>(R.id.botao_novo_endereco).setOnClickListener { handleAddEndereco(view) }
        view.findViewById<Button>(R.id.delete_endereco).setOnClickListener { handleDeleteEndereco() }
        // Button text and delete visibility depend on idLocal, not on endereco alone. An address
        // without idLocal gets the edit layout, but shows "salvar" and no delete button.
        view.findViewById<Button>(R.id.botao_novo_endereco).setText(
            endereco?.idLocal?.let {
                R.string.atualizar
            } ?: run {
                R.string.salvar
            })
        view.findViewById<Button>(R.id.delete_endereco).visibility =
            endereco?.idLocal?.let { View.VISIBLE } ?: run { View.GONE }
        view.findViewById<TextView>(R.id.add_endereco_hint).setText(
            endereco?.let {
                R.string.edit_endereco_hint
            } ?: run {
                R.string.add_endereco_hint
            })

        // The neighbourhood text is filled before cityCaptured runs. cityCaptured then captures it
        // into nomeBairroBuscaCEP and reselects it from the loaded list.
        endereco?.let {
            view.findViewById<EditText>(R.id.manual_cep_edittext).setText(it.cep)
            view.findViewById<EditText>(R.id.rua_edittext).setText(it.rua)
            view.findViewById<EditText>(R.id.complemento_edittext).setText(it.complemento)
            view.findViewById<EditText>(R.id.bairro_edittext).setText(it.bairro)
            view.findViewById<EditText>(R.id.estado_edittext).setText(it.cidade?.uf)
            view.findViewById<EditText>(R.id.cidade_edittext).setText(it.cidade?.nome)
            view.findViewById<EditText>(R.id.referencia_edittext).setText(it.pontoReferencia)
            view.findViewById<EditText>(R.id.numero_edittext).setText(it.numero)
            handleApelido(view, it.apelido)

            // Runs 500 ms later, on the view's queue. If the view is gone by then, cityCaptured
            // does nothing because of its view check.
            view.postDelayed({ cityCaptured(it.cidade) }, 500)
        }

        // Setting the nickname text also fires the watcher below, so the button styling is
        // refreshed twice. The result is the same.
        view.findViewById<Button>(R.id.botao_apelido_casa)
            .setOnClickListener { handleApelido(view, "Casa") }
        view.findViewById<Button>(R.id.botao_apelido_trabalho)
            .setOnClickListener { handleApelido(view, "Trabalho") }

        // Typed nicknames restyle the buttons too. For example, "Casa da praia" selects the Casa
        // button.
        view.findViewById<EditText>(R.id.apelido_edittext)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    handleBotoesApelido(view)
                }
            })
        return view
    }

    /**
     * The success callback stores the list and then retries the pending neighbourhood match. The
     * error callback ignores the failure, leaving bairros as it was.
     */
    private fun loadBairros(cidade: Cidade) {
        EnderecoService.getBairros(cidade, { list ->
            bairros = list

            if(nomeBairroBuscaCEP.isNotBlank()) {
                buscaBairro(nomeBairroBuscaCEP)
            }
        }, { _, _ ->})
    }

    /**
     * Checks every entry and calls escolheBairro for each match. When several names match, the
     * last one in the list ends up selected.
     */
    private fun buscaBairro(nomeBairro: String) {
        bairros?.let { bairroList ->
            bairroList.forEach { bairro ->
                if(bairro.ehMesmoBairro(nomeBairro)) {
                    escolheBairro(bairro)
                }
            }
        }
    }

    private fun handleApelido(view: View, apelido: String) {
        view.findViewById<EditText>(R.id.apelido_edittext).setText(apelido)
        handleBotoesApelido(view)
    }

    /**
     * Does nothing once the fragment has no view. This guard matters for the delayed call from
     * onCreateView.
     */
    private fun cityCaptured(capturedCidade: Cidade) {
        view?.let {
            cidade = capturedCidade

            if(capturedCidade.isEntregaPorBairro()) {
                // Order matters: the current text is saved first, then cleared, then the list is
                // requested. The match in loadBairros relies on the saved name, because the field
                // is already empty by then.
                nomeBairroBuscaCEP = view?.findViewById<EditText>(R.id.bairro_edittext)?.text.toString()
                view?.findViewById<EditText>(R.id.bairro_edittext)?.setText("")

                loadBairros(capturedCidade)

                // Making the field non-focusable stops typing, so a neighbourhood can only come
                // from the picker or the automatic match. Cities not delivering by neighbourhood
                // leave the field as it is.
                view?.findViewById<EditText>(R.id.bairro_edittext)?.isFocusable = false
                view?.findViewById<EditText>(R.id.bairro_edittext)?.setOnClickListener { abreBottomSheetBairros(capturedCidade) }
            }
        }
    }

    /**
     * Passes whatever list is loaded at that moment, which may still be null if the request has
     * not returned.
     */
    private fun abreBottomSheetBairros(cidade: Cidade) {
        SelecionaBairroBottomSheet(cidade, bairros) {
            escolheBairro(it)
        }.show(childFragmentManager,"SelecionaBairroBottomSheet")
    }

    /**
     * Updates both the visible text and bairroSelecionado, so save writes a bairroId that matches
     * the shown name.
     */
    private fun escolheBairro(bairro: Bairro) {
        this.view?.findViewById<EditText>(R.id.bairro_edittext)?.setText(bairro.nome)
        this.bairroSelecionado = bairro
    }

    companion object {
        const val TAG = "novoEnderecoBottomSheet"
    }

    /**
     * Restores the outline icon tinted with the primary colour. This is the unselected look.
     */
    private fun resetIcon(view: ImageView, drawableId: Int) {
        view.setImageResource(drawableId)
        view.setColorFilter(ContextCompat.getColor(context!!, R.color.newPrimary))
    }

    /**
     * Unselected style: transparent background and primary-coloured text. selectButton below
     * applies the inverse.
     */
    private fun resetButton(button: Button) {
        button.background.setTint(ContextCompat.getColor(context!!, android.R.color.transparent))
        button.setTextColor(ContextCompat.getColor(context!!, R.color.newPrimary))
    }

    private fun selectButton(button: Button) {
        button.background.setTint(ContextCompat.getColor(context!!, R.color.newPrimary))
        button.setTextColor(ContextCompat.getColor(context!!, R.color.white))
    }

    /**
     * Matching is a lowercase substring test. "casa" is checked first, so text containing both
     * words, such as "casa/trabalho", selects Casa.
     */
    private fun handleBotoesApelido(view: View) {
        val text = view.findViewById<EditText>(R.id.apelido_edittext).text.toString().toLowerCase()

        if (text.contains("casa")) {
            resetButton(view.findViewById(R.id.botao_apelido_trabalho))
            resetIcon(view.findViewById(R.id.icone_apelido_trabalho), R.drawable.ic_icon_briefcase)

            selectButton(view.findViewById(R.id.botao_apelido_casa))
            view.findViewById<ImageView>(R.id.icone_apelido_casa).setImageResource(R.drawable.ic_icon_house_filled)
            view.findViewById<ImageView>(R.id.icone_apelido_casa).setColorFilter(ContextCompat.getColor(context!!, R.color.white))

        } else if (text.contains("trabalho")) {
            resetButton(view.findViewById(R.id.botao_apelido_casa))
            resetIcon(view.findViewById(R.id.icone_apelido_casa), R.drawable.ic_icon_house)

            selectButton(view.findViewById(R.id.botao_apelido_trabalho))
            view.findViewById<ImageView>(R.id.icone_apelido_trabalho).setImageResource(R.drawable.ic_icon_briefcase_filled)
            view.findViewById<ImageView>(R.id.icone_apelido_trabalho).setColorFilter(ContextCompat.getColor(context!!, R.color.white))

        } else {
            resetButton(view.findViewById(R.id.botao_apelido_casa))
            resetButton(view.findViewById(R.id.botao_apelido_trabalho))
            resetIcon(view.findViewById(R.id.icone_apelido_casa), R.drawable.ic_icon_house)
            resetIcon(view.findViewById(R.id.icone_apelido_trabalho), R.drawable.ic_icon_briefcase)
        }
    }

    /**
     * The delete runs only after the user confirms. On confirm, both the confirmation and this
     * sheet are dismissed.
     */
    private fun handleDeleteEndereco() {
        val confirmDialog = AlertDialog()
        confirmDialog.title = "Tem certeza que deseja excluir?"
        confirmDialog.onConfirmListener = {
            endereco?.delete(context)
            if (endereco != null && activity != null) {
                // The Snackbar is attached to the activity's content view, not to this sheet. It
                // therefore stays visible after the sheet is dismissed just below.
                Snackbar.make(
                    activity!!.findViewById(android.R.id.content),
                    "Endereço excluído com sucesso",
                    Snackbar.LENGTH_LONG
                ).show()
            }
            confirmDialog.dialog?.dismiss()
            dialog?.dismiss()
        }
        confirmDialog.onCancelListener = {
            confirmDialog.dialog?.cancel()
        }
        // Shown through fragmentManager. If that is null, no dialog appears and nothing is
        // deleted.
        fragmentManager?.let { confirmDialog.show(it, AlertDialog.TAG) }
    }

    /**
     * Watches CEP, rua, numero, bairro and referencia. estado and cidade are not watched here,
     * although validateFields checks them.
     */
    private fun registerRequiredFieldsWatcher(view: View) {
        view.findViewById<EditText>(R.id.manual_cep_edittext)?.addTextChangedListener(
            RequiredFieldTextWatcher(
                context,
                view.findViewById(R.id.manual_cep_edittext),
                view.findViewById(R.id.manual_cep_edittext_label)
            )
        );
        view.findViewById<EditText>(R.id.rua_edittext)?.addTextChangedListener(
            RequiredFieldTextWatcher(
                context,
                view.findViewById(R.id.rua_edittext),
                view.findViewById(R.id.rua_edittext_label)
            )
        );
        view.findViewById<EditText>(R.id.numero_edittext)?.addTextChangedListener(
            RequiredFieldTextWatcher(
                context,
                view.findViewById(R.id.numero_edittext),
                view.findViewById(R.id.numero_edittext_label)
            )
        );
        view.findViewById<EditText>(R.id.bairro_edittext)?.addTextChangedListener(
            RequiredFieldTextWatcher(
                context,
                view.findViewById(R.id.bairro_edittext),
                view.findViewById(R.id.bairro_edittext_label)
            )
        );
        view.findViewById<EditText>(R.id.referencia_edittext)?.addTextChangedListener(
            RequiredFieldTextWatcher(
                context,
                view.findViewById(R.id.referencia_edittext),
                view.findViewById(R.id.referencia_edittext_label)
            )
        );

    }

    /**
     * Matches on both name and UF, ignoring case. Returns null when no city in DataSource matches,
     * and then the address is not saved.
     */
    private fun getCidade(view: View): Cidade? {
        // Linear scan that returns the first match. Text is compared without trimming, so a
        // trailing space in the city field makes the lookup miss.
        val dataSource = DataSource.getInstance(context)
        for (c in dataSource.cidades) {
            if (c.nome.toLowerCase() == view.findViewById<EditText>(R.id.cidade_edittext).text.toString()
                    .toLowerCase() && c.uf.toLowerCase() == view.findViewById<EditText>(R.id.estado_edittext).text.toString()
                    .toLowerCase()
            )
                return c
        }
        return null
    }

    private fun handleAddEndereco(
        view: View
    ) {
        // Nothing happens unless every required field is non-empty. The empty ones have already
        // been marked red by validateFields.
        if (validateFields()) {
            // Snackbar.show returns Unit, so this elvis shows the message and leaves the method
            // before any field is written.
            val cidadeDigitada = getCidade(view) ?: return Snackbar.make(view,
                "O QFomeApp ainda não está em ${view.findViewById<EditText>(R.id.cidade_edittext).text}",
                Snackbar.LENGTH_LONG).show()
            // Editing mutates the passed Endereco directly, so the caller's object changes even
            // before save.
            val e = endereco ?: Endereco()
            e.cep = view.findViewById<EditText>(R.id.manual_cep_edittext).text.toString().trim()
            e.cidade = cidadeDigitada
            e.rua = view.findViewById<EditText>(R.id.rua_edittext).text.toString().trim()
            e.numero =
                view.findViewById<EditText>(R.id.numero_edittext).text.toString().trim()
            e.complemento =
                view.findViewById<EditText>(R.id.complemento_edittext).text.toString().trim()
            e.bairro =
                view.findViewById<EditText>(R.id.bairro_edittext).text.toString().trim()
            e.pontoReferencia =
                view.findViewById<EditText>(R.id.referencia_edittext).text.toString().trim()
            // bairroId changes only when a neighbourhood was picked or matched. Otherwise an
            // edited address keeps its previous bairroId.
            bairroSelecionado?.let { e.bairroId = it.pk }

            var apelido = view.findViewById<EditText>(R.id.apelido_edittext).text.toString().trim()
            // A blank nickname is stored as the literal "empty" rather than an empty string.
            apelido = if (apelido.isBlank()) "empty" else apelido
            e.apelido = apelido

            // The wording is chosen before save is called, from whether idLocal is set at that
            // moment.
            val successMsg = "Endereço " + (if (e.idLocal != null) "atualizado" else "adicionado") + " com sucesso"
            e.save(context)

            activity?.let {
                Snackbar.make(
                    it.findViewById(android.R.id.content),
                    successMsg,
                    Snackbar.LENGTH_LONG
                ).show()
            }
            dialog?.dismiss()
        }
    }

    /**
     * Every field is validated into its own variable before combining. This way all empty fields
     * turn red in one pass, instead of stopping at the first, as a chained && would.
     */
    private fun validateFields(): Boolean {
        val cep = validateRequiredField(
            view?.findViewById<EditText>(R.id.manual_cep_edittext),
            view?.findViewById<TextView>(R.id.manual_cep_edittext_label)
        )
        val estado = validateRequiredField(
            view?.findViewById<EditText>(R.id.estado_edittext),
            view?.findViewById<TextView>(R.id.estado_edittext_label)
        )
        val cidade = validateRequiredField(
            view?.findViewById<EditText>(R.id.cidade_edittext),
            view?.findViewById<TextView>(R.id.cidade_edittext_label)
        )
        val rua = validateRequiredField(
            view?.findViewById(R.id.rua_edittext),
            view?.findViewById(R.id.rua_edittext_label)
        )
        val bairro = validateRequiredField(
            view?.findViewById(R.id.bairro_edittext),
            view?.findViewById(R.id.bairro_edittext_label)
        )
        val numero = validateRequiredField(
            view?.findViewById(R.id.numero_edittext),
            view?.findViewById(R.id.numero_edittext_label)
        )
        val referencia = validateRequiredField(
            view?.findViewById(R.id.referencia_edittext),
            view?.findViewById(R.id.referencia_edittext_label)
        )
        return cep && estado && cidade && rua && bairro && numero && referencia
    }

    private fun validateRequiredField(editText: EditText?, label: TextView?): Boolean {
        // Only emptiness counts. A field holding just spaces passes here, but is saved as an empty
        // string after trim.
        val valid = editText?.text != null && editText.text.isNotEmpty()
        // Turns the field and its label red when invalid. Nothing in this method turns them back.
        if (!valid && editText != null) {
            DrawableCompat.setTint(
                editText.background,
                ContextCompat.getColor(context!!, R.color.red)
            )
            label?.setTextColor(ContextCompat.getColor(context!!, R.color.red))
        }
        return valid
    }
}
