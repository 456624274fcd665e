/*
 * Stand-in for the libxposed API's XposedInterface, which no registry serves: only the members
 * that this module calls. The framework stand-in (xposedhost.XposedHost) implements it.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Executable;

public interface XposedInterface {
    /** The priority of a hook that names none; hooks of a higher priority run first. */
    int PRIORITY_DEFAULT = 50;

    /** One hooked call as a hooker sees it; proceed hands it on to the next hooker or the original. */
    interface Chain {
        Executable getExecutable();

        Object getThisObject();

        Object[] getArgs();

        Object getArg(int index);

        Object proceed();

        Object proceed(Object[] args);
    }

    /** Runs in place of the hooked executable; what it returns is what the caller gets. */
    interface Hooker {
        Object intercept(Chain chain);
    }

    /** A registered hook. */
    interface HookHandle {
        Executable getExecutable();
    }

    HookHandle hook(Executable origin, int priority, Hooker hooker);

    void log(String message);

    void log(String message, Throwable throwable);

    SharedPreferences getRemotePreferences(String group);
}
