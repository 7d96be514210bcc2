package com.belnelin.uniplugin.bleprintweight;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import io.dcloud.weex.AppHookProxy;

/**
 * The host's part, as uni-app's Android runtime plays it: creates the hook and the modules that
 * dcloud_uniplugins.json registers, then makes each call of the file that -Dcalls names
 * (example/calls.txt by default), one "NAME.METHOD {json}" a line, and prints each answer.
 * Surefire's default patterns leave it out of mvn test; mvn -q test -Dtest=HostExample runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // Read relative to the working directory, so run from the project root.
        JSONObject registration = JSON.parseObject(Files.readString(Path.of("src/main/assets/dcloud_uniplugins.json")));
        Map<String, Object> modules = new HashMap<>();
        for (Object entry : registration.getJSONArray("nativePlugins")) {
            JSONObject nativePlugin = (JSONObject) entry;
            // Each hook is made with its public no-argument constructor and started before any
            // module of its entry is created.
            AppHookProxy hook = (AppHookProxy) Class.forName(nativePlugin.getString("hooksClass")).getDeclaredConstructor().newInstance();
            hook.onCreate(RuntimeEnvironment.getApplication());
            for (Object entryPlugin : nativePlugin.getJSONArray("plugins")) {
                JSONObject plugin = (JSONObject) entryPlugin;
                // Modules are keyed by their JavaScript name. A later entry with the same name
                // replaces an earlier one.
                modules.put(plugin.getString("name"), Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance());
            }
        }
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls", "example/calls.txt")))) {
            if (line.isBlank()) {
                continue;
            }
            // Split at the first space only, so the JSON may hold spaces. A line with no space
            // fails at call[1] with ArrayIndexOutOfBoundsException.
            String[] call = line.split(" ", 2);
            // The dot is escaped because split takes a regular expression.
            String[] target = call[0].split("\\.");
            // A name that no entry registered gives null here and a NullPointerException on the
            // next line.
            Object module = modules.get(target[0]);
            // Only a public method taking exactly (JSONObject, JSCallback) is found. Any other
            // gives NoSuchMethodException.
            Method method = module.getClass().getMethod(target[1], JSONObject.class, JSCallback.class);
            // Public methods without @JSMethod are refused, so only what JavaScript could call is
            // run.
            if (!method.isAnnotationPresent(JSMethod.class)) {
                throw new IllegalArgumentException(call[0] + " is not a JavaScript method");
            }
            method.invoke(module, JSON.parseObject(call[1]), new JSCallback() {
                @Override
                public void invoke(Object data) {
                    System.out.println(call[0] + " -> " + data);
                }

                @Override
                public void invokeAndKeepAlive(Object data) {
                    invoke(data);
                }
            });
        }
    }
}
