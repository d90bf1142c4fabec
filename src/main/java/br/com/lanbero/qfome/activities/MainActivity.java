/*
 * Home screen that lists the establishments of the selected city and offers a drawer with user
 * info, a city picker and update prompts. onCreate builds the toolbar, views, drawer and list in
 * that order, since later steps use fields set by earlier ones. onStart compares the stored latest
 * version with the running one. onResume may restart the splash when data is stale, then refreshes
 * the drawer user info, the notification badge count and the sorted list. Picking a different city
 * saves it, clears the cached menu preference and the basket, and reloads everything through the
 * splash. Clicks on the list pass through one chain of checks: menu present, establishment open,
 * basket owner.
 */
package br.com.lanbero.qfome.activities;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.adapters.AdapterUtil;
import br.com.lanbero.qfome.adapters.SectionRecyclerViewAdapter;
import br.com.lanbero.qfome.adapters.estabelecimento.EstabelecimentoAdapter;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.exception.CestaException;
import br.com.lanbero.qfome.model.CestaCompras;
import br.com.lanbero.qfome.model.Estabelecimento;
import br.com.lanbero.qfome.services.UsuarioService;
import br.com.lanbero.qfome.util.DialogUtilKt;
import br.com.lanbero.qfome.util.NotificationCenterController;
import br.com.lanbero.qfome.util.Util;

import com.google.android.material.navigation.NavigationView;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set from the database by atualizaNotificacoes and read by onCreateOptionsMenu to draw the
     * badge.
     */
    private int qtdNotificacoes;

    private RecyclerView rvEstabelecimentos;
    private TextView nameUser, emailUser, semEstabelecimentos, tvNomeCidade;
    private Spinner spinnerCidades;
    private MenuItem itemLogout;
    private ImageView photoUser;

    private EstabelecimentoAdapter estabelecimentoAdapter;
    /**
     * Collects the logout dialogs that showDialogLogout shows.
     */
    private List<Dialog> dialogs;

    /**
     * Built once in setUpSpinnerCidades and shown whenever the city layout is tapped.
     */
    private AlertDialog dialogCidades;

    /**
     * Per-activity handle to the library singleton, configured lazily in loadImageUser.
     */
    private ImageLoader mImageLoader;
    private ProgressDialog progressDialog;
    private ConstraintLayout layoutCidade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setUpToolbar();
        setUpViews();
        // Needs the toolbar from setUpToolbar; it also sets itemLogout and the header views that
        // setUserInfos uses in onResume.
        setUpDrawer();
        setUpList();
        dialogs = new ArrayList<>();

        NotificationCenterController.setMainActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so an outdated app prompts again each time the screen comes back.
        verificaUltimaVersao();
    }

    private void verificaUltimaVersao() {
        // Defaults of "" and 0 mean no update is known and the priority is normal.
        String ultimaVersao = Util.getPreferences(this).getString("LAST_APP_VERSION", "");
        int prioridadeUltimaVersao = Util.getPreferences(this).getInt("LAST_APP_VERSION_PRIORITY", 0);

        // Versions are compared part by part as numbers, so "1.10" is after "1.9". An empty stored
        // value never triggers it.
        if (!ultimaVersao.trim().isEmpty() && Util.comparaVersoes(ultimaVersao, Util.getAppVersion()) > 0) {
            // Only priority 1 is critical; any other value, including the default 0, gives the
            // dismissible dialog.
            showDialogAtualizacao(prioridadeUltimaVersao == 1 ? true : false);
        }
    }

    private void showDialogAtualizacao(boolean critico) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        // The critical form cannot be cancelled, so the user either opens the store or the Exit
        // button finishes this activity.
        if (critico) {
            builder.setMessage(R.string.atualizacao_app_critico)
                    .setPositiveButton(R.string.atualizar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            openGooglePlay();
                        }
                    });
            builder.setNeutralButton(R.string.sair, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            builder.setCancelable(false);

        } else {
            builder.setMessage(R.string.atualizacao_app)
                    .setPositiveButton(R.string.atualizar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            openGooglePlay();
                        }
                    });
            // A null listener just closes the dialog.
            builder.setNeutralButton(R.string.agora_nao,null);
        }
        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // May start the splash, but the remaining refresh steps still run on this instance.
        verificaTempoCarregamento();
        setUserInfos();
        atualizaNotificacoes();
        loadDataList();
    }

    private void setUpViews() {
        semEstabelecimentos = findViewById(R.id.estabelecimentosVazio);
        spinnerCidades = findViewById(R.id.spinnerCidades);
        layoutCidade = findViewById(R.id.constraintLayout);
        tvNomeCidade = findViewById(R.id.nomeCidadeEscolhida);

        setUpSpinnerCidades();

        layoutCidade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogCidades.show();
            }
        });
    }

    private void verificaTempoCarregamento() {
        // Strictly greater than 10, so 11 minutes reloads and exactly 10 does not.
        if (Util.getMinutosUltimoCarregamento(this) > 10L) {
            startActivitySplash();
        }
    }

    public void atualizaNotificacoes() {
        DataSource database = DataSource.getInstance(this);

        qtdNotificacoes = database.getCountNotificacoes();

        // Makes the system call onCreateOptionsMenu again, which redraws the badge with the new
        // count.
        invalidateOptionsMenu();
    }

    private void setUpAlarmReceiver() {
        // FLAG_NO_CREATE returns null when no PendingIntent with action "STATUS_PEDIDO_LISTENER"
        // and request code 0 exists, so an existing alarm is detected and not registered twice.
        boolean alarmUp = (PendingIntent.getBroadcast(this, 0,
                new Intent("STATUS_PEDIDO_LISTENER"),
                PendingIntent.FLAG_NO_CREATE) != null);

        if (alarmUp) {
            return;
        }

        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent intent = new Intent("STATUS_PEDIDO_LISTENER");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // setRepeating() lets you specify a precise custom interval.

        Log.d("Testing", "Calender Set time:" + calendar.getTime());
        // Fires first at the current time, then every 600000 ms (10 minutes), waking the device if
        // needed.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                600000L, pendingIntent); // 10 Minutos
    }

    private void loadDataList() {
        int idCidadeAtual = getCidadeAtual();

        DataSource database = DataSource.getInstance(this);

        final List<Estabelecimento> listEstabelecimentos = database.getEstabelecimentos(idCidadeAtual);

        // Computed once and shared by the comparator, the click handler and the section count, so
        // all three judge open or closed with the same offset.
        final long diffTimeWithFuso = Util.getDiffTimeWithFuso(getApplicationContext());

        // Open before closed, then new before not new, then higher average rating, then name
        // ascending; e.g. an open new one rated 3, an open one rated 4.5 and a closed one rated 5
        // end up in that order.
        Collections.sort(listEstabelecimentos, new Comparator<Estabelecimento>() {
            @Override
            public int compare(Estabelecimento estabelecimento, Estabelecimento outro) {
                if (estabelecimento.isAberto(diffTimeWithFuso) && outro.isAberto(diffTimeWithFuso) ||
                        !estabelecimento.isAberto(diffTimeWithFuso) && !outro.isAberto(diffTimeWithFuso)) {
                    if (estabelecimento.isNovo() && outro.isNovo() ||
                            !estabelecimento.isNovo() && !outro.isNovo()) {
                        if (estabelecimento.getAvaliacaoMedia().equals(outro.getAvaliacaoMedia())) {
                            return estabelecimento.getNome().compareTo(outro.getNome());
                        } else {
                            // Arguments are swapped to sort ratings descending.
                            return outro.getAvaliacaoMedia().compareTo(estabelecimento.getAvaliacaoMedia());
                        }
                    } else if (estabelecimento.isNovo()) {
                        return -1;
                    } else {
                        return 1;
                    }
                } else if (estabelecimento.isAberto(diffTimeWithFuso)) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });


        estabelecimentoAdapter = new EstabelecimentoAdapter(this, listEstabelecimentos, new EstabelecimentoAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(Estabelecimento estabelecimento) {

                CestaCompras cesta = null;
                try {
                    cesta = CestaCompras.getInstance(MainActivity.this);
                } catch (CestaException ce) {
                    // Nothing to do
                }

                // The checks run in order: no menu, closed, empty or missing basket, basket from
                // another establishment; only the last two allow opening the menu.
                if (!DataSource.getInstance(getApplicationContext()).hasCardapio(estabelecimento.getIdEstabelecimento())) {
                    DialogUtilKt.openDialogSemCardapio(MainActivity.this);
                } else if (!estabelecimento.isAberto(diffTimeWithFuso)) {
                    AdapterUtil.openDialogEstabelecimentoFechadoCardapio(MainActivity.this, estabelecimento);
                } else if (cesta == null || cesta.isEmpty()) {
                    AdapterUtil.startCardapioEstabelecimento(MainActivity.this, estabelecimento, false);
                } else if (cesta.getIdEstabelecimento().intValue() != estabelecimento.getIdEstabelecimento().intValue()) {
                    AdapterUtil.openDialogNovoEstabelecimento(MainActivity.this, estabelecimento);
                } else {
                    AdapterUtil.startCardapioEstabelecimento(MainActivity.this, estabelecimento, false);
                }
            }
        });

        // Open establishments sort first, so an open last item means all are open and no header is
        // needed.
        if (listEstabelecimentos.isEmpty() || listEstabelecimentos.get(listEstabelecimentos.size() - 1).isAberto(diffTimeWithFuso)) {
            rvEstabelecimentos.setAdapter(estabelecimentoAdapter);
        } else {
            List<SectionRecyclerViewAdapter.Section> sections =
                    new ArrayList<SectionRecyclerViewAdapter.Section>();
            // The header goes at the index equal to the open count, e.g. 3 open out of 5 puts
            // "closed" before the fourth item.
            sections.add(new SectionRecyclerViewAdapter.Section(getQtdEstabelecimentosAbertos(diffTimeWithFuso, listEstabelecimentos), getString(R.string.estabelecimentos_fechados)));

            //Add your adapter to the sectionAdapter
            SectionRecyclerViewAdapter.Section[] dummy = new SectionRecyclerViewAdapter.Section[sections.size()];
            SectionRecyclerViewAdapter mSectionedAdapter = new
                    SectionRecyclerViewAdapter(this, R.layout.section_estabelecimentos, R.id.section_text, estabelecimentoAdapter);
            // The array is sized exactly, so toArray fills it and returns it.
            mSectionedAdapter.setSections(sections.toArray(dummy));

            //Add your adapter to the recycler view
            rvEstabelecimentos.setAdapter(mSectionedAdapter);
        }

        // An empty list hides the RecyclerView and shows the empty-state text.
        if (listEstabelecimentos.isEmpty()) {
            rvEstabelecimentos.setVisibility(View.GONE);
            semEstabelecimentos.setVisibility(View.VISIBLE);
        } else {
            rvEstabelecimentos.setVisibility(View.VISIBLE);
            semEstabelecimentos.setVisibility(View.GONE);
        }
    }

    /**
     * On the sorted list this count is also the index of the first closed establishment.
     */
    private int getQtdEstabelecimentosAbertos(long diffTimeWithFuso, List<Estabelecimento> listEstabelecimentos) {
        int cont = 0;
        for (Estabelecimento estabelecimento : listEstabelecimentos) {
            if (estabelecimento.isAberto(diffTimeWithFuso)) {
                cont++;
            }
        }
        return cont;
    }

    private void showDialogLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(R.string.logout_app)
                .setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        logout();
                    }
                });
        builder.setNeutralButton(R.string.voltar,null);

        dialogs.add(builder.show());
    }

    private void logout() {
        // The preferences are updated in memory at once, so setUserInfos below already sees the
        // user as logged out.
        UsuarioService.INSTANCE.logout(this);

        setUserInfos();
    }

    private void setUpSpinnerCidades() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Escolha a cidade");
        // Choosing the current city does nothing. Any other city is saved, the cached menu
        // preference is cleared and the basket is reset, and a CestaException from the reset is
        // ignored before the splash reloads data.
        dialogCidades = builder.setItems(getCidadesString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getCidadeAtual() != getIdCidadeInList(which)){
                            saveCidade(getIdCidadeInList(which));
                            clearPreferenceCardapio();
                            try {
                                CestaCompras.getInstance(getApplicationContext()).reset(getApplicationContext());
                            } catch (CestaException e) {}

                            startActivitySplash();
                        }
                    }
                }).create();

        int posicaoCidadeAtual = getPositionCidadeAtual();
        // Shows the current city's name using the same list that backs the dialog items, indexed
        // by its position.
        tvNomeCidade.setText(getCidadesString()[posicaoCidadeAtual]);
    }

    private void setUpList() {
        rvEstabelecimentos = findViewById(R.id.list);
        // Lets the RecyclerView skip re-measuring itself when the adapter contents change.
        rvEstabelecimentos.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rvEstabelecimentos.setLayoutManager(linearLayoutManager);
    }

    /**
     * Indeterminate and not cancelable, so it blocks the screen until something dismisses it.
     */
    private void showProgressBaixandoDados() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);

        progressDialog.setMessage(getString(R.string.atualizando_informacoes));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void setUpDrawer() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Syncs the hamburger icon with the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Kept so that setUserInfos can show or hide logout according to the login state.
        itemLogout = navigationView.getMenu().findItem(R.id.nav_logout);

        View v = navigationView.getHeaderView(0);
        nameUser = v.findViewById(R.id.drawer_name);
        emailUser = v.findViewById(R.id.drawer_email);
        photoUser = v.findViewById(R.id.drawer_photo);
    }

    private void setUserInfos() {
        // Name, email and photo come from preferences, each defaulting to "" when missing.
        if (loggedUser()) {
            itemLogout.setVisible(true);

            String name = Util.getPreferences(this).getString("NAME_USER", "");
            String email = Util.getPreferences(this).getString("EMAIL_USER", "");
            String urlPhoto = Util.getPreferences(this).getString("URL_PHOTO_USER", "");

            nameUser.setText(name);
            emailUser.setText(email);
            emailUser.setVisibility(View.VISIBLE);

            loadImageUser(urlPhoto, photoUser);

        } else {
            itemLogout.setVisible(false);

            nameUser.setText(R.string.app_name);
            emailUser.setVisibility(View.GONE);

            // An empty URL shows the app logo through showImageForEmptyUri.
            loadImageUser("", photoUser);
        }
    }

    /**
     * Same lazy setup as elsewhere, but it uses the app logo as placeholder and also writes the
     * library's debug logs.
     */
    public void loadImageUser(String url, ImageView imageView) {
        if (mImageLoader == null) {
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.logo_nova_medio)
                    .showImageOnFail(R.drawable.logo_nova_medio)
                    .showImageOnLoading(R.drawable.logo_nova_medio)
                    .displayer(new RoundedBitmapDisplayer(1000))
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .defaultDisplayImageOptions(defaultOptions)
                    .memoryCacheSize(1024 * 1024 * 1000)
                    .diskCacheSize(1024 * 1024 * 1000)
                    .threadPoolSize(5)
                    .writeDebugLogs()
                    .build();
            mImageLoader = ImageLoader.getInstance();
            mImageLoader.init(config);
        }
        mImageLoader.displayImage(url, imageView);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and only leaves the screen when the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notification, menu);

        // With zero notifications the plain icon from the menu resource stays without a badge.
        if (qtdNotificacoes > 0) {
            ActionItemBadge.update(this, menu.findItem(R.id.action_notification), this.getApplicationContext().getResources().getDrawable(R.drawable.ic_action_notifications), ActionItemBadge.BadgeStyles.RED, qtdNotificacoes);
        }

        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Any other id matches no case and only closes the drawer.
        switch (item.getItemId()){
            case R.id.nav_cesta:
                startActivityCesta();
                break;
            case R.id.nav_promocoes:
                startActivityPromocoes();
                break;
            case R.id.nav_pedidos:
                startActivityPedidos();
                break;
            case R.id.nav_logout:
                showDialogLogout();
                break;
        }
        // Keeps the tapped item from staying highlighted in the drawer.
        item.setCheckable(false);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }
}
