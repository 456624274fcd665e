/*
 * Stand-in for the Xposed framework (the host that loads this module), not the real one: it reads
 * META-INF/xposed/java_init.list, creates the module entries, calls them when a package loads,
 * keeps the hooks they register, and runs a call made through invoke() through its hookers in
 * priority order down to the original by reflection. Logs go to android.util.Log; remote
 * preferences are the module context's SharedPreferences of the same name.
 */
package xposedhost;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public final class XposedHost implements XposedInterface {
    private static final String TAG = "XposedHost";
    private static final String INIT_LIST = "META-INF/xposed/java_init.list";

    private final Context moduleContext;
    private final List<XposedModule> modules = new ArrayList<>();
    private final Map<Executable, List<Hook>> hooks = new HashMap<>();

    public XposedHost(Context moduleContext) {
        this.moduleContext = moduleContext;
    }

    /** Creates every entry class named in the module's java_init.list, reading each list once. */
    public void loadModule(ClassLoader moduleClassLoader) throws Exception {
        for (URL list : new LinkedHashSet<>(Collections.list(moduleClassLoader.getResources(INIT_LIST)))) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(list.openStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    String name = line.trim();
                    if (name.isEmpty() || name.startsWith("#")) {
                        continue;
                    }
                    Class<?> entry = Class.forName(name, true, moduleClassLoader);
                    modules.add((XposedModule) entry.getConstructor(XposedInterface.class).newInstance(this));
                }
            }
        }
    }

    /** Tells every loaded module that a package has started. */
    public void loadPackage(String packageName, ApplicationInfo applicationInfo, ClassLoader classLoader) {
        XposedModule.PackageLoadedParam param = new XposedModule.PackageLoadedParam(packageName, applicationInfo, classLoader);
        for (XposedModule module : modules) {
            module.onPackageLoaded(param);
        }
    }

    public int hookCount() {
        int count = 0;
        for (List<Hook> list : hooks.values()) {
            count += list.size();
        }
        return count;
    }

    @Override
    public HookHandle hook(Executable origin, int priority, Hooker hooker) {
        List<Hook> list = hooks.computeIfAbsent(origin, key -> new ArrayList<>());
        int index = 0;
        while (index < list.size() && list.get(index).priority >= priority) {
            index++;
        }
        Hook hook = new Hook(origin, priority, hooker);
        list.add(index, hook);
        return hook;
    }

    /** Calls target as the app would: through its hookers, then the original. */
    public Object invoke(Executable target, Object thisObject, Object... args) {
        // Only calls made through invoke meet the hookers; a direct call of target runs the
        // original untouched, unlike the Xposed framework, where a hooked method is intercepted on
        // every call.
        List<Hook> list = hooks.getOrDefault(target, Collections.emptyList());
        return new HookChain(target, thisObject, args, new ArrayList<>(list), 0).proceed();
    }

    @Override
    public void log(String message) {
        Log.i(TAG, message);
    }

    @Override
    public void log(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    @Override
    public SharedPreferences getRemotePreferences(String group) {
        return moduleContext.getSharedPreferences(group, Context.MODE_PRIVATE);
    }

    private static Object callOriginal(Executable target, Object thisObject, Object[] args) {
        try {
            target.trySetAccessible();
            if (target instanceof Constructor) {
                // The original of a hooked constructor builds a new object here and ignores
                // thisObject, whereas the framework runs the original constructor on the object
                // being created.
                return ((Constructor<?>) target).newInstance(args);
            }
            return ((Method) target).invoke(thisObject, args);
        } catch (InvocationTargetException e) {
            throw XposedHost.<RuntimeException>rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot call " + target, e);
        }
    }

    /** Lets the original's checked exceptions reach the caller unchanged. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static final class Hook implements HookHandle {
        final Executable executable;
        final int priority;
        final Hooker hooker;

        Hook(Executable executable, int priority, Hooker hooker) {
            this.executable = executable;
            this.priority = priority;
            this.hooker = hooker;
        }

        @Override
        public Executable getExecutable() {
            return executable;
        }
    }

    private static final class HookChain implements Chain {
        private final Executable executable;
        private final Object thisObject;
        private final Object[] args;
        private final List<Hook> hooks;
        private final int next;

        HookChain(Executable executable, Object thisObject, Object[] args, List<Hook> hooks, int next) {
            this.executable = executable;
            this.thisObject = thisObject;
            this.args = args;
            this.hooks = hooks;
            this.next = next;
        }

        @Override
        public Executable getExecutable() {
            return executable;
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public Object[] getArgs() {
            return args;
        }

        @Override
        public Object getArg(int index) {
            return args[index];
        }

        @Override
        public Object proceed() {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] newArgs) {
            if (next < hooks.size()) {
                return hooks.get(next).hooker.intercept(new HookChain(executable, thisObject, newArgs, hooks, next + 1));
            }
            return callOriginal(executable, thisObject, newArgs);
        }
    }
}
