package clientimpl;

import android.os.IBinder;

import gmsclient.BaseClient;

/** A client of the service bound as the given binder. */
public class ServiceClient extends BaseClient {
    public ServiceClient(IBinder remote, String descriptor) {
        super(new ServiceClientProxy(remote, descriptor));
    }
}
