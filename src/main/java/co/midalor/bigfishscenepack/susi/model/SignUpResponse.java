package co.midalor.bigfishscenepack.susi.model;

/**
 * Answer to a sign-up: success, else a message per failing field.
 */
public class SignUpResponse {
    public boolean success;
    /**
     * Each holds the message of its failing field; either may be null.
     */
    public FieldMessage email;
    public FieldMessage pass;
}
