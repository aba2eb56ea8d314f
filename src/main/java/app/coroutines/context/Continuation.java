package app.coroutines.context;

/**
 * A suspended computation: the context it runs in, resumed once with its result.
 */
public interface Continuation {

   CoroutineContext getContext();

   void resumeWith(Object result);
}
