/*
 * Shows the details of one establishment and decides what its menu button does. onCreate first
 * reads the intent extras and loads the establishment from the local DataSource. It then binds the
 * views and fills them, and this order is required because setInformacoes reads both the loaded
 * model and the view fields. The logo goes through the shared Universal Image Loader singleton,
 * which this activity configures the first time it needs it. The button handler chooses between a
 * closed-establishment dialog, a different-basket dialog or opening the menu.
 */
package br.com.lanbero.qfome.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.exception.CestaException;
import br.com.lanbero.qfome.model.CestaCompras;
import br.com.lanbero.qfome.model.Estabelecimento;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class EstabelecimentoDetalheActivity extends BaseActivity {

    private ImageView logoEstabelecimento;
    private TextView nomeEstabelecimento, enderecoEstabelecimento, telefonesEstabelecimento, horarioFuncEstabelecimento, formasPgEstabelecimento;
    private RelativeLayout btCardapio;
    private ImageLoader mImageLoader;

    /**
     * Filled by getEstabelecimento from the local database; setInformacoes, loadLogo and the
     * button handler all read it.
     */
    private Estabelecimento estabelecimento;
    private int idEstabelecimento;
    /**
     * Comes from the "ESTABELECIMENTO_FECHADO" extra and defaults to false when the caller does
     * not pass it.
     */
    private boolean estabelecimentoFechado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estabelecimento);
        setUpToolbar(R.string.app_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before setInformacoes, which dereferences estabelecimento.
        getEstabelecimento();
        setUpViews();
        setInformacoes();
    }

    private void setInformacoes() {
        nomeEstabelecimento.setText(estabelecimento.getNome());
        enderecoEstabelecimento.setText(estabelecimento.getEnderecoCompleto());
        telefonesEstabelecimento.setText(estabelecimento.getTelefonesString());
        formasPgEstabelecimento.setText(estabelecimento.getFormasPagamentoString());
        horarioFuncEstabelecimento.setText(estabelecimento.getHorarioFuncionamento());

        loadLogo();
    }

    /**
     * A missing "ESTABELECIMENTO_ID" extra defaults to 0, so an absent, zero or negative id throws
     * a RuntimeException inside onCreate instead of querying the database.
     */
    private void getEstabelecimento() {
        estabelecimentoFechado = getIntent().getBooleanExtra("ESTABELECIMENTO_FECHADO", false);
        idEstabelecimento = getIntent().getIntExtra("ESTABELECIMENTO_ID", 0);
        if (idEstabelecimento <= 0) {
            throw new RuntimeException("Estabelecimento not found");
        } else {
            DataSource database = DataSource.getInstance(this);
            estabelecimento = database.getEstabelecimento(idEstabelecimento);
        }
    }

    /**
     * mImageLoader is per activity instance while ImageLoader.getInstance is process-wide, so each
     * new instance builds a configuration and calls init again before its first displayImage.
     */
    private void loadLogo() {
        if (mImageLoader == null) {
            // The launcher icon stands in while loading, on failure and for an empty URI; a corner
            // radius of 1000 rounds any logo smaller than that into a circle or a pill.
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.mipmap.ic_launcher)
                    .showImageOnFail(R.mipmap.ic_launcher)
                    .showImageOnLoading(R.mipmap.ic_launcher)
                    .displayer(new RoundedBitmapDisplayer(1000))
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            // 1024 * 1024 * 1000 = 1,048,576,000 bytes, roughly 1000 MiB, which still fits in an
            // int; five threads decode images in parallel.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .defaultDisplayImageOptions(defaultOptions)
                    .memoryCacheSize(1024 * 1024 * 1000)
                    .diskCacheSize(1024 * 1024 * 1000)
                    .threadPoolSize(5)
                    .build();
            mImageLoader = ImageLoader.getInstance();
            mImageLoader.init(config);
        }
        // Loads asynchronously, and the placeholder stays until the download or the cache read
        // finishes.
        mImageLoader.displayImage(estabelecimento.getUrlLogo(), logoEstabelecimento);
    }

    private void setUpViews() {
        nomeEstabelecimento = findViewById(R.id.nomeEstabelecimento);
        enderecoEstabelecimento = findViewById(R.id.enderecoEstabelecimento);
        telefonesEstabelecimento = findViewById(R.id.telefonesEstabelecimento);
        formasPgEstabelecimento = findViewById(R.id.formaPagamentoEstabelecimento);
        horarioFuncEstabelecimento = findViewById(R.id.horarioFuncEstabelecimento);
        btCardapio = findViewById(R.id.cardapioButton);
        logoEstabelecimento = findViewById(R.id.logoEstabelecimento);

        btCardapio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays null when getInstance throws, and the checks below treat that like an
                // empty basket.
                CestaCompras cesta = null;
                try {
                    cesta = CestaCompras.getInstance(getApplicationContext());
                } catch (CestaException ce) {
                    // Nothing to do
                }
                // Checked first, so a closed establishment shows its dialog even when the basket
                // belongs to another establishment.
                if (estabelecimentoFechado) {
                    openDialogEstabelecimentoFechado(estabelecimento);
                } else if (cesta != null && !cesta.isEmpty() && cesta.getIdEstabelecimento().doubleValue() != estabelecimento.getIdEstabelecimento().doubleValue()) {
                    // The basket holds items from a different establishment, e.g. basket id 3
                    // against this id 5, so the user is asked before switching.
                    openDialogNovoEstabelecimento(estabelecimento);
                } else {
                    // estabelecimentoFechado is always false here because the first branch handled
                    // true.
                    startCardapioEstabelecimento(estabelecimento, estabelecimentoFechado);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_base, menu);
        return true;
    }
}
