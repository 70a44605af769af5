package com.sl.h5games.util;

import android.content.Context;

/** Looks up a resource id from its name, written "R.type.name"; 0 when there is none. */
public class MResource {
    public static int getIdByName(Context context, String name) {
        // For example, "R.layout.main" gives type "layout" and name "main". Any other shape
        // returns 0, and so does a name with no resource.
        String[] parts = name.split("\\.");
        if (parts.length != 3 || !"R".equals(parts[0])) {
            return 0;
        }
        return context.getResources().getIdentifier(parts[2], parts[1], context.getPackageName());
    }
}
