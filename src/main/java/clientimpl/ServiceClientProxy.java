/*
 * Binder proxy for ServiceClient that adds nothing to BaseProxy's remote binder and descriptor.
 */
package clientimpl;

import android.os.IBinder;

import binder.BaseProxy;

public class ServiceClientProxy extends BaseProxy {
    public ServiceClientProxy(IBinder remote, String descriptor) {
        super(remote, descriptor);
    }
}
