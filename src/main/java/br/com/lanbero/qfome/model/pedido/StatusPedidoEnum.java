/*
 * Lists the order lifecycle states, each with a display title, a detail text and the integer code
 * used in storage, JSON and Parcels. Codes 0 to 3 run from awaiting confirmation to delivered.
 * Negative codes are cancellations, which cancelado relies on.
 */
package br.com.lanbero.qfome.model.pedido;

public enum StatusPedidoEnum {

    AGUARDANDO_CONFIRMACAO("Aguardando confirmação", "", 0),
    NA_COZINHA("Na cozinha", "", 1),
    PRONTO_PARA_ENTREGA("Pronto para entrega", "", 2),
    ENTREGUE("Entregue", "", 3),
    CANCELADO_FALTA_ESTOQUE("Cancelado", "Falta de estoque do produto", -1),
    CANCELADO_FECHADO("Cancelado", "Estabelecimento fechou", -2),
    CANCELADO_SEM_INTERNET("Cancelado", "Estabelecimento sem internet", -3);

    private String tituloStatus;
    private String detalheStatus;
    /**
     * Distinct for each constant; getStatus(int) resolves by this value.
     */
    private int status;

    StatusPedidoEnum(String tituloStatus, String detalheStatus, int status) {
        this.tituloStatus = tituloStatus;
        this.detalheStatus = detalheStatus;
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public String getTitulo() {
        return tituloStatus;
    }

    public String getDescricao() {
        return detalheStatus;
    }

    /**
     * Returns the user-facing explanation. Only a ready pickup order and the three cancellations
     * have text; every other case yields an empty string.
     */
    public String getDescricaoStatus(TipoEntregaEnum tee) {
        switch (this) {
            case PRONTO_PARA_ENTREGA:
                switch (tee) {
                    case BUSCAR_ESTABELECIMENTO:
                        return "Seu pedido está pronto, pode vim buscar!";
                    default:
                        return "";
                }
            case CANCELADO_FECHADO:
                return "O estabelecimento fechou!";
            case CANCELADO_SEM_INTERNET:
                return "O estabelecimento está sem internet no momento.";
            case CANCELADO_FALTA_ESTOQUE:
                return "Acabou o estoque de algum dos itens que você pediu";
            default:
                return "";
        }
    }

    /**
     * Searches the constants linearly and returns null when no code matches, for example 4 or -4.
     */
    public static StatusPedidoEnum getStatus(int status) {
        for (StatusPedidoEnum spe : StatusPedidoEnum.values()) {
            if (spe.getStatus() == status) {
                return spe;
            }
        }
        return null;
    }

    /**
     * True for the three cancellation codes -1, -2 and -3.
     */
    public boolean cancelado() {
        return status < 0;
    }

    public boolean entregue() {
        return status == ENTREGUE.getStatus();
    }

}
