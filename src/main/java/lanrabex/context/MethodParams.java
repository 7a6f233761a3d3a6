package lanrabex.context;

import java.util.HashMap;

/**
 * The parameters of an API method call: the request URL's query starts from {@link #baseQuery},
 * and the request signature from {@link #methodName}.
 */
public class MethodParams extends HashMap<String, String> {

    public final String methodName;
    public final String baseQuery;

    public MethodParams(String methodName, String baseQuery) {
        this.methodName = methodName;
        this.baseQuery = baseQuery;
    }

    /**
     * Same as put, but returns nothing; a repeated key replaces the earlier value.
     */
    public void add(String key, String value) {
        put(key, value);
    }
}
