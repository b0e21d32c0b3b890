package hr.telleza.android.token.protocol;

/**
 * Request parameters used for identifying values in request.
 */
public enum RequestParam {

    /**
     * Constant names are used verbatim as request keys, so renaming one changes the wire format.
     */
    downloadID,

    sessionID,

    challenge,

    response,

    mac,

    maclen,

    macts,

    otp,

    hmac,

    shmac;

}
