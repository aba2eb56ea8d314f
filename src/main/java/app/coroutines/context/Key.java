package app.coroutines.context;

/**
 * The key an element of a coroutine context is found under; keys are compared by identity.
 */
public interface Key {
}
