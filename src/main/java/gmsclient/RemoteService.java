package gmsclient;

/** A service in another process. */
public interface RemoteService {
}
