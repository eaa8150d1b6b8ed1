/*
 * Stand-in for MMKV (com.tencent:mmkv), whose native library loads only on Android: the same
 * key-value store, kept in a properties file under the root folder that initialize() sets, with
 * only the members the app calls, under MMKV's own names.
 */
package com.tencent.mmkv;

import android.content.Context;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Properties;

public class MMKV {
  private static String rootDir;
  private final File file;
  private final Properties values = new Properties();

  private MMKV(File file) {
    this.file = file;
    if (file.exists()) {
      try (Reader in = new FileReader(file)) {
        values.load(in);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  /** Sets the folder the stores live in (files/mmkv) and returns it. */
  public static String initialize(Context context) {
    File dir = new File(context.getFilesDir(), "mmkv");
    dir.mkdirs();
    rootDir = dir.getAbsolutePath();
    return rootDir;
  }

  public static MMKV defaultMMKV() {
    if (rootDir == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
    return new MMKV(new File(rootDir, "mmkv.default"));
  }

  public synchronized String decodeString(String key) {
    return values.getProperty(key);
  }

  public synchronized boolean encode(String key, String value) {
    values.setProperty(key, value);
    save();
    return true;
  }

  public MMKV putBoolean(String key, boolean value) {
    encode(key, String.valueOf(value));
    return this;
  }

  public synchronized void removeValueForKey(String key) {
    values.remove(key);
    save();
  }

  private void save() {
    try (Writer out = new FileWriter(file)) {
      values.store(out, null);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
