package co.midalor.sdk.core;

/**
 * A friend or contact found through a connect plugin.
 */
public interface RaveContact {
}
