/*
 * Lists the delivery modes (delivery, pickup, or already at the establishment) with the int codes
 * used in storage and JSON.
 */
package br.com.lanbero.qfome.model.pedido;

public enum TipoEntregaEnum {

    ENTREGA_NORMAL(1), BUSCAR_ESTABELECIMENTO(2), ESTA_NO_ESTABELECIMENTO(3);

    private int tipo;

    TipoEntregaEnum(int tipo) {
        this.tipo = tipo;
    }

    public int getTipo() {
        return tipo;
    }

    /**
     * Returns null for an unknown code.
     */
    public static TipoEntregaEnum getTipoEntrega(int tipo) {
        for (TipoEntregaEnum tee : TipoEntregaEnum.values()) {
            if (tee.getTipo() == tipo) {
                return tee;
            }
        }
        return null;
    }

}
