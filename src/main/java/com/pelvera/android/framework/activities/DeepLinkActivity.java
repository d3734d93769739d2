/*
 * Turns an incoming link into a script call. Each query parameter of the launch URI is copied as a
 * string into a Bundle. The Bundle is wrapped and passed to the ondeeplinkclicked node of the
 * current company's owner collection, run on a serial background task. The activity shows nothing
 * and finishes in every path, right away if the URI, app data, company, collection or node is
 * missing.
 */
package com.pelvera.android.framework.activities;

import app.callbacks.ScriptCallTask;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import intents.IntentExtras;
import helpers.UriFileCopier;

import java.util.Set;

public final class DeepLinkActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = IntentExtras.getDataUri(this);
        if (null == uri) {
            finish();
            return;
        }

        Set<String> names = UriFileCopier.getQueryParameterNames(uri);
        Bundle parameters = new Bundle();

        // A name that appears more than once keeps only the value getQueryParameter returns for
        // it, which is the first occurrence.
        for (String name : names) {
            parameters.putString(name, uri.getQueryParameter(name));
        }

        final xoneApp application = xoneApp.getInstance();

        IXoneApp iXoneApp = application.getAppData();
        if (null == iXoneApp) {
            finish();
            return;
        }

        IXoneObject company = iXoneApp.getCurrentCompany();
        if (null == company) {
            finish();
            return;
        }

        final IXoneCollection collection = company.getOwnerCollection();
        if (null == collection) {
            finish();
            return;
        }

        if (null == collection.GetNode("ondeeplinkclicked")) {
            finish();
            return;
        }

        final Object[] argument = new Object[] { new ScriptBundleWrapper(parameters) };
        // finish is not delayed for the task, so the script call is not tied to this activity's
        // lifetime.
        new ScriptCallTask(application, company, true, "ondeeplinkclicked", argument).runSeriallyAsyncTask();

        finish();
    }
}
