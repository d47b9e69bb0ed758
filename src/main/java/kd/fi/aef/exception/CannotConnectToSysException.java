package kd.fi.aef.exception;

/**
 * The image system gave no answer.
 */
public class CannotConnectToSysException extends Exception {
    /**
     * It carries no message and no cause; only its type signals the failure.
     */
    private static final long serialVersionUID = 1L;
}
