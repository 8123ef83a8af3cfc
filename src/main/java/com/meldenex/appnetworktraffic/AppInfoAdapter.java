/*
 * Feeds a ListView from a list of AppInfo records, building one row per record with the uid,
 * label, icon and formatted sent, received and total bytes. The list is held by reference, so
 * counters updated in place appear after notifyDataSetChanged. humanReadableByteCount is a static
 * formatter that the activity also uses for its device-wide totals.
 */
package com.meldenex.appnetworktraffic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AppInfoAdapter extends BaseAdapter {
    List<AppInfo> AppInfos;
    Context context;
    /**
     * Static, so it is shared by all adapters; each constructor replaces it with the inflater from
     * its own activity.
     */
    private static LayoutInflater inflater = null;

    public AppInfoAdapter(MainActivity mainActivity, List<AppInfo> aiList) {
        AppInfos = aiList;
        context = mainActivity;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return AppInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = inflater.inflate(R.layout.app_info_row, null);
        //Bind widget labels/icons with properties in the template view
        TextView  appLabelTextView    = rowView.findViewById(R.id.appLabelTextView);
        ImageView appIconImageView    = rowView.findViewById(R.id.appIconImageView);
        TextView  appTxTextView       = rowView.findViewById(R.id.appTxTextView);
        TextView  appRxTextView       = rowView.findViewById(R.id.appRxTextView);
        TextView  appTotalTextView    = rowView.findViewById(R.id.appTotalTextView);
        //Get a reference to the package list for this row view
        AppInfo ai = AppInfos.get(position);
        //Set widget values using data from current package record
        appLabelTextView   .setText("uid:" + ai.uid + "\r\n" + ai.label);
        appIconImageView   .setImageDrawable(ai.icon);
        appTxTextView      .setText("Tx: " + humanReadableByteCount(ai.txBytes, true));
        appRxTextView      .setText("Rx: " + humanReadableByteCount(ai.rxBytes, true));
        appTotalTextView   .setText("Total: " + humanReadableByteCount(ai.totalBytes, true));
        //return the generated row view
        return rowView;
    }

    /**
     * Picks the largest unit power that fits by taking the log ratio, e.g. 1,500,000 with si gives
     * a ratio of about 2.06, so exp is 2, the prefix is 'M' and 1.5 prints as "1.5 MB"; binary
     * mode uses 1024 and appends "i", so 2048 gives "2.0 KiB". Counts below the unit print as
     * plain bytes, such as "999 B".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
