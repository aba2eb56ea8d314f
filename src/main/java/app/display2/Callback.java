package app.display2;

/**
 * A view position that layers and task queues follow; implemented by {@link ValueLayer}.
 */
public interface Callback {
}
