/*
 * Empty interface; implementing it adds no methods and no obligations.
 */
package com.velviria.android.sdk;

public interface ILiveStreamPush {

}
