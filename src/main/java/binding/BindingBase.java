package binding;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

/**
 * The project's small data-binding base: the LiveData a binding registers under a local field id
 * are observed with the binding's lifecycle owner; a change goes to onFieldChange, which sets the
 * subclass's dirty bits, and the bindings then run again on the main thread.
 */
public abstract class BindingBase {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final View root;
    private final LiveData<?>[] registered;
    private final Observer<Object>[] observers;
    private LifecycleOwner lifecycleOwner;
    // Set while a LiveData is being registered: observe() hands over its current value at once,
    // and the pass that registers it reads that value already.
    private boolean registering;
    private boolean rebindPosted;

    @SuppressWarnings("unchecked")
    protected BindingBase(View root, int localFieldCount) {
        this.root = root;
        this.registered = new LiveData<?>[localFieldCount];
        this.observers = new Observer[localFieldCount];
        for (int i = 0; i < localFieldCount; i++) {
            int id = i;
            observers[i] = value -> {
                if (!registering && onFieldChange(id, 0, registered[id])) {
                    requestRebind();
                }
            };
        }
    }

    protected abstract boolean onFieldChange(int id, int fieldId, Object object);

    protected abstract void executeBindings();

    public abstract boolean hasPendingBindings();

    public View getRoot() {
        return root;
    }

    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    /** The registered LiveData are observed with this owner from now on (none without one). */
    public void setLifecycleOwner(LifecycleOwner owner) {
        lifecycleOwner = owner;
        for (int id = 0; id < registered.length; id++) {
            if (registered[id] != null) {
                registered[id].removeObserver(observers[id]);
                observe(id);
            }
        }
    }

    /** Observes data under id in place of what id observed before. */
    protected void updateRegistration(int id, LiveData<?> data) {
        if (registered[id] == data) {
            return;
        }
        if (registered[id] != null) {
            registered[id].removeObserver(observers[id]);
        }
        registered[id] = data;
        if (data != null) {
            observe(id);
        }
    }

    private void observe(int id) {
        if (lifecycleOwner == null) {
            return;
        }
        registering = true;
        try {
            registered[id].observe(lifecycleOwner, observers[id]);
        } finally {
            registering = false;
        }
    }

    /** Runs the pending bindings on the main thread, once for any number of requests before it. */
    protected void requestRebind() {
        synchronized (this) {
            if (rebindPosted) {
                return;
            }
            rebindPosted = true;
        }
        MAIN.post(this::executePendingBindings);
    }

    public void executePendingBindings() {
        synchronized (this) {
            rebindPosted = false;
        }
        if (hasPendingBindings()) {
            executeBindings();
        }
    }
}
