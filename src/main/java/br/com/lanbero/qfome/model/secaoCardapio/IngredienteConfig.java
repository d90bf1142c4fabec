/*
 * Holds the ingredient-selection rules of a menu section: a type code, overall minimum and maximum
 * counts, an optional list of subsection ids reserved for ingredients, and per-subsection limits
 * kept as SubSecaoIngrediente objects. It is built from a JSON object, written back to JSON by
 * toJSON, and passed between Android components as a Parcelable. A missing or key-less JSON object
 * produces an instance whose type is null. isEmpty reports that state, and toJSON turns it into an
 * empty object, so the empty state survives a JSON round trip. The per-subsection lookups scan the
 * list for the first entry with a matching id.
 */
package br.com.lanbero.qfome.model.secaoCardapio;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IngredienteConfig implements Parcelable{

    /**
     * Null only when the config comes from the no-arg constructor or from a missing or key-less
     * object; isEmpty relies on this.
     */
    private Integer tipoIngrediente;
    private Integer minIngredientes;
    private Integer maxIngredientes;
    private String[] subsecoes;
    private List<SubSecaoIngrediente> subSecoesIngredientes;

    public IngredienteConfig(){}

    public IngredienteConfig(JSONObject object) throws JSONException {

        // A missing or key-less object leaves every field null, which marks the config as empty.
        if (object == null || !object.keys().hasNext()) {
            return;
        }

        // Once any key exists, "tipo" is required: getInt throws JSONException when it is absent
        // or not numeric.
        this.tipoIngrediente = object.getInt("tipo");
        // optInt returns 0 for an absent key, so after this constructor the minimum and maximum
        // are never null, and toJSON writes them out as 0.
        this.minIngredientes = object.optInt("minimo");
        this.maxIngredientes = object.optInt("maximo");
        // optString gives "" for an absent key, and "".split(",") yields [""], which pegaSubsecoes
        // turns into null; "3,5" becomes {"3","5"}.
        this.subsecoes = pegaSubsecoes(object.optString("subsecoes").split(","));
        this.subSecoesIngredientes = pegaSubSecoesIngredientes(object.optJSONArray("subsecoes_ingredientes"));
    }




    /**
     * Returns null both for a missing array and for an empty one, so callers see a single "no
     * limits" value. Each element must be an object that SubSecaoIngrediente can parse, or the
     * JSONException propagates.
     */
    private List<SubSecaoIngrediente> pegaSubSecoesIngredientes(JSONArray array) throws JSONException {
        if(array == null) return null;

        List<SubSecaoIngrediente> subSecoes = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = array.getJSONObject(i);

            SubSecaoIngrediente subSecao = new SubSecaoIngrediente(jsonObject);
            subSecoes.add(subSecao);
        }

        if(subSecoes.isEmpty()) subSecoes = null;

        return subSecoes;
    }

    /**
     * Returns the split array unchanged, with entries untrimmed and blanks kept, when at least one
     * entry has non-blank text. For example ",4" stays {"","4"}, while "" or " , " gives null.
     */
    private String[] pegaSubsecoes(String[] sub) {
        boolean vazio = true;

        for (String s : sub) {
            if (!s.trim().isEmpty()) {
                vazio = false;
            }
        }

        return vazio ? null : sub;
    }

    public boolean isEmpty() {
        return tipoIngrediente == null;
    }

    /**
     * True when a subsection list was configured, that is, when pegaSubsecoes found at least one
     * non-blank id.
     */
    public boolean ingredienteSubsecaoExclusiva(){
        return getSubsecoes() != null;
    }

    public Integer getTipoIngrediente() {
        // Maps an unset type to 0 instead of null so callers can unbox it; isEmpty still sees the
        // null field.
        return this.tipoIngrediente == null ? 0 : this.tipoIngrediente;
    }

    public void setTipoIngrediente(Integer tipoIngrediente) {
        this.tipoIngrediente = tipoIngrediente;
    }

    public Integer getMinIngredientes() {
        return minIngredientes;
    }

    public void setMinIngredientes(Integer minIngredientes) {
        this.minIngredientes = minIngredientes;
    }

    public Integer getMaxIngredientes() {
        return maxIngredientes;
    }

    public void setMaxIngredientes(Integer maxIngredientes){
        this.maxIngredientes = maxIngredientes;
    }

    public String[] getSubsecoes() {
        return subsecoes;
    }

    public void setSubsecoes(String[] subsecoes) {
        this.subsecoes = subsecoes;
    }

    public List<SubSecaoIngrediente> getSubSecoesIngredientes() {
        return subSecoesIngredientes;
    }

    public void setSubSecoesIngredientes(List<SubSecaoIngrediente> subSecoesIngredientes) {
        this.subSecoesIngredientes = subSecoesIngredientes;
    }

    /**
     * Uses the same keys the JSON constructor reads. An empty config becomes {}, which the
     * constructor reads back as empty again.
     */
    public JSONObject toJSON(){
        JSONObject json = new JSONObject();

        if(this.isEmpty()){
            return json;
        }

        // Rejoins the ids with commas, so {"3","5"} becomes "3,5", the same form the constructor
        // splits.
        StringBuilder subsecoes = new StringBuilder();

        if (this.getSubsecoes() != null) {
            for(String sub : this.getSubsecoes()){
                if(subsecoes.length() != 0) {
                    subsecoes.append(",");
                }
                subsecoes.append(sub);
            }
        }

        JSONArray subSecoesIngredientes = new JSONArray();

        if(this.subSecoesIngredientes != null) {
            for (SubSecaoIngrediente subSecaoIngrediente : this.subSecoesIngredientes) {
                subSecoesIngredientes.put(subSecaoIngrediente.toJSON());
            }
        }

        try {
            json.put("tipo", this.getTipoIngrediente());

            // Optional keys are written only when set, so null fields stay absent from the output.
            if(this.getMinIngredientes() != null){
                json.put("minimo", this.getMinIngredientes());
            }

            if(this.getMaxIngredientes() != null){
                json.put("maximo", this.getMaxIngredientes());
            }

            if(this.getSubsecoes() != null){
                json.put("subsecoes", subsecoes.toString());
            }

            if(this.getSubSecoesIngredientes() != null){
                json.put("subsecoes_ingredientes", subSecoesIngredientes);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Returns null instead of a partial object when a put fails.
            return null;
        }

        return json;
    }

    /**
     * Compares each stored id as an exact string against the decimal form of subsecao, so with
     * {"3","5"} an argument of 5 gives true.
     */
    public boolean containsSubsecaoExclusiva(int subsecao) {
        String[] subsecoesList = this.getSubsecoes();
        for (String s : subsecoesList) {
            if (s.equals(String.valueOf(subsecao))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the maximum of the first entry whose subsecao equals the argument, or 0 when no
     * entry matches.
     */
    public int getMaxIngredientesSubsecao(int subsecao){
        for (SubSecaoIngrediente secaoIngrediente : subSecoesIngredientes) {
            if(secaoIngrediente.getSubsecao() == subsecao){
                return secaoIngrediente.getMaximo();
            }
        }

        return 0;
    }

    /**
     * Same scan as getMaxIngredientesSubsecao, returning the matching entry's minimum or 0.
     */
    public int getMinIngredientesSubsecao(int subsecao){
        for (SubSecaoIngrediente secaoIngrediente : subSecoesIngredientes) {
            if(secaoIngrediente.getSubsecao() == subsecao){
                return secaoIngrediente.getMinimo();
            }
        }

        return 0;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (tipoIngrediente == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(tipoIngrediente);
        }
        if (minIngredientes == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(minIngredientes);
        }
        if (maxIngredientes == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(maxIngredientes);
        }
        dest.writeStringArray(subsecoes);
        dest.writeList(subSecoesIngredientes);
    }

    /**
     * Reads back the layout of writeToParcel: a 0 byte restores null, otherwise the next int is
     * the value.
     */
    protected IngredienteConfig(Parcel in) {
        if (in.readByte() == 0x00) {
            tipoIngrediente = null;
        } else {
            tipoIngrediente = in.readInt();
        }
        if (in.readByte() == 0x00) {
            minIngredientes = null;
        } else {
            minIngredientes = in.readInt();
        }
        if (in.readByte() == 0x00) {
            maxIngredientes = null;
        } else {
            maxIngredientes = in.readInt();
        }
        subsecoes = in.createStringArray();
        subSecoesIngredientes = new ArrayList<>();
        in.readList(subSecoesIngredientes, SubSecaoIngrediente.class.getClassLoader());
    }

    public static final Creator<IngredienteConfig> CREATOR = new Creator<IngredienteConfig>() {
        @Override
        public IngredienteConfig createFromParcel(Parcel in) {
            return new IngredienteConfig(in);
        }

        @Override
        public IngredienteConfig[] newArray(int size) {
            return new IngredienteConfig[size];
        }
    };
}
