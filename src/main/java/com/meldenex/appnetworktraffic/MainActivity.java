/*
 * Shows per-app and device-wide network traffic in three tabs: user apps, system apps and overall
 * stats. onCreate builds the tabs and calls getAppNetworkTraffic, which reads installed packages
 * into two uid-sorted AppInfo lists, binds them to list views through adapters and looks up the
 * stats views. onResume then calls update, which fills each record's counters from TrafficStats,
 * refreshes the adapters and writes the mobile, Wi-Fi, total and uptime figures. update depends on
 * the lists, adapters and views set by getAppNetworkTraffic, so that method must run first.
 */
package com.meldenex.appnetworktraffic;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    ListView userAppsListView;
    ListView systemAppsListView;

    TextView mobileTXTextView;
    TextView mobileRXTextView;
    TextView mobileTotalTextView;

    TextView wifiTXTextView;
    TextView wifiRXTextView;
    TextView wifiTotalTextView;

    TextView allTXTextView;
    TextView allRXTextView;
    TextView allTotalTextView;

    TextView upTimeTextView;

    AppInfoAdapter userAppsAdapter;
    AppInfoAdapter systemAppsAdapter;

    List<AppInfo> userAppInfos;
    List<AppInfo> sysAppInfos;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        userAppsListView = findViewById(R.id.userAppsListView);
        systemAppsListView = findViewById(R.id.systemAppsListView);
        
        TabHost host = findViewById(R.id.tabHost);
        // setup() must come before addTab when the TabHost is found by id rather than supplied by
        // a TabActivity.
        host.setup();
        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec("User");
        spec.setContent(R.id.user);
        spec.setIndicator("User", ContextCompat.getDrawable(this, R.drawable.users));
        host.addTab(spec);
        //Tab 2
        spec = host.newTabSpec("System");
        spec.setContent(R.id.system);
        spec.setIndicator("System", ContextCompat.getDrawable(this, R.drawable.system));
        host.addTab(spec);
        //Tab 3
        spec = host.newTabSpec("Stats");
        spec.setContent(R.id.stats);
        spec.setIndicator("Stats", ContextCompat.getDrawable(this, R.drawable.stats));
        host.addTab(spec);

        // Restores the tab saved under "TAB" by onSaveInstanceState; a fresh start opens the first
        // tab, User.
        int tab = 0;
        if (savedInstanceState!=null) tab = savedInstanceState.getInt("TAB");
        host.setCurrentTab(tab);

        // Builds the lists, adapters and stats view references that update relies on; onResume
        // follows onCreate, so they exist before the first update.
        getAppNetworkTraffic();

        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //Save the tab selected
        outState.putInt("TAB", ((TabHost)findViewById(R.id.tabHost)).getCurrentTab());
    }

    void getAppNetworkTraffic() {
        PackageManager pm = getPackageManager();

        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        userAppInfos = new ArrayList<AppInfo>();
        sysAppInfos = new ArrayList<AppInfo>();

        for (int i = 0; i < packages.size(); i++) {
            ApplicationInfo ai = packages.get(i);
            //Separate user apps from system apps
            List<AppInfo> AppInfoList = userAppInfos;
            // The same FLAG_SYSTEM test picks the target list here and sets the system field
            // below, so the two always agree.
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) AppInfoList = sysAppInfos;
            AppInfo appInfo  = new AppInfo();
            appInfo.uid = ai.uid;
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) appInfo.system = true;
            appInfo.processName = ai.processName;
            appInfo.label = ai.loadLabel(pm).toString();
            // Counters start at zero and are filled in by update on resume.
            appInfo.txBytes = 0;
            appInfo.rxBytes = 0;
            appInfo.totalBytes = 0;
            appInfo.icon = ai.loadIcon(pm);
            AppInfoList.add(appInfo);
        }

        // Sorting uses AppInfo.compareTo, so each list ends up in ascending uid order and apps
        // that share a uid sit next to each other.
        Collections.sort(userAppInfos);
        Collections.sort(sysAppInfos);

        //Assign the user/system apps lists to the listviews
        userAppsAdapter = new AppInfoAdapter(this, userAppInfos);
        systemAppsAdapter = new AppInfoAdapter(this, sysAppInfos);
        userAppsListView.setAdapter(userAppsAdapter);
        systemAppsListView.setAdapter(systemAppsAdapter);

        mobileTXTextView = findViewById(R.id.mobileTXTextView);
        mobileRXTextView = findViewById(R.id.mobileRXTextView);
        mobileTotalTextView = findViewById(R.id.mobileTotalTextView);

        wifiTXTextView = findViewById(R.id.wifiTXTextView);
        wifiRXTextView = findViewById(R.id.wifiRXTextView);
        wifiTotalTextView = findViewById(R.id.wifiTotalTextView);

        allTXTextView = findViewById(R.id.allTXTextView);
        allRXTextView = findViewById(R.id.allRXTextView);
        allTotalTextView = findViewById(R.id.allTotalTextView);

        upTimeTextView = findViewById(R.id.upTimeTextView);
    }



    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    /**
     * Overwrites the counters inside the existing AppInfo objects, so the adapters, which hold the
     * same lists, only need notifyDataSetChanged to redraw. It runs on each resume, so the figures
     * are current as of the last time the activity came to the foreground.
     */
    void update() {
        //Get the network traffic for the user and system apps
        int i;
        for (i = 0; i < userAppInfos.size(); i++) {
            AppInfo ai = userAppInfos.get(i);
            // TrafficStats counts per uid since boot, so apps that share a uid all show the same
            // figures.
            ai.txBytes  = sanitize(TrafficStats.getUidTxBytes(ai.uid));
            ai.rxBytes  = sanitize(TrafficStats.getUidRxBytes(ai.uid));
            ai.totalBytes = ai.txBytes + ai.rxBytes;
        }
        for (i = 0; i < sysAppInfos.size(); i++) {
            AppInfo ai = sysAppInfos.get(i);
            ai.txBytes  = sanitize(TrafficStats.getUidTxBytes(ai.uid));
            ai.rxBytes  = sanitize(TrafficStats.getUidRxBytes(ai.uid));
            ai.totalBytes = ai.txBytes + ai.rxBytes;
        }

        userAppsAdapter  .notifyDataSetChanged();
        systemAppsAdapter.notifyDataSetChanged();

        long mobileTXBytes    = sanitize(TrafficStats.getMobileTxBytes());
        long mobileRXBytes    = sanitize(TrafficStats.getMobileRxBytes());
        long mobileTotalBytes = mobileTXBytes + mobileRXBytes;

        long allTXBytes       = sanitize(TrafficStats.getTotalTxBytes());
        long allRXBytes       = sanitize(TrafficStats.getTotalRxBytes());
        long allTotalBytes    = allTXBytes + allRXBytes;

        // Wi-Fi is derived as everything not sent over mobile, e.g. a total Tx of 5,000,000 minus
        // a mobile Tx of 2,000,000 gives 3,000,000, shown as "3.0 MB"; traffic on any other
        // non-mobile interface is counted here too.
        long wifiTXBytes      = allTXBytes - mobileTXBytes;
        long wifiRXBytes      = allRXBytes - mobileRXBytes;
        long wifiTotalBytes   = wifiTXBytes + wifiRXBytes;

        mobileTXTextView   .setText(AppInfoAdapter.humanReadableByteCount(mobileTXBytes,    true));
        mobileRXTextView   .setText(AppInfoAdapter.humanReadableByteCount(mobileRXBytes,    true));
        mobileTotalTextView.setText(AppInfoAdapter.humanReadableByteCount(mobileTotalBytes, true));

        wifiTXTextView     .setText(AppInfoAdapter.humanReadableByteCount(wifiTXBytes,      true));
        wifiRXTextView     .setText(AppInfoAdapter.humanReadableByteCount(wifiRXBytes,      true));
        wifiTotalTextView  .setText(AppInfoAdapter.humanReadableByteCount(wifiTotalBytes,   true));

        allTXTextView      .setText(AppInfoAdapter.humanReadableByteCount(allTXBytes,       true));
        allRXTextView      .setText(AppInfoAdapter.humanReadableByteCount(allRXBytes,       true));
        allTotalTextView   .setText(AppInfoAdapter.humanReadableByteCount(allTotalBytes,    true));

        // Time since boot, not counting deep sleep, split by successive division and remainder:
        // 90,061,000 ms gives 1 day, the remainder 3,661,000 gives 1 hour, then 61,000 gives 1
        // minute and 1,000 gives 1 second.
        long millis = SystemClock.uptimeMillis();
        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long elapsedDays = millis / daysInMilli;
        millis = millis % daysInMilli;

        long elapsedHours = millis / hoursInMilli;
        millis = millis % hoursInMilli;

        long elapsedMinutes = millis / minutesInMilli;
        millis = millis % minutesInMilli;

        long elapsedSeconds = millis / secondsInMilli;

        upTimeTextView.setText("Uptime: " + elapsedDays + " days, " + elapsedHours + " hours, " + elapsedMinutes + " minutes, " + elapsedSeconds + " seconds.");
    }

    /**
     * TrafficStats returns UNSUPPORTED (-1) when a counter is not available; clamping it to 0
     * keeps the sums from being lowered and keeps the formatter from printing "-1 B".
     */
    long sanitize(long input) {
        if (input < 0) return 0;
        return input;
    }
}
