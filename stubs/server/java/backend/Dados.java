/*
 * Part of the stand-in for the app's backend: its database. Loads the seed files (seed/*.json),
 * keeps what requests create (users, tokens, SMS codes, addresses, orders, ratings, devices,
 * feedback), the clock and the log, and computes what several endpoints share: open or closed,
 * delivery fee, rating average, today's promotions, the user behind a request.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class Dados {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /** Server timestamps as the app parses them (converteDataServidor): 3 fraction digits, offset without colon. */
    static final DateTimeFormatter HORARIO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");
    private static final String[] CHAVES_DIA = {"seg", "ter", "qua", "qui", "sex", "sab", "dom"};

    private final Path seed;
    final List<String> linhas = Collections.synchronizedList(new ArrayList<String>());
    Clock relogio;

    JsonObject config;
    List<JsonObject> cidades, ceps, categorias, estabelecimentos, produtos, ingredientes, promocoes, destaques, cupons;
    List<JsonObject> usuarios, enderecos, pedidos, avaliacoes, feedbacks, dispositivos, recuperacoes;
    /** telefone -> {telefone, codigo, expira_em, verificado} */
    Map<String, JsonObject> sms;

    Dados(Path seed) {
        this.seed = seed;
        carregar();
    }

    /** Reads every seed file again; everything created while running is dropped. */
    void carregar() {
        config = ler("config.json");
        JsonObject c = ler("cidades.json");
        cidades = lista(c, "cidades");
        ceps = lista(c, "ceps");
        categorias = lista(ler("categorias.json"), "categorias");
        estabelecimentos = lista(ler("estabelecimentos.json"), "estabelecimentos");
        JsonObject p = ler("produtos.json");
        produtos = lista(p, "produtos");
        ingredientes = lista(p, "ingredientes");
        promocoes = lista(ler("promocoes.json"), "promocoes");
        destaques = lista(ler("destaques.json"), "destaques");
        cupons = lista(ler("cupons.json"), "cupons");
        JsonObject u = ler("usuarios.json");
        usuarios = lista(u, "usuarios");
        enderecos = lista(u, "enderecos");
        pedidos = lista(u, "pedidos");
        avaliacoes = lista(u, "avaliacoes");
        feedbacks = new ArrayList<JsonObject>();
        dispositivos = new ArrayList<JsonObject>();
        recuperacoes = new ArrayList<JsonObject>();
        sms = new LinkedHashMap<String, JsonObject>();

        for (JsonObject pr : produtos) {
            padrao(pr, "descricao", "");
            padrao(pr, "foto_produto", "");
            if (!pr.has("tamanho_opcoes")) pr.add("tamanho_opcoes", new JsonObject());
            if (!pr.has("sabores_opcoes")) pr.add("sabores_opcoes", new JsonObject());
            if (!pr.has("disponivel")) pr.addProperty("disponivel", true);
        }
        for (JsonObject i : ingredientes) {
            if (!i.has("disponivel")) i.addProperty("disponivel", true);
            if (!i.has("subsecao")) i.addProperty("subsecao", 0);
        }
        for (JsonObject us : usuarios) {
            us.addProperty("senha_hash", hash(texto(us, "senha")));
            us.remove("senha");
            for (String k : new String[] {"telefone", "cpf", "data_nascimento", "id_social", "url_foto", "token", "registration_id"}) {
                padrao(us, k, "");
            }
        }
        relogio = relogioPadrao();
    }

    private JsonObject ler(String arquivo) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(seed.resolve(arquivo)), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Não foi possível ler " + seed.resolve(arquivo), e);
        }
    }

    private static List<JsonObject> lista(JsonObject o, String chave) {
        List<JsonObject> l = new ArrayList<JsonObject>();
        for (JsonElement e : o.getAsJsonArray(chave)) l.add(e.getAsJsonObject());
        return l;
    }

    private static void padrao(JsonObject o, String chave, String valor) {
        if (!o.has(chave) || o.get(chave).isJsonNull()) o.addProperty(chave, valor);
    }

    void log(String linha) {
        linhas.add(linha);
        System.out.println("[backend] " + linha);
    }

    // ---- JSON helpers ------------------------------------------------------------------------

    /** The first of these keys holding a number or string, as text; null if none. */
    static String texto(JsonObject o, String... chaves) {
        if (o == null) return null;
        for (String k : chaves) {
            JsonElement e = o.get(k);
            if (e != null && e.isJsonPrimitive()) return e.getAsString();
        }
        return null;
    }

    /** The first of these keys holding a number (or numeric text, or an object with pk). */
    static Double numero(JsonObject o, String... chaves) {
        if (o == null) return null;
        for (String k : chaves) {
            JsonElement e = o.get(k);
            if (e != null && e.isJsonObject()) e = e.getAsJsonObject().get("pk");
            if (e == null || !e.isJsonPrimitive()) continue;
            try {
                return Double.parseDouble(e.getAsString().trim().replace(',', '.'));
            } catch (NumberFormatException ignored) {
                // not a number: try the next key
            }
        }
        return null;
    }

    static Integer inteiro(JsonObject o, String... chaves) {
        Double d = numero(o, chaves);
        return d == null ? null : (int) Math.round(d);
    }

    static double numero(JsonObject o, String chave, double padrao) {
        Double d = numero(o, chave);
        return d == null ? padrao : d;
    }

    static boolean bool(JsonObject o, String chave, boolean padrao) {
        JsonElement e = o == null ? null : o.get(chave);
        if (e == null || !e.isJsonPrimitive()) return padrao;
        return e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equalsIgnoreCase(e.getAsString());
    }

    static JsonObject objeto(JsonObject o, String chave) {
        JsonElement e = o == null ? null : o.get(chave);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static JsonArray arranjo(JsonObject o, String chave) {
        JsonElement e = o == null ? null : o.get(chave);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static int pk(JsonObject o) {
        return o.get("pk").getAsInt();
    }

    static JsonObject porPk(List<JsonObject> l, Integer pk) {
        if (pk == null) return null;
        for (JsonObject o : l) {
            if (pk(o) == pk) return o;
        }
        return null;
    }

    static int proximoPk(List<JsonObject> l) {
        int max = 0;
        for (JsonObject o : l) max = Math.max(max, pk(o));
        return max + 1;
    }

    static JsonArray pks(List<Integer> l) {
        JsonArray a = new JsonArray();
        for (Integer pk : l) {
            JsonObject o = new JsonObject();
            o.addProperty("pk", pk);
            a.add(o);
        }
        return a;
    }

    static String digitos(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    static double arredonda(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    static String dinheiro(double v) {
        return "R$ " + String.format(Locale.US, "%.2f", v).replace('.', ',');
    }

    static String hash(String senha) {
        if (senha == null || senha.isEmpty()) return "";
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(senha.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String novoToken() {
        return UUID.randomUUID().toString().replace("-", "") + Long.toHexString(System.nanoTime() & 0xffffffL);
    }

    // ---- clock ---------------------------------------------------------------------------------

    Clock relogioPadrao() {
        String zona = texto(config, "fuso_servidor");
        return Clock.system(ZoneId.of(zona == null ? "America/Sao_Paulo" : zona));
    }

    void setRelogio(Clock c) {
        relogio = c == null ? relogioPadrao() : c;
    }

    /** The server's wall clock. */
    LocalDateTime agora() {
        return LocalDateTime.now(relogio);
    }

    /** The server's wall clock plus the city's fuso_diferenca, as the app computes it. */
    LocalDateTime agoraNaCidade(Integer cidadePk) {
        JsonObject c = porPk(cidades, cidadePk);
        double fuso = numero(c, "fuso_diferenca", 0);
        return agora().plusMinutes(Math.round(fuso * 60));
    }

    String horario() {
        return ZonedDateTime.now(relogio).format(HORARIO);
    }

    /** Server numbering of weekdays: 0 = Monday ... 6 = Sunday. */
    static int diaServidor(LocalDate d) {
        return d.getDayOfWeek().getValue() - 1;
    }

    // ---- establishments --------------------------------------------------------------------------

    JsonObject cidadeDe(JsonObject est) {
        return porPk(cidades, inteiro(est, "cidade"));
    }

    /** Same rule as the app (Estabelecimento.isAberto / Util.compareHoraIntervalo) on the city's time. */
    boolean aberto(JsonObject est) {
        if (bool(est, "fechado", false)) return false;
        String agora = agoraNaCidade(inteiro(est, "cidade")).format(HH_MM);
        return comparaHorario(texto(est, "hora_abre"), texto(est, "hora_fecha"), agora) == 0;
    }

    static int comparaHorario(String inicio, String fim, String agora) {
        if (fim.compareTo(inicio) < 0 && (agora.compareTo(inicio) >= 0 || agora.compareTo(fim) < 0)) return 0;
        if (agora.compareTo(inicio) >= 0 && agora.compareTo(fim) < 0) return 0;
        if (agora.compareTo(inicio) < 0) return -1;
        if (agora.compareTo(fim) > 0) return 1;
        return 0;
    }

    /**
     * Delivery fee: in a city that delivers by neighbourhood, the establishment's fee for that
     * neighbourhood; otherwise today's fee (weekday of the server's wall clock, as the app reads
     * valor_entrega), and when that is 0 ("entrega grátis a partir de valor_minimo") the
     * establishment's taxa_padrao for orders below valor_minimo.
     */
    double taxaEntrega(JsonObject est, Integer bairro, double valorPedido) {
        if (bool(cidadeDe(est), "entrega_por_bairro", false) && bairro != null) {
            Double taxa = numero(objeto(est, "taxas_bairro"), String.valueOf(bairro));
            if (taxa != null) return taxa;
        }
        JsonObject valores = objeto(est, "valor_entrega");
        double taxa = numero(valores, CHAVES_DIA[diaServidor(agora().toLocalDate())], 0);
        double minimo = numero(valores, "valor_minimo", 0);
        if (taxa == 0 && minimo > 0 && valorPedido < minimo) taxa = numero(est, "taxa_padrao", 0);
        return taxa;
    }

    /** Mean of the seeded average and every rating since ((nota_refeicao + nota_entrega) / 2). */
    String avaliacaoMedia(JsonObject est) {
        JsonObject base = objeto(est, "avaliacao_base");
        double n = numero(base, "quantidade", 0);
        double soma = numero(base, "media", 0) * n;
        for (JsonObject av : avaliacoes) {
            JsonObject ped = porPk(pedidos, inteiro(av, "pedido"));
            if (ped != null && inteiro(ped, "estabelecimento") == pk(est)) {
                soma += (numero(av, "nota_refeicao", 0) + numero(av, "nota_entrega", 0)) / 2.0;
                n++;
            }
        }
        return n == 0 ? "0.0" : String.format(Locale.US, "%.1f", soma / n);
    }

    JsonObject enderecoDoEstabelecimento(JsonObject est) {
        return objeto(est, "endereco");
    }

    /**
     * Promotions valid today in the city (its own date), each as the app reads it: weekly ones
     * carry today's weekday in dia_promocao, dated ones -1; only for available products of the
     * city's establishments.
     */
    List<JsonObject> promocoesDeHoje(Integer cidadePk) {
        LocalDate hoje = agoraNaCidade(cidadePk).toLocalDate();
        int dia = diaServidor(hoje);
        List<JsonObject> l = new ArrayList<JsonObject>();
        for (JsonObject p : promocoes) {
            JsonObject est = porPk(estabelecimentos, inteiro(p, "estabelecimento"));
            JsonObject prod = porPk(produtos, inteiro(p, "produto"));
            if (est == null || prod == null || !cidadePk.equals(inteiro(est, "cidade")) || !bool(prod, "disponivel", true)) continue;
            int tipo = inteiro(p, "tipo_promocao");
            boolean hojeVale;
            if (tipo == 1) {
                hojeVale = false;
                for (JsonElement d : arranjo(p, "dias_semana")) hojeVale |= d.getAsInt() == dia;
            } else {
                hojeVale = hoje.toString().equals(texto(p, "data_promocao"));
            }
            if (!hojeVale) continue;
            JsonObject o = new JsonObject();
            o.addProperty("pk", pk(p));
            o.addProperty("produto", pk(prod));
            o.addProperty("estabelecimento", pk(est));
            o.addProperty("tipo_promocao", tipo);
            o.addProperty("dia_promocao", tipo == 1 ? dia : -1);
            o.addProperty("data_promocao", tipo == 1 ? "" : texto(p, "data_promocao"));
            o.add("informacoes", objeto(p, "informacoes").deepCopy());
            l.add(o);
        }
        return l;
    }

    // ---- users -----------------------------------------------------------------------------------

    JsonObject usuarioPorToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (JsonObject u : usuarios) {
            if (token.equals(texto(u, "token"))) return u;
        }
        return null;
    }

    JsonObject usuarioPorEmail(String email) {
        if (email == null) return null;
        for (JsonObject u : usuarios) {
            if (email.trim().equalsIgnoreCase(texto(u, "email"))) return u;
        }
        return null;
    }

    /**
     * The user behind a request: the token of its Authorization header when there is one (an
     * unknown token is refused with 401 where a user is required, ignored elsewhere), else the
     * user id in the body under one of these keys.
     */
    JsonObject usuario(Http.Requisicao r, boolean obrigatorio, String... chavesId) {
        if (r.token != null) {
            JsonObject u = usuarioPorToken(r.token);
            if (u != null) return u;
            if (obrigatorio) throw new Http.Erro(401, "Token inválido.");
        }
        Integer id = inteiro(r.corpo, chavesId);
        if (id != null) {
            JsonObject u = porPk(usuarios, id);
            if (u == null) throw new Http.Erro(404, "Usuário não encontrado.");
            return u;
        }
        if (obrigatorio) throw new Http.Erro(401, "As credenciais de autenticação não foram fornecidas.");
        return null;
    }

    String estado() {
        JsonObject o = new JsonObject();
        o.add("usuarios", GSON.toJsonTree(usuarios));
        o.add("enderecos", GSON.toJsonTree(enderecos));
        o.add("pedidos", GSON.toJsonTree(pedidos));
        o.add("avaliacoes", GSON.toJsonTree(avaliacoes));
        o.add("feedbacks", GSON.toJsonTree(feedbacks));
        o.add("dispositivos", GSON.toJsonTree(dispositivos));
        o.add("sms", GSON.toJsonTree(new ArrayList<JsonObject>(sms.values())));
        o.add("recuperacoes_senha", GSON.toJsonTree(recuperacoes));
        List<Integer> fechados = new ArrayList<Integer>();
        for (JsonObject e : estabelecimentos) {
            if (!aberto(e)) fechados.add(pk(e));
        }
        o.add("estabelecimentos_fechados", GSON.toJsonTree(fechados));
        return GSON.toJson(o);
    }
}
