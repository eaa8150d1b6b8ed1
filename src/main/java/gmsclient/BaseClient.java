package gmsclient;

/** A client of a bound service, holding the service's interface. */
public class BaseClient {
    private final Object service;

    public BaseClient(Object service) {
        this.service = service;
    }

    public Object getService() {
        return service;
    }
}
