package app.functions;

import app.coroutines.context.Element;

/**
 * The cast step of a polymorphic context key: returns the element as the key's type, or null
 * when the element is not of it.
 */
public interface SafeCast {

   Object invoke(Element element);
}
