/*
 * Keyed group of elements that supports lookup, removal by key, combining with another context and
 * folding.
 */
package app.coroutines.context;

import app.functions.Operation;

public interface CoroutineContext {

   CoroutineContext minusKey(Key key);

   <E extends Element> E get(Key key);

   CoroutineContext plus(CoroutineContext context);

   <R> R fold(R initial, Operation operation);
}
