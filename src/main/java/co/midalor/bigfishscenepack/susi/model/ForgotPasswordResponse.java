package co.midalor.bigfishscenepack.susi.model;

/**
 * Answer to a forgot-password request; forgotPassword holds the reason of a failure.
 */
public class ForgotPasswordResponse {
    public boolean success;
    /**
     * Its msg carries the reason when success is false.
     */
    public FieldMessage forgotPassword;
}
