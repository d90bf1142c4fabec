/*
 * Wraps an Ingrediente with a chosen quantity, a local database id and an optional server id, for
 * an ingredient picked as an item extra. The ingredient can come from an Ingrediente object or be
 * rebuilt from a stored JSON snapshot through ingredienteFromLocal, and setIngredienteLocal with a
 * section first adds the "subsecao" key that method reads. save stores the item through DataSource
 * and keeps the returned row id as the local id. The item is written out as ContentValues for that
 * row, as a nested JSONObject, or as a Parcel whose read and write order must match.
 */
package br.com.lanbero.qfome.model;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import br.com.lanbero.qfome.database.DataSource;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemIngrediente implements Parcelable {

    public static final Creator<ItemIngrediente> CREATOR = new Creator<ItemIngrediente>() {
        @Override
        public ItemIngrediente createFromParcel(Parcel in) {
            return new ItemIngrediente(in);
        }

        @Override
        public ItemIngrediente[] newArray(int size) {
            return new ItemIngrediente[size];
        }
    };
    /**
     * Null until the item has been saved locally or given an id through a constructor or setter.
     */
    private Integer idLocal;
    private Integer idServer;
    private Ingrediente ingrediente;
    private int quantidade;
    /**
     * Starts as an empty object, so getContentValues and writeToParcel always have a JSON string
     * to write.
     */
    private JSONObject ingredienteLocal = new JSONObject();

    protected ItemIngrediente(Parcel in) {
        // Each nullable Integer is preceded by a presence byte: 0 means null, 1 means an int
        // follows.
        if (in.readByte() == 0) {
            idLocal = null;
        } else {
            idLocal = in.readInt();
        }
        if (in.readByte() == 0) {
            idServer = null;
        } else {
            idServer = in.readInt();
        }
        // The nested ingredient is read with Ingrediente's class loader so its CREATOR can be
        // found.
        ingrediente = in.readParcelable(Ingrediente.class.getClassLoader());
        quantidade = in.readInt();
        try {
            // If the stored string does not parse, the snapshot falls back to an empty object
            // instead of failing the whole unparcel.
            ingredienteLocal = new JSONObject(in.readString());
        } catch (JSONException e) {
            ingredienteLocal = new JSONObject();
        }
    }

    /**
     * Starts at quantity 0 with no ids; the caller raises the quantity with incrementaQuantidade.
     */
    public ItemIngrediente(Ingrediente ingrediente){
        this.ingrediente = ingrediente;
        quantidade = 0;
    }

    public ItemIngrediente(Integer idLocal, Integer idServer, Ingrediente ingrediente, int quantidade) {
        this.idLocal = idLocal;
        this.idServer = idServer;
        this.ingrediente = ingrediente;
        this.quantidade = quantidade;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (idLocal == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(idLocal);
        }
        if (idServer == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(idServer);
        }
        dest.writeParcelable(ingrediente, flags);
        dest.writeInt(quantidade);
        dest.writeString(ingredienteLocal.toString());
    }

    /**
     * Keeps the JSON as the snapshot and builds the ingredient from it with section 0 and
     * establishment 0; the subsection comes from "subsecao", or 0 if absent.
     */
    public void ingredienteFromLocal(JSONObject ingredienteLocal) throws JSONException {
        this.ingredienteLocal = ingredienteLocal;
        int subsecao = ingredienteLocal.optInt("subsecao", 0);
        this.ingrediente = new Ingrediente(ingredienteLocal, 0, subsecao, 0);
    }

    public Integer getIdLocal() {
        return idLocal;
    }

    public void setIdLocal(Integer idLocal) {
        this.idLocal = idLocal;
    }

    public Integer getIdServer() {
        // Returns -1 rather than null when no server id is set, so getContentValues stores -1 for
        // an unsynced item.
        return (idServer == null) ? -1 : idServer;
    }

    public void setIdServer(Integer idServer) {
        this.idServer = idServer;
    }

    public JSONObject getIngredienteLocal() {
        return ingredienteLocal;
    }

    public void setIngredienteLocal(JSONObject ingredienteLocal) {
        this.ingredienteLocal = ingredienteLocal;
    }

    /**
     * Changes the caller's JSON object in place by adding "subsecao", which ingredienteFromLocal
     * later reads back.
     */
    public void setIngredienteLocal(JSONObject ingredienteLocal, int secao) {
        this.ingredienteLocal = ingredienteLocal;
        try {
            ingredienteLocal.put("subsecao", secao);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Ingrediente getIngrediente() {
        return ingrediente;
    }

    public void setIngrediente(Ingrediente ingrediente) {
        this.ingrediente = ingrediente;
    }

    public void incrementaQuantidade(){
        quantidade++;
    }

    public void setQuantidade(int quantidade) {
        this.quantidade = quantidade;
    }

    public void decrementaQuantidade(){
        // Never goes below 0: decrementing from 0 leaves 0, from 3 gives 2.
        quantidade = (quantidade == 0) ? 0 : quantidade-1;
    }

    public int getQuantidade() {
        return quantidade;
    }

    /**
     * Needs a non-null ingredient; it only forwards that ingredient's subsection.
     */
    public int getSubsecao() {
        return ingrediente.getSubsecao();
    }

    public void save(Context context){
        DataSource dataSource = DataSource.getInstance(context);
        // The value returned by DataSource is cast to int and becomes this item's local id.
        setIdLocal((int) dataSource.saveItemIngrediente(this));
    }

    public ContentValues getContentValues(){
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", getIdLocal());
        contentValues.put("id_item_ingrediente", getIdServer());
        contentValues.put("quantidade_ingrediente", getQuantidade());
        contentValues.put("id_ingrediente", getIngrediente().getId());
        // The JSON snapshot is stored as text so the ingredient can later be rebuilt with
        // ingredienteFromLocal.
        contentValues.put("ingrediente_local", ingredienteLocal.toString());
        return contentValues;
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Nests the ingredient's own JSON under "ingrediente_adicional" next to the quantity.
            jsonObject.put("ingrediente_adicional", getIngrediente().toJSON());
            jsonObject.put("quantidade", getQuantidade());
            return jsonObject;
        } catch (JSONException e){
            e.printStackTrace();
            return null;
        }

    }
}
