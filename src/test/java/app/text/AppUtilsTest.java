/*
 * Tests static AppUtils helpers under Robolectric: cursor column lookup, the WebView factory
 * handler, moving the work database, and small JSON, URI, zigzag and null-check helpers. withSdk
 * lets a test see how a helper behaves under a chosen Build.VERSION.SDK_INT.
 */
package app.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.database.MatrixCursor;
import android.os.Build;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * SDK_INT is a static final field changed by reflection; the finally restores the saved value
     * so a failing body cannot leave it changed for later tests.
     */
    private static void withSdk(int sdk, Runnable body) {
        int saved = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            body.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", saved);
        }
    }

    @Test
    public void columnLookupTakesPlainBacktickedAndOnOldSdksTablePrefixedNames() {
        // One column each: plain, backtick-quoted, table-prefixed, and quoted with a prefix.
        try (MatrixCursor cursor = new MatrixCursor(new String[]{"id", "`name`", "t.size", "`t.kind`"})) {
            assertEquals(0, AppUtils.getColumnIndexOrThrow(cursor, "id"));
            // "name" finds "`name`", so backticks are ignored without any SDK override.
            assertEquals(1, AppUtils.getColumnIndexOrThrow(cursor, "name"));
            // Under SDK 25 a name also matches after a "t." prefix, quoted or not.
            withSdk(25, () -> {
                assertEquals(2, AppUtils.getColumnIndexOrThrow(cursor, "size"));
                assertEquals(3, AppUtils.getColumnIndexOrThrow(cursor, "kind"));
            });
            // Outside withSdk the runner's SDK applies, the prefixed match is not made, and the
            // message lists every column in order.
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> AppUtils.getColumnIndexOrThrow(cursor, "size"));
            assertEquals("column 'size' does not exist. Available columns: id, `name`, t.size, `t.kind`", e.getMessage());
        }
    }

    @Test
    public void webViewFactoryHandlerComesFromTheWebViewGlue() throws Throwable {
        InvocationHandler[] handler = new InvocationHandler[1];
        // Run under SDK 27 so the helper's path for that level is taken.
        withSdk(27, () -> {
            try {
                handler[0] = AppUtils.getWebViewFactoryHandler();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        Method features = WebViewProviderFactoryBoundaryInterface.class.getMethod("getSupportedFeatures");
        // Calling getSupportedFeatures through the handler returns an empty array.
        assertArrayEquals(new String[0], (String[]) handler[0].invoke(null, features, null));
    }

    @Test
    public void workDatabaseMovesToTheNoBackupFolder() throws Exception {
        File db = context.getDatabasePath("androidx.work.workdb");
        db.getParentFile().mkdirs();
        // The database and its -wal file get distinct one-byte contents so each can be traced to
        // its new place.
        Files.write(db.toPath(), new byte[]{1});
        Files.write(new File(db.getPath() + "-wal").toPath(), new byte[]{2});
        AppUtils.migrateWorkDatabase(context);
        File moved = new File(context.getNoBackupFilesDir(), "androidx.work.workdb");
        // The old file is gone, and each file keeps its bytes under getNoBackupFilesDir().
        assertFalse(db.exists());
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(moved.toPath()));
        assertArrayEquals(new byte[]{2}, Files.readAllBytes(new File(moved.getPath() + "-wal").toPath()));
    }

    @Test
    public void smallHelpers() throws Exception {
        // The IPv6 host comes back without brackets, port and path.
        assertEquals("::1", AppUtils.getHostWithoutBrackets(URI.create("http://[::1]:8080/x")));
        JSONObject json = new JSONObject("{\"a\":\"x\",\"b\":null,\"c\":5}");
        assertEquals("x", AppUtils.optStringOrNull(json, "a"));
        // A JSON null and a missing key both give null; the number 5 comes back as the text "5".
        assertNull(AppUtils.optStringOrNull(json, "b"));
        assertNull(AppUtils.optStringOrNull(json, "missing"));
        assertEquals("5", AppUtils.optStringOrNull(json, "c"));
        // Zigzag: 3 gives (3 >>> 1) ^ -(3 & 1) = 1 ^ -1 = -2; -2 gives 0x7FFFFFFF ^ 0 = MAX_VALUE;
        // -1L gives Long.MAX_VALUE ^ -1 = Long.MIN_VALUE.
        assertEquals(-2, AppUtils.zigzagDecode32(3));
        assertEquals(Integer.MAX_VALUE, AppUtils.zigzagDecode32(-2));
        assertEquals(Long.MIN_VALUE, AppUtils.zigzagDecode64(-1L));
        // The count limits the check to the first element, so the null at index 1 passes here;
        // with a count of 2 it is reached.
        AppUtils.checkElementsNotNull(1, new Object[]{"a", null});
        NullPointerException e = assertThrows(NullPointerException.class, () -> AppUtils.checkElementsNotNull(2, new Object[]{"a", null}));
        assertEquals("at index 1", e.getMessage());
    }
}
