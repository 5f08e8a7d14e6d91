/*
 * A process-wide registry that turns the classes in AddonClass.addonClasses into live addon
 * objects and drives their lifecycle. onApplicationCreate builds each class through its public
 * no-argument constructor, stores it under its lowercased key, then calls onCreate on each stored
 * addon. getAddon looks addons up by lowercased name, and onApplicationTerminate calls onDestroy
 * on each addon and empties the map. Both lifecycle methods hold the map's own lock for their
 * whole run, so getAddon from another thread waits until they finish.
 */
package com.fenmero.app.addon.core;

import android.app.Application;
import android.util.ArrayMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public final class AddonManager {
    /**
     * The synchronized wrapper locks on itself, which is the same object the lifecycle methods
     * synchronize on. Keys are only ever stored lowercased, so lookups ignore case.
     */
    private final Map addons = Collections.synchronizedMap(new ArrayMap());

    /**
     * Package-private constructor, so code outside this package reaches the manager only through
     * getSharedInstance.
     */
    AddonManager() {
    }

    public static AddonManager getSharedInstance() {
        return AddonManager.InstanceHolder.sharedInstance;
    }

    public IFenmeroAddon getAddon(String name) {
        // A null name throws NullPointerException. An unknown name returns null, as does any name
        // before onApplicationCreate or after onApplicationTerminate.
        return (IFenmeroAddon) this.addons.get(name.toLowerCase());
    }

    public void onApplicationCreate(Application application) {
        synchronized (addons) {
            Iterator iterator = AddonClass.addonClasses.entrySet().iterator();

            while (iterator.hasNext()) {
                Entry entry = (Entry) iterator.next();

                Class addonClass;
                addonClass = (Class) entry.getValue();
                if (addonClass == null) {
                    continue;
                }

                try {
                    // A class without a public no-argument constructor, or whose constructor
                    // throws, is left out of the map and never gets onCreate.
                    Constructor constructor = addonClass.getConstructor();
                    IFenmeroAddon addon = (IFenmeroAddon) constructor.newInstance();
                    // Two keys that differ only in case collapse to one entry, and the instance
                    // iterated last replaces the earlier one.
                    this.addons.put(((String) entry.getKey()).toLowerCase(), addon);
                } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException ex) {
                }
            }

            // onCreate runs only after every class has been built, so an addon's onCreate can
            // already find the others through getAddon; the lock is reentrant for this thread.
            iterator = this.addons.values().iterator();

            while (iterator.hasNext()) {
                IFenmeroAddon addon = (IFenmeroAddon) iterator.next();
                if (addon != null) {
                    addon.onCreate(application);
                }
            }

        }
    }

    public void onApplicationTerminate(Application application) {
        synchronized (addons) {
            Iterator iterator;

            for (iterator = this.addons.values().iterator(); iterator.hasNext(); ) {
                IFenmeroAddon addon = (IFenmeroAddon) iterator.next();
                if (addon != null) {
                    addon.onDestroy(application);
                }
            }

            // Clearing after onDestroy lets a later onApplicationCreate start from an empty
            // registry.
            this.addons.clear();
        }
    }

    // Lazily created holder for the shared instance
    static final class InstanceHolder {
        /**
         * The JVM runs this initializer once, when getSharedInstance first touches InstanceHolder.
         */
        static final AddonManager sharedInstance = new AddonManager();
    }

}
