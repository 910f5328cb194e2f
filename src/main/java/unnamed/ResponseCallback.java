package unnamed;

/**
 * Result of a request made by RestClient.
 */
public interface ResponseCallback<T> {

    /**
     * @param success   false when the server could not be reached
     * @param valid     false when the server answered with an error or a body that does not parse
     * @param errorType the HTTP status of the answer, or 0 when there was none
     * @param data      the parsed answer, or null
     */
    void onResponse(boolean success, boolean valid, int errorType, T data);
}
