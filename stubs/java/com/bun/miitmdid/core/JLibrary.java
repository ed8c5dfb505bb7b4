// Stand-in for the MSA device identifier SDK's library loader (com.bun.miitmdid.core.JLibrary):
// keeps the application context the SDK runs with.
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {
    static Context context;

    public static void InitEntry(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }
}
