/*
 * Checked exception that carries only a message.
 */
package tech.ixdevel.exception;

public class BaseLemonException extends Exception{

    public BaseLemonException(String msg) {
        super(msg);
    }

}
