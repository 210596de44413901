package co.midalor.bigfishscenepack;

/**
 * What the sign-up scene collected, reported with its result.
 */
public class BigFishSignUpData {
    public boolean acceptedNewsletter;
    public boolean passedCoppaCheck;
    /**
     * Held as text; no parsing or range check is done here.
     */
    public String birthYear;
}
