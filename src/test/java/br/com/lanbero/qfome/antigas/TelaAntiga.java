package br.com.lanbero.qfome.antigas;

import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.CestaCompras;
import br.com.lanbero.qfome.services.AuthService;
import br.com.lanbero.qfome.util.Util;

/**
 * The app keeps its database, preferences, cart and token in static fields, which outlive one
 * test's application in the shared sandbox: each test starts as a fresh install.
 */
public abstract class TelaAntiga extends TelaTeste {

    @Before
    public void instalacaoNova() {
        ReflectionHelpers.setStaticField(DataSource.class, "dataSource", null);
        ReflectionHelpers.setStaticField(Util.class, "preferences", null);
        CestaCompras.cestaCompras = null;
        AuthService.INSTANCE.defineToken(null);
    }
}
