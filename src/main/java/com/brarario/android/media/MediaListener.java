package com.brarario.android.media;

/**
 * Handed to the engine through MediaSdk.setListener.
 */
public interface MediaListener
{
}
