/*
 * Runs startup initializers listed in the metadata of the app's InitializationProvider, creating
 * each once and caching what it returns. e() lazily builds one shared instance that holds the
 * application context. a() reads the provider metadata and hands it to b(), which gathers the
 * listed Initializer classes into set b and creates each one through d(). d() builds dependencies
 * depth-first, uses a set of in-progress classes to detect cycles, and stores results in map a.
 * c() and f() return a cached value, or create it while holding lock e.
 */
package androidx.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.tracing.Trace;

import d0.b_2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Servicio de inicializacion de componentes startup.
 */
public final class a_2 {

    /**
     * Lock shared by singleton creation in e() and by c(), so no two threads build the same
     * component at once.
     */
    private static final Object e = new Object();
    /**
     * Volatile so a thread that sees a non-null value outside the lock also sees a fully
     * constructed instance.
     */
    private static volatile a_2 d;

    final Context c;
    /**
     * Only classes found in the provider metadata by b() go here; classes reached only as
     * dependencies or through f() are not added.
     */
    final Set<Class<? extends Initializer>> b;
    /**
     * Maps an initializer class to the value its create returned; an entry is written only after
     * create succeeds.
     */
    final Map<Class<?>, Object> a;

    /**
     * Depth-first: each dependency not yet in map a is created first, so its value is cached
     * before this component's create runs; the recursive call's return value is discarded.
     * Example: A depends on B and B on A, so d(A) adds A, d(B) adds B, and the nested d(A) finds A
     * in the set and throws. That throw happens inside B's try, so it reaches the caller wrapped
     * in a StartupException.
     */
    private Object d(Class<? extends Initializer> component,
            Set<Class<?>> initializing) {
        Object instance;
        boolean traceRegistry = Trace.isEnabled();
        try {
            if (traceRegistry) {
                Trace.beginSection(component.getSimpleName());
            }
            if (!initializing.contains(component)) {
                if (!a.containsKey(component)) {
                    initializing.add(component);
                    try {
                        // The class needs a no-argument constructor; any failure here, in
                        // dependencies() or in create() is wrapped at the catch below.
                        Object current = component.getDeclaredConstructor().newInstance();
                        Initializer startupComponent = (Initializer) current;
                        List<Class<? extends Initializer>> dependencies =
                                startupComponent.dependencies();
                        if (!dependencies.isEmpty()) {
                            for (Class<? extends Initializer> clazz : dependencies) {
                                if (!a.containsKey(clazz)) {
                                    d(clazz, initializing);
                                }
                            }
                        }
                        instance = startupComponent.create(c);
                        // Removed only after create succeeds, so a component can be reached again
                        // through another path once it has finished.
                        initializing.remove(component);
                        a.put(component, instance);
                    } catch (Throwable throwable) {
                        throw new StartupException(throwable);
                    }
                } else {
                    instance = a.get(component);
                }
                return instance;
            } else {
                throw new IllegalStateException(
                        String.format("Cannot initialize %s. Cycle detected.",
                                component.getName()));
            }
        } finally {
            Trace.endSection();
        }
    }

    /**
     * Double-checked lazy creation: only the first caller's context is kept, and the context of
     * later calls is ignored.
     */
    public static a_2 e(Context context) {
        if (d == null) {
            synchronized (e) {
                if (d == null) {
                    d = new a_2(context);
                }
            }
        }
        return d;
    }

    /**
     * Looks up the provider under the app's own package name; if it is not declared,
     * NameNotFoundException becomes a StartupException.
     */
    void a() {
        try {
            Trace.beginSection("Startup");
            ComponentName provider = new ComponentName(c.getPackageName(),
                    InitializationProvider.class.getName());
            Bundle metadata = c.getPackageManager().getProviderInfo(provider,
                    PackageManager.GET_META_DATA).metaData;
            b(metadata);
        } catch (PackageManager.NameNotFoundException e) {
            throw new StartupException(e);
        } finally {
            Trace.endSection();
        }
    }

    /**
     * Keeps only metadata keys whose value equals the androidx_startup string. Each key is a class
     * name, and classes that are not Initializer are ignored. A null bundle does nothing.
     */
    void b(Bundle metadata) {
        // A single in-progress set is shared by every component started from this metadata, so
        // cycles are caught across all of them.
        String startup = c.getString(b_2.androidx_startup);
        if (metadata != null) {
            try {
                Set<Class<?>> initializing = new HashSet<>();
                Set<String> keys = metadata.keySet();
                for (String key : keys) {
                    String value = metadata.getString(key, null);
                    if (startup.equals(value)) {
                        Class<?> current = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(current)) {
                            b.add((Class<? extends Initializer>) current);
                        }
                    }
                }
                // Every class is collected before any is created; set iteration order is
                // unspecified, and dependencies are what fix the order.
                Iterator<Class<? extends Initializer>> components = b.iterator();
                while (components.hasNext()) {
                    d(components.next(), initializing);
                }
            } catch (ClassNotFoundException throwable) {
                throw new StartupException(throwable);
            }
        }
    }

    /**
     * The lock covers both the lookup and the creation, so two threads that ask at the same time
     * get one instance; each call starts a fresh in-progress set.
     */
    Object c(Class<? extends Initializer> component) {
        Object current;
        synchronized (e) {
            current = a.get(component);
            if (current == null) {
                current = d(component, new HashSet<Class<?>>());
            }
            return current;
        }
    }

    public Object f(Class<? extends Initializer> component) {
        return c(component);
    }

    /**
     * Returns false for a class that was initialized only as a dependency or through f().
     */
    public boolean g(Class<? extends Initializer> component) {
        return b.contains(component);
    }

    a_2(Context context) {
        // Keeps the application context, so the long-lived singleton holds no reference to an
        // activity.
        this.c = context.getApplicationContext();
        b = new HashSet<>();
        a = new HashMap<>();
    }
}
