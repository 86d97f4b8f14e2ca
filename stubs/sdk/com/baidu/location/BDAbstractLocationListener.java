/*
 * Stand-in for the Baidu location SDK (com.baidu.location): the listener LocationClient answers.
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    /** Called on the main thread. */
    public abstract void onReceiveLocation(BDLocation location);
}
