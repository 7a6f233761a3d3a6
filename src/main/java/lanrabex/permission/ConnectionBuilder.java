package lanrabex.permission;

/**
 * Opens the HTTP connections of the API requests.
 */
public interface ConnectionBuilder {
}
