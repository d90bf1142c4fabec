/*
 * Part of the stand-in for the app's backend: what a user browses, by city. Server time and app
 * version, cities and neighbourhoods, establishments, menu, ingredients, today's promotions,
 * categories, exclusive establishments, highlights, search; and viacep.com.br's postal codes.
 */
package backend;

import static backend.Dados.arranjo;
import static backend.Dados.bool;
import static backend.Dados.digitos;
import static backend.Dados.inteiro;
import static backend.Dados.objeto;
import static backend.Dados.pk;
import static backend.Dados.pks;
import static backend.Dados.porPk;
import static backend.Dados.texto;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import java.text.Collator;
import java.text.Normalizer;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class Catalogo {
    private final Dados d;

    Catalogo(Dados d) {
        this.d = d;
    }

    private static Http.Resposta ok(JsonElement corpo) {
        return Http.Resposta.json(200, corpo);
    }

    /** The city of a request: body key cidade (POST requests) or query parameter cidade (GET requests). */
    private int cidade(Http.Requisicao r) {
        Integer c = inteiro(r.corpo, "cidade", "id_cidade", "pk", "id");
        if (c == null && r.query.get("cidade") != null) {
            try {
                c = Integer.valueOf(r.query.get("cidade").trim());
            } catch (NumberFormatException e) {
                throw new Http.Erro(400, "Cidade inválida.");
            }
        }
        if (c == null) throw new Http.Erro(400, "Informe a cidade.");
        return c;
    }

    private List<JsonObject> estabelecimentosDaCidade(int cidade) {
        List<JsonObject> l = new ArrayList<JsonObject>();
        for (JsonObject e : d.estabelecimentos) {
            if (inteiro(e, "cidade") == cidade) l.add(e);
        }
        return l;
    }

    private boolean daCidade(JsonObject comEstabelecimento, int cidade) {
        JsonObject est = porPk(d.estabelecimentos, inteiro(comEstabelecimento, "estabelecimento"));
        return est != null && inteiro(est, "cidade") == cidade;
    }

    /** GET datahora/: the server's wall clock. */
    Http.Resposta dataHora(Http.Requisicao r) {
        JsonObject o = new JsonObject();
        o.addProperty("datahora", d.agora().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        return ok(o);
    }

    /** GET versao/app/. */
    Http.Resposta versao(Http.Requisicao r) {
        return ok(objeto(d.config, "versao_app").deepCopy());
    }

    /** GET cidade/: active cities by name. */
    Http.Resposta cidades(Http.Requisicao r) {
        List<JsonObject> ativas = new ArrayList<JsonObject>();
        for (JsonObject c : d.cidades) {
            if (!bool(c, "ativa", true)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("pk", pk(c));
            o.addProperty("nome", texto(c, "nome"));
            o.addProperty("uf", texto(c, "uf"));
            o.addProperty("entrega_por_bairro", bool(c, "entrega_por_bairro", false));
            o.add("fuso_diferenca", c.get("fuso_diferenca"));
            ativas.add(o);
        }
        final Collator collator = Collator.getInstance(new Locale("pt", "BR"));
        Collections.sort(ativas, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return collator.compare(texto(a, "nome"), texto(b, "nome"));
            }
        });
        JsonArray a = new JsonArray();
        for (JsonObject o : ativas) a.add(o);
        return ok(a);
    }

    /** POST bairro/cidade/ {"cidade": pk}: the city's neighbourhoods by name. */
    Http.Resposta bairros(Http.Requisicao r) {
        JsonObject c = porPk(d.cidades, cidade(r));
        List<JsonObject> l = new ArrayList<JsonObject>();
        for (JsonElement b : arranjo(c, "bairros")) l.add(b.getAsJsonObject());
        final Collator collator = Collator.getInstance(new Locale("pt", "BR"));
        Collections.sort(l, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return collator.compare(texto(a, "nome"), texto(b, "nome"));
            }
        });
        JsonArray a = new JsonArray();
        for (JsonObject b : l) a.add(b.deepCopy());
        return ok(a);
    }

    /** An establishment as the app's Estabelecimento(JSONObject) reads it. */
    JsonObject estabelecimentoApp(JsonObject e) {
        JsonObject o = new JsonObject();
        o.addProperty("pk", pk(e));
        o.addProperty("nome_estabelecimento", texto(e, "nome_estabelecimento"));
        o.addProperty("url_logo", texto(e, "url_logo"));
        JsonObject endereco = objeto(e, "endereco").deepCopy();
        endereco.addProperty("referencia", "");
        o.add("endereco", endereco);
        JsonArray telefones = new JsonArray();
        for (JsonElement t : arranjo(e, "telefone")) {
            JsonObject tel = new JsonObject();
            tel.addProperty("telefone", t.getAsString());
            telefones.add(tel);
        }
        o.add("telefone", telefones);
        o.add("secoes_cardapio", arranjo(e, "secoes_cardapio").deepCopy());
        o.addProperty("forma_pagamento_aceito", texto(e, "forma_pagamento_aceito"));
        o.addProperty("hora_abre", texto(e, "hora_abre"));
        o.addProperty("hora_fecha", texto(e, "hora_fecha"));
        JsonObject c = d.cidadeDe(e);
        JsonObject cidade = new JsonObject();
        cidade.addProperty("pk", pk(c));
        cidade.addProperty("nome", texto(c, "nome"));
        cidade.addProperty("uf", texto(c, "uf"));
        o.add("cidade", cidade);
        o.addProperty("fechado", bool(e, "fechado", false));
        o.addProperty("pedido_no_estabelecimento", bool(e, "pedido_no_estabelecimento", false));
        o.addProperty("novo", bool(e, "novo", false));
        o.addProperty("aceita_buscar_estabelecimento", bool(e, "aceita_buscar_estabelecimento", true));
        o.addProperty("avaliacao_media", d.avaliacaoMedia(e));
        Integer tempo = inteiro(e, "tempo_entrega");
        o.addProperty("tempo_entrega", tempo == null ? 0 : tempo);
        o.add("valor_entrega", objeto(e, "valor_entrega").deepCopy());
        JsonObject categoria = porPk(d.categorias, inteiro(e, "categoria_principal"));
        if (categoria == null) {
            o.add("categoria_principal", JsonNull.INSTANCE);
        } else {
            JsonObject cat = new JsonObject();
            cat.addProperty("pk", pk(categoria));
            cat.addProperty("nome_categoria", texto(categoria, "nome_categoria"));
            o.add("categoria_principal", cat);
        }
        return o;
    }

    /** POST estabelecimento/ {cidade, access_api, data_alteracao?}: all of the city's. */
    Http.Resposta estabelecimentos(Http.Requisicao r) {
        JsonArray a = new JsonArray();
        for (JsonObject e : estabelecimentosDaCidade(cidade(r))) a.add(estabelecimentoApp(e));
        return ok(a);
    }

    /** POST cardapio/: every product of the city's establishments (unavailable ones flagged). */
    Http.Resposta cardapio(Http.Requisicao r) {
        int cidade = cidade(r);
        JsonArray a = new JsonArray();
        for (JsonObject p : d.produtos) {
            if (daCidade(p, cidade)) a.add(p.deepCopy());
        }
        return ok(a);
    }

    /** POST ingrediente/: every ingredient of the city's establishments. */
    Http.Resposta ingredientes(Http.Requisicao r) {
        int cidade = cidade(r);
        JsonArray a = new JsonArray();
        for (JsonObject i : d.ingredientes) {
            if (daCidade(i, cidade)) a.add(i.deepCopy());
        }
        return ok(a);
    }

    /** POST promocao/: promotions valid today in the city. */
    Http.Resposta promocoes(Http.Requisicao r) {
        JsonArray a = new JsonArray();
        for (JsonObject p : d.promocoesDeHoje(cidade(r))) a.add(p);
        return ok(a);
    }

    /** GET estabelecimento/categorias/?cidade=: categories with an establishment in the city. */
    Http.Resposta categorias(Http.Requisicao r) {
        List<JsonObject> ests = estabelecimentosDaCidade(cidade(r));
        JsonArray a = new JsonArray();
        for (JsonObject c : d.categorias) {
            for (JsonObject e : ests) {
                if (arranjo(e, "categorias").contains(c.get("pk"))) {
                    a.add(c.deepCopy());
                    break;
                }
            }
        }
        return ok(a);
    }

    /** GET estabelecimento/exclusivos/?cidade=. */
    Http.Resposta exclusivos(Http.Requisicao r) {
        List<Integer> l = new ArrayList<Integer>();
        for (JsonObject e : estabelecimentosDaCidade(cidade(r))) {
            if (bool(e, "exclusivo", false)) l.add(pk(e));
        }
        return ok(pks(l));
    }

    /** GET estabelecimento?categoria=&cidade=. */
    Http.Resposta estabelecimentosDaCategoria(Http.Requisicao r) {
        String categoria = r.query.get("categoria");
        if (categoria == null) throw new Http.Erro(400, "Informe a categoria.");
        List<Integer> l = new ArrayList<Integer>();
        for (JsonObject e : estabelecimentosDaCidade(cidade(r))) {
            for (JsonElement c : arranjo(e, "categorias")) {
                if (c.getAsString().equals(categoria.trim())) l.add(pk(e));
            }
        }
        return ok(pks(l));
    }

    /** GET destaques/?cidade=: the city's active highlights. */
    Http.Resposta destaques(Http.Requisicao r) {
        int cidade = cidade(r);
        JsonArray a = new JsonArray();
        for (JsonObject h : d.destaques) {
            if (inteiro(h, "cidade") != cidade || !bool(h, "ativo", true)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("pk", pk(h));
            o.addProperty("titulo", texto(h, "titulo"));
            o.addProperty("imagem", texto(h, "imagem"));
            JsonElement detalhes = h.get("detalhes");
            o.add("detalhes", detalhes != null && detalhes.isJsonObject() ? detalhes.deepCopy() : JsonNull.INSTANCE);
            List<Integer> ests = new ArrayList<Integer>();
            for (JsonElement pk : arranjo(h, "estabelecimentos")) {
                JsonObject e = porPk(d.estabelecimentos, pk.getAsInt());
                if (e != null && inteiro(e, "cidade") == cidade) ests.add(pk(e));
            }
            List<Integer> prods = new ArrayList<Integer>();
            for (JsonElement pk : arranjo(h, "produtos")) {
                JsonObject p = porPk(d.produtos, pk.getAsInt());
                if (p != null && daCidade(p, cidade) && bool(p, "disponivel", true)) prods.add(pk(p));
            }
            o.add("estabelecimentos", pks(ests));
            o.add("produtos", pks(prods));
            a.add(o);
        }
        return ok(a);
    }

    static String normaliza(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).trim();
    }

    /** The title of the menu section a product is in, at its establishment ("Pizzas"). */
    private String tituloDaSecao(JsonObject produto) {
        JsonObject est = porPk(d.estabelecimentos, inteiro(produto, "estabelecimento"));
        for (JsonElement s : arranjo(est, "secoes_cardapio")) {
            if (inteiro(s.getAsJsonObject(), "secao").equals(inteiro(produto, "secao_cardapio"))) return texto(s.getAsJsonObject(), "titulo");
        }
        return "";
    }

    /**
     * GET busca?query=&cidade=: the city's establishments whose name or category contains the
     * term, and its available products whose title, description or menu section does (case and
     * accents ignored).
     */
    Http.Resposta busca(Http.Requisicao r) {
        int cidade = cidade(r);
        String termo = normaliza(r.query.get("query"));
        List<Integer> ests = new ArrayList<Integer>();
        List<Integer> prods = new ArrayList<Integer>();
        if (!termo.isEmpty()) {
            for (JsonObject e : estabelecimentosDaCidade(cidade)) {
                boolean achou = normaliza(texto(e, "nome_estabelecimento")).contains(termo);
                for (JsonElement c : arranjo(e, "categorias")) {
                    JsonObject cat = porPk(d.categorias, c.getAsInt());
                    achou |= cat != null && normaliza(texto(cat, "nome_categoria")).contains(termo);
                }
                if (achou) ests.add(pk(e));
            }
            for (JsonObject p : d.produtos) {
                if (daCidade(p, cidade) && bool(p, "disponivel", true)
                        && (normaliza(texto(p, "titulo")).contains(termo) || normaliza(texto(p, "descricao")).contains(termo)
                        || normaliza(tituloDaSecao(p)).contains(termo))) {
                    prods.add(pk(p));
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("estabelecimentos", pks(ests));
        o.add("produtos", pks(prods));
        return ok(o);
    }

    /** GET viacep.com.br/ws/<cep>/json/ from the seeded postal codes, in ViaCEP's shape. */
    Http.Resposta viaCep(Http.Requisicao r) {
        String[] partes = r.caminho.split("/");
        if (partes.length != 3 || !"json".equals(partes[2]) || !partes[1].matches("\\d{5}-?\\d{3}")) {
            throw new Http.Erro(400, "CEP inválido.");
        }
        for (JsonObject c : d.ceps) {
            if (digitos(texto(c, "cep")).equals(digitos(partes[1]))) {
                JsonObject o = new JsonObject();
                o.addProperty("cep", texto(c, "cep"));
                o.addProperty("logradouro", texto(c, "logradouro"));
                o.addProperty("complemento", texto(c, "complemento"));
                // Unlike ViaCEP, this stub always returns empty unidade, gia and siafi, whereas
                // ViaCEP fills siafi with the municipality's SIAFI code.
                o.addProperty("unidade", "");
                o.addProperty("bairro", texto(c, "bairro"));
                o.addProperty("localidade", texto(c, "localidade"));
                o.addProperty("uf", texto(c, "uf"));
                o.addProperty("ibge", texto(c, "ibge"));
                o.addProperty("gia", "");
                o.addProperty("ddd", texto(c, "ddd"));
                o.addProperty("siafi", "");
                return ok(o);
            }
        }
        JsonObject erro = new JsonObject();
        erro.addProperty("erro", true);
        return ok(erro);
    }
}
