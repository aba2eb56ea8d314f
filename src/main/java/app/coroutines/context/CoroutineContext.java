package app.coroutines.context;

import app.functions.Operation;

public interface CoroutineContext {

   CoroutineContext minusKey(Key key);

   Element get(Key key);

   CoroutineContext plus(CoroutineContext context);

   Object fold(Object initial, Operation operation);
}
