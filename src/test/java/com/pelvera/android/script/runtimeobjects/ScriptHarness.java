package com.pelvera.android.script.runtimeobjects;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;

/** Loads the demo app as the start does and runs app scripts through its script engine. */
public final class ScriptHarness {
    public final xoneApp app;
    public final XoneApplication appData;

    public ScriptHarness() throws Exception {
        appData = DemoApp.load(null);
        app = (xoneApp) RuntimeEnvironment.getApplication();
    }

    /** Runs the source as an app script and gives its value as Java sees it. */
    public Object run(String source) {
        return run(source, null);
    }

    /** Runs the source with the given values (self, ...) in its scope. */
    public Object run(String source, java.util.Map<String, Object> values) {
        Object value = XOneJavascript.evaluateScript(app, "test", source, values, null);
        return org.mozilla.javascript.Context.jsToJava(value, Object.class);
    }

    /** Opens the edit form of the object at the index of the collection, as the list does, once its data is loaded. */
    public com.pelvera.android.framework.activities.EditViewHyper openEditForm(String collName, int index) throws Exception {
        if (!appData.GetCollection(collName).LoadAll()) {
            throw new AssertionError(collName + " does not load");
        }
        android.content.Intent intent = new android.content.Intent(app, com.pelvera.android.framework.activities.EditViewHyper.class)
                .setAction(android.content.Intent.ACTION_MAIN).putExtra("collname", collName)
                .putExtra("saveandquit", true).putExtra("index", Integer.valueOf(index));
        com.pelvera.android.framework.activities.EditViewHyper form =
                org.robolectric.Robolectric.buildActivity(com.pelvera.android.framework.activities.EditViewHyper.class, intent).setup().get();
        for (int i = 0; i < 250 && !form.isDataLoaded(); i++) {
            Thread.sleep(20);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        return form;
    }

    /** Makes the name a global of the app's scripts, so that a callback can leave a value in it. */
    public void declareGlobal(String name) {
        run("0;");
        org.mozilla.javascript.ScriptableObject.putProperty(XOneJavascript.getGlobalScope(), name, null);
    }

    /** The value that a callback left in the global, once it is there (or null after 5 s). */
    public Object waitFor(String name) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Object value = run(name + ";");
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** The file of that name that a script wrote somewhere below the program's data folder. */
    public File findFile(String name) throws java.io.IOException {
        try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(app.getFilesDir().getParentFile().toPath())) {
            return paths.filter(p -> p.getFileName().toString().equals(name)).findFirst().map(java.nio.file.Path::toFile).orElse(null);
        }
    }
}
