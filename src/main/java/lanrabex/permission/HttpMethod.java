package lanrabex.permission;

/**
 * HTTP methods of the API requests.
 */
public enum HttpMethod {
    /**
     * The constant's name is sent as the request method verbatim.
     */
    GET,
    POST,
    PUT
}
