package hr.telleza.android.token.protocol;

/**
 * Operations that are performed from client. It specifies which client should
 * be used to perform some operation.
 */
public enum ClientOperation {
    /**
     * The constant name is passed to getClient to choose which client performs the operation.
     */
    setup,

    getChallenge;

}
