package hr.telleza.android.token.protocol;

/**
 * Constants used for protocol state keeping.
 */
public enum ProtocolStates {

    /**
     * The enum has no constants and cannot be instantiated. It only carries the step numbers 1 to
     * 4.
     */
    ;
    public final static int stepOne = 1;
    public final static int stepTwo = 2;
    public final static int stepThree = 3;
    public final static int stepFour = 4;

}
