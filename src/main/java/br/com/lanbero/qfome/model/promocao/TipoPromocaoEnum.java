/*
 * Maps the integer codes 1 and 2 to SEMANAL and DIA_ESPECIFICO. getTipo returns null for any other
 * code, and Promocao then stores that null as its type.
 */
package br.com.lanbero.qfome.model.promocao;

public enum TipoPromocaoEnum {
    SEMANAL(1),
    DIA_ESPECIFICO(2);

    private int id;

    private TipoPromocaoEnum(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public static TipoPromocaoEnum getTipo(int id) {
        for (TipoPromocaoEnum tpe : TipoPromocaoEnum.values()) {
            if (tpe.getId() == id) {
                return tpe;
            }
        }
        return null;
    }
}
