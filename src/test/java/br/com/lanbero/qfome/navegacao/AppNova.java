package br.com.lanbero.qfome.navegacao;

import java.lang.reflect.Field;

import org.junit.Before;

import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.database.BuscaDataSource;
import br.com.lanbero.qfome.database.CategoriasDataSource;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.database.EstabelecimentosDataSource;
import br.com.lanbero.qfome.model.CestaCompras;
import br.com.lanbero.qfome.services.AuthService;
import br.com.lanbero.qfome.util.Util;

/**
 * Each test is a fresh start of the app: what the app keeps in static fields (a process's memory)
 * goes, as when the process starts; Robolectric keeps them between tests of one JVM.
 */
public abstract class AppNova extends TelaTeste {

    @Before
    public void abreAppNova() throws Exception {
        limpa(Util.class, "preferences");
        limpa(DataSource.class, "dataSource");
        limpa(BuscaDataSource.class, "termos");
        CestaCompras.cestaCompras = null;
        AuthService.INSTANCE.defineToken(null);
        EstabelecimentosDataSource.INSTANCE.clear();
        CategoriasDataSource.INSTANCE.clear();
    }

    private static void limpa(Class<?> classe, String campo) throws Exception {
        Field f = classe.getDeclaredField(campo);
        f.setAccessible(true);
        f.set(null, null);
    }
}
