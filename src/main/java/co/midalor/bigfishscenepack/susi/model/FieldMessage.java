package co.midalor.bigfishscenepack.susi.model;

/**
 * A message the accounts server gives for one field or action.
 */
public class FieldMessage {
    /**
     * Callers check for null and empty text before showing it.
     */
    public String msg;
}
