package com.branovex.android;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Subclasses must implement register() and getId(); init() and onRemotePlay() do nothing unless
 * overridden.
 */
public abstract class Plugin {

    /**
     * Initializes the plugin. You can in this method do any necessary
     * initialization and setup, that the plugin needs.
     *
     * <b>Be aware that all special framework and 3rd party module initialization must be done in register()
     * so they are initialized and registered in the BranovexPlayerSDK early in the process</b>
     *
     * @param context a way for the plugin to access the android context
     */
    public void init(Context context){

    }

    /**
     * This method is called, to initialize the plugin. Note this is executed very early in
     * the initialization process. It must ONLY be used to initialize and
     * register special framework and 3rd party modules.
     */
    protected abstract void register();

    /**
     * Must never return null, as the NonNull annotation declares.
     */
    @NonNull
    public abstract String getId();

    /**
     * Called when a remote playback is started.
     * The localConfiguration Bundle can be modified to change the player configuration
     * or add additional data.
     *
     * @param localConfiguration Bundle containing the entire player configuration from which the intent will be built for remote playback
     * @param remoteConfiguration JSONObject containing the player configuration to be sent to the remote session. Can be modified.
     */
    public void onRemotePlay(@NonNull Bundle localConfiguration, @NonNull JSONObject remoteConfiguration) {

    }
}
