/*
 * Looks up the app's resources by name and type at run time. Each getter turns an undefined name
 * into its own default: null, false or the value passed in.
 */
package com.htc.studio.software.BDILogger;

import android.content.Context;

/**
 * Reads the logger's settings from the app's resources by name (values/*.xml), so an app sets
 * them without code.
 */
class ParameterLoader {
    private final Context mContext;

    ParameterLoader(Context context) {
        mContext = context;
    }

    // 0 when the app defines no resource of that name and type.
    private int getResourceId(String name, String type) {
        return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
    }

    /**
     * @return the string resource, or null when it is not defined.
     */
    String getString(String name) {
        int id = getResourceId(name, "string");
        return id == 0 ? null : mContext.getString(id);
    }

    /**
     * @return the bool resource, or false when it is not defined.
     */
    boolean getBoolean(String name) {
        int id = getResourceId(name, "bool");
        // Short-circuits, so getBoolean is never called with id 0.
        return id != 0 && mContext.getResources().getBoolean(id);
    }

    /**
     * @return the integer resource, or defaultValue when it is not defined.
     */
    int getInt(String name, int defaultValue) {
        int id = getResourceId(name, "integer");
        // Example: getInt("x", 30) returns 30 when the app defines no integer named x.
        return id == 0 ? defaultValue : mContext.getResources().getInteger(id);
    }
}
