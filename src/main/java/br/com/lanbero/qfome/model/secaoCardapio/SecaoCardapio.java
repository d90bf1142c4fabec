/*
 * Represents one section of a menu: its numeric id, a title, a list of SubSecaoCardapio, an
 * IngredienteConfig and an optional list of size descriptions for which the section cannot be
 * divided. Instances are read from a JSON object, turned back into JSON by toJSON, or passed as a
 * Parcelable. Several methods forward directly to the IngredienteConfig, which the JSON
 * constructor always creates, even when the "ingredientes" key is missing.
 */
package br.com.lanbero.qfome.model.secaoCardapio;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecaoCardapio implements Parcelable{

    private int secao;
    private String titulo;
    private List<SubSecaoCardapio> subsecoes;
    private IngredienteConfig ingredienteConfig;
    /**
     * Null means no size restriction; see habilitadoParaDivisao.
     */
    private List<String> tamanhosRestricaoDivisao;


    /**
     * "secao" and "subsecoes" are required: getInt and getJSONArray throw JSONException when
     * either is missing. Any subsection object that lacks its keys also throws.
     */
    public SecaoCardapio(JSONObject object) throws JSONException {

        this.secao = object.getInt("secao");

        List<SubSecaoCardapio> subsecoes = new ArrayList<>();

        JSONArray subsecoesJSON = object.getJSONArray("subsecoes");
        for (int i = 0; i < subsecoesJSON.length(); i++) {
           subsecoes.add(new SubSecaoCardapio(subsecoesJSON.getJSONObject(i)));
        }

        this.subsecoes = subsecoes;

        // optString gives "" when "titulo" is absent; toJSON then leaves that key out.
        this.titulo = object.optString("titulo");
        // A null or empty "ingredientes" object still yields a non-null, empty IngredienteConfig,
        // so the forwarding methods below can call it.
        this.ingredienteConfig = new IngredienteConfig(object.optJSONObject("ingredientes"));

        this.tamanhosRestricaoDivisao = montaTamanhosDivisao(object.optJSONArray("tamanhosRestricaoDivisao"));
    }

    /**
     * Returns null only for a missing array. Each entry is read with optString, so a numeric entry
     * such as 8 is stored as "8".
     */
    private List<String> montaTamanhosDivisao(JSONArray array){
        if(array == null) return null;

        List<String> tamanhos = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            String tamanho = array.optString(i);
            if(tamanho != null) {
                tamanhos.add(tamanho);
            }
        }

        return tamanhos;
    }

    public int getSecao() {
        return secao;
    }

    public void setSecao(int secao) {
        this.secao = secao;
    }

    public boolean ingredienteSubsecaoExclusiva(){
        return this.getIngredienteConfig().ingredienteSubsecaoExclusiva();
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public List<SubSecaoCardapio> getSubsecoes() {
        return subsecoes;
    }

    public void setSubsecoes(List<SubSecaoCardapio> subsecoes) {
        this.subsecoes = subsecoes;
    }

    public IngredienteConfig getIngredienteConfig() {
        return ingredienteConfig;
    }

    public void setIngredienteConfig(IngredienteConfig ingredienteConfig) {
        this.ingredienteConfig = ingredienteConfig;
    }

    public boolean ingredientesIsEmpty(){
        return this.getIngredienteConfig().isEmpty();
    }

    public Integer getTipoIngrediente() {
        return this.getIngredienteConfig().getTipoIngrediente();
    }

    public List<String> getTamanhosRestricaoDivisao() {
        return tamanhosRestricaoDivisao;
    }

    public JSONArray getTamanhosRestricaoDivisaoJSON(){
        JSONArray jsonArray = new JSONArray();

        if (this.getTamanhosRestricaoDivisao() != null) {
            for (String tamanho : this.getTamanhosRestricaoDivisao()) {
                jsonArray.put(tamanho);
            }
        }

        return jsonArray;
    }

    public void setTamanhosRestricaoDivisao(List<String> tamanhosRestricaoDivisao) {
        this.tamanhosRestricaoDivisao = tamanhosRestricaoDivisao;
    }

    /**
     * With no restriction list every size is allowed. Otherwise a size is allowed only if it is
     * not listed: with {"G"}, the argument "G" gives false and "P" gives true.
     */
    public boolean habilitadoParaDivisao(String descTamanho) {
        if (this.getTamanhosRestricaoDivisao() == null) {
            return true;
        } else {
            return !this.getTamanhosRestricaoDivisao().contains(descTamanho);
        }
    }

    public boolean containsSubsecaoExclusiva(int subsecao){
        return this.getIngredienteConfig().containsSubsecaoExclusiva(subsecao);
    }

    /**
     * "ingredientes" is always written, as {} when the config is empty. "titulo" and
     * "tamanhosRestricaoDivisao" are written only when set, so a missing restriction list is still
     * null after a round trip through the constructor.
     */
    public JSONObject toJSON() {

        JSONObject json = new JSONObject();

        JSONArray subsecoesJSon = new JSONArray();
        for (SubSecaoCardapio subSecaoCardapio : this.getSubsecoes()) {
            subsecoesJSon.put(subSecaoCardapio.toJSON());
        }

        try {
            json.put("secao", this.getSecao());

            if(this.getTitulo() != null && !this.getTitulo().trim().isEmpty()) {
                json.put("titulo", this.getTitulo());
            }

            json.put("subsecoes", subsecoesJSon);
            json.put("ingredientes", this.getIngredienteConfig().toJSON());

            if (this.getTamanhosRestricaoDivisao() != null) {
                json.put("tamanhosRestricaoDivisao", this.getTamanhosRestricaoDivisaoJSON());
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Returns null instead of a partial object when a put fails.
            return null;
        }

        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.secao);
        dest.writeString(this.titulo);
        dest.writeList(this.subsecoes);
        dest.writeParcelable(this.ingredienteConfig, flags);
        dest.writeStringList(this.tamanhosRestricaoDivisao);
    }

    /**
     * Reads the fields in the order writeToParcel wrote them; the subsection list is filled into a
     * new list using the SubSecaoCardapio class loader.
     */
    protected SecaoCardapio(Parcel in) {
        this.secao = in.readInt();
        this.titulo = in.readString();
        this.subsecoes = new ArrayList<SubSecaoCardapio>();
        in.readList(this.subsecoes, SubSecaoCardapio.class.getClassLoader());
        this.ingredienteConfig = in.readParcelable(IngredienteConfig.class.getClassLoader());
        this.tamanhosRestricaoDivisao = in.createStringArrayList();
    }

    public static final Creator<SecaoCardapio> CREATOR = new Creator<SecaoCardapio>() {
        @Override
        public SecaoCardapio createFromParcel(Parcel source) {
            return new SecaoCardapio(source);
        }

        @Override
        public SecaoCardapio[] newArray(int size) {
            return new SecaoCardapio[size];
        }
    };


}
