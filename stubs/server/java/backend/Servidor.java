/*
 * Part of the stand-in for the app's backend: the HTTPS server on 127.0.0.1:443 that answers for
 * every host the app calls (admin.example, painel.delivery.example, painel.app.example,
 * painel.example, panel.example, painel.pedidos.example, dashboard.example, images.example,
 * viacep.com.br). Requests are routed by path only: "/api/" and the trailing slash are optional,
 * and the names the app's request_* strings may take are all accepted.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Servidor implements BackendServer.ControleMBean {
    interface Rota {
        Http.Resposta tratar(Http.Requisicao r) throws Exception;
    }

    private final Dados dados;
    private final Pedidos pedidos;
    private final Map<String, Rota> rotas = new HashMap<String, Rota>();
    private HttpsServer https;
    private Path p12;
    private int porta;

    private Servidor(Dados dados) {
        this.dados = dados;
        Catalogo c = new Catalogo(dados);
        Contas u = new Contas(dados);
        pedidos = new Pedidos(dados);
        final Pedidos p = pedidos;

        rota("GET", c::dataHora, "datahora", "data-hora", "data_hora", "datahora-servidor");
        rota("GET", c::versao, "versao/app", "versao-app", "versao_app", "versao", "app/versao");
        rota("GET", c::cidades, "cidade", "cidades");
        rota("POST", c::estabelecimentos, "estabelecimento", "estabelecimentos");
        rota("POST", c::cardapio, "cardapio", "produto", "produtos", "menu");
        rota("POST", c::ingredientes, "ingrediente", "ingredientes", "ingrediente-adicional");
        rota("POST", c::promocoes, "promocao", "promocoes");
        rota("POST", c::bairros, "bairro/cidade");
        rota("GET", c::categorias, "estabelecimento/categorias");
        rota("GET", c::exclusivos, "estabelecimento/exclusivos");
        rota("GET", c::estabelecimentosDaCategoria, "estabelecimento");
        rota("GET", c::destaques, "destaques");
        rota("GET", c::busca, "busca");

        rota("POST", u::loginEmail, "usuario/login-email");
        rota("POST", u::loginGoogle, "usuario/login");
        rota("POST", u::cadastro, "usuario");
        rota("GET", u::dadosUsuario, "usuario/dados-usuario");
        rota("POST", u::enviaSms, "telefone/envia-sms");
        rota("POST", u::verificaCodigo, "telefone/verifica-codigo");
        rota("POST", u::telefoneEhValidado, "usuario/telefone-eh-validado");
        rota("POST", u::salvaDataNascimentoTelefone, "usuario/salva-data-nascimento-telefone");
        rota("POST", u::validaTelefone, "usuario/valida-telefone");
        rota("POST", u::alteraDataNascimento, "usuario/altera-data-nascimento");
        rota("POST", u::recuperacaoSenha, "usuario/recuperacao-senha");
        rota("POST", u::primeiroLoginToken, "usuario/primeiro-login-token");
        rota("POST", u::alteraNome, "usuario/altera-nome");
        rota("POST", u::alteraTelefone, "usuario/altera-telefone");
        rota("POST", u::dispositivo, "dispositivo");
        rota("POST", u::feedback, "feedback");

        rota("POST", p::valorEntrega, "estabelecimento/entrega", "estabelecimento/valor-entrega", "estabelecimento-entrega",
                "estabelecimento_entrega", "entrega");
        rota("POST", p::cupom, "cupom/desconto", "cupom-desconto", "cupom_desconto", "cupom", "cupom/valida");
        rota("POST", p::novoPedido, "pedido", "pedidos");
        rota("POST", p::historicoStatus, "pedido/historico-status");
        rota("POST", p::confirmaEntrega, "pedido/confirma-entrega-usuario");
        rota("POST", p::avaliacao, "pedido/avaliacao");

        rota("POST", p::restauranteStatus, "restaurante/pedido/status");
        rota("POST", p::restauranteFechado, "restaurante/estabelecimento/fechado");
        rota("GET", p::restaurantePedidos, "restaurante/pedidos");
        rota("GET", c::viaCep, "ws");
    }

    private void rota(String metodo, Rota rota, String... caminhos) {
        for (String caminho : caminhos) rotas.put(metodo + " " + caminho, rota);
    }

    static Servidor iniciar() throws Exception {
        Path dir = Paths.get(System.getProperty("backend.dir", "stubs/server")).toAbsolutePath();
        int porta = Integer.parseInt(System.getProperty("backend.port", "443"));
        Servidor s = new Servidor(new Dados(dir.resolve("seed")));
        s.ouvir(dir.resolve("tls").resolve("server.p12"), porta);
        s.dados.log("Servidor ouvindo em https://127.0.0.1:" + porta + " (arquivos em " + dir + ")");
        return s;
    }

    private void ouvir(Path p12, int porta) throws Exception {
        this.p12 = p12;
        this.porta = porta;
        char[] senha = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        InputStream in = Files.newInputStream(p12);
        try {
            ks.load(in, senha);
        } finally {
            in.close();
        }
        // the JDK's own TLS: inside Robolectric another provider may come first
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, senha);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", porta), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                atender(ex);
            }
        });
        https.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-https");
                t.setDaemon(true);
                return t;
            }
        }));
        // started from a daemon thread, so the server's dispatcher thread is a daemon too and
        // never keeps a test JVM alive
        Thread partida = new Thread(new Runnable() {
            @Override
            public void run() {
                https.start();
            }
        });
        partida.setDaemon(true);
        partida.start();
        partida.join();
    }

    // ---- entry points reached through BackendServer --------------------------------------------

    @Override
    public Object chamar(String operacao, Object[] a) throws Exception {
        synchronized (dados) {
            if ("reset".equals(operacao)) {
                if (https == null) ouvir(p12, porta);
                dados.carregar();
                dados.linhas.clear();
                return null;
            } else if ("log".equals(operacao)) {
                synchronized (dados.linhas) {
                    return new ArrayList<String>(dados.linhas);
                }
            } else if ("setClock".equals(operacao)) {
                dados.setRelogio((Clock) a[0]);
                return null;
            } else if ("avancaStatusPedido".equals(operacao)) {
                return Dados.GSON.toJson(pedidos.avancaStatus((Integer) a[0], (Integer) a[1], (String) a[2]));
            } else if ("setEstabelecimentoFechado".equals(operacao)) {
                pedidos.fecha((Integer) a[0], (Boolean) a[1]);
                return null;
            } else if ("ultimoCodigoSms".equals(operacao)) {
                JsonObject s = dados.sms.get(Dados.digitos((String) a[0]));
                return s == null ? null : Dados.texto(s, "codigo");
            } else if ("setVersaoApp".equals(operacao)) {
                JsonObject versao = new JsonObject();
                versao.addProperty("versao", (String) a[0]);
                versao.addProperty("prioridade", (Integer) a[1]);
                dados.config.add("versao_app", versao);
                return null;
            } else if ("setForaDoAr".equals(operacao)) {
                if ((Boolean) a[0] && https != null) {
                    https.stop(0);
                    https = null;
                } else if (!(Boolean) a[0] && https == null) {
                    ouvir(p12, porta);
                }
                return null;
            } else if ("estado".equals(operacao)) {
                return dados.estado();
            }
            throw new IllegalArgumentException("Operação desconhecida: " + operacao);
        }
    }

    // ---- HTTP ------------------------------------------------------------------------------------

    private void atender(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String alvo = ex.getRequestMethod() + " " + (host == null ? "" : host) + ex.getRequestURI();
        Http.Resposta resp;
        try {
            resp = responder(ex, ler(ex.getRequestBody()));
        } catch (Http.Erro e) {
            resp = Http.erro(e.status, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            resp = Http.erro(500, "Erro interno: " + e);
        }
        if (!"image/png".equals(resp.tipo)) dados.log(alvo + " -> " + resp.status);
        try {
            ex.getResponseHeaders().set("Content-Type", resp.tipo);
            if (resp.bytes == null || resp.bytes.length == 0 || resp.status == 204 || resp.status == 205) {
                ex.sendResponseHeaders(resp.status, -1);
            } else {
                ex.sendResponseHeaders(resp.status, resp.bytes.length);
                OutputStream os = ex.getResponseBody();
                os.write(resp.bytes);
                os.close();
            }
        } finally {
            ex.close();
        }
    }

    private Http.Resposta responder(HttpExchange ex, byte[] corpo) throws Exception {
        String metodo = ex.getRequestMethod().toUpperCase();
        String caminho = ex.getRequestURI().getPath();
        if (caminho.startsWith("/media/")) {
            if (!"GET".equals(metodo) || !caminho.matches(".*\\.(png|jpe?g|gif|webp)")) throw new Http.Erro(404, "Imagem não encontrada.");
            return Http.Resposta.png(Imagem.png(caminho));
        }
        String rel = caminho.startsWith("/api/") ? caminho.substring(5) : caminho.substring(1);
        while (rel.endsWith("/")) rel = rel.substring(0, rel.length() - 1);
        Rota rota = rotas.get(metodo + " " + (rel.startsWith("ws/") ? "ws" : rel));
        if (rota == null) {
            boolean outroMetodo = rotas.containsKey("GET " + rel) || rotas.containsKey("POST " + rel);
            throw new Http.Erro(outroMetodo ? 405 : 404, outroMetodo ? "Método não permitido." : "Não encontrado: " + caminho);
        }
        JsonObject json = new JsonObject();
        String texto = new String(corpo, StandardCharsets.UTF_8).trim();
        if (!texto.isEmpty()) {
            JsonElement e;
            try {
                e = JsonParser.parseString(texto);
            } catch (Exception erro) {
                throw new Http.Erro(400, "JSON inválido.");
            }
            if (!e.isJsonObject()) throw new Http.Erro(400, "O corpo deve ser um objeto JSON.");
            json = e.getAsJsonObject();
        }
        String chave = Dados.texto(json, "access_api");
        if (chave != null && !Dados.arranjo(dados.config, "access_api").contains(json.get("access_api"))) {
            throw new Http.Erro(403, "Chave de acesso inválida.");
        }
        Http.Requisicao r = new Http.Requisicao(metodo, rel, query(ex.getRequestURI().getRawQuery()), json, token(ex.getRequestHeaders()));
        synchronized (dados) {
            return rota.tratar(r);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (raw == null) return q;
        for (String par : raw.split("&")) {
            int i = par.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? par : par.substring(0, i), "UTF-8");
            q.put(k, i < 0 ? "" : URLDecoder.decode(par.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    /** Authorization: "Token x", "Bearer x", "JWT x" or a bare token; also TOKEN_USER / X-Token headers. */
    private static String token(Headers h) {
        String t = h.getFirst("Authorization");
        if (t == null) t = h.getFirst("TOKEN_USER");
        if (t == null) t = h.getFirst("X-Token");
        if (t == null) t = h.getFirst("Token");
        if (t == null) return null;
        t = t.trim();
        int espaco = t.indexOf(' ');
        if (espaco > 0 && t.substring(0, espaco).matches("(?i)token|bearer|jwt")) t = t.substring(espaco + 1).trim();
        return t.isEmpty() || t.equalsIgnoreCase("null") ? null : t;
    }

    private static byte[] ler(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
