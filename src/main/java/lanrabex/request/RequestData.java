package lanrabex.request;

/**
 * The data a request is built from. Requests with equal ids ask for the same thing, so a newer
 * one can stand in for an older one that is still waiting.
 */
public interface RequestData {
    /**
     * Equal ids mark requests asking for the same thing; RequestBase.getId returns this.
     */
    String getId();
}
