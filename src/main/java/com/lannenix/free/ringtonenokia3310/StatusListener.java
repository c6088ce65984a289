/*
 * Callback that receives a uri string together with a CacheItem.CacheState.
 */
package com.lannenix.free.ringtonenokia3310;

public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState state);
}
