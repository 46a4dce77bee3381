/*
 * Runs once per process in onCreate, before any activity: stores the application context in a
 * static field, plants the debug log tree, then starts the request helper, the local database, the
 * image pipeline, the Facebook, Branch and Flurry SDKs and WorkManager, in that order.
 */
package com.renronix;

import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.flurry.android.FlurryAgent;
import com.renronix.networking.RequestManager;
import com.renronix.utils.Utils;

import io.branch.referral.Branch;
import io.realm.Realm;
import timber.log.Timber;

/**
 * Holds the application context for the static helpers (preferences, requests, analytics) and
 * sets up the SDKs before the first screen starts.
 */
public class AppApplication extends Application {
    /**
     * Null until onCreate has run, so getContext returns null before then.
     */
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context outlives every activity, so holding it statically keeps no
        // screen alive.
        context = getApplicationContext();
        Timber.plant(new Timber.DebugTree());
        RequestManager.init(this);
        Realm.init(this);
        // Java memory chunks and transcoder without SoLoader, so images load on any ABI
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .build(), null, false);
        FacebookSdk.sdkInitialize(this);
        Branch.getAutoInstance(this);
        new FlurryAgent.Builder().build(this, getString(R.string.flurry_api_key));
        // getInstance throws IllegalStateException when WorkManager has not been initialized yet;
        // only then is it set up here, with the package name as the default process name.
        try {
            WorkManager.getInstance(this);
        } catch (IllegalStateException notInitialized) {
            WorkManager.initialize(this, new Configuration.Builder()
                    .setDefaultProcessName(getPackageName())
                    .build());
        }
        Utils.INSTANCE.logCrashPointWithUXcam();
    }
}
