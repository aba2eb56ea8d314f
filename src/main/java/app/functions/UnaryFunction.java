package app.functions;

/**
 * A function of one argument (the transform of CollectionsKt.joinTo2).
 */
public interface UnaryFunction {

   Object invoke(Object value);
}
