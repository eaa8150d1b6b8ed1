/*
 * Holds unrelated static helpers plus abstract operations for subclasses to implement. Static
 * fields hold shared state: TextServiceClient builds two gRPC method descriptors lazily under this
 * class's lock and caches them here, and startHysteria stores the launched process and the thread
 * that reads its output. The helpers null-check arrays, get the WebView provider factory through
 * reflection, resolve cursor columns with fallbacks, strip IPv6 brackets from a URI host, and move
 * the WorkManager database into no-backup storage. They also read nullable JSON strings, show
 * styled toasts and zigzag-decode integers. startHysteria writes a config file first and then
 * launches the binary that reads it.
 */
package app.text;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.work.Logger;

import callback.ProcessListener;
import callback.ProcessOutputReader;

import com.hysteria.service.HysteriaService;
import com.quatanix.R;

import config.HysteriaConfig;

import es.dmoral.toasty.Toasty;

import io.grpc.MethodDescriptor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

public abstract class AppUtils {
    /**
     * TextServiceClient fills these descriptors once, using double-checked locking on
     * AppUtils.class. They are volatile, so a thread that reads a non-null value also sees a fully
     * built descriptor.
     */
    public static volatile MethodDescriptor getTextsMethod;
    public static volatile MethodDescriptor getVersionMethod;
    /**
     * startHysteria sets these to the latest process and its reader thread, and each call
     * overwrites both references.
     */
    public static Process hysteriaProcess;
    public static Thread processJob;

    /**
     * Only the first count slots are checked, so a count larger than array.length throws
     * ArrayIndexOutOfBoundsException. The message names the first null slot found, for example at
     * index 2.
     */
    public static void checkElementsNotNull(int count, Object[] array) {
        for (int index = 0; index < count; index++) {
            if (array[index] == null) {
                throw new NullPointerException("at index " + index);
            }
        }
    }

    /**
     * Finds the class loader of the installed WebView provider, then asks the support-library glue
     * class it loads for a provider factory, which is returned as an InvocationHandler.
     */
    public static InvocationHandler getWebViewFactoryHandler() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, ClassNotFoundException {
        ClassLoader classLoader;
        // API 28 and later expose the WebView class loader directly. Older releases call the
        // hidden getFactory method and use the class loader of the object it returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            classLoader = WebView.getWebViewClassLoader();
        } else {
            try {
                Method declaredMethod = WebView.class.getDeclaredMethod("getFactory", new Class[0]);
                declaredMethod.setAccessible(true);
                classLoader = declaredMethod.invoke(null, new Object[0]).getClass().getClassLoader();
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                // Reflection failures on the older path are rethrown unchecked, so callers see
                // checked exceptions only from the final lookup.
                throw new RuntimeException(e);
            }
        }
        return (InvocationHandler) Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, classLoader).getDeclaredMethod("createWebViewProviderFactory", new Class[0]).invoke(null, new Object[0]);
    }

    /**
     * Tries the exact name first, then the backquoted name, and then, on API 25 and below, a
     * column ending in .name. Throws IllegalArgumentException listing the cursor's columns when
     * nothing matches.
     */
    public static final int getColumnIndexOrThrow(Cursor cursor, String name) {
        int columnIndex = cursor.getColumnIndex(name);
        if (columnIndex < 0) {
            // A cursor may report the column in quoted form, for example `id` when name is id.
            columnIndex = cursor.getColumnIndex('`' + name + '`');
            if (columnIndex < 0) {
                boolean found = false;
                // Fall back to columns reported with a table prefix
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && name.length() != 0) {
                    String[] columnNames = cursor.getColumnNames();
                    String suffix = ".".concat(name);
                    String quotedSuffix = "." + name + '`';
                    int index = 0;
                    for (String columnName : columnNames) {
                        int next = index + 1;
                        // The length check requires at least a dot plus one prefix character. For
                        // name id, a column needs four characters: t.id matches but .id does not,
                        // and `t.id` matches through the quoted suffix.
                        if (columnName.length() >= name.length() + 2 && (columnName.endsWith(suffix) || (columnName.charAt(0) == '`' && columnName.endsWith(quotedSuffix)))) {
                            columnIndex = index;
                            found = true;
                            break;
                        }
                        index = next;
                    }
                }
                // Reached when the prefix scan is skipped (newer API or empty name) or finds
                // nothing; -1 then leads to the exception below.
                if (!found) {
                    columnIndex = -1;
                }
            }
        }
        if (columnIndex >= 0) {
            return columnIndex;
        }
        // Column names are collected only for the message. If getColumnNames throws, the text
        // stays unknown and the missing-column exception is still thrown.
        String availableColumns = "unknown";
        try {
            String[] columnNames = cursor.getColumnNames();
            availableColumns = String.join(", ", columnNames);
        } catch (Exception e) {
            Log.d("RoomCursorUtil", "Cannot collect column names for debug purposes", e);
        }
        throw new IllegalArgumentException("column '" + name + "' does not exist. Available columns: " + availableColumns);
    }

    public static final String getHostWithoutBrackets(URI uri) {
        String host = uri.getHost();
        Objects.requireNonNull(host);
        return host.replace("[", "").replace("]", "");
    }

    /**
     * Runs only when the main database file still exists at the old path. It then moves that file
     * and its -journal, -shm and -wal companions into the no-backup directory.
     */
    public static final void migrateWorkDatabase(Context context) {
        File databasePath = context.getDatabasePath("androidx.work.workdb");
        if (databasePath.exists()) {
            Logger.get().debug(Logger.tagWithPrefix("WrkDbPathHelper"), "Migrating WorkDatabase to the no-backup directory");
            File noBackupFilesDir = context.getNoBackupFilesDir();
            File file = new File(noBackupFilesDir, "androidx.work.workdb");
            String[] extraFiles = {"-journal", "-shm", "-wal"};
            int capacity = extraFiles.length;
            if (capacity < 16) {
                capacity = 16;
            }
            LinkedHashMap linkedHashMap = new LinkedHashMap(capacity);
            for (String suffix : extraFiles) {
                linkedHashMap.put(new File(databasePath.getPath() + suffix), new File(file.getPath() + suffix));
            }
            Pair pair = new Pair(databasePath, file);
            Map paths;
            // The companion files come first in insertion order and the main database last, so the
            // iterator renames them in that order.
            if (linkedHashMap.isEmpty()) {
                paths = MapsKt.mapOf(pair);
            } else {
                LinkedHashMap withDatabase = new LinkedHashMap(linkedHashMap);
                withDatabase.put(databasePath, file);
                paths = withDatabase;
            }
            Iterator it = paths.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                File source = (File) entry.getKey();
                File target = (File) entry.getValue();
                // Missing source files are skipped, and an existing target only triggers a warning
                // before the rename. renameTo signals failure by returning false, so a failed move
                // is logged and the loop continues.
                if (source.exists()) {
                    if (target.exists()) {
                        Logger.get().warning(Logger.tagWithPrefix("WrkDbPathHelper"), "Over-writing contents of " + target);
                    }
                    String message = source.renameTo(target) ? "Migrated " + source + "to " + target
                            : "Renaming " + source + " to " + target + " failed";
                    Logger.get().debug(Logger.tagWithPrefix("WrkDbPathHelper"), message);
                }
            }
        }
    }

    /**
     * isNull is true both for a missing key and for an explicit JSON null, so both return null.
     * Any other value comes back as its string form, for example 5 as "5".
     */
    public static final String optStringOrNull(JSONObject object, String name) {
        if (object.isNull(name)) {
            return null;
        }
        return object.optString(name, null);
    }

    /**
     * Shows a short toast using the app's toast icon, background colour and text colour, all taken
     * from resources.
     */
    public static final void showMessage(Context context, CharSequence charSequence) {
        Toasty.custom(context, charSequence, ContextCompat.getDrawable(context, R.drawable.ic_toast), context.getColor(R.color.toast_background), context.getColor(R.color.toast_text), Toast.LENGTH_SHORT, true, true).show();
    }

    /**
     * Reverses zigzag encoding, in which even codes map to non-negative values and odd codes to
     * negative ones. The unsigned shift keeps the sign bit clear. For example, 3 gives 1 ^ -1 = -2
     * and 4 gives 2 ^ 0 = 2.
     */
    public static int zigzagDecode32(int value) {
        return (value >>> 1) ^ (-(value & 1));
    }

    /**
     * Same mapping for 64-bit values; 1 gives 0 ^ -1 = -1.
     */
    public static long zigzagDecode64(long value) {
        return (value >>> 1) ^ (-(value & 1));
    }

    /**
     * Writes a client config to the cache directory and starts the native binary chosen by
     * version. For example, version 2 runs libhysteria_v2.so with hysteria.yaml. Throws if writing
     * the file or starting the process fails.
     */
    public static void startHysteria(HysteriaService hysteriaService, HysteriaConfig config, Runnable handler, ProcessListener listener) throws IOException, JSONException {
        String password = config.password;
        String server = config.server;
        int version = config.version;
        String libraryName = "libhysteria_v" + version + ".so";
        String binaryPath = new File(hysteriaService.getApplicationInfo().nativeLibraryDir, libraryName).getAbsolutePath();
        File file = new File(hysteriaService.getCacheDir(), version == 1 ? "hysteria.json" : "hysteria.yaml");
        boolean insecure = config.insecure;
        String obfs = config.obfs;
        long downMbps = config.downMbps;
        long upMbps = config.upMbps;
        String sni = config.sni;
        String configText;
        // Version 1 reads a JSON config, later versions a YAML one
        if (version == 1) {
            // The password goes in Base64 under auth. Blank obfs or sni keys are left out. Local
            // SOCKS5 and HTTP listeners use ports 1080 and 1081.
            JSONObject root = new JSONObject();
            root.put("server", server);
            root.put("protocol", "");
            root.put("up_mbps", upMbps);
            root.put("down_mbps", downMbps);
            byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
            // NO_WRAP keeps the encoded password on one line inside the JSON string.
            root.put("auth", Base64.encodeToString(bytes, Base64.NO_WRAP));
            if (!StringsKt.isBlank(obfs)) {
                root.put("obfs", obfs);
            }
            if (!StringsKt.isBlank(sni)) {
                root.put("server_name", sni);
            }
            root.put("insecure", insecure);
            JSONObject socks5 = new JSONObject();
            socks5.put("listen", "127.0.0.1:1080");
            socks5.put("timeout", 300);
            socks5.put("disable_udp", false);
            root.put("socks5", socks5);
            JSONObject http = new JSONObject();
            http.put("listen", "127.0.0.1:1081");
            http.put("timeout", 300);
            root.put("http", http);
            root.put("hop_interval", 10);
            configText = root.toString();
        } else {
            String sniBlock;
            // trimIndent drops the leading newline and the trailing blank line. A non-blank sni
            // therefore gives three lines: tls:, then sni and insecure, each indented two spaces.
            if (!StringsKt.isBlank(sni)) {
                sniBlock = StringsKt.trimIndent("\ntls:\n  sni: " + sni + "\n  insecure: " + insecure + "\n            ");
            } else {
                sniBlock = "";
            }
            String obfsBlock;
            if (!StringsKt.isBlank(obfs)) {
                // A non-blank obfs becomes a quoted password under obfs:, while a blank one leaves
                // its placeholder empty.
                obfsBlock = StringsKt.trimIndent("\nobfs:\n  password: \"" + obfs + "\"\n            ");
            } else {
                obfsBlock = "";
            }
            String template = "\nserver: __SERVER_ADDRESS__\n\nauth: __PASSWORD__\n\n__SNI_BLOCK__\n__OBFUSCATION_BLOCK__\ninsecure: __ALLOW_INSECURE_BLOCK__\n\ntransport:\n  udp:\n    hopInterval: 10s\n\nbandwidth:\n  up: __UPLOAD__\n  down: __DOWNLOAD__\n\nsocks5:\n  listen: 127.0.0.1:__SOCKS_PORT__\n\nfastOpen: true\n\nhttp:\n  listen: 127.0.0.1:__HTTP_PORT__\n\nquic:\n  maxIdleTimeout: 30s\n  keepAlivePeriod: 20s\n";
            // Placeholders are replaced one after another as plain text and values are inserted as
            // they are. For example, upMbps 100 becomes up: 100 mbps.
            configText = template.replace("__SERVER_ADDRESS__", server).replace("__PASSWORD__", password).replace("__SNI_BLOCK__", sniBlock).replace("__UPLOAD__", upMbps + " mbps").replace("__DOWNLOAD__", downMbps + " mbps").replace("__OBFUSCATION_BLOCK__", obfsBlock).replace("__ALLOW_INSECURE_BLOCK__", String.valueOf(insecure)).replace("__SOCKS_PORT__", String.valueOf(1080)).replace("__HTTP_PORT__", String.valueOf(1081));
        }
        // The file is written before launch so the binary reads a complete config. Each call
        // overwrites the previous file.
        FilesKt.writeText(file, configText, StandardCharsets.UTF_8);
        String configPath = file.getAbsolutePath();
        String[] arguments = {binaryPath, "-c", configPath};
        List command = Arrays.asList(arguments);
        // Version 1 also needs the client subcommand after the config path; other versions take
        // only -c and the path.
        List fullCommand = version == 1 ? Arrays.asList(binaryPath, "-c", configPath, "client") : command;
        // Merging stderr into stdout lets a single reader thread see all of the output.
        hysteriaProcess = new ProcessBuilder(fullCommand).redirectErrorStream(true).start();
        // The thread starts immediately as a non-daemon thread with the default class loader, name
        // and priority. ProcessOutputReader receives the listener, the handler and 5.
        processJob = ThreadsKt.thread(true, false, null, null, -1, new ProcessOutputReader(listener, 5, handler));
    }

    /**
     * Each of these operations takes its target object as the first argument, except handleFailure
     * and handleResult, which take only the outcome.
     */
    public abstract boolean compareAndSetListener(Object future, Object expect, Object update);

    public abstract boolean compareAndSetValue(Object future, Object expect, Object update);

    public abstract boolean compareAndSetWaiter(Object future, Object expect, Object update);

    public abstract Object getListener(Object future);

    public abstract Object getWaiter(Object future);

    public abstract void handleFailure(Throwable throwable);

    public abstract void handleResult(Object result);

    public abstract void setNext(Object waiter, Object next);

    public abstract void setThread(Object waiter, Thread thread);
}
