package routing;

import java.io.Serializable;

/**
 * One editable parameter of a routing profile, read from a line such as
 * "assign avoid_steps = true # %avoid_steps% | Avoid steps | boolean". It travels in the "PARAMS"
 * extra of the parameter dialog, hence Serializable.
 */
public final class RoutingParam implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Variable name in the profile, e.g. "avoid_steps". */
    public String name;
    /** Label shown to the user, e.g. "Avoid steps". */
    public String description;
    /** "boolean", "number", or a choice list such as "[0=none, 1=auto]". */
    public String type;
    /** Current value as text; booleans are "true"/"false" in the profile, "1"/"0" once edited. */
    public String value;
}
