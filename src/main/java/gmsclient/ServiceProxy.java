/*
 * A binder proxy to a remote service, built from its IBinder and interface descriptor.
 */
package gmsclient;

import android.os.IBinder;

import binder.BaseProxy;

public class ServiceProxy extends BaseProxy implements RemoteService {
    public ServiceProxy(IBinder remote, String descriptor) {
        super(remote, descriptor);
    }
}
