package org.util.context;

import android.content.Context;

/**
 * Final class whose only member is a static pass-through helper.
 */
public final class ContextExtensionsKt {
    // Returns the given context unchanged.
    public static final Context identity(Context receiver) {
        return receiver;
    }
}
