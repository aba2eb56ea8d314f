package app.collections;

/**
 * Declares nothing of its own; every member comes from CollectionsRoot.
 */
public abstract class CollectionsBase extends CollectionsRoot {
}
