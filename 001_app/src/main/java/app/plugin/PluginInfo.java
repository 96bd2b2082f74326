/*
 * Describes an installed plugin: name, version name and code, and installation directory come from
 * the constructor, while the context, class loader and entry object are package-private fields
 * left for same-package code to set, so their getters return null until then.
 */
package app.plugin;

import android.content.Context;

import app.pluginapi.Plugin;

import java.io.File;

public final class PluginInfo implements Plugin {
  Context context;
  ClassLoader classLoader;
  Object entry;
  private int versionCode;
  private File directory;
  private String name;
  private String versionName;

  public PluginInfo(String name, String versionName, int versionCode,
      File installationDirectory) {
    this.name = name;
    this.versionName = versionName;
    this.versionCode = versionCode;
    this.directory = installationDirectory;
  }

  @Override
  public final ClassLoader getClassLoader() {
    return classLoader;
  }

  @Override
  public final Object getEntry() {
    return entry;
  }

  @Override
  public final int getVersionCode() {
    return versionCode;
  }

  @Override
  public final String getVersionName() {
    return versionName;
  }

  @Override
  public final String toString() {
    // entry is printed as its class name, or null when unset; the other fields print through their
    // own string form.
    return String.format("{name: '%s', versionName: '%s', versionCode: %d, installationDirectory: "
        + "'%s', apkContext: '%s', entryClassLoader: '%s', entryObject: '%s'}", name, versionName,
        versionCode, directory, context, classLoader, entry == null ? null : entry.getClass()
            .getName());

  }
}
