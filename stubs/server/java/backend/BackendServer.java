/*
 * Stands in for the app's backend (the API behind admin.example, painel.delivery.example,
 * painel.app.example, painel.example, panel.example, painel.pedidos.example, the pictures on
 * dashboard.example and images.example) and for viacep.com.br. This class holds the public entry
 * points; Servidor runs the HTTPS server, Dados keeps seed data and state, Catalogo, Contas and
 * Pedidos answer the requests, Imagem draws the pictures.
 *
 * One server per JVM: a Robolectric test JVM may load this class once per sandbox class loader,
 * so the running server registers itself in the JVM's platform MBean server and every copy of
 * this class reaches it there (only JDK types cross that bridge).
 */
package backend;

import java.lang.management.ManagementFactory;
import java.time.Clock;
import java.util.List;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.StandardMBean;

public final class BackendServer {
    private BackendServer() {
    }

    /** What the running server offers to every copy of this class. */
    public interface ControleMBean {
        Object chamar(String operacao, Object[] argumentos) throws Exception;
    }

    private static final String NOME = "backend:type=BackendServer";

    /**
     * Starts the server once per JVM on 127.0.0.1:443 (system property backend.port), with its
     * files under backend.dir (default stubs/server); returns when it is listening.
     */
    public static void ensureStarted() {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName nome = new ObjectName(NOME);
            synchronized (mbs) {
                if (!mbs.isRegistered(nome)) {
                    Servidor servidor = Servidor.iniciar();
                    mbs.registerMBean(new StandardMBean(servidor, ControleMBean.class), nome);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Servidor não iniciou: " + e, e);
        }
    }

    /** Reloads the seed data, clears all state and the log, and goes back to the real clock. */
    public static void reset() {
        chamar("reset");
    }

    /** The log lines so far (each was also printed to System.out). */
    @SuppressWarnings("unchecked")
    public static List<String> log() {
        return (List<String>) chamar("log");
    }

    /** Sets the server's clock (its zone is the server's wall-clock zone); null = real clock. */
    public static void setClock(Clock clock) {
        chamar("setClock", clock);
    }

    /**
     * The restaurant moves order pk to status 1 (na cozinha), 2 (pronto), 3 (entregue) or cancels
     * it (-1 falta de estoque, -2 estabelecimento fechou, -3 sem internet). Returns the order's
     * status history as the app reads it (JSON). IllegalArgumentException if not allowed.
     */
    public static String avancaStatusPedido(int pk, int status) {
        return (String) chamar("avancaStatusPedido", pk, status, null);
    }

    public static String avancaStatusPedido(int pk, int status, String motivo) {
        return (String) chamar("avancaStatusPedido", pk, status, motivo);
    }

    /** The restaurant closes (true) or reopens (false) establishment pk regardless of its hours. */
    public static void setEstabelecimentoFechado(int pk, boolean fechado) {
        chamar("setEstabelecimentoFechado", pk, fechado);
    }

    /** The app version the server announces (GET versao/app/) and its priority (1 = critical), until reset. */
    public static void setVersaoApp(String versao, int prioridade) {
        chamar("setVersaoApp", versao, prioridade);
    }

    /** The server goes off the air (true: its port refuses connections) or comes back (false); reset brings it back. */
    public static void setForaDoAr(boolean foraDoAr) {
        chamar("setForaDoAr", foraDoAr);
    }

    /** The last SMS code sent to that phone (digits only), or null. */
    public static String ultimoCodigoSms(String telefone) {
        return (String) chamar("ultimoCodigoSms", telefone);
    }

    /**
     * Everything the server holds now, as JSON: usuarios, enderecos, pedidos, avaliacoes,
     * feedbacks, dispositivos, sms, recuperacoes_senha, estabelecimentos_fechados.
     */
    public static String estado() {
        return (String) chamar("estado");
    }

    /** Runs the server standalone until killed. */
    public static void main(String[] args) throws Exception {
        ensureStarted();
        Thread.currentThread().join();
    }

    private static Object chamar(String operacao, Object... argumentos) {
        ensureStarted();
        try {
            return ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(NOME), "chamar",
                    new Object[] {operacao, argumentos},
                    new String[] {String.class.getName(), Object[].class.getName()});
        } catch (RuntimeMBeanException e) {
            throw e.getTargetException();
        } catch (MBeanException e) {
            throw new IllegalStateException(e.getTargetException());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
