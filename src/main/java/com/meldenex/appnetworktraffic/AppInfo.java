/*
 * Carries one installed app's uid, label, icon and byte counters; compareTo orders records by
 * ascending uid for sorting.
 */
package com.meldenex.appnetworktraffic;

import android.graphics.drawable.Drawable;

public class AppInfo implements Comparable<AppInfo> {

    public int  uid = -1;
    public boolean  system = false;
    public String   label = "";
    public String   processName = "";
    public Drawable icon = null;
    public long txBytes = 0;
    public long rxBytes = 0;
    /**
     * Kept equal to txBytes plus rxBytes by the code that fills these fields.
     */
    public long totalBytes = 0;

    @Override
    public int compareTo(AppInfo ai) {
        int retValue = 0;
        if (uid > ai.uid) retValue = 1;
        if (uid == ai.uid) retValue = 0;
        if (uid < ai.uid) retValue = -1;
        return retValue;
    }
}
