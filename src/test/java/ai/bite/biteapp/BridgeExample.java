package ai.bite.biteapp;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.shell.MainReactPackage;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays React Native's part, whose bridge and JS engine can't run on a JVM: registers the native
 * modules of MainActivity's packages, prints each one's name and constants, then calls the
 * method that -Dmodule and -Dmethod name with the JSON array -Dargs, as JS calls
 * NativeModules.module.method(...args), and prints what its promise got and the Android log.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {
    /** MainActivity's native modules by name; MainReactPackage's need the native runtime. */
    static Map<String, NativeModule> modules() {
        ReactApplicationContext context =
                new ReactApplicationContext(RuntimeEnvironment.getApplication());
        Map<String, NativeModule> modules = new LinkedHashMap<>();
        for (ReactPackage reactPackage : new MainActivity().getPackages()) {
            if (!(reactPackage instanceof MainReactPackage)) {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    modules.put(module.getName(), module);
                }
            }
        }
        return modules;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Map<String, NativeModule> modules = modules();
        for (NativeModule module : modules.values()) {
            System.out.println(module.getName() + " " + ((BaseJavaModule) module).getConstants());
        }
        NativeModule module = modules.get(System.getProperty("module"));
        if (module == null) {
            return;
        }
        JSONArray args = new JSONArray(System.getProperty("args", "[]"));
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(System.getProperty("method"))
                    && method.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                RecordingPromise promise = null;
                for (int i = 0; i < types.length; i++) {
                    values[i] = types[i] == Promise.class ? (promise = new RecordingPromise())
                            : types[i] == int.class ? args.getInt(i)
                            : types[i] == boolean.class ? args.getBoolean(i)
                            : args.getString(i);
                }
                method.invoke(module, values);
                if (promise != null) {
                    System.out.println(promise);
                }
            }
        }
    }
}
