/*
 * Declares the listener that receives a connect plugin's fetched contacts, or its error.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveException;

import java.util.List;

/**
 * The current user's contacts.
 */
public interface RaveContactsManager {

    interface RaveContactsListener {
        /**
         * A plugin without external contacts passes null contacts and an exception.
         */
        void onComplete(List<RaveContact> contacts, RaveException exception);
    }
}
