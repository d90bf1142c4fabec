/*
 * Part of the stand-in for the app's backend: the cart and the orders. Delivery fee, coupons,
 * placing an order, its status history, the user's delivery confirmation, ratings; and the
 * restaurant's side (outside the app): moving an order's status forward, closing or reopening.
 */
package backend;

import static backend.Dados.arranjo;
import static backend.Dados.arredonda;
import static backend.Dados.bool;
import static backend.Dados.inteiro;
import static backend.Dados.numero;
import static backend.Dados.objeto;
import static backend.Dados.pk;
import static backend.Dados.porPk;
import static backend.Dados.texto;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

final class Pedidos {
    static final String[] STATUS = {"Aguardando confirmação", "Na cozinha", "Pronto para entrega", "Entregue"};
    static final String[] CANCELAMENTO = {"", "Falta de estoque do produto", "Estabelecimento fechou", "Estabelecimento sem internet"};
    private final Dados d;

    Pedidos(Dados d) {
        this.d = d;
    }

    private JsonObject estabelecimento(JsonObject corpo, String... chaves) {
        JsonObject est = porPk(d.estabelecimentos, inteiro(corpo, chaves));
        if (est == null) throw new Http.Erro(404, "Estabelecimento não encontrado.");
        return est;
    }

    /** POST estabelecimento/entrega/ {ESTABELECIMENTO_ID, VALOR_PEDIDO, BAIRRO_ID}: {valor_entrega}. */
    Http.Resposta valorEntrega(Http.Requisicao r) {
        JsonObject est = estabelecimento(r.corpo, "ESTABELECIMENTO_ID", "estabelecimento");
        double valor = numero(r.corpo, "VALOR_PEDIDO", 0);
        Integer bairro = inteiro(r.corpo, "BAIRRO_ID", "bairro");
        JsonObject o = new JsonObject();
        o.addProperty("valor_entrega", d.taxaEntrega(est, bairro == null || bairro <= 0 ? null : bairro, valor));
        return Http.Resposta.json(200, o);
    }

    // ---- coupons ---------------------------------------------------------------------------------

    JsonObject cupomPorCodigo(String codigo) {
        if (codigo == null) return null;
        for (JsonObject c : d.cupons) {
            if (codigo.trim().equalsIgnoreCase(texto(c, "identificador"))) return c;
        }
        return null;
    }

    /**
     * 200 valid; 204 unknown, inactive or of another establishment; 203 outside its dates; 202
     * already used by the user as often as allowed, or a first-purchase coupon for a user with an
     * order; 205 below its minimum order value.
     */
    int checaCupom(JsonObject cupom, int estabelecimento, Integer usuario, double valorPedido) {
        if (cupom == null || !bool(cupom, "ativo", true)) return 204;
        Integer doEstabelecimento = inteiro(cupom, "estabelecimento");
        if (doEstabelecimento != null && doEstabelecimento != estabelecimento) return 204;
        LocalDate hoje = d.agora().toLocalDate();
        if (hoje.isBefore(LocalDate.parse(texto(cupom, "inicio"))) || hoje.isAfter(LocalDate.parse(texto(cupom, "fim")))) return 203;
        if (usuario != null) {
            int usos = 0;
            int pedidosFeitos = 0;
            for (JsonObject p : d.pedidos) {
                if (!usuario.equals(inteiro(p, "usuario")) || inteiro(p, "status_pedido") < 0) continue;
                pedidosFeitos++;
                if (Integer.valueOf(pk(cupom)).equals(inteiro(p, "cupom"))) usos++;
            }
            Integer max = inteiro(cupom, "max_usos_por_usuario");
            if (usos >= (max == null ? 1 : max)) return 202;
            int tipo = inteiro(cupom, "tipo_desconto");
            if ((tipo == 1 || tipo == 2) && pedidosFeitos > 0) return 202;
        }
        if (valorPedido < numero(cupom, "valor_minimo_pedido", 0)) return 205;
        return 200;
    }

    /** The discount as the app applies it (Cupom.aplicaDesconto), on the products' sum. */
    static double desconto(JsonObject cupom, double valorProdutos) {
        int tipo = inteiro(cupom, "tipo_desconto");
        double v = numero(cupom, "valor_desconto", 0);
        return tipo == 2 || tipo == 4 ? v / 100.0 * valorProdutos : v;
    }

    /** POST cupom/desconto/ {ESTABELECIMENTO_ID, VALOR_PEDIDO, USUARIO_ID, CUPOM_DESCONTO}. */
    Http.Resposta cupom(Http.Requisicao r) {
        JsonObject est = estabelecimento(r.corpo, "ESTABELECIMENTO_ID", "estabelecimento");
        JsonObject cupom = cupomPorCodigo(texto(r.corpo, "CUPOM_DESCONTO", "cupom", "codigo"));
        int status = checaCupom(cupom, pk(est), inteiro(r.corpo, "USUARIO_ID", "usuario"), numero(r.corpo, "VALOR_PEDIDO", 0));
        switch (status) {
            case 200:
                JsonObject o = new JsonObject();
                o.addProperty("pk", pk(cupom));
                o.addProperty("identificador", texto(cupom, "identificador"));
                o.addProperty("valor_desconto", numero(cupom, "valor_desconto", 0));
                o.addProperty("tipo_desconto", inteiro(cupom, "tipo_desconto"));
                return Http.Resposta.json(200, o);
            case 202:
                return Http.erro(202, "Cupom já utilizado.");
            case 203:
                return Http.erro(203, "Cupom expirado.");
            default:
                return Http.Resposta.vazia(status);
        }
    }

    // ---- orders ----------------------------------------------------------------------------------

    private JsonObject promocaoDeHoje(JsonObject produto, JsonObject est) {
        for (JsonObject p : d.promocoesDeHoje(inteiro(est, "cidade"))) {
            if (inteiro(p, "produto") == pk(produto)) return objeto(p, "informacoes");
        }
        return null;
    }

    private Double precoNoTamanho(JsonObject produto, JsonObject est, String tamanho) {
        JsonObject promo = promocaoDeHoje(produto, est);
        JsonObject tamanhos = promo != null && promo.has("tamanho_opcoes") ? objeto(promo, "tamanho_opcoes") : objeto(produto, "tamanho_opcoes");
        return tamanho == null ? null : numero(tamanhos, tamanho);
    }

    /**
     * An item's unit price computed as the app does (ItemProduto.getPrecoTotal) from this server's
     * prices and today's promotions: the chosen size, else flavour, else base price; a pizza's
     * second flavour counts when dearer; plus each extra times its quantity.
     */
    private double precoUnitario(JsonObject produto, JsonObject est, JsonObject item) {
        JsonObject promo = promocaoDeHoje(produto, est);
        JsonObject sabores = promo != null && promo.has("sabores_opcoes") ? objeto(promo, "sabores_opcoes") : objeto(produto, "sabores_opcoes");
        double preco = promo != null && promo.has("preco") ? numero(promo, "preco", 0) : numero(produto, "preco", 0);
        String tamanho = texto(objeto(item, "tamanho_produto"), "tamanho");
        String sabor = texto(objeto(item, "sabor_produto"), "titulo");
        boolean pizza = inteiro(produto, "secao_cardapio") == 2;
        Double doTamanho = precoNoTamanho(produto, est, tamanho);
        if (doTamanho != null) {
            preco = doTamanho;
        } else if (!pizza && sabor != null && sabores.has(sabor)) {
            preco = numero(sabores, sabor, preco);
        }
        if (pizza && sabor != null) {
            Double outro = numero(objeto(item, "sabor_produto"), "preco");
            for (JsonObject p : d.produtos) {
                if (inteiro(p, "estabelecimento") == pk(est) && inteiro(p, "secao_cardapio") == 2 && sabor.equals(texto(p, "titulo"))) {
                    outro = precoNoTamanho(p, est, tamanho);
                }
            }
            if (outro != null && outro > preco) preco = outro;
        }
        for (JsonElement e : arranjo(item, "ingredientes_adicionais")) {
            JsonObject adicional = e.getAsJsonObject();
            JsonObject ingrediente = objeto(adicional, "ingrediente_adicional");
            Integer id = inteiro(ingrediente, "id", "pk");
            JsonObject doCardapio = id == null || id == 0 ? null : porPk(d.ingredientes, id);
            Integer quantidade = inteiro(adicional, "quantidade");
            preco += (quantidade == null ? 1 : quantidade) * numero(doCardapio != null ? doCardapio : ingrediente, "preco", 0);
        }
        return arredonda(preco);
    }

    private int proximoEndereco() {
        int max = Dados.proximoPk(d.enderecos);
        for (JsonObject e : d.estabelecimentos) max = Math.max(max, pk(objeto(e, "endereco")) + 1);
        return max;
    }

    /**
     * POST pedido/ (Pedido.toJSON()): 201 {pk, endereco_entrega, date_time, ...}; 204 when the
     * establishment is closed; 400 when something in it is not acceptable.
     */
    Http.Resposta novoPedido(Http.Requisicao r) {
        JsonObject c = r.corpo;
        JsonObject est = porPk(d.estabelecimentos, inteiro(c, "estabelecimento"));
        if (est == null) throw new Http.Erro(400, "Estabelecimento não encontrado.");
        if (!d.aberto(est)) {
            d.log("Pedido recusado: " + texto(est, "nome_estabelecimento") + " está fechado");
            return Http.Resposta.vazia(204);
        }
        JsonObject usuario = porPk(d.usuarios, inteiro(c, "usuario"));
        if (usuario == null) usuario = d.usuarioPorToken(r.token);
        if (usuario == null) throw new Http.Erro(400, "Usuário não informado.");
        Integer tipoEntrega = inteiro(c, "tipo_entrega");
        int tipo = tipoEntrega == null ? 1 : tipoEntrega;
        if (tipo < 1 || tipo > 3) throw new Http.Erro(400, "Tipo de entrega inválido.");
        if (tipo == 2 && !bool(est, "aceita_buscar_estabelecimento", true)) throw new Http.Erro(400, "O estabelecimento não aceita retirada.");
        if (tipo == 3 && !bool(est, "pedido_no_estabelecimento", false)) throw new Http.Erro(400, "O estabelecimento não aceita pedidos na mesa.");
        Integer forma = inteiro(c, "forma_pagamento");
        List<String> aceitas = Arrays.asList(texto(est, "forma_pagamento_aceito").split(","));
        if (forma == null || !aceitas.contains(String.valueOf(forma))) throw new Http.Erro(400, "Forma de pagamento não aceita.");

        JsonArray itens = new JsonArray();
        double valorProdutos = 0;
        for (JsonElement e : arranjo(c, "itens")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject produto = porPk(d.produtos, inteiro(item, "produto"));
            if (produto == null || inteiro(produto, "estabelecimento") != pk(est)) throw new Http.Erro(400, "Produto não encontrado.");
            if (!bool(produto, "disponivel", true)) throw new Http.Erro(400, "Produto indisponível: " + texto(produto, "titulo"));
            Integer q = inteiro(item, "quantidade");
            int quantidade = q == null ? 1 : q;
            if (quantidade < 1) throw new Http.Erro(400, "Quantidade inválida.");
            double unitario = precoUnitario(produto, est, item);
            JsonObject guardado = item.deepCopy();
            guardado.addProperty("titulo", texto(produto, "titulo"));
            guardado.addProperty("quantidade", quantidade);
            guardado.addProperty("preco_servidor", unitario);
            itens.add(guardado);
            valorProdutos += unitario * quantidade;
        }
        if (itens.size() == 0) throw new Http.Erro(400, "O pedido não tem itens.");
        valorProdutos = arredonda(valorProdutos);

        JsonObject endereco = objeto(c, "endereco").deepCopy();
        Integer bairro = null;
        int enderecoEntrega;
        if (tipo == 1) {
            Integer cidade = inteiro(endereco, "cidade");
            if (cidade != null && !cidade.equals(inteiro(est, "cidade"))) throw new Http.Erro(400, "Endereço fora da cidade do estabelecimento.");
            String rua = texto(endereco, "endereco");
            if (rua == null || rua.trim().isEmpty()) throw new Http.Erro(400, "Informe o endereço de entrega.");
            bairro = inteiro(endereco, "bairro_obj");
            JsonObject salvo = porPk(d.enderecos, inteiro(endereco, "id_endereco"));
            if (salvo == null || inteiro(salvo, "usuario") != pk(usuario)) {
                salvo = new JsonObject();
                salvo.addProperty("pk", proximoEndereco());
                salvo.addProperty("usuario", pk(usuario));
                d.enderecos.add(salvo);
            }
            for (String k : new String[] {"referencia", "endereco", "numero", "bairro", "complemento", "ponto_referencia", "cep"}) {
                String v = texto(endereco, k);
                salvo.addProperty(k, v == null ? "" : v);
            }
            salvo.addProperty("bairro_obj", bairro);
            salvo.addProperty("cidade", inteiro(est, "cidade"));
            enderecoEntrega = pk(salvo);
        } else {
            enderecoEntrega = pk(objeto(est, "endereco"));
        }

        double valorEntrega = tipo == 1 ? d.taxaEntrega(est, bairro, valorProdutos) : 0;
        Integer cupomPk = inteiro(c, "cupom");
        JsonObject cupom = null;
        double desconto = 0;
        if (cupomPk != null) {
            cupom = porPk(d.cupons, cupomPk);
            if (checaCupom(cupom, pk(est), pk(usuario), valorProdutos + valorEntrega) != 200) throw new Http.Erro(400, "Cupom inválido.");
            desconto = arredonda(desconto(cupom, valorProdutos));
        }

        JsonObject p = new JsonObject();
        p.addProperty("pk", Dados.proximoPk(d.pedidos));
        p.addProperty("usuario", pk(usuario));
        p.addProperty("estabelecimento", pk(est));
        p.addProperty("tipo_entrega", tipo);
        p.addProperty("forma_pagamento", forma);
        p.addProperty("troco", numero(c, "troco", 0));
        p.addProperty("cupom", cupomPk);
        p.add("itens", itens);
        p.addProperty("endereco_entrega", enderecoEntrega);
        p.add("endereco", endereco);
        p.addProperty("valor_produtos", valorProdutos);
        p.addProperty("valor_desconto", desconto);
        p.addProperty("valor_entrega", valorEntrega);
        p.addProperty("valor_total", arredonda(valorProdutos - desconto + valorEntrega));
        p.addProperty("valor_total_cliente", numero(c, "valor_total"));
        p.addProperty("valor_entrega_cliente", numero(c, "valor_entrega"));
        for (String k : new String[] {"device", "app_version", "registration_id"}) p.addProperty(k, texto(c, k));
        String agora = d.horario();
        p.addProperty("date_time", agora);
        p.addProperty("status_pedido", 0);
        JsonArray historico = new JsonArray();
        historico.add(passo(0, agora));
        p.add("historico_status", historico);
        p.add("horario_entregue_usuario", null);
        p.add("motivo_cancelamento", null);
        d.pedidos.add(p);
        d.log("Pedido " + pk(p) + " recebido: " + texto(est, "nome_estabelecimento") + ", " + itens.size() + " item(ns), total "
                + Dados.dinheiro(numero(p, "valor_total", 0)) + (cupom == null ? "" : ", cupom " + texto(cupom, "identificador")));

        JsonObject o = new JsonObject();
        o.addProperty("pk", pk(p));
        o.addProperty("endereco_entrega", enderecoEntrega);
        o.addProperty("date_time", agora);
        o.addProperty("status_pedido", 0);
        o.addProperty("valor_entrega", valorEntrega);
        o.addProperty("valor_total", numero(p, "valor_total", 0));
        return Http.Resposta.json(201, o);
    }

    private static JsonObject passo(int status, String horario) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("horario", horario);
        return o;
    }

    /** The order's tracking as the app reads it (historico-status, confirma-entrega-usuario). */
    static JsonObject acompanhamento(JsonObject p) {
        JsonObject o = new JsonObject();
        o.addProperty("pk", pk(p));
        o.addProperty("status_pedido", inteiro(p, "status_pedido"));
        o.add("historico_status", arranjo(p, "historico_status").deepCopy());
        o.add("horario_entregue_usuario", p.get("horario_entregue_usuario").deepCopy());
        o.add("motivo_cancelamento", p.get("motivo_cancelamento").deepCopy());
        return o;
    }

    private JsonObject pedido(Integer pk) {
        JsonObject p = porPk(d.pedidos, pk);
        if (p == null) throw new Http.Erro(404, "Pedido não encontrado.");
        return p;
    }

    /** Refuses a token that belongs to someone else than the order's user. */
    private void checaDono(Http.Requisicao r, JsonObject p) {
        JsonObject u = d.usuario(r, false, "usuario", "usuario_id", "id_usuario");
        if (u != null && pk(u) != inteiro(p, "usuario")) throw new Http.Erro(403, "O pedido é de outro usuário.");
    }

    /** POST pedido/historico-status/ {pk}. */
    Http.Resposta historicoStatus(Http.Requisicao r) {
        JsonObject p = pedido(inteiro(r.corpo, "pk", "pedido", "id"));
        checaDono(r, p);
        return Http.Resposta.json(200, acompanhamento(p));
    }

    /** POST pedido/confirma-entrega-usuario/ {pk, usuario}: the user got the order. */
    Http.Resposta confirmaEntrega(Http.Requisicao r) {
        JsonObject p = pedido(inteiro(r.corpo, "pk", "pedido", "id"));
        checaDono(r, p);
        if (inteiro(p, "status_pedido") < 0) throw new Http.Erro(400, "O pedido foi cancelado.");
        String agora = d.horario();
        if (p.get("horario_entregue_usuario").isJsonNull()) {
            p.addProperty("horario_entregue_usuario", agora);
            d.log("Pedido " + pk(p) + ": entrega confirmada pelo usuário");
        }
        if (inteiro(p, "status_pedido") < 3) {
            p.addProperty("status_pedido", 3);
            p.getAsJsonArray("historico_status").add(passo(3, agora));
        }
        return Http.Resposta.json(200, acompanhamento(p));
    }

    /** POST pedido/avaliacao/ {pedido, nota_refeicao, nota_entrega, comentario}: 201. */
    Http.Resposta avaliacao(Http.Requisicao r) {
        JsonObject p = pedido(inteiro(r.corpo, "pedido", "pk"));
        checaDono(r, p);
        Integer refeicao = inteiro(r.corpo, "nota_refeicao");
        Integer entrega = inteiro(r.corpo, "nota_entrega");
        if (refeicao == null || entrega == null || refeicao < 1 || refeicao > 5 || entrega < 1 || entrega > 5) {
            throw new Http.Erro(400, "As notas vão de 1 a 5.");
        }
        if (inteiro(p, "status_pedido") != 3 && p.get("horario_entregue_usuario").isJsonNull()) {
            throw new Http.Erro(400, "O pedido ainda não foi entregue.");
        }
        for (JsonObject a : d.avaliacoes) {
            if (inteiro(a, "pedido") == pk(p)) throw new Http.Erro(400, "O pedido já foi avaliado.");
        }
        JsonObject a = new JsonObject();
        a.addProperty("pk", Dados.proximoPk(d.avaliacoes));
        a.addProperty("pedido", pk(p));
        a.addProperty("nota_refeicao", refeicao);
        a.addProperty("nota_entrega", entrega);
        String comentario = texto(r.corpo, "comentario");
        a.addProperty("comentario", comentario == null ? "" : comentario);
        a.addProperty("data", d.horario());
        d.avaliacoes.add(a);
        d.log("Pedido " + pk(p) + " avaliado: refeição " + refeicao + ", entrega " + entrega);
        return Http.Resposta.json(201, a.deepCopy());
    }

    // ---- the restaurant's side -------------------------------------------------------------------

    /**
     * Moves the order forward to status 1, 2 or 3 (steps skipped get the same time) or cancels it
     * (-1, -2, -3) while it is not delivered. Returns its tracking.
     */
    JsonObject avancaStatus(int pk, int status, String motivo) {
        JsonObject p = porPk(d.pedidos, pk);
        if (p == null) throw new IllegalArgumentException("Pedido " + pk + " não encontrado.");
        int atual = inteiro(p, "status_pedido");
        if (status < -3 || status > 3 || status == 0) throw new IllegalArgumentException("Status inválido: " + status);
        if (atual < 0 || atual == 3) throw new IllegalArgumentException("Pedido " + pk + " já está finalizado (status " + atual + ").");
        if (status > 0 && status <= atual) throw new IllegalArgumentException("Pedido " + pk + " já está no status " + atual + ".");
        String agora = d.horario();
        JsonArray historico = p.getAsJsonArray("historico_status");
        if (status < 0) {
            historico.add(passo(status, agora));
            p.addProperty("motivo_cancelamento", motivo == null || motivo.trim().isEmpty() ? CANCELAMENTO[-status] : motivo.trim());
        } else {
            for (int s = atual + 1; s <= status; s++) historico.add(passo(s, agora));
        }
        p.addProperty("status_pedido", status);
        d.log("Pedido " + pk + ": status " + status + " (" + (status < 0 ? "Cancelado - " + texto(p, "motivo_cancelamento") : STATUS[status]) + ")");
        return acompanhamento(p);
    }

    /** POST /restaurante/pedido/status/ {pk, status, motivo?}. */
    Http.Resposta restauranteStatus(Http.Requisicao r) {
        Integer pk = inteiro(r.corpo, "pk", "pedido");
        Integer status = inteiro(r.corpo, "status");
        if (pk == null || status == null) throw new Http.Erro(400, "Informe pk e status.");
        if (porPk(d.pedidos, pk) == null) throw new Http.Erro(404, "Pedido não encontrado.");
        try {
            return Http.Resposta.json(200, avancaStatus(pk, status, texto(r.corpo, "motivo")));
        } catch (IllegalArgumentException e) {
            throw new Http.Erro(400, e.getMessage());
        }
    }

    void fecha(int pk, boolean fechado) {
        JsonObject est = porPk(d.estabelecimentos, pk);
        if (est == null) throw new IllegalArgumentException("Estabelecimento " + pk + " não encontrado.");
        est.addProperty("fechado", fechado);
        d.log(texto(est, "nome_estabelecimento") + (fechado ? " fechou" : " abriu"));
    }

    /** POST /restaurante/estabelecimento/fechado/ {pk, fechado}. */
    Http.Resposta restauranteFechado(Http.Requisicao r) {
        Integer pk = inteiro(r.corpo, "pk", "estabelecimento");
        if (pk == null || porPk(d.estabelecimentos, pk) == null) throw new Http.Erro(404, "Estabelecimento não encontrado.");
        fecha(pk, bool(r.corpo, "fechado", true));
        JsonObject o = new JsonObject();
        o.addProperty("pk", pk);
        o.addProperty("fechado", bool(r.corpo, "fechado", true));
        o.addProperty("aberto_agora", d.aberto(porPk(d.estabelecimentos, pk)));
        return Http.Resposta.json(200, o);
    }

    /** GET /restaurante/pedidos/: every order the server holds. */
    Http.Resposta restaurantePedidos(Http.Requisicao r) {
        return Http.Resposta.json(200, Dados.GSON.toJsonTree(d.pedidos));
    }
}
