/*
 * Part of the stand-in for the app's backend: what one request to it carries and what it answers
 * (status code plus a JSON body, a picture or nothing).
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class Http {
    private Http() {
    }

    static final class Requisicao {
        final String metodo;
        /** Path without "/api/" and without the trailing slash, e.g. "usuario/login-email". */
        final String caminho;
        final Map<String, String> query;
        final JsonObject corpo;
        /** Token from the Authorization header ("Token x", "Bearer x", "JWT x" or bare), or null. */
        final String token;

        Requisicao(String metodo, String caminho, Map<String, String> query, JsonObject corpo, String token) {
            this.metodo = metodo;
            this.caminho = caminho;
            this.query = query;
            this.corpo = corpo;
            this.token = token;
        }
    }

    static final class Resposta {
        final int status;
        final byte[] bytes;
        final String tipo;

        private Resposta(int status, byte[] bytes, String tipo) {
            this.status = status;
            this.bytes = bytes;
            this.tipo = tipo;
        }

        static Resposta json(int status, JsonElement corpo) {
            return new Resposta(status, Dados.GSON.toJson(corpo).getBytes(StandardCharsets.UTF_8),
                    "application/json; charset=utf-8");
        }

        /** No body at all (the app reads 204 and 205 this way). */
        static Resposta vazia(int status) {
            return new Resposta(status, null, "application/json; charset=utf-8");
        }

        static Resposta png(byte[] bytes) {
            return new Resposta(200, bytes, "image/png");
        }
    }

    /** A refusal: answered with its status and {"detail": message}. */
    static final class Erro extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Erro(int status, String mensagem) {
            super(mensagem);
            this.status = status;
        }
    }

    static Resposta erro(int status, String mensagem) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", mensagem);
        return Resposta.json(status, o);
    }
}
