package br.com.lanbero.qfome.exception;

/**
 * <p>
 * Classe que representa a exceção da cesta de compras.
 *
 */
public class CestaException extends RuntimeException {

    /**
     * Unchecked, so methods can throw it without declaring it.
     */
    public CestaException(String mensagem) {
        super(mensagem);
    }

}
