package com.seldanix.h5runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * The one module registry of the runtime: each module is kept under a class, and found by it.
 */
public class ModuleHub {
    private final Map<Class<?>, Object> mModules = new HashMap<Class<?>, Object>();

    public synchronized void put(Class<?> key, Object module) {
        mModules.put(key, module);
    }

    public synchronized <T> T quickGet(Class<T> c) {
        return c.cast(mModules.get(c));
    }
}
