/*
 * Singleton context with no elements. get returns null, minusKey returns this same instance, plus
 * returns the other context unchanged, and fold returns the initial value without calling the
 * operation.
 */
package app.coroutines.context;

import java.io.Serializable;

import app.functions.Operation;

import app.files.FileUtils;

public final class EmptyCoroutineContext implements CoroutineContext, Serializable {
   public static final EmptyCoroutineContext INSTANCE;

   static {
      EmptyCoroutineContext instance = new EmptyCoroutineContext();
      INSTANCE = instance;
   }

   public Object fold(Object initial, Operation operation) {
      return initial;
   }

   public Element get(Key key) {
      FileUtils.checkNotNullParameter(key, "key");
      return null;
   }

   /**
    * The hash is fixed at 0 because there is no content to hash.
    */
   public int hashCode() {
      return 0;
   }

   public CoroutineContext minusKey(Key key) {
      FileUtils.checkNotNullParameter(key, "key");
      return (CoroutineContext)this;
   }

   /**
    * Empty is the identity for plus: empty plus c yields c itself, not a copy.
    */
   public CoroutineContext plus(CoroutineContext context) {
      FileUtils.checkNotNullParameter(context, "context");
      return context;
   }

   public String toString() {
      return "EmptyCoroutineContext";
   }
}
