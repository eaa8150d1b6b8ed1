/*
 * Wraps one value with an integer kind tag and implements many small interfaces by casting that
 * value to whatever type each method needs, so a method called on a holder of the wrong kind fails
 * with a ClassCastException. The constructors set the tag and build or copy the value, and no
 * method checks the tag except toString. Notification bundles are read through getString, which
 * getBoolean, getInteger, getJSONArray and getLocalizedString all build on. Other groups keep
 * separate state: a map of work tokens, a compare-and-set status box, a sorted set of address
 * ranges, a reference-counted shared pool, and one-way binder calls.
 */
package app.bridge;

import account.UserInfo;

import analytics.AnalyticsHost;
import analytics.ConsentCodes;
import analytics.ConsentStatus;
import analytics.ErrorLogger;
import analytics.EventLogger;

import android.content.ClipData;
import android.content.res.Resources;
import android.os.BadParcelableException;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.IBinder;
import android.os.NetworkOnMainThreadException;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.ContentInfo;

import androidx.core.view.DifferentialMotionFlingTarget;
import androidx.core.widget.NestedScrollFling;
import androidx.core.widget.NestedScrollView;

import apicall.BinderCall;

import app.util.AppHelpers;

import binder.BaseProxy;

import checks.NullChecks;

import clientimpl.ServiceClient;
import clientimpl.ServiceClientProxy;

import com.google.android.gms.internal.measurement.EventListenerWrapper;
import com.google.android.gms.internal.measurement.I1_2;
import com.google.android.gms.internal.measurement.MeasurementClient;
import com.google.android.gms.internal.measurement.MeasurementTask;

import common.TaggedAdapter;
import common.Tracer;

import coroutines.ContinuationHandle;
import coroutines.NoMatchException;

import encoding.Base64Codec;

import events.EventCallback;

import files.FileStore;

import gmsclient.BaseClient;
import gmsclient.ParcelableRequest;
import gmsclient.RemoteService;
import gmsclient.ServiceProxy;

import handlers.TaggedHandler;

import hashing.DigestEngine;

import headers.HeadersBuilder;

import iohelpers.StreamUtils;

import route.RouteEntry;

import json.JsStrings;

import network.FetchTask;

import rpc.Counter;
import rpc.InstancePool;
import rpc.PoolEntry;
import rpc.ResourceKey;
import rpc.RpcUtil;
import rpc.SafeRunnable;
import rpc.SharedResources;
import rpc.TaggedRunnable;

import rpcmeta.Metadata;

import settings.Settings;
import settings.SettingsParser;

import stateflow.StateBox;

import stateinternal.Markers;

import status.EmptyStatus;
import status.FinalStatus;
import status.InitialStatus;
import status.LeveledStatus;
import status.Status;

import support.CollectionsUtil;

import tasks.CompleteListener;
import tasks.Notifier;
import tasks.PendingTask;
import tasks.TaskSource;

import timing.TimeSource;

import transport.ClientStream;
import transport.StreamStart;

import viewcompat.ContentInfoWrapper;

import webviewsupport.ProviderFactory;

import work.StartToken;

import workmodel.WorkId;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingFormatArgumentException;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tagged holder whose content and accessors depend on the integer kind tag:
 * <ul>
 *   <li>kind 25 &mdash; a {@link Bundle}</li>
 *   <li>kind 8 &mdash; an {@link android.view.ContentInfo}</li>
 *   <li>kind 22 &mdash; a {@code String[]}</li>
 *   <li>kind 2 &mdash; a {@link File}</li>
 *   <li>other kinds &mdash; sets, maps, atomics, digests and wrapped service objects</li>
 * </ul>
 */
public final class TypedHolder implements BinderCall, ProviderFactory, Notifier, ContentInfoWrapper, DifferentialMotionFlingTarget,
        CompleteListener, Counter, InstancePool, DigestEngine, ErrorLogger {

    public static volatile TypedHolder instance;
    /**
     * Set once by a constructor. It selects the toString format and records which cast the value
     * expects.
     */
    public final int kind;
    /**
     * The wrapped object. Each method casts it to its own type, so only the methods that match the
     * kind can be used on a given holder.
     */
    public final Object value;

    public TypedHolder(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    /**
     * True when either the short "gcm.n.e" key or its long "gcm.notification.e" form holds exactly
     * "1". Any other text, or a missing key, counts as false.
     */
    public static boolean isNotification(Bundle bundle) {
        return "1".equals(bundle.getString("gcm.n.e"))
                || "1".equals(bundle.getString("gcm.n.e".replace("gcm.n.", "gcm.notification.")));
    }

    /**
     * Drops the six characters of "gcm.n." for log messages, so "gcm.n.title" becomes "title".
     * Long "gcm.notification." keys are returned unchanged.
     */
    public static String stripPrefix(String key) {
        return key.startsWith("gcm.n.") ? key.substring(6) : key;
    }

    /**
     * Only a one-character code is mapped through ConsentCodes. Null, an empty string, or a longer
     * string such as "ab" all give UNINITIALIZED, wrapped under kind 27.
     */
    public static TypedHolder fromConsentCode(String code) {
        ConsentStatus status = !TextUtils.isEmpty(code) && code.length() <= 1
                ? ConsentCodes.fromCode(code.charAt(0))
                : ConsentStatus.UNINITIALIZED;
        return new TypedHolder(27, status);
    }

    /** Looks the key up, falling back to its "gcm.notification." form. */
    public String getString(String key) {
        // The value must be a Bundle (kind 25). The fallback applies only when the short key is
        // absent. For example, if "gcm.n.body" is missing but "gcm.notification.body" is present,
        // the long key is read instead.
        BaseBundle bundle = (Bundle) this.value;
        if (!bundle.containsKey(key) && key.startsWith("gcm.n.")) {
            String altKey;
            if (!key.startsWith("gcm.n.")) {
                altKey = key;
            } else {
                altKey = key.replace("gcm.n.", "gcm.notification.");
            }
            // If neither form exists, the original key is kept and getString returns null.
            if (bundle.containsKey(altKey)) {
                key = altKey;
            }
        }
        return bundle.getString(key);
    }

    /** Copies the bundle, keeping only "google.c.a." keys and "from". */
    public Bundle copyAnalyticsExtras() {
        Bundle source = (Bundle) this.value;
        // The copy is pruned while the loop walks the source's key set. Because the two bundles
        // are different objects, removing keys from the copy never disturbs the iteration.
        Bundle bundle = new Bundle(source);
        for (String key : source.keySet()) {
            if (!key.startsWith("google.c.a.") && !key.equals("from")) {
                bundle.remove(key);
            }
        }
        return bundle;
    }

    public Settings parseSettings(JSONObject json) throws JSONException {
        // getInt throws JSONException when "settings_version" is missing or not numeric, and that
        // exception propagates to the caller.
        int version = json.getInt("settings_version");
        SettingsParser parser;
        // Only version 3 uses the TaggedAdapter parser. Any other version logs an error and falls
        // back to the TaggedHandler parser, both created with tag 6.
        if (version != 3) {
            Log.e("FirebaseCrashlytics",
                    "Could not determine SettingsJsonTransform for settings version " + version
                    + ". Using default settings values.", null);
            parser = new TaggedHandler(6);
        } else {
            parser = new TaggedAdapter(6);
        }
        // The held value must be a TimeSource here, so this method only works on a holder built
        // for that purpose.
        return parser.parse((TimeSource) value, json);
    }

    public JSONObject readCachedSettings() {
        boolean loggable = Log.isLoggable("FirebaseCrashlytics", Log.DEBUG);
        FileInputStream stream = null;
        if (loggable) {
            Log.d("FirebaseCrashlytics", "Checking for cached settings...", null);
        }
        try {
            // The value must be the settings File built by the FileStore constructor (kind 2).
            File file = (File) this.value;
            if (!file.exists()) {
                if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                    Log.v("FirebaseCrashlytics", "Settings file does not exist.", null);
                }
                // A missing file gives null without an error log. The finally block still runs, so
                // the close helper is reached with a null stream.
                return null;
            }
            stream = new FileInputStream(file);
            String content = StreamUtils.readString(stream);
            return new JSONObject(content);
        } catch (Exception e) {
            Log.e("FirebaseCrashlytics", "Failed to fetch cached settings", e);
            return null;
        } finally {
            // Runs on every exit path, including the early return, so an opened stream is always
            // handed to the close helper.
            StreamUtils.closeOrLog(stream, "Error while closing settings cache file.");
        }
    }

    public void registerEventListener(EventCallback listener) {
        MeasurementClient measurement = (MeasurementClient) this.value;
        ArrayList listeners = measurement.listeners;
        EventListenerWrapper wrapper;
        // The duplicate check and the add happen under the list's lock, so two threads cannot both
        // register the same listener. Duplicates are found with equals on each Pair's first
        // element.
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                if (listener.equals(((Pair) listeners.get(i)).first)) {
                    Log.w("FA", "OnEventListener already registered.");
                    return;
                }
            }
            wrapper = new EventListenerWrapper(listener);
            listeners.add(new Pair(listener, wrapper));
        }
        // When service is null or the direct call fails, registration is queued on the client's
        // thread instead.
        if (measurement.service != null) {
            try {
                measurement.service.registerOnMeasurementEventListener(wrapper);
                return;
            } catch (RemoteException | BadParcelableException | IllegalArgumentException | IllegalStateException
                    | NetworkOnMainThreadException | NullPointerException | SecurityException
                    | UnsupportedOperationException e) {
                Log.w("FA", "Failed to register event listener on calling thread. Trying again on the dynamite thread.");
            }
        }
        // Reached when there is no service, or when the direct call threw one of the listed
        // exceptions. The wrapper is already in the list either way, so only the service
        // registration is retried.
        measurement.execute(new MeasurementTask(measurement, wrapper, 4));
    }

    /**
     * Returns the token that was removed, or null when the id was not mapped. The value must be
     * the kind 9 LinkedHashMap.
     */
    public StartToken remove(WorkId id) {
        NullChecks.checkNotNull("id", id);
        return (StartToken) ((LinkedHashMap) value).remove(id);
    }

    public List removeAll(String workSpecId) {
        NullChecks.checkNotNull("workSpecId", workSpecId);
        LinkedHashMap tokens = (LinkedHashMap) this.value;
        // Matches are gathered first and removed in a second pass, because removing from tokens
        // while iterating its entry set would throw ConcurrentModificationException.
        LinkedHashMap matching = new LinkedHashMap<>();
        for (Map.Entry entry : (Set<Map.Entry>) tokens.entrySet()) {
            if (NullChecks.areEqual(((WorkId) entry.getKey()).workSpecId, workSpecId)) {
                matching.put(entry.getKey(), entry.getValue());
            }
        }
        Iterator iterator = matching.keySet().iterator();
        while (iterator.hasNext()) {
            tokens.remove(iterator.next());
        }
        // The tokens keep the map's insertion order. An id with no matches gives an empty list.
        return CollectionsUtil.toList(matching.values());
    }

    /**
     * Fetches the account JSON, retrying with a doubling delay; after nine
     * failures a last attempt is made whose error is not caught.
     */
    public UserInfo fetchAccountInfo(String url) throws InterruptedException, JSONException {
        // The held value must be an I1_2. The loop keeps retrying on any Exception. Sleeps run
        // 300, 600, 1200 ms and so on; nine failures sleep 153,300 ms in total before the tenth
        // and final fetch.
        I1_2 client = (I1_2) this.value;
        NullChecks.checkNotNull("url", url);
        int attempt = 0;
        client.l = false;
        FetchTask caller = new FetchTask(client, 0, url);
        long delay = 300L;
        Object response;
        while (true) {
            // The tenth fetch is outside the try, so its exception propagates. At most ten fetches
            // are made.
            if (attempt >= 9) {
                response = caller.fetch();
                break;
            }
            try {
                response = caller.fetch();
            } catch (Exception e) {
                // An interrupt during the sleep throws InterruptedException out of the method and
                // abandons the retries.
                Thread.sleep(delay);
                delay *= 2;
                attempt++;
                continue;
            }
            break;
        }
        // The response must be a String. Each JSON field read below throws JSONException if it is
        // missing or has the wrong type.
        String responseStr = (String) response;
        NullChecks.checkNotNull("json", responseStr);
        JSONObject json = new JSONObject(responseStr);
        String username = json.getString("username");
        String expirationDate = JsStrings.checkAndGetString(username, "getString(...)", json, "expiration_date",
                "getString(...)");
        int expirationDays = json.getInt("expiration_days");
        int connectionCount = json.getInt("count_connections");
        int connectionLimit = json.getInt("limit_connections");
        return new UserInfo(username, connectionCount, connectionLimit, expirationDate, expirationDays);
    }

    /**
     * Get-or-create on the insertion-ordered map: a first call for an id stores a new StartToken,
     * and later calls return that same instance. The method has no locking of its own.
     */
    public StartToken tokenFor(WorkId id) {
        LinkedHashMap tokens = (LinkedHashMap) this.value;
        Object token = tokens.get(id);
        if (token == null) {
            token = new StartToken(id);
            tokens.put(id, token);
        }
        return (StartToken) token;
    }

    /** Replaces the held status unless the current one should win; retries until the swap succeeds. */
    public void updateStatus(Status newState) {
        NullChecks.checkNotNull("newState", newState);
        StateBox box = (StateBox) this.value;
        Object current;
        Object next;
        do {
            box.getClass();
            // Reads the raw slot. Markers.NULL stands for a stored null, so it is turned into null
            // for the comparison below.
            current = StateBox.STATE.get(box);
            next = Markers.NULL;
            if (current == next) {
                current = null;
            }
            Status status = (Status) current;
            // An InitialStatus or the EmptyStatus is always replaced. A LeveledStatus is replaced
            // only by a strictly higher level: at level 2, a new level 3 wins but another level 2
            // does not. A FinalStatus is kept, and any other type throws NoMatchException.
            if (status instanceof InitialStatus ? false : !NullChecks.areEqual(status, EmptyStatus.INSTANCE)) {
                if (!(status instanceof LeveledStatus)) {
                    if (!(status instanceof FinalStatus)) {
                        throw new NoMatchException();
                    }
                } else if (newState.getLevel() > status.getLevel()) {
                    status = newState;
                }
            } else {
                status = newState;
            }
            // Puts the raw Markers.NULL back as the expected value, so compareAndSet compares
            // against what is actually stored.
            if (current == null) {
                current = next;
            }
            if (status != null) {
                next = status;
            }
        } while (!box.compareAndSet(current, next));
    }

    public void writeHeaders(Metadata headers, byte[] payload) {
        Tracer.begin();
        try {
            // The path is "/" plus the method's full name. With a payload, the call is switched to
            // GET and the payload goes in the query as URL-safe Base64, giving "/pkg.Svc/Call?"
            // followed by the encoded bytes.
            String path = "/" + ((ClientStream) value).method.fullName;
            if (payload != null) {
                ((ClientStream) value).useGet = true;
                path = path + "?" + Base64Codec.URL_SAFE.encode(payload);
            }
            // The stream is started while holding its state lock, so the headers and path are
            // installed atomically with respect to other users of that state.
            synchronized (((ClientStream) value).state.lock) {
                StreamStart.start(((ClientStream) value).state, headers, path);
            }
        } catch (Throwable e) {
            // The tracer step on the failure path must not hide the original error. Anything it
            // throws is attached as suppressed, and the original throwable is rethrown.
            try {
                Tracer.IMPL.getClass();
            } catch (Throwable e1) {
                e.addSuppressed(e1);
            }
            throw e;
        }
        Tracer.IMPL.getClass();
    }

    @Override
    public int getDigestLength() {
        return ((MessageDigest) value).getDigestLength();
    }

    @Override
    public void accept(Object client, Object completion) {
        try {
            BaseClient baseClient = (ServiceClient) client;
            TaskSource source = (TaskSource) completion;
            BaseProxy proxy = (ServiceClientProxy) baseClient.getService();
            ParcelableRequest request = (ParcelableRequest) this.value;
            Parcel data = Parcel.obtain();
            // The parcel layout is the interface token, then a presence flag (0 for a null
            // request, 1 otherwise), then the request's own fields only when the flag is 1.
            data.writeInterfaceToken(proxy.descriptor);
            if (request == null) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
                request.writeToParcel(data, 0);
            }
            try {
                // One-way, so no reply parcel is passed. The result is set to null once the
                // transaction has been handed off.
                proxy.remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
            source.setResult(null);
        } catch (Throwable undeclared) {
            // Lets checked exceptions such as RemoteException leave a method whose signature
            // declares none.
            throw sneakyThrow(undeclared);
        }
    }

    @Override
    public void notifyRemote() {
        RemoteService service = (RemoteService) this.value;
        try {
            BaseProxy proxy = (ServiceProxy) service;
            // The proxy supplies the data parcel for transaction code 2, and the parcel is
            // recycled whether or not the transact call succeeds.
            Parcel data = proxy.obtainData();
            try {
                proxy.remote.transact(2, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        } catch (RemoteException ignored) {
            // a failed one-way call is ignored
        }
    }

    @Override
    public void logError(String index, String name, Bundle data) {
        EventLogger logger = (EventLogger) this.value;
        // A non-empty index makes this path reject the call, so only an empty or null index logs
        // anything.
        if (!TextUtils.isEmpty(index)) {
            logger.getClass();
            throw new IllegalStateException("Unexpected call on client side");
        }
        ((AnalyticsHost) logger.host).clock.getClass();
        // Logs an "_err" event with origin "auto" and the bundle as parameters, stamped with the
        // current wall-clock time.
        logger.logEvent("auto", "_err", data, true, true, System.currentTimeMillis());
    }

    @Override
    public Object acquire() {
        ResourceKey key = (ResourceKey) this.value;
        SharedResources cache = SharedResources.INSTANCE;
        // Every pool operation locks the shared instance, so lookups, creation, count changes and
        // destroy scheduling never interleave between acquire and release.
        synchronized (cache) {
            PoolEntry handle = cache.entries.get(key);
            // The first acquire for a key creates the instance through the key and caches it.
            if (handle == null) {
                handle = new PoolEntry(key.create());
                cache.entries.put(key, handle);
            }
            // Re-acquiring during the one-second grace period cancels the pending destroy, so the
            // same instance is reused. For example, release to zero and then acquire within the
            // second keeps the instance alive with a count of 1.
            if (handle.destroyTask != null) {
                handle.destroyTask.cancel(false);
                handle.destroyTask = null;
            }
            handle.refCount++;
            return handle.instance;
        }
    }

    @Override
    public ClipData getClip() {
        return ((ContentInfo) this.value).getClip();
    }

    @Override
    public String[] getSupportedFeatures() {
        return ((WebViewProviderFactoryBoundaryInterface) this.value).getSupportedFeatures();
    }

    @Override
    public void doFinal(byte[] out) {
        // digest() also resets the MessageDigest, so a later update starts a new hash.
        byte[] digest = ((MessageDigest) this.value).digest();
        // Copies only out.length bytes. A buffer shorter than the digest truncates it, and a
        // longer one makes arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(digest, 0, out, 0, out.length);
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        // The raw statics object from the provider is turned into the support-library interface by
        // reflection.
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(StaticsBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) this.value).getStatics());
    }

    @Override
    public WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                WebkitToCompatConverterBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) this.value).getWebkitToCompatConverter());
    }

    @Override
    public void reset() {
        ((MessageDigest) this.value).reset();
    }

    @Override
    public void update(byte[] data) {
        ((MessageDigest) this.value).update(data);
    }

    @Override
    public boolean startDifferentialMotionFling(float velocity) {
        // Zero velocity does nothing and reports false. Otherwise any running fling is stopped
        // first, and the float is truncated toward zero, so 1234.9 flings at 1234.
        if (velocity == 0.0F) {
            return false;
        }
        stopDifferentialMotionFling();
        ((NestedScrollView) this.value).fling((int) velocity);
        return true;
    }

    @Override
    public void increment() {
        ((AtomicLong) this.value).getAndAdd(1L);
    }

    @Override
    public int getFlags() {
        return ((ContentInfo) this.value).getFlags();
    }

    @Override
    public ContentInfo getWrapped() {
        return (ContentInfo) this.value;
    }

    @Override
    public int getSource() {
        return ((ContentInfo) this.value).getSource();
    }

    @Override
    public void release(Object instance) {
        // Release must mirror acquire: the key must still be cached, the instance must be the same
        // object that was handed out, and the count must be above zero. Otherwise an argument or
        // state check throws.
        ResourceKey key = (ResourceKey) this.value;
        SharedResources cache = SharedResources.INSTANCE;
        synchronized (cache) {
            PoolEntry handle = cache.entries.get(key);
            if (handle == null) {
                throw new IllegalArgumentException("No cached instance found for " + key);
            }
            AppHelpers.checkArgumentMessage("Releasing the wrong instance", instance == handle.instance);
            AppHelpers.checkStateMessage("Refcount has already reached zero", handle.refCount > 0);
            handle.refCount--;
            // Destruction is not immediate. The last release schedules a task one second later,
            // and acquire can cancel it within that time.
            if (handle.refCount == 0) {
                AppHelpers.checkStateMessage("Destroy task already scheduled", handle.destroyTask == null);
                // The destroyer executor is created lazily on the first release that reaches zero,
                // as a single thread whose name follows "grpc-shared-destroyer-%d".
                if (cache.destroyer == null) {
                    cache.executorFactory.getClass();
                    cache.destroyer = Executors.newSingleThreadScheduledExecutor(
                            RpcUtil.threadFactory("grpc-shared-destroyer-%d"));
                }
                handle.destroyTask = cache.destroyer.schedule(
                        new SafeRunnable(new TaggedRunnable(cache, handle, key, instance, 3)),
                        1L, TimeUnit.SECONDS);
            }
        }
    }

    @Override
    public void onTaskComplete(PendingTask task) {
        // An exception is checked first, so a task that failed always resumes the continuation
        // with a failure. A canceled task with no exception cancels it, and only a successful task
        // passes its result.
        Exception e = task.getException();
        if (e == null) {
            if (task.isCanceled()) {
                ((ContinuationHandle) this.value).cancel(null);
                return;
            }
            ((ContinuationHandle) this.value).resumeWith(task.getResult());
            return;
        }
        ((ContinuationHandle) this.value).resumeWith(kotlin.ResultKt.createFailure(e));
    }

    @Override
    public float getScaledScrollFactor() {
        NestedScrollView host = (NestedScrollView) this.value;
        // The view's own fling target gives its vertical scroll factor, negated.
        return NestedScrollFling.of(host).getScaledScrollFactor();
    }

    @Override
    public void stopDifferentialMotionFling() {
        NestedScrollView host = (NestedScrollView) this.value;
        // The fling target is rebuilt from the view on each call, so stopping affects whatever
        // fling that view is running.
        NestedScrollFling.of(host).stopDifferentialMotionFling();
    }

    public UserInfo checkAccount(String urlCheckTemplate, String username, String deviceId) {
        // The URL is formed as template, "/check/", username, "?deviceId=", deviceId. For example,
        // "base", "bob" and "d1" give "base/check/bob?deviceId=d1"; a null deviceId is appended as
        // the text "null".
        NullChecks.checkNotNull("url", urlCheckTemplate);
        NullChecks.checkNotNull("username", username);
        try {
            return fetchAccountInfo(urlCheckTemplate + "/check/" + username + "?deviceId=" + deviceId);
        } catch (Exception e) {
            throw new RuntimeException("N\u00e3o conseguimos carregar os dados. O problema parece estar relacionado \u00e0 URL ou ao servidor informado, e n\u00e3o ao aplicativo. Por favor, verifique suas configura\u00e7\u00f5es e tente novamente.");
        }
    }

    public boolean getBoolean(String key) {
        String text = getString(key);
        // Accepts "1" or any casing of "true". A missing key gives false, because
        // parseBoolean(null) is false.
        return "1".equals(text) || Boolean.parseBoolean(text);
    }

    @Override
    public String toString() {
        // Only kinds 8 and 22 have a custom format. Other kinds use the default identity string.
        switch (kind) {
            case 8:
                return "ContentInfoCompat{" + (ContentInfo) this.value + "}";
            case 22:
                {
                    StringBuilder builder = new StringBuilder();
                    String[] namesAndValues = (String[]) this.value;
                    // Entries are name/value pairs. For example, ["a","1","b","2"] prints "a:
                    // 1\nb: 2\n", and a trailing name without a value is skipped because count
                    // rounds down.
                    int count = namesAndValues.length / 2;
                    for (int i = 0; i < count; i++) {
                        int index = i * 2;
                        String headerValue = null;
                        builder.append(index >= 0 && index < namesAndValues.length ? namesAndValues[index] : null);
                        builder.append(": ");
                        if (++index >= 0 && index < namesAndValues.length) {
                            headerValue = namesAndValues[index];
                        }
                        builder.append(headerValue);
                        builder.append("\n");
                    }
                    return builder.toString();
                }
            default:
                return super.toString();
        }
    }

    public Status currentStatus() {
        StateBox box = (StateBox) this.value;
        box.getClass();
        Object state = StateBox.STATE.get(box);
        // Maps the Markers.NULL placeholder back to null, the same way updateStatus does.
        return (Status) (state == Markers.NULL ? null : state);
    }

    public Integer getInteger(String key) {
        String text = getString(key);
        // Missing or empty text gives null without logging. Text that is not an integer, such as
        // "12a", logs a warning and also gives null.
        if (!TextUtils.isEmpty(text)) {
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException e) {
                Log.w("NotificationParams", "Couldn't parse value of " + stripPrefix(key) + "(" + text + ") into an int");
                return null;
            }
        }
        return null;
    }

    public JSONArray getJSONArray(String key) {
        String text = getString(key);
        // Malformed JSON logs a warning and returns null, just as a missing key does, so callers
        // use their default either way.
        if (!TextUtils.isEmpty(text)) {
            try {
                return new JSONArray(text);
            } catch (JSONException e) {
                Log.w("NotificationParams", "Malformed JSON for key " + stripPrefix(key) + ": " + text + ", falling back to default");
                return null;
            }
        }
        return null;
    }

    public Vector filterRanges(boolean included) {
        Vector vector = new Vector<>();
        // Walks the set in its sorted order, so the returned vector keeps that order for the
        // chosen inclusion flag.
        Iterator iterator = ((TreeSet) this.value).iterator();
        NullChecks.checkResult("iterator(...)", iterator);
        while (iterator.hasNext()) {
            Object next = iterator.next();
            NullChecks.checkResult("next(...)", next);
            RouteEntry range = (RouteEntry) next;
            if (range.included == included) {
                vector.add(range);
            }
        }
        return vector;
    }

    /**
     * Walks the ranges in order, splitting overlapping ranges of opposite
     * inclusion, and returns the remaining included ones.
     */
    public Vector resolveIncludedRanges() {
        // Ranges are taken from a queue in the set's own ordering. Split pieces are pushed back
        // into the queue, so they are processed in order with the rest.
        PriorityQueue queue = new PriorityQueue<>((TreeSet) this.value);
        TreeSet resolved = new TreeSet<>();
        RouteEntry current = (RouteEntry) queue.poll();
        if (current != null) {
            while (current != null) {
                boolean included = current.included;
                // When there is no next range, the current one is final and the loop ends after
                // adding it.
                RouteEntry next = (RouteEntry) queue.poll();
                if (next != null) {
                    boolean nextIncluded = next.included;
                    int nextPrefix = next.prefixLength;
                    BigInteger last = current.lastAddress();
                    NullChecks.checkNotNullValue(last);
                    // The ranges overlap when current's last address is at or past next's first
                    // address. Otherwise current is final and is added to the result.
                    if (last.compareTo(next.firstAddress()) != -1) {
                        // Current starts earlier or is wider, so next lies inside it. With the
                        // same inclusion, next is dropped and current continues. With opposite
                        // inclusion, current is split and its lower half becomes current.
                        if (!NullChecks.areEqual(current.firstAddress(), next.firstAddress())
                                || current.prefixLength < nextPrefix) {
                            if (included != nextIncluded) {
                                RouteEntry[] halves = current.split();
                                RouteEntry upper = halves[1];
                                // When the upper half is as narrow as next, only next is requeued
                                // and the upper half is not. Otherwise both are queued for later
                                // comparison.
                                if (upper.prefixLength == nextPrefix) {
                                    queue.add(next);
                                } else {
                                    queue.add(upper);
                                    queue.add(next);
                                }
                                current = halves[0];
                            }
                            continue;
                        }
                        // Same start, and next is at least as wide. With opposite inclusion, next
                        // is split and its halves are requeued unless already queued; the lower
                        // half is also skipped when it ends where current ends. With the same
                        // inclusion, execution falls through and next replaces current, dropping
                        // current.
                        if (included != nextIncluded) {
                            RouteEntry[] halves = next.split();
                            if (!queue.contains(halves[1])) {
                                queue.add(halves[1]);
                            }
                            if (NullChecks.areEqual(halves[0].lastAddress(), current.lastAddress())
                                    || queue.contains(halves[0])) {
                                continue;
                            }
                            queue.add(halves[0]);
                            continue;
                        }
                    } else {
                        resolved.add(current);
                    }
                } else {
                    resolved.add(current);
                }
                current = next;
            }
        }
        // Only included ranges from the resolved set are returned, in the set's order. Excluded
        // ranges served only to carve the included ones.
        Vector vector = new Vector<>();
        Iterator iterator = resolved.iterator();
        NullChecks.checkResult("iterator(...)", iterator);
        while (iterator.hasNext()) {
            Object next = iterator.next();
            NullChecks.checkResult("next(...)", next);
            RouteEntry range = (RouteEntry) next;
            if (range.included) {
                vector.add(range);
            }
        }
        return vector;
    }

    /** Returns the key's text, or the localized resource named by its "_loc_key" entry. */
    public String getLocalizedString(Resources resources, String packageName, String key) {
        String text = getString(key);
        // Plain text under the key wins. The "_loc_key" entry is used only when that text is
        // missing or empty.
        if (!TextUtils.isEmpty(text)) {
            return text;
        }
        String resourceName = getString(key.concat("_loc_key"));
        if (TextUtils.isEmpty(resourceName)) {
            return null;
        }
        int identifier = resources.getIdentifier(resourceName, "string", packageName);
        // getIdentifier returns 0 when no string resource has that name. The method then logs a
        // warning and returns null, letting the caller use its default.
        if (identifier == 0) {
            Log.w("NotificationParams",
                    stripPrefix(key.concat("_loc_key")) + " resource not found: " + key + " Default value will be used.");
            return null;
        }
        // Format arguments come from the key's "_loc_args" JSON array, each element read with
        // optString. A missing or malformed array means the resource is returned without
        // formatting.
        JSONArray array = getJSONArray(key.concat("_loc_args"));
        String[] args;
        if (array == null) {
            args = null;
        } else {
            int length = array.length();
            args = new String[length];
            for (int i = 0; i < length; i++) {
                args[i] = array.optString(i);
            }
        }
        if (args == null) {
            return resources.getString(identifier);
        }
        try {
            return resources.getString(identifier, args);
        } catch (MissingFormatArgumentException e) {
            Log.w("NotificationParams",
                    "Missing format argument for " + stripPrefix(key) + ": " + Arrays.toString(args) + " Default value will be used.",
                    e);
            return null;
        }
    }

    public TypedHolder(int kind) {
        this.kind = kind;
        // Picks an empty container for the kind: 6 a TreeSet, 9 a LinkedHashMap, 15 an AtomicLong
        // at 0, 20 a StateBox starting at EmptyStatus, 24 an AtomicBoolean set to false. Any other
        // kind gets a HashSet.
        switch (kind) {
            case 6:
                value = new TreeSet<>();
                return;
            case 9:
                value = new LinkedHashMap<>();
                return;
            case 15:
                value = new AtomicLong();
                return;
            case 20:
                value = new StateBox(EmptyStatus.INSTANCE);
                return;
            case 24:
                value = new AtomicBoolean(false);
                return;
            default:
                value = new HashSet<>();
                return;
        }
    }

    public TypedHolder(FileStore store) {
        kind = 2;
        // Points at the cached settings file inside the store's files directory. The file need not
        // exist yet, and readCachedSettings handles the case where it does not.
        value = new File(store.filesDir, "com.crashlytics.settings.json");
    }

    public TypedHolder(HeadersBuilder builder) {
        kind = 22;
        // Snapshots the builder's flat name/value list into an array, so later changes to the
        // builder do not affect this holder.
        value = builder.namesAndValues.toArray(new String[builder.namesAndValues.size()]);
    }

    public TypedHolder(Bundle bundle) {
        kind = 25;
        // Holds a copy of the bundle, so adding or removing keys on the caller's bundle later does
        // not change what the getters see.
        value = new Bundle(bundle);
    }

    public TypedHolder(ContentInfo info) {
        kind = 8;
        // Fails at once with a NullPointerException on a null ContentInfo, instead of failing
        // later inside an accessor.
        info.getClass();
        value = info;
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
