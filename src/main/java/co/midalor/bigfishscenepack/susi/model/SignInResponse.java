package co.midalor.bigfishscenepack.susi.model;

/**
 * Answer to a sign-in: the account token on success, else a message per failing field.
 */
public class SignInResponse {
    public boolean success;
    public String usertoken;
    public String useremail;
    public String username;
    public FieldMessage email_login;
    public FieldMessage pass;

    /**
     * The field messages joined into one text, or an empty text when there are none.
     */
    public String getValidationText() {
        StringBuilder text = new StringBuilder();
        // Email message first, then password; both present gives "email message\npassword
        // message".
        for (FieldMessage field : new FieldMessage[] { email_login, pass }) {
            if (field != null && field.msg != null && !field.msg.isEmpty()) {
                // A newline goes only between messages, never in front of the first.
                text.append(text.length() > 0 ? "\n" : "").append(field.msg);
            }
        }
        return text.toString();
    }
}
