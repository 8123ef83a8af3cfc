/*
 * Launches MainActivity under Robolectric through the package's launcher intent, after fake
 * packages are installed in the shadow PackageManager and their byte counts are put in the static
 * map that the custom TrafficStats shadow answers from. Each test then reads back what the screen
 * shows, such as list rows, tab specs and the stats TextViews, as plain strings. The map outlives
 * single tests, so clearCounters empties it before each one. Packages and counters must be set
 * before launch(), or be picked up later by a pause and resume.
 */
package com.meldenex.appnetworktraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.UidTrafficStats.class)
public class MainActivityTest {

    /** Per-uid counters, which Robolectric's own shadow does not offer; unknown uids answer -1. */
    @Implements(TrafficStats.class)
    public static class UidTrafficStats extends ShadowTrafficStats {
        /**
         * Keyed by uid; each value is {tx, rx}, so index 0 feeds getUidTxBytes and index 1 feeds
         * getUidRxBytes.
         */
        static final Map<Integer, long[]> bytes = new HashMap<>();

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return bytes.getOrDefault(uid, new long[] {-1, -1})[0];
        }

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return bytes.getOrDefault(uid, new long[] {-1, -1})[1];
        }
    }

    @Before
    public void clearCounters() {
        UidTrafficStats.bytes.clear();
    }

    /**
     * Fails early if the manifest's launcher entry does not resolve to MainActivity; setup() then
     * drives the activity through create, start and resume before any test reads views.
     */
    private ActivityController<MainActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.meldenex.appnetworktraffic");
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * The package name comes from the lowercased label, so "Beta" becomes "test.beta". Installing
     * the same label again replaces the package and overwrites its counters, which
     * resumeReadsCountersAgain relies on. Non-system packages keep flags at 0.
     */
    private void install(String label, int uid, boolean system, long tx, long rx) {
        PackageInfo info = new PackageInfo();
        info.packageName = "test." + label.toLowerCase();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        if (system) info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        UidTrafficStats.bytes.put(uid, new long[] {tx, rx});
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Each row as "uid:N label|Tx: …|Rx: …|Total: …". */
    private static List<String> rows(MainActivity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertNotNull(((ImageView) row.findViewById(R.id.appIconImageView)).getDrawable());
            rows.add(text(row, R.id.appLabelTextView).replace("\r\n", " ") + "|" + text(row, R.id.appTxTextView)
                    + "|" + text(row, R.id.appRxTextView) + "|" + text(row, R.id.appTotalTextView));
        }
        return rows;
    }

    @Test
    public void launcherOpensThreeTabsOnUser() {
        MainActivity activity = launch().get();
        assertNotNull(activity.getSupportActionBar());
        TabHost host = activity.findViewById(R.id.tabHost);
        ShadowTabHost tabs = shadowOf(host);
        String[] tags = {"User", "System", "Stats"};
        int[] icons = {R.drawable.users, R.drawable.system, R.drawable.stats};
        int[] contents = {R.id.user, R.id.system, R.id.stats};
        for (int i = 0; i < 3; i++) {
            TabHost.TabSpec spec = tabs.getSpecByTag(tags[i]);
            assertEquals(tags[i], shadowOf(spec).getIndicatorLabel());
            assertEquals(icons[i], shadowOf(shadowOf(spec).getIndicatorIcon()).getCreatedFromResId());
            assertEquals(contents[i], shadowOf(spec).getContentViewId());
        }
        assertEquals("User", host.getCurrentTabTag());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void userAppsListedInUidOrder() {
        // SI units: 2,500,000 bytes show as "2.5 MB" and 1500 as "1.5 kB". Core is a system
        // package, so it must not reach the user list.
        install("Beta", 10050, false, 2_500_000, 500);
        install("Alpha", 10020, false, 1500, 0);
        install("Core", 1000, true, 1, 1);
        // The rows are checked with contains rather than exact equality, so packages the test did
        // not install may also appear.
        List<String> rows = rows(launch().get(), R.id.userAppsListView);
        assertTrue(rows.contains("uid:10020 Alpha|Tx: 1.5 kB|Rx: 0 B|Total: 1.5 kB"));
        assertTrue(rows.contains("uid:10050 Beta|Tx: 2.5 MB|Rx: 500 B|Total: 2.5 MB"));
        int last = Integer.MIN_VALUE;
        for (String row : rows) {
            assertTrue(row, !row.contains("Core"));
            // Takes the digits between "uid:" and the first space, e.g. "uid:10020 Alpha" gives
            // 10020. Rows must come in non-decreasing uid order.
            int uid = Integer.parseInt(row.substring(4, row.indexOf(' ')));
            assertTrue(rows.toString(), uid >= last);
            last = uid;
        }
    }

    @Test
    public void systemAppsListedWithNegativeCountersAsZero() {
        // Radio's rx of -1 must show as "0 B". Core's total is 999 + 1000 = 1999 bytes, shown as
        // "2.0 kB". Core is installed after Radio but must come first by uid. The exact list means
        // Alpha and any other non-system package stay out.
        install("Radio", 1001, true, 3000, -1);
        install("Core", 1000, true, 999, 1000);
        install("Alpha", 10020, false, 1, 1);
        assertEquals(List.of("uid:1000 Core|Tx: 999 B|Rx: 1.0 kB|Total: 2.0 kB",
                        "uid:1001 Radio|Tx: 3.0 kB|Rx: 0 B|Total: 3.0 kB"),
                rows(launch().get(), R.id.systemAppsListView));
    }

    @Test
    public void statsShowMobileWifiAllAndUptime() {
        // Wifi is expected as total minus mobile: tx 500M - 120M = 380M and rx 1240M - 40M = 1200M
        // ("1.2 GB"). Wifi total is 1580M ("1.6 GB"), mobile total 160M and overall total 1740M
        // ("1.7 GB").
        ShadowTrafficStats.setMobileTxBytes(120_000_000);
        ShadowTrafficStats.setMobileRxBytes(40_000_000);
        ShadowTrafficStats.setTotalTxBytes(500_000_000);
        ShadowTrafficStats.setTotalRxBytes(1_240_000_000);
        // 90,061,000 ms is 86,400,000 + 3,600,000 + 60,000 + 1000, that is one day, hour, minute
        // and second each.
        ShadowSystemClock.advanceBy(Duration.ofMillis(90_061_000));
        View screen = launch().get().getWindow().getDecorView();
        int[] ids = {R.id.mobileTXTextView, R.id.mobileRXTextView, R.id.mobileTotalTextView,
                R.id.wifiTXTextView, R.id.wifiRXTextView, R.id.wifiTotalTextView,
                R.id.allTXTextView, R.id.allRXTextView, R.id.allTotalTextView};
        String[] expected = {"120.0 MB", "40.0 MB", "160.0 MB", "380.0 MB", "1.2 GB", "1.6 GB",
                "500.0 MB", "1.2 GB", "1.7 GB"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], text(screen, ids[i]));
        }
        assertEquals("Uptime: 1 days, 1 hours, 1 minutes, 1 seconds.", text(screen, R.id.upTimeTextView));
    }

    @Test
    public void resumeReadsCountersAgain() {
        install("Alpha", 10020, false, 1500, 0);
        ShadowTrafficStats.setMobileTxBytes(1000);
        ActivityController<MainActivity> controller = launch();
        // Counters change only after launch, so the expected 7000 ("7.0 kB") and 5000 ("5.0 kB")
        // can come only from a fresh read during pause().resume().
        install("Alpha", 10020, false, 7000, 0);
        ShadowTrafficStats.setMobileTxBytes(5000);
        controller.pause().resume();
        MainActivity activity = controller.get();
        assertTrue(rows(activity, R.id.userAppsListView).contains("uid:10020 Alpha|Tx: 7.0 kB|Rx: 0 B|Total: 7.0 kB"));
        assertEquals("5.0 kB", text(activity.getWindow().getDecorView(), R.id.mobileTXTextView));
    }

    @Test
    public void selectedTabKeptOnRecreate() {
        ActivityController<MainActivity> controller = launch();
        MainActivity first = controller.get();
        ((TabHost) first.findViewById(R.id.tabHost)).setCurrentTabByTag("Stats");
        // recreate() tears the activity down and builds a new instance, so the "Stats" tab can
        // survive only through saved instance state.
        controller.recreate();
        assertNotSame(first, controller.get());
        assertEquals("Stats", ((TabHost) controller.get().findViewById(R.id.tabHost)).getCurrentTabTag());
    }

    @Test
    public void byteCountsInSiAndBinaryUnits() {
        // SI steps by 1000 with "kB", binary by 1024 with "KiB". Values below one step, such as
        // 999 or 1023, stay in plain bytes, and 1L << 30 is exactly 1024^3, giving "1.0 GiB".
        assertEquals("999 B", AppInfoAdapter.humanReadableByteCount(999, true));
        assertEquals("1.0 kB", AppInfoAdapter.humanReadableByteCount(1000, true));
        assertEquals("1.5 MB", AppInfoAdapter.humanReadableByteCount(1_500_000, true));
        assertEquals("1023 B", AppInfoAdapter.humanReadableByteCount(1023, false));
        assertEquals("2.0 KiB", AppInfoAdapter.humanReadableByteCount(2048, false));
        assertEquals("1.0 GiB", AppInfoAdapter.humanReadableByteCount(1L << 30, false));
    }
}
