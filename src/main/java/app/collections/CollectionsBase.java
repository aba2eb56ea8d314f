package app.collections;

/**
 * The base of CollectionsKt's static collection helpers; declares nothing of its own.
 */
public abstract class CollectionsBase {
}
