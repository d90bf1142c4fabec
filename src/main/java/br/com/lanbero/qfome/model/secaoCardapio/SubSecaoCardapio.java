/*
 * Holds one menu subsection, made of a numeric id and a title. It is read from JSON, written back
 * by toJSON with the same two keys, and passed as a Parcelable.
 */
package br.com.lanbero.qfome.model.secaoCardapio;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SubSecaoCardapio implements Parcelable{

    private int subsecao;
    private String titulo;

    /**
     * Both keys are required: getInt and getString throw JSONException when either is missing.
     */
    public SubSecaoCardapio(JSONObject object) throws JSONException {

        this.subsecao = object.getInt("subsecao");
        this.titulo = object.getString("titulo");
    }

    public int getSubsecao() {
        return subsecao;
    }

    public void setSubsecao(int subsecao) {
        this.subsecao = subsecao;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    /**
     * Returns null instead of a partial object when a put fails.
     */
    public JSONObject toJSON(){
        JSONObject json = new JSONObject();

        try {
            json.put("subsecao", this.getSubsecao());
            json.put("titulo", this.getTitulo());
        } catch (JSONException e) {
            e.printStackTrace();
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
        dest.writeInt(this.subsecao);
        dest.writeString(this.titulo);
    }

    protected SubSecaoCardapio(Parcel in) {
        this.subsecao = in.readInt();
        this.titulo = in.readString();
    }

    public static final Creator<SubSecaoCardapio> CREATOR = new Creator<SubSecaoCardapio>() {
        @Override
        public SubSecaoCardapio createFromParcel(Parcel source) {
            return new SubSecaoCardapio(source);
        }

        @Override
        public SubSecaoCardapio[] newArray(int size) {
            return new SubSecaoCardapio[size];
        }
    };
}
