/*
 * Stand-in for DLPluginPackage of the dynamic-load-apk plugin framework: a loaded plugin APK.
 */
package com.ryg.dynamicload.internal;

public class DLPluginPackage {
    public final String dexPath;

    public DLPluginPackage(String dexPath) {
        this.dexPath = dexPath;
    }
}
