/*
 * Lazily builds one shared instance that owns a single UniMiIndeProxy, created along with it. It
 * hands the game that proxy and the proxy's current user.
 */
package com.galnotra.sdk.uni.inde;

import com.galnotra.sdk.uni.inde.mi.UniMiIndeProxy;
import com.galnotra.sdk.uni.inde.model.User;

/**
 * The game's entry: holds the one channel proxy.
 */
public class UniIndeSDK {

    private static UniIndeSDK uniIndeSDK;
    private final BaseUniIndeProxy mProxy = new UniMiIndeProxy();

    public static UniIndeSDK getInstance() {
        if (uniIndeSDK == null) {
            uniIndeSDK = new UniIndeSDK();
        }
        return uniIndeSDK;
    }

    public BaseUniIndeProxy getProxy() {
        return mProxy;
    }

    /**
     * Returns the proxy's own User object, not a copy, and null before a successful login.
     */
    public User getCurrentUser() {
        return mProxy.mCurrentUser;
    }
}
