/*
 * Base for a context element that also acts as a one-entry context. It stores its key and hands
 * lookup, key removal and combining to FileUtils helpers. fold calls the operation once, with the
 * initial value and this element.
 */
package app.coroutines.context;

import app.functions.Operation;
import app.files.FileUtils;

public abstract class AbstractElement implements Element {
   private final Key key;

   public AbstractElement(Key key) {

      this.key = key;
   }

   public <R> R fold(R initial, Operation operation) {
      FileUtils.checkNotNullParameter(operation, "operation");
      return (R) operation.invoke(initial, (Element)this);
   }

   public CoroutineContext plus(CoroutineContext context) {
      FileUtils.checkNotNullParameter(context, "context");
      return FileUtils.plusContext((Element)this, context);
   }

   public <E extends Element> E get(Key key) {
      return (E)FileUtils.getElement((Element)this, key);
   }

   public Key getKey() {
      return this.key;
   }

   public CoroutineContext minusKey(Key key) {
      return FileUtils.minusElementKey((Element)this, key);
   }
}
