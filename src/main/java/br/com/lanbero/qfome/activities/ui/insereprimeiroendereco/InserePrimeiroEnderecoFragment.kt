/*
 * Lets the user choose the app's city in one of two ways. The user can type it into a bottom
 * sheet, or the app reverse-geocodes the device's last known location and matches the area name
 * against a city list from the server. That list starts loading with retries as soon as the
 * activity is created, and the location path polls until it arrives or fails. Both paths end in
 * salvaNovaCidade, which stores the city id, clears cached menu data, opens SplashActivity and
 * finishes the host activity. modoProgresso and modoInicio switch between the spinner and the form
 * while a lookup runs.
 */
package br.com.lanbero.qfome.activities.ui.insereprimeiroendereco

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.SplashActivity
import br.com.lanbero.qfome.activities.ui.insereprimeiroendereco.bottomsheet.InsereCidadeBottomSheet
import br.com.lanbero.qfome.database.CategoriasDataSource
import br.com.lanbero.qfome.database.EstabelecimentosDataSource
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.model.endereco.Cidade
import br.com.lanbero.qfome.services.clearPreferenceCardapio
import br.com.lanbero.qfome.services.getCidadeAtual
import br.com.lanbero.qfome.services.getCidadesServidor
import br.com.lanbero.qfome.services.hasCidadeAtual
import br.com.lanbero.qfome.services.saveCidade

import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.gson.JsonObject
import com.kotlinpermissions.KotlinPermissions

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import java.io.IOException

class InserePrimeiroEnderecoFragment : Fragment() {
    /**
     * Null until the server list arrives; procuraCidade reads null as still loading unless
     * erroBuscaDasCidades is set.
     */
    private var cidades: List<JsonObject>? = null
    /**
     * Retry budget: one first request plus up to 20 retries, so at most 21 requests before the
     * fetch gives up.
     */
    private var tentativasBuscarCidades = 20
    /**
     * Set only once the retry budget is spent; it is the only thing that stops procuraCidade's
     * polling while cidades is still null.
     */
    private var erroBuscaDasCidades = false

    /**
     * Assigned in onActivityCreated before the click handlers are wired, so the location button
     * can use it.
     */
    internal lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Read once in setUpViews, so it only affects the back button if set before onActivityCreated
     * runs.
     */
    var mostraBotaoVoltar = false

    companion object {
        fun newInstance() = InserePrimeiroEnderecoFragment()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.insere_primeiro_endereco_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The non-null assertion throws if the fragment is not attached to a context.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context!!)

        setUpViews()

        // Starts the fetch right away so the list is likely loaded by the time a location lookup
        // needs it.
        carregaCidades()
    }

    private fun setUpViews() {
        view?.let { view ->
            view.findViewById<ConstraintLayout>(R.id.preencheEnderecoBt)
                    .setOnClickListener { abreBottomSheetComCidade("") }

            // Shows the spinner before the permission prompt; each failure path below calls
            // modoInicio to bring the form back.
            view.findViewById<ConstraintLayout>(R.id.usaLocalizacaoBt)
                    .setOnClickListener {
                        modoProgresso()
                        iniciaBuscaLocalizacao()
                    }

            if(mostraBotaoVoltar) {
                view.findViewById<ImageButton>(R.id.btBack).show()
            } else {
                view.findViewById<ImageButton>(R.id.btBack).hide()
            }
            // The listener is attached whether or not the button is visible, and it closes the
            // whole host activity.
            view.findViewById<ImageButton>(R.id.btBack).setOnClickListener {
                activity?.finish()
            }

        }
    }

    private fun iniciaBuscaLocalizacao() {
        // Throws if the fragment is detached from its activity when the lookup starts.
        KotlinPermissions.with(this.activity!!)
                .permissions(ACCESS_FINE_LOCATION)
                .onAccepted {
                    // lastLocation can deliver null, and getCityFromLocation then shows the
                    // location error.
                    fusedLocationClient.lastLocation
                            .addOnSuccessListener { getCityFromLocation(it) }
                }
                .onDenied {
                    // Restores the form before the dialog, so cancelling the dialog leaves a
                    // usable screen.
                    modoInicio()
                    mostraErroPermissaoNegada()
                }
                .onForeverDenied {
                    modoInicio()
                    // Only a dismiss button is offered here, because asking again does not show
                    // the system prompt once it is permanently denied.
                    mostraErroPermissaoNegadaSempre()
                }
                .ask()
    }

    private fun mostraErroPermissaoNegada() {
        val builder = AlertDialog.Builder(context!!)
        builder.setMessage(R.string.precisa_autorizacao_localizacao)
                .setPositiveButton(R.string.tentar) { dialog, _ ->
                    dialog.dismiss()
                    iniciaBuscaLocalizacao()
                }
                .setNeutralButton(R.string.cancelar) { dialog, _ ->
                    dialog.dismiss()
                }
        builder.show()
    }

    private fun mostraErroPermissaoNegadaSempre() {
        val builder = AlertDialog.Builder(context!!)
        builder.setMessage(R.string.autorizacao_localizacao_bloqueada)
                .setNeutralButton(R.string.voltar) { dialog, _ ->
                    dialog.dismiss()
                }
        builder.show()
    }

    private fun modoProgresso() {
        view?.let { view ->
            view.findViewById<Group>(R.id.groupCampos).hide()
            view.findViewById<SpinKitView>(R.id.progress).show()
        }
    }

    private fun modoInicio() {
        view?.let { view ->
            view.findViewById<Group>(R.id.groupCampos).show()
            view.findViewById<SpinKitView>(R.id.progress).hide()
        }
    }


    private fun carregaCidades() {
        getCidadesServidor(
                { cidades = it },
                {
                    // Each failure retries at once by calling carregaCidades again, with no delay
                    // between requests.
                    if (tentativasBuscarCidades > 0) {
                        tentativasBuscarCidades--
                        carregaCidades()
                    } else {
                        erroBuscaDasCidades = true
                    }
                }
        )
    }

    internal fun getCityFromLocation(location: Location?) {
        // A null location skips geocoding and shows the error directly on the calling thread.
        location?.let {
            // Geocoding runs in a background coroutine because getFromLocation blocks; any UI work
            // from here is posted back with runOnUiThread.
            GlobalScope.async {
                val geoCoder = Geocoder(context)
                // Asks for up to 5 addresses, but only the first one's subAdminArea is matched
                // against the server cities. A geocoder I/O error counts as no address.
                val addresses = try {
                    geoCoder.getFromLocation(location.latitude, location.longitude, 5)
                } catch (e: IOException) {
                    null
                }
                // An address without a subAdminArea is handled like no address and shows the
                // location error.
                if (!addresses.isNullOrEmpty() && addresses.first().subAdminArea != null) {
                    val address = addresses.first()
                    address.subAdminArea?.let { subAdminArea ->
                        procuraCidade(subAdminArea)
                    }

                } else {
                    activity?.runOnUiThread {
                        mostraErroLocalizacao()
                    }
                }
            }
        } ?: mostraErroLocalizacao()
    }

    /**
     * Called from the geocoding coroutine, so it runs off the main thread; every UI step inside is
     * posted with runOnUiThread.
     */
    internal fun procuraCidade(nomeCidade: String) {
        if (cidades == null) {
            if (erroBuscaDasCidades) {
                activity?.runOnUiThread {
                    mostraErroBuscaCidades()
                }
            } else {
                // Blocks the background thread for 2 seconds and then checks again by recursion,
                // once per wait, until the list or the error flag is set.
                Thread.sleep(2000)
                procuraCidade(nomeCidade)
            }
        } else {
            // Names are compared after removing spaces and lowercasing, so "Santa Maria" matches
            // "santamaria". Accents are kept, and the loop does not stop early, so if two cities
            // match, the last one wins.
            var cidadeEncontrada: Cidade? = null

            cidades?.forEach {
                val cidade = Cidade(it)
                val nomeCidadeSemEspaco = cidade.nome.replace(" ", "").toLowerCase()
                val nomeCidadePesquisadaSemEspaco = nomeCidade.replace(" ", "").toLowerCase()
                if (nomeCidadeSemEspaco == nomeCidadePesquisadaSemEspaco) {
                    cidadeEncontrada = cidade
                }
            }

            // A match is saved directly; otherwise the bottom sheet opens pre-filled with the
            // geocoded name so the user can pick by hand.
            if (cidadeEncontrada != null) {
                cidadeEncontrada?.let {
                    salvaNovaCidade(it)
                }
            } else {
                activity?.runOnUiThread {
                    abreBottomSheetComCidade(nomeCidade)
                }
            }
        }
    }

    /**
     * Runs on the UI thread after the fetch retries are spent, and restores the form before
     * showing the message.
     */
    private fun mostraErroBuscaCidades() {
        modoInicio()
        val builder = AlertDialog.Builder(context!!)
        builder.setMessage(R.string.localizacao_erro_cidades)
                .setNeutralButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    internal fun mostraErroLocalizacao() {
        modoInicio()
        val builder = AlertDialog.Builder(context!!)
        builder.setMessage(R.string.localizacao_erro)
                .setNeutralButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    /**
     * The manual button passes an empty name. listaCidades is null if the server list has not
     * arrived, and it is passed to the sheet as it is.
     */
    private fun abreBottomSheetComCidade(nomeCidade: String) {
        modoInicio()
        val listaCidades = cidades?.map { Cidade(it) }?.toMutableList()
        val insereCidadeBottomSheet = InsereCidadeBottomSheet(nomeCidade, listaCidades) {
            salvaNovaCidade(it)
        }
        insereCidadeBottomSheet.show(childFragmentManager, "InsereCidadeBottomSheet")
    }

    /**
     * Wraps everything in runOnUiThread because procuraCidade can reach this from the coroutine
     * thread.
     */
    private fun salvaNovaCidade(cidadeEncontrada: Cidade) {
        activity?.runOnUiThread {
            if (hasCidadeAtual(context!!)){
                val idCidadeAtual = getCidadeAtual(context!!)
                // Choosing the current city again only closes the screen: nothing is cleared and
                // no result is set.
                if (idCidadeAtual == cidadeEncontrada.id) {
                    activity!!.finish()
                } else {
                    // Stores the new id first, then clears the menu preference and both in-memory
                    // data sources so the splash screen reloads data for the new city.
                    saveCidade(context!!, cidadeEncontrada.id)
                    clearPreferenceCardapio(context!!)
                    EstabelecimentosDataSource.clear()
                    CategoriasDataSource.clear()

                    val intent = Intent(context!!, SplashActivity::class.java)
                    // Either branch of the SDK check starts SplashActivity; the newer overload
                    // only adds a null options bundle.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        context!!.startActivity(intent, null)
                    } else {
                        context!!.startActivity(intent)
                    }

                    // RESULT_OK tells the calling activity that a different city was saved.
                    activity?.setResult(Activity.RESULT_OK)
                    activity!!.finish()
                }
            } else {
                // With no stored city yet, the same save, clear and restart steps run without
                // comparing ids.
                saveCidade(context!!, cidadeEncontrada.id)
                clearPreferenceCardapio(context!!)
                EstabelecimentosDataSource.clear()
                CategoriasDataSource.clear()

                val intent = Intent(context!!, SplashActivity::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    context!!.startActivity(intent, null)
                } else {
                    context!!.startActivity(intent)
                }

                activity?.setResult(Activity.RESULT_OK)
                activity?.finish()
            }
        }
    }

}
