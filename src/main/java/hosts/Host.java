package hosts;

/**
 * A host that a ToggleHolder can be created for.
 */
public interface Host {
}
