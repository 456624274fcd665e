/*
 * Stand-in for the libxposed API's XposedModule, which no registry serves: the base of a module
 * entry, handing its XposedInterface calls to the framework, and the package-loaded parameter.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface {
    private final XposedInterface base;

    public XposedModule(XposedInterface base) {
        this.base = base;
    }

    /** Called by the framework when a package that the module is loaded into starts. */
    public void onPackageLoaded(PackageLoadedParam param) {}

    @Override
    public final HookHandle hook(Executable origin, int priority, Hooker hooker) {
        return base.hook(origin, priority, hooker);
    }

    @Override
    public final void log(String message) {
        base.log(message);
    }

    @Override
    public final void log(String message, Throwable throwable) {
        base.log(message, throwable);
    }

    @Override
    public final SharedPreferences getRemotePreferences(String group) {
        return base.getRemotePreferences(group);
    }

    public static final class PackageLoadedParam {
        private final String packageName;
        private final ApplicationInfo applicationInfo;
        private final ClassLoader classLoader;

        public PackageLoadedParam(String packageName, ApplicationInfo applicationInfo, ClassLoader classLoader) {
            this.packageName = packageName;
            this.applicationInfo = applicationInfo;
            this.classLoader = classLoader;
        }

        public String getPackageName() {
            return packageName;
        }

        public ApplicationInfo getApplicationInfo() {
            return applicationInfo;
        }

        public ClassLoader getClassLoader() {
            return classLoader;
        }
    }
}
