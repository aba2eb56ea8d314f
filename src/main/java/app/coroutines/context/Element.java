package app.coroutines.context;

/**
 * A context holding one element: itself, found under its key.
 */
public interface Element extends CoroutineContext {

   Key getKey();
}
