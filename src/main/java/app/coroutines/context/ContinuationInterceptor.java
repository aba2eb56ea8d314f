/*
 * Context element that wraps a continuation and is later asked to release a wrapped one;
 * DEFAULT_VALUE is 0.
 */
package app.coroutines.context;

public interface ContinuationInterceptor extends Element {

   int DEFAULT_VALUE = defaultValue();

   static int defaultValue() {
      return 0;
   }

   Continuation interceptContinuation(Continuation continuation);

   void releaseInterceptedContinuation(Continuation continuation);
}
