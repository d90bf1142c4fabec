/*
 * Lists the saved addresses from DataSource and lets the user add new ones through a dialog.
 * Addresses in the current city are sorted first, and the rest by their city/UF text. loadDataList
 * rebuilds the adapter and switches between the list and the empty-state text. It runs on every
 * onStart, after each save and after each removal. One Endereco field serves as the dialog's
 * draft: it is filled on save, kept when validation fails so the reopened dialog shows the typed
 * values, and reset only after a successful save.
 */
package br.com.lanbero.qfome.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.adapters.AdapterSpinnerDialog;
import br.com.lanbero.qfome.adapters.EnderecoAdapter;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.endereco.Cidade;
import br.com.lanbero.qfome.model.endereco.Endereco;
import br.com.lanbero.qfome.util.Util;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EnderecoActivity extends BaseActivity{

    private RecyclerView rvEnderecos;
    private FloatingActionButton fab;
    /**
     * Recreated each time the add dialog opens.
     */
    private AlertDialog.Builder builderDialog;
    /**
     * Draft address shared by every opening of the dialog; created in onCreate and cleared with
     * reset after a successful save.
     */
    private Endereco endereco;
    private TextView tvSelecioneEndereco;
    private TextView tvSemEndereco;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_endereco);
        // toolbar
        setUpToolbar(R.string.title_activity_endereco);
        // views
        setUpViews();
        // set activity as icon action
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        endereco = new Endereco();
    }

    @Override
    protected void onStart() {
        // The list is rebuilt on every start, so it reflects changes made while the activity was
        // stopped.
        super.onStart();
        // lista
        setUpList();
    }

    /*
    Seta as views
    */
    private void setUpViews() {
        rvEnderecos = findViewById(R.id.listEnderecos);
        tvSelecioneEndereco = findViewById(R.id.tvSelecioneEndereco);
        tvSemEndereco = findViewById(R.id.tvSemEndereco);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogNewEndereco();
            }
        });
    }

    /*
    Seta a lista
    */
    private void setUpList() {
        rvEnderecos = findViewById(R.id.listEnderecos);
        rvEnderecos.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvEnderecos.setLayoutManager(layoutManager);
        RecyclerView.ItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        rvEnderecos.addItemDecoration(dividerItemDecoration);
        // carrega os dados para a lista
        loadDataList();
    }

    /*
    Carrega os dados para a lista
    */
    private void loadDataList() {
        List<Endereco> enderecoList = DataSource.getInstance(this).getEnderecos();
        ordenaEnderecos(enderecoList);
        // A new adapter is created on each reload; it also receives this activity.
        EnderecoAdapter enderecoAdapter = new EnderecoAdapter(this, enderecoList, this);
        rvEnderecos.setAdapter(enderecoAdapter);
        // With no addresses, only the empty-state text is shown; otherwise the list and its header
        // are shown.
        if (enderecoList.isEmpty()){
            rvEnderecos.setVisibility(View.GONE);
            tvSelecioneEndereco.setVisibility(View.GONE);
            tvSemEndereco.setVisibility(View.VISIBLE);
        } else {
            rvEnderecos.setVisibility(View.VISIBLE);
            tvSelecioneEndereco.setVisibility(View.VISIBLE);
            tvSemEndereco.setVisibility(View.GONE);
        }
    }

    /*
        Ordena a lista de enderecos , jogando para o top os enderecos com cidades atuais
        @param lista a ser oordenada
     */
    private void ordenaEnderecos(List<Endereco> enderecos){

        // In the comparator, an address in the current city comes before one that is not, e.g.
        // with current id 5, an address in city 5 precedes one in city 7 regardless of name. Pairs
        // on the same side are ordered by the case-sensitive String compareTo of getCidadeUF.
        final int idCidadeAtual = Util.getIdCidadeAtual(getApplicationContext());
        // ordena primeiro pela cidade atual e depois pelo nome da cidade
        Collections.sort(enderecos, new Comparator<Endereco>() {
            @Override
            public int compare(Endereco end1, Endereco end2) {
                // se endereco 1 for o endereco da cidade atual, ele deve vir antes do endereco 2
                if (end1.getCidade().getId() == idCidadeAtual && end2.getCidade().getId() != idCidadeAtual) return -1;
                // se endereco 2 for o endereco da cidade certa, ele deve vir antes do endereco 1
                if (end2.getCidade().getId() == idCidadeAtual && end1.getCidade().getId() != idCidadeAtual) return 1;
                // ordem alfabetica
                return end1.getCidade().getCidadeUF().compareTo(end2.getCidade().getCidadeUF());
            }
        });
    }

    /*
        Remove endereco do banco de dados
        Retorna true se obteve sucesso
        @param endereco a ser removido
     */
    public boolean removeEndereco(Endereco endereco){
        // Reloads the list only when removal succeeds; on failure the list is left as is and false
        // is returned.
        if (DataSource.getInstance(EnderecoActivity.this).removeEnderecoProUsuario(endereco)){
            loadDataList();
            return true;
        } else return false;
    }

    /*
        Mostra o dialog de criacao de endereco
     */
    private View showDialogNewEndereco(){
        // builder do dialog
        builderDialog = new AlertDialog.Builder(this);
        // infla a view para o dialog
        View vEndereco = getLayoutInflater().inflate(R.layout.endereco_dialog, null);
        final EditText edtReferencia = vEndereco.findViewById(R.id.edtReferencia);
        final EditText edtRua = vEndereco.findViewById(R.id.edtRua);
        final EditText edtNumero = vEndereco.findViewById(R.id.edtNumero);
        final EditText edtBairro = vEndereco.findViewById(R.id.edtBairro);
        final EditText edtComplemento = vEndereco.findViewById(R.id.edtComplemento);
        final Spinner spinnerCidades = vEndereco.findViewById(R.id.spinnerCidades);
        // The spinner lists the strings built from the current city, and the first entry is
        // selected.
        spinnerCidades.setAdapter(new AdapterSpinnerDialog(getApplicationContext(),
                                                            R.layout.simple_list_item,
                                                            getCidadesString(getCidadeAtual())));
        spinnerCidades.setSelection(0);

        // seta os valores nas views
        edtReferencia.setText(endereco.getApelido());
        edtRua.setText(endereco.getRua());
        edtNumero.setText(endereco.getNumero());
        edtBairro.setText(endereco.getBairro());
        edtComplemento.setText(endereco.getComplemento());

        builderDialog.setView(vEndereco)
                        .setPositiveButton(R.string.salvar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // pega os valores das views
                                String referencia = edtReferencia.getText().toString();
                                String rua = edtRua.getText().toString();
                                String numero = edtNumero.getText().toString();
                                String bairro = edtBairro.getText().toString();
                                String complemento = edtComplemento.getText().toString();
                                int posicaoCidade = getPositionCidadeAtual();
                                Cidade cidade = getCidadeFromPosition(posicaoCidade);

                                // seta os valores no endereco
                                endereco.setApelido(referencia);
                                endereco.setRua(rua);
                                endereco.setNumero(numero);
                                endereco.setBairro(bairro);
                                endereco.setComplemento(complemento);
                                endereco.setCidade(cidade);

                                // valida os dados do endereco
                                if (referencia.trim().isEmpty() ||
                                        rua.trim().isEmpty() ||
                                        numero.trim().isEmpty() ||
                                        bairro.trim().isEmpty() ||
                                        complemento.trim().isEmpty()){
                                    // Every field, including complemento, must be non-blank. On
                                    // failure this dialog is closed, a new one is opened, and the
                                    // snackbar is anchored to the new dialog's view.
                                    dialog.dismiss();
                                    View vDialog =  showDialogNewEndereco();
                                    showSnackbarMessage(vDialog, getString(R.string.todos_campos_obrigatorios));
                                } else {
                                    // Saves, then reloads the list to show the new address, then
                                    // resets the draft so the next dialog starts empty.
                                    endereco.save(getApplicationContext());
                                    showSnackbarMessage(rvEnderecos, getString(R.string.endereco_salvo));
                                    dialog.dismiss();
                                    loadDataList();
                                    // reseta o endereco
                                    endereco.reset();
                                }
                            }
                        })
                        .setNeutralButton(R.string.voltar, null);
        builderDialog.show();
        // Returns the inflated view so the validation branch can anchor its snackbar to the
        // reopened dialog.
        return vEndereco;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_base, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up arrow goes through onBackPressed, so it leaves the screen the same way as the
            // back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
