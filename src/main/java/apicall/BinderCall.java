package apicall;

/** A call made on a bound client, completing the given task source. */
public interface BinderCall {
    void accept(Object client, Object completion);
}
