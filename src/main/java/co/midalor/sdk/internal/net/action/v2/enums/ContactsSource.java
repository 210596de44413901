package co.midalor.sdk.internal.net.action.v2.enums;

/**
 * Where uploaded contacts come from.
 */
public enum ContactsSource {
    /**
     * The lower-cased constant name is the wire value, so renaming a constant changes what the
     * server receives.
     */
    GPLUS,
    FACEBOOK,
    PHONEBOOK
}
