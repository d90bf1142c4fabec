/*
 * Models a delivery address with street, number, neighbourhood, complement, reference point,
 * postal code and Cidade. It carries two separate ids: idLocal for the row in the local database,
 * and idEndereco read from the JSON "pk". Instances come from JSON, from plain values or from a
 * Parcel, and go out as ContentValues, JSON or a Parcel. The save and delete methods hand the
 * object to DataSource and choose which id to use; save writes the row id it gets back into
 * idLocal. The Parcel constructor must read fields in the same order writeToParcel writes them,
 * including the nested Cidade.
 */
package br.com.lanbero.qfome.model.endereco;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class Endereco implements Parcelable {


    /**
     * Local row id; null means not yet stored, and -1 makes both save methods skip the write.
     */
    private Integer idLocal;

    /**
     * Id taken from the JSON "pk"; getId reports null as -1.
     */
    private Integer idEndereco;

    private String apelido;

    private String rua;

    private String numero;

    private String bairro;

    private String complemento;

    private Cidade cidade;

    private String pontoReferencia = "";

    /**
     * 0 means no neighbourhood object has been chosen, and toJSON then leaves bairro_obj out.
     */
    private int bairroId = 0;

    private String cep = "";

    public Endereco() {}


    public Endereco(Integer idLocal,
                     Integer idEndereco,
                    String apelido,
                    String rua,
                    String numero,
                    String bairro,
                    String complemento,
                    Cidade cidade,
                    String cep,
                    String pontoReferencia) {
        // Runs the text-field constructor first, so the "empty" apelido rule applies here too.
        this(apelido, rua, numero, bairro, complemento, cep, pontoReferencia);
        this.idLocal = idLocal;
        this.idEndereco = idEndereco;
        this.cidade = cidade;
    }

    public Endereco(String apelido,
                    String rua,
                    String numero,
                    String bairro,
                    String complemento,
                    String cep,
                    String pontoReferencia) {
        // The literal "empty" becomes an empty string; apelido must be non-null or equals throws.
        this.apelido = apelido.equals("empty") ? "" : apelido;
        this.rua = rua;
        this.numero = numero;
        this.bairro = bairro;
        this.complemento = complemento;
        this.pontoReferencia = pontoReferencia;
        this.cep = cep;
    }


    /**
     * All keys except ponto_referencia and cep are required and throw JSONException when absent;
     * idLocal and bairroId stay at null and 0.
     */
    public Endereco(JSONObject json,  Cidade cidade) throws JSONException {
        this.idEndereco = json.getInt("pk");
        this.apelido = json.getString("referencia");
        this.rua = json.getString("endereco");
        this.numero = json.getString("numero");
        this.bairro = json.getString("bairro");
        this.complemento = json.getString("complemento");
        this.pontoReferencia = json.optString("ponto_referencia", "");
        this.cep = json.optString("cep", "");
        this.cidade = cidade;
    }

    public Integer getIdLocal() {
        return idLocal;
    }

    public void setIdLocal(Integer idLocal) {
        this.idLocal = idLocal;
    }

    public Integer getId() {
        // Callers get -1 instead of null, so this never returns null.
        return this.idEndereco == null ? -1 : this.idEndereco;
    }

    public void setId(Integer idEndereco) {
        this.idEndereco = idEndereco;
    }

    public String getApelido() {
        return apelido;
    }

    public void setApelido(String apelido) {
        this.apelido = apelido;
    }

    public String getRua() {
        return rua;
    }

    public void setRua(String rua) {
        this.rua = rua;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getBairro() {
        return bairro;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public String getComplemento() {
        return complemento;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public Cidade getCidade() {
        return this.cidade;
    }

    public void setCidade(Cidade cidade) {
        this.cidade = cidade;
    }

    public String getEnderecoFirst() {
        return this.getRua()+", "+this.getNumero();
    }

    public String getEnderecoLast() {
        // Needs a non-null cidade.
        return this.getBairro()+" - "+this.getCidade().getCidadeUF();
    }

    public String getRuaNumeroBairro() {
        return this.getRua() + ", "+ this.getNumero() + " - " + this.getBairro();
    }

    public int getBairroId() {
        return bairroId;
    }

    public void setBairroId(int bairroId) {
        this.bairroId = bairroId;
    }

    /**
     * Builds "rua, numero - bairro - cidade/UF". Only when the complement has non-blank text does
     * it add a line break, "Obs: " and the complement, so a complement of "  " adds nothing. Both
     * cidade and complemento must be non-null.
     */
    public String getEnderecoCompleto() {
        StringBuilder sb = new StringBuilder();
        sb.append(getRua());
        sb.append(", ");
        sb.append(getNumero());
        sb.append(" - ");
        sb.append(getBairro());
        sb.append(" - ");
        sb.append(getCidade().getCidadeUF());

        if (!getComplemento().trim().isEmpty()) {
            sb.append(Constants.LINE_SEPARATOR);
            sb.append("Obs: ");
            sb.append(getComplemento());
        }

        return sb.toString();
    }

    /**
     * Copies the neighbourhood's pk and name together so the id and the text match, then persists
     * at once through save.
     */
    public void adicionaBairroObj(Bairro bairro, Context context) {
        this.bairroId = bairro.getPk();
        this.bairro = bairro.getNome();
        this.save(context);
    }

    /**
     * Clears the text fields and both ids so the object reads as unsaved; cidade and bairroId keep
     * their values.
     */
    public void reset() {
        this.setApelido("");
        this.setRua("");
        this.setBairro("");
        this.setNumero("");
        this.setComplemento("");
        this.setIdLocal(null);
        this.setId(null);
        this.setPontoReferencia("");
        this.setCep("");
    }

    // Salva Endereço
    public void save(Context context) {
        // A null idLocal means a new row and any value other than -1 an existing one; -1 skips the
        // write.
        if (getIdLocal() == null || getIdLocal() != -1) {
            long newId = DataSource.getInstance(context).saveEndereco(this);
            // Only a missing or non-positive idLocal is replaced. For example, idLocal 0 with a
            // returned row id of 7 becomes 7, while idLocal 5 stays 5.
            if (getIdLocal() == null || getIdLocal() <= 0) {
                setIdLocal((int) newId);
            }
        }
    }

    /**
     * When idEndereco is set, the row is deleted by that id. Otherwise getId gives -1 and the row
     * is deleted by idLocal, unless idLocal is null or -1.
     */
    public void delete(Context context) {
        if (getId() != null && getId() != -1) {
            DataSource.getInstance(context).deleteEndereco(getId());
        } else if (getIdLocal() != null && getIdLocal() != -1) {
            DataSource.getInstance(context).deleteEnderecoLocal(getIdLocal());
        }
    }

    /**
     * Uses the same -1 skip as save(Context), but the returned id always replaces idLocal,
     * whatever it held.
     */
    public void save(DataSource dataSource) {
        if (getIdLocal() == null || getIdLocal() != -1) {
            long newId = dataSource.saveEnderecoEstabelecimento(this);
            setIdLocal((int) newId);
        }
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        // _id is put only when idLocal is set; id_endereco holds -1 when idEndereco is null.
        if (getIdLocal() != null) values.put("_id", getIdLocal());
        values.put("id_endereco", getId());
        values.put("referencia", getApelido());
        values.put("endereco", getRua());
        values.put("numero", getNumero());
        values.put("bairro", getBairro());
        values.put("bairro_obj", getBairroId());
        values.put("complemento", getComplemento());
        // cidade must be non-null here.
        values.put("cidade", getCidade().getId());
        values.put("cep", getCep());
        values.put("ponto_referencia", getPontoReferencia());

        return values;
    }


    public JSONObject toJSON() {
        JSONObject o = new JSONObject();

        try {
            // Checks the field rather than getId, so an unset id is left out instead of being sent
            // as -1.
            if (idEndereco != null) {
                o.put("id_endereco", getId());
            }
            o.put("referencia", getApelido());
            o.put("endereco", getRua());
            o.put("numero", getNumero());
            o.put("bairro", getBairro());
            o.put("complemento", getComplemento());
            o.put("cidade", getCidade().getId());
            o.put("ponto_referencia", getPontoReferencia());
            o.put("cep", getCep());

            // bairro_obj is sent only for a chosen neighbourhood, i.e. an id above 0.
            if (bairroId > 0) {
                o.put("bairro_obj", bairroId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return o;
    }

    public String getPontoReferencia() {
        return pontoReferencia;
    }

    public void setPontoReferencia(String pontoReferencia) {
        this.pontoReferencia = pontoReferencia;
    }

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    /**
     * Mirrors writeToParcel field by field; a 0 byte before each id stands for null and is
     * followed by no int.
     */
    protected Endereco(Parcel in) {
        if (in.readByte() == 0) {
            idLocal = null;
        } else {
            idLocal = in.readInt();
        }
        if (in.readByte() == 0) {
            idEndereco = null;
        } else {
            idEndereco = in.readInt();
        }
        apelido = in.readString();
        rua = in.readString();
        numero = in.readString();
        bairro = in.readString();
        complemento = in.readString();
        // Cidade's class loader is passed so the nested Parcelable can be rebuilt.
        cidade = in.readParcelable(Cidade.class.getClassLoader());
        pontoReferencia = in.readString();
        cep = in.readString();
        bairroId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (idLocal == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(idLocal);
        }
        if (idEndereco == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(idEndereco);
        }
        dest.writeString(apelido);
        dest.writeString(rua);
        dest.writeString(numero);
        dest.writeString(bairro);
        dest.writeString(complemento);
        dest.writeParcelable(cidade, flags);
        dest.writeString(pontoReferencia);
        dest.writeString(cep);
        dest.writeInt(bairroId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Endereco> CREATOR = new Creator<Endereco>() {
        @Override
        public Endereco createFromParcel(Parcel in) {
            return new Endereco(in);
        }

        @Override
        public Endereco[] newArray(int size) {
            return new Endereco[size];
        }
    };
}
