package com.mivaren.context;

import android.content.Context;

/**
 * The SDK's own AuthMgr: runs the engine for the user id it is given, or, when given none, for
 * the user that the last successful start stored.
 */
public class DefaultAuthMgr implements Engine.AuthMgr {

    private static final String TAG = "DefaultAuthMgr";

    private String userId;

    public DefaultAuthMgr(String userId) {
        this.userId = userId;
    }

    /** Called by EngineManager.Init before UserId(), with the app's context and app id. */
    void InjectCtxApi(Context ctx, String appId) {
        if (userId == null || userId.isEmpty()) {
            userId = ContextService.prefs(ctx).getString(ContextService.USER_ID, null);
            Diag.d(TAG, "No user given for " + appId + ", stored user: " + userId);
        }
    }

    @Override
    public String UserId() {
        return userId;
    }
}
