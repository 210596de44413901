package co.midalor.bigfishscenepack.susi.model;

/**
 * Answer to a username change; username holds the reason of a failure.
 */
public class UsernameResponse {
    public boolean success;
    /**
     * Its msg says why the new name was refused.
     */
    public FieldMessage username;
}
