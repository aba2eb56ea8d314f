package app.functions;

/**
 * A function of one argument (the transform of CollectionsKt.joinTo).
 */
public interface UnaryFunction {

   Object invoke(Object value);
}
