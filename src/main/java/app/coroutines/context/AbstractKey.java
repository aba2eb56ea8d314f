/*
 * Key that may be derived from a base key. It holds a SafeCast for elements and resolves the base
 * to its topmost key, so chains of derived keys all point at one root.
 */
package app.coroutines.context;

import app.functions.SafeCast;

import app.files.FileUtils;

public abstract class AbstractKey implements Key {
   public final SafeCast element;
   public final Key topmostKey;

   public AbstractKey(Key baseKey, SafeCast element) {

      FileUtils.checkNotNullParameter(baseKey, "baseKey");
      this.element = element;
      Key key;
      // If the base is itself derived, its stored root is taken instead of the base. So for keys
      // A, B derived from A, and C derived from B, C records A.
      if (baseKey instanceof AbstractKey) {
         key = ((AbstractKey)baseKey).topmostKey;
      } else {
         key = baseKey;
      }

      this.topmostKey = key;
   }
}
