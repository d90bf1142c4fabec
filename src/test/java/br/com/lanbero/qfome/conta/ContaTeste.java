package br.com.lanbero.qfome.conta;

import org.junit.Before;

import br.com.lanbero.qfome.TelaTeste;

/**
 * Util.getPreferences keeps the first SharedPreferences it opened in a static field, which outlives
 * a test in the same JVM: a user signed in by one test would still be signed in at the next one's
 * start. Each test here starts with none stored.
 */
public abstract class ContaTeste extends TelaTeste {

    @Before
    public void esqueceOUsuario() {
        Conta.preferencias().edit().clear().commit();
    }
}
