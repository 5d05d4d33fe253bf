/*
 * Tracks whether the device has no connection, Wi-Fi or another connected network, and reports
 * each change of that kind to one listener. The first getInstance call builds the single instance.
 * Its constructor reads the current kind and registers a receiver for connectivity broadcasts,
 * which rereads the kind and calls the listener only when the value differs.
 */
package com.brarario.android.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Watches the system's connectivity and tells its listener, as (from, to), each time the kind of
 * network changes.
 */
public class MediaConnectivityManager
{
    /**
     * These are the values passed as from and to; any connected network other than Wi-Fi counts as
     * NETWORK_MOBILE.
     */
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_MOBILE = 2;

    public static interface MediaConnectivityListener
    {
        void onConnectivityChanged(int from, int to);
    }

    private static MediaConnectivityManager gManager = null;

    /**
     * Only the first call creates the manager; later calls return it as it is.
     */
    public static MediaConnectivityManager getInstance(Context context, MediaConnectivityListener listener)
    {
        // The context and listener of later calls are ignored, so the first caller's listener
        // receives every change.
        if (gManager == null)
            gManager = new MediaConnectivityManager(context, listener);
        return gManager;
    }

    private final ConnectivityManager mConnectivityManager;
    private final MediaConnectivityListener mListener;
    private int mNetwork;

    private MediaConnectivityManager(Context context, MediaConnectivityListener listener)
    {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mListener = listener;
        // Read before registering, so the first broadcast compares against the state at creation.
        mNetwork = currentNetwork();
        context.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                int prev = mNetwork;
                mNetwork = currentNetwork();
                Log.i(MediaSdk.TAG, "MediaConnectivityManager network " + prev + " -> " + mNetwork);
                // Broadcasts that leave the kind unchanged, such as a move between two Wi-Fi
                // networks, are logged but not passed on.
                if (mNetwork != prev)
                {
                    mListener.onConnectivityChanged(prev, mNetwork);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private int currentNetwork()
    {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return NETWORK_NONE;
        if (info.getType() == ConnectivityManager.TYPE_WIFI)
            return NETWORK_WIFI;
        return NETWORK_MOBILE;
    }
}
