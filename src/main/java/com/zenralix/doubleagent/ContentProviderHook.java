package com.zenralix.doubleagent;

import android.content.Context;
import android.os.IInterface;

/**
 * Hook on a content provider interface (IContentProvider) of this process. The calls that carry
 * the calling package go on under the host's package. A provider is not a ServiceManager
 * service: HookInstaller puts getProxy() in place of the provider in ActivityThread's provider
 * records instead of calling install().
 */
public class ContentProviderHook extends HookManager {
    public static final String PROVIDER_SERVICE = "provider";

    public ContentProviderHook(Context context, IInterface base) {
        super(context, base, PROVIDER_SERVICE);
    }

    @Override
    protected void registerHooks() {
        methodHooks.put("query", BaseInvocationHandler.passThrough());
        methodHooks.put("insert", BaseInvocationHandler.passThrough());
        methodHooks.put("bulkInsert", BaseInvocationHandler.passThrough());
        methodHooks.put("delete", BaseInvocationHandler.passThrough());
        methodHooks.put("update", BaseInvocationHandler.passThrough());
        methodHooks.put("call", BaseInvocationHandler.passThrough());
        methodHooks.put("openFile", BaseInvocationHandler.passThrough());
        methodHooks.put("openAssetFile", BaseInvocationHandler.passThrough());
        methodHooks.put("openTypedAssetFile", BaseInvocationHandler.passThrough());
        methodHooks.put("applyBatch", BaseInvocationHandler.passThrough());
    }

    /** Registers the hooks only: the caller puts getProxy() in place of the provider. */
    @Override
    public boolean install() {
        if (!isEnabled()) {
            return false;
        }
        registerHooks();
        return true;
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }
}
