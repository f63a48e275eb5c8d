/*
 * A generic server reply that wraps a typed result with status fields.
 */
package flipboard.model;

public class FlapObjectResult<T> {
    public boolean success;
    public int code;
    public String errormessage;
    public T result;
}
