/*
 * An IntentService whose onHandleIntent does nothing, so each delivered intent is consumed without
 * effect.
 */
package com.facebook.libfbref;

import android.app.IntentService;
import android.content.Intent;

public class TrackerService extends IntentService {

    public TrackerService() {
        this("TrackerService");
    }

    public TrackerService(String name)
    {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }
}
