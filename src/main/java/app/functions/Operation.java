package app.functions;

import app.coroutines.context.Element;

/**
 * The step of CoroutineContext.fold: combines the value so far with the next element.
 */
public interface Operation {

   Object invoke(Object acc, Element element);
}
