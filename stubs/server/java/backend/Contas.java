/*
 * Part of the stand-in for the app's backend: accounts. Login by e-mail or Google id, sign-up,
 * tokens, SMS codes (written to the log instead of sent), phone validation, birth date, name,
 * phone, password recovery, first-login token, devices and feedback.
 */
package backend;

import static backend.Dados.bool;
import static backend.Dados.digitos;
import static backend.Dados.hash;
import static backend.Dados.inteiro;
import static backend.Dados.numero;
import static backend.Dados.pk;
import static backend.Dados.porPk;
import static backend.Dados.texto;

import com.google.gson.JsonObject;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Random;

final class Contas {
    private static final String[] ID_USUARIO = {"usuario", "usuario_id", "id_usuario", "idUsuario", "USUARIO_ID", "id"};
    private final Dados d;
    private final Random aleatorio = new Random();

    Contas(Dados d) {
        this.d = d;
    }

    /** A user as the app stores it after login or sign-up (every text field non-null). */
    static JsonObject usuarioApp(JsonObject u) {
        JsonObject o = new JsonObject();
        o.addProperty("pk", pk(u));
        o.addProperty("id", pk(u));
        for (String k : new String[] {"token", "nome", "email", "telefone", "cpf", "id_social", "url_foto", "registration_id"}) {
            String v = texto(u, k);
            o.addProperty(k, v == null ? "" : v);
        }
        o.addProperty("data_nascimento", dataApp(texto(u, "data_nascimento")));
        o.addProperty("telefone_validado", bool(u, "telefone_validado", false));
        return o;
    }

    /** ddMMyyyy as stored -> dd/MM/yyyy as the app shows it ("" stays ""). */
    static String dataApp(String ddMMyyyy) {
        if (ddMMyyyy == null || ddMMyyyy.length() != 8) return "";
        return ddMMyyyy.substring(0, 2) + "/" + ddMMyyyy.substring(2, 4) + "/" + ddMMyyyy.substring(4);
    }

    /** Birth date as the app sends it (ddMMyyyy; also dd/MM/yyyy or yyyy-MM-dd) -> ddMMyyyy; 400 if not a past date. */
    private String dataNascimento(String valor) {
        String v = valor == null ? "" : valor.trim();
        LocalDate data = null;
        String[] formatos = {"ddMMuuuu", "dd/MM/uuuu", "uuuu-MM-dd"};
        for (String f : formatos) {
            try {
                data = LocalDate.parse(v, DateTimeFormatter.ofPattern(f).withResolverStyle(ResolverStyle.STRICT));
                break;
            } catch (Exception ignored) {
                // try the next pattern
            }
        }
        if (data == null || !data.isBefore(d.agora().toLocalDate()) || data.getYear() < 1900) {
            throw new Http.Erro(400, "Data de nascimento inválida.");
        }
        return data.format(DateTimeFormatter.ofPattern("ddMMuuuu"));
    }

    private static String telefone(String valor) {
        String t = digitos(valor);
        if (t.length() < 10 || t.length() > 11) throw new Http.Erro(400, "Telefone inválido.");
        return t;
    }

    /** Same check digits as the app's Util.validaCPF. */
    static boolean cpfValido(String cpf) {
        String c = digitos(cpf);
        if (c.length() != 11 || c.matches("(\\d)\\1{10}") || c.equals("12345678909")) return false;
        for (int n = 9; n <= 10; n++) {
            int soma = 0;
            for (int i = 0; i < n; i++) soma += (n + 1 - i) * (c.charAt(i) - '0');
            int resto = soma % 11;
            int dv = resto < 2 ? 0 : 11 - resto;
            if (c.charAt(n) - '0' != dv) return false;
        }
        return true;
    }

    private JsonObject garanteToken(JsonObject u) {
        String token = texto(u, "token");
        if (token == null || token.isEmpty()) u.addProperty("token", Dados.novoToken());
        return u;
    }

    private boolean telefoneVerificado(String telefone) {
        JsonObject s = d.sms.get(telefone);
        return s != null && bool(s, "verificado", false);
    }

    private void registraDispositivo(JsonObject u, JsonObject corpo) {
        String reg = texto(corpo, "registration_id", "registrationId");
        if (reg != null && !reg.isEmpty()) u.addProperty("registration_id", reg);
    }

    /** POST usuario/login-email/ {email, senha}: 202 + user; 204 unknown e-mail; 203 wrong password. */
    Http.Resposta loginEmail(Http.Requisicao r) {
        String email = texto(r.corpo, "email", "login", "username");
        String senha = texto(r.corpo, "senha", "password");
        if (email == null || senha == null) throw new Http.Erro(400, "Informe e-mail e senha.");
        JsonObject u = d.usuarioPorEmail(email);
        if (u == null) return Http.Resposta.vazia(204);
        String guardada = texto(u, "senha_hash");
        if (guardada.isEmpty() || !guardada.equals(hash(senha))) return Http.erro(203, "Senha incorreta.");
        registraDispositivo(u, r.corpo);
        return Http.Resposta.json(202, usuarioApp(garanteToken(u)));
    }

    /** POST usuario/login/ {id_social}: 202 + user with that Google id; 204 none. */
    Http.Resposta loginGoogle(Http.Requisicao r) {
        String idSocial = texto(r.corpo, "id_social", "idSocial", "google_id", "social_id");
        if (idSocial == null || idSocial.trim().isEmpty()) throw new Http.Erro(400, "Informe o id da conta Google.");
        for (JsonObject u : d.usuarios) {
            if (idSocial.trim().equals(texto(u, "id_social"))) {
                registraDispositivo(u, r.corpo);
                return Http.Resposta.json(202, usuarioApp(garanteToken(u)));
            }
        }
        return Http.Resposta.vazia(204);
    }

    /**
     * POST usuario/ {nome, email, telefone, cpf, data_nascimento, senha, id_social?}:
     * 201 + user with its token; 204 when the e-mail (or Google id) already has an account; 400
     * for invalid data. The phone counts as validated when its SMS code was confirmed.
     */
    Http.Resposta cadastro(Http.Requisicao r) {
        JsonObject c = r.corpo;
        String nome = texto(c, "nome");
        String email = texto(c, "email");
        String senha = texto(c, "senha", "password");
        String idSocial = texto(c, "id_social", "idSocial", "google_id", "social_id");
        String tel = texto(c, "telefone");
        String cpf = texto(c, "cpf");
        String nascimento = texto(c, "data_nascimento", "dataNascimento");
        idSocial = idSocial == null ? "" : idSocial.trim();
        if (nome == null || nome.trim().length() < 2) throw new Http.Erro(400, "Nome inválido.");
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Http.Erro(400, "E-mail inválido.");
        if ((senha == null || senha.isEmpty()) && idSocial.isEmpty()) throw new Http.Erro(400, "Informe uma senha.");
        if (d.usuarioPorEmail(email) != null) return Http.Resposta.vazia(204);
        for (JsonObject u : d.usuarios) {
            if (!idSocial.isEmpty() && idSocial.equals(texto(u, "id_social"))) return Http.Resposta.vazia(204);
        }
        tel = tel == null || tel.trim().isEmpty() ? "" : telefone(tel);
        if (cpf != null && !cpf.trim().isEmpty() && !cpfValido(cpf)) throw new Http.Erro(400, "CPF inválido.");
        nascimento = nascimento == null || nascimento.trim().isEmpty() ? "" : dataNascimento(nascimento);

        JsonObject u = new JsonObject();
        u.addProperty("pk", Dados.proximoPk(d.usuarios));
        u.addProperty("nome", nome.trim());
        u.addProperty("email", email.trim());
        u.addProperty("senha_hash", hash(senha));
        u.addProperty("telefone", tel);
        u.addProperty("telefone_validado", !tel.isEmpty() && telefoneVerificado(tel));
        u.addProperty("cpf", digitos(cpf));
        u.addProperty("data_nascimento", nascimento);
        u.addProperty("id_social", idSocial);
        String foto = texto(c, "url_foto", "urlFoto");
        u.addProperty("url_foto", foto == null ? "" : foto);
        u.addProperty("registration_id", "");
        registraDispositivo(u, c);
        u.addProperty("token", Dados.novoToken());
        u.addProperty("criado_em", d.horario());
        d.usuarios.add(u);
        d.log("Usuário " + pk(u) + " cadastrado: " + email.trim());
        return Http.Resposta.json(201, usuarioApp(u));
    }

    /** GET usuario/dados-usuario/ (user of the token). */
    Http.Resposta dadosUsuario(Http.Requisicao r) {
        if (r.token == null) throw new Http.Erro(401, "As credenciais de autenticação não foram fornecidas.");
        return Http.Resposta.json(200, usuarioApp(d.usuario(r, true)));
    }

    /** POST telefone/envia-sms/ {telefone}: a new 6-digit code, "sent" to the log. */
    Http.Resposta enviaSms(Http.Requisicao r) {
        String tel = telefone(texto(r.corpo, "telefone"));
        String codigo = String.format("%06d", aleatorio.nextInt(1000000));
        int minutos = inteiro(d.config, "validade_codigo_sms_minutos") == null ? 10 : inteiro(d.config, "validade_codigo_sms_minutos");
        JsonObject s = new JsonObject();
        s.addProperty("telefone", tel);
        s.addProperty("codigo", codigo);
        s.addProperty("enviado_em", d.horario());
        s.addProperty("expira_em", d.relogio.millis() + minutos * 60000L);
        s.addProperty("verificado", false);
        d.sms.put(tel, s);
        d.log("SMS para " + tel + ": codigo " + codigo);
        JsonObject o = new JsonObject();
        o.addProperty("telefone", tel);
        o.addProperty("enviado", true);
        return Http.Resposta.json(200, o);
    }

    /** POST telefone/verifica-codigo/ {telefone, codigo}: 200, or 400 for a wrong or expired code. */
    Http.Resposta verificaCodigo(Http.Requisicao r) {
        String tel = digitos(texto(r.corpo, "telefone"));
        String codigo = digitos(texto(r.corpo, "codigo", "code"));
        JsonObject s = d.sms.get(tel);
        if (s == null || !codigo.equals(texto(s, "codigo")) || d.relogio.millis() > numero(s, "expira_em", 0)) {
            throw new Http.Erro(400, "Código inválido.");
        }
        s.addProperty("verificado", true);
        JsonObject o = new JsonObject();
        o.addProperty("telefone", tel);
        o.addProperty("verificado", true);
        return Http.Resposta.json(200, o);
    }

    private static Http.Resposta dadosTelefone(JsonObject u) {
        JsonObject o = new JsonObject();
        o.addProperty("telefone", texto(u, "telefone"));
        o.addProperty("telefone_validado", bool(u, "telefone_validado", false));
        o.addProperty("data_nascimento", dataApp(texto(u, "data_nascimento")));
        return Http.Resposta.json(200, o);
    }

    /** POST usuario/telefone-eh-validado/ {usuario}: {telefone_validado, telefone}. */
    Http.Resposta telefoneEhValidado(Http.Requisicao r) {
        return dadosTelefone(d.usuario(r, true, ID_USUARIO));
    }

    /** POST usuario/salva-data-nascimento-telefone/ {usuario, telefone, data_nascimento}. */
    Http.Resposta salvaDataNascimentoTelefone(Http.Requisicao r) {
        JsonObject u = d.usuario(r, true, ID_USUARIO);
        String tel = telefone(texto(r.corpo, "telefone"));
        String data = dataNascimento(texto(r.corpo, "data_nascimento", "dataNascimento"));
        if (!tel.equals(texto(u, "telefone"))) u.addProperty("telefone_validado", false);
        u.addProperty("telefone", tel);
        u.addProperty("data_nascimento", data);
        return dadosTelefone(u);
    }

    /** POST usuario/valida-telefone/ {usuario, telefone}: needs the phone's SMS code confirmed. */
    Http.Resposta validaTelefone(Http.Requisicao r) {
        JsonObject u = d.usuario(r, true, ID_USUARIO);
        String t = texto(r.corpo, "telefone");
        String tel = t == null ? texto(u, "telefone") : telefone(t);
        if (!telefoneVerificado(tel)) throw new Http.Erro(400, "Telefone não confirmado por SMS.");
        u.addProperty("telefone", tel);
        u.addProperty("telefone_validado", true);
        d.log("Usuário " + pk(u) + " validou o telefone " + tel);
        return dadosTelefone(u);
    }

    /** POST usuario/altera-data-nascimento/ {data_nascimento}. */
    Http.Resposta alteraDataNascimento(Http.Requisicao r) {
        JsonObject u = d.usuario(r, true, ID_USUARIO);
        u.addProperty("data_nascimento", dataNascimento(texto(r.corpo, "data_nascimento", "dataNascimento")));
        return dadosTelefone(u);
    }

    /** POST usuario/altera-nome/ {nome}: 400 for 2 letters or fewer. */
    Http.Resposta alteraNome(Http.Requisicao r) {
        JsonObject u = d.usuario(r, true, ID_USUARIO);
        String nome = texto(r.corpo, "nome");
        if (nome == null || nome.trim().length() <= 2) throw new Http.Erro(400, "Nome inválido.");
        u.addProperty("nome", nome.trim());
        JsonObject o = new JsonObject();
        o.addProperty("nome", nome.trim());
        return Http.Resposta.json(200, o);
    }

    /** POST usuario/altera-telefone/ {telefone}: needs the phone's SMS code confirmed. */
    Http.Resposta alteraTelefone(Http.Requisicao r) {
        JsonObject u = d.usuario(r, true, ID_USUARIO);
        String tel = telefone(texto(r.corpo, "telefone"));
        if (!telefoneVerificado(tel)) throw new Http.Erro(400, "Telefone não confirmado por SMS.");
        u.addProperty("telefone", tel);
        u.addProperty("telefone_validado", true);
        return dadosTelefone(u);
    }

    /** POST usuario/recuperacao-senha/ {email}: 200 {} whether or not the e-mail has an account. */
    Http.Resposta recuperacaoSenha(Http.Requisicao r) {
        String email = texto(r.corpo, "email", "e-mail", "login");
        if (email == null || email.trim().isEmpty()) throw new Http.Erro(400, "Informe o e-mail.");
        JsonObject u = d.usuarioPorEmail(email);
        JsonObject rec = new JsonObject();
        rec.addProperty("email", email.trim());
        rec.addProperty("usuario", u == null ? null : pk(u));
        rec.addProperty("token", u == null ? "" : Dados.novoToken());
        rec.addProperty("criado_em", d.horario());
        d.recuperacoes.add(rec);
        d.log(u == null ? "Recuperação de senha pedida para " + email.trim() + " (e-mail sem cadastro)"
                : "E-mail de recuperação de senha para " + email.trim() + ": token " + texto(rec, "token"));
        return Http.Resposta.json(200, new JsonObject());
    }

    /** POST usuario/primeiro-login-token/ {usuario|pk, email?, id_social?}: the user's token. */
    Http.Resposta primeiroLoginToken(Http.Requisicao r) {
        Integer id = inteiro(r.corpo, "usuario", "pk", "id", "usuario_id", "id_usuario", "idUsuario");
        String email = texto(r.corpo, "email");
        String idSocial = texto(r.corpo, "id_social", "idSocial");
        JsonObject u = id != null ? porPk(d.usuarios, id) : d.usuarioPorEmail(email);
        if (u == null && idSocial != null && !idSocial.isEmpty()) {
            for (JsonObject x : d.usuarios) {
                if (idSocial.equals(texto(x, "id_social"))) u = x;
            }
        }
        if (u == null || (email != null && !email.isEmpty() && !email.trim().equalsIgnoreCase(texto(u, "email")))) {
            throw new Http.Erro(404, "Usuário não encontrado.");
        }
        return Http.Resposta.json(200, usuarioApp(garanteToken(u)));
    }

    /** POST dispositivo/: one record per registration_id, counting accesses. */
    Http.Resposta dispositivo(Http.Requisicao r) {
        JsonObject c = r.corpo;
        String reg = texto(c, "registration_id", "registrationId", "fcm_token", "token_firebase");
        JsonObject disp = null;
        if (reg != null && !reg.isEmpty()) {
            for (JsonObject x : d.dispositivos) {
                if (reg.equals(texto(x, "registration_id"))) disp = x;
            }
        }
        boolean novo = disp == null;
        if (novo) {
            disp = new JsonObject();
            disp.addProperty("pk", Dados.proximoPk(d.dispositivos));
            disp.addProperty("registration_id", reg == null ? "" : reg);
            disp.addProperty("acessos", 0);
            disp.addProperty("criado_em", d.horario());
            d.dispositivos.add(disp);
        }
        JsonObject u = d.usuario(r, false, ID_USUARIO);
        if (u != null) disp.addProperty("usuario", pk(u));
        for (String k : new String[] {"device", "app_version", "modelo", "versao_android"}) {
            if (texto(c, k) != null) disp.addProperty(k, texto(c, k));
        }
        if (inteiro(c, "cidade") != null) disp.addProperty("cidade", inteiro(c, "cidade"));
        disp.addProperty("acessos", inteiro(disp, "acessos") + 1);
        disp.addProperty("ultimo_acesso", d.horario());
        return Http.Resposta.json(novo ? 201 : 200, disp.deepCopy());
    }

    /** POST feedback/ {usuario, feedback}: 201 + what was stored; 400 for a blank text. */
    Http.Resposta feedback(Http.Requisicao r) {
        String texto = texto(r.corpo, "feedback", "texto", "mensagem", "descricao", "comentario");
        if (texto == null || texto.trim().isEmpty()) throw new Http.Erro(400, "Escreva sua mensagem.");
        JsonObject u = d.usuario(r, false, ID_USUARIO);
        JsonObject f = new JsonObject();
        f.addProperty("pk", Dados.proximoPk(d.feedbacks));
        f.addProperty("usuario", u == null ? null : pk(u));
        f.addProperty("feedback", texto.trim());
        f.addProperty("criado_em", d.horario());
        d.feedbacks.add(f);
        d.log("Feedback " + pk(f) + " recebido" + (u == null ? "" : " do usuário " + pk(u)));
        return Http.Resposta.json(201, f.deepCopy());
    }
}
