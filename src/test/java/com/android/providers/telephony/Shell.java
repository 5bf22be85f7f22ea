/*
 * Boots the app under Robolectric as a JUnit test and runs each ';'-separated command of the cmd
 * system property, printing each result. Commands follow Android's content, am and setprop tools,
 * plus record and sim commands. Before the commands it grants the manifest's permissions and
 * creates every manifest provider. After each command, settle drains the loopers, starts the
 * services the code asked for and advances the clock by up to a second; the run then joins new
 * worker threads and prints any started activities and sent broadcasts. Words are split by
 * tokenize and read by opt, and --bind or --extra values are built through extras, put, value and
 * items.
 */
package com.android.providers.telephony;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The host's part: boots the app from its manifest under Robolectric and runs the commands of -Dcmd
 * (separated by ';') in the forms of Android's `content`, `am` and `setprop` shell tools, printing what
 * each returns.
 * Run: mvn -q test -Dtest=Shell -Dcmd='content query --uri content://nwkinfo/nwkinfo'
 */
@RunWith(RobolectricTestRunner.class)
public class Shell {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The running instance of each started service, kept until it stops itself. */
    private final Map<ComponentName, ServiceController<? extends Service>> services =
            new HashMap<>();
    /**
     * Start id handed to onStartCommand, incremented on every start across all services.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        // The system grants the app the permissions its manifest asks for.
        String[] requested = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (requested != null) shadowOf(app).grantPermissions(requested);
        // The process creates every provider of its manifest when it starts.
        for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            // An authority attribute may list several authorities separated by ';', so the first
            // is used; acquiring and closing a client is enough to create the provider.
            app.getContentResolver().acquireContentProviderClient(p.authority.split(";")[0])
                    .close();
        }
        // Without cmd there is one empty command, which the empty-word check skips.
        String cmds = System.getProperty("cmd", "");
        for (String cmd : cmds.split(";")) {
            List<String> args = tokenize(cmd);
            if (args.isEmpty()) continue;
            System.out.println("$ " + cmd.trim());
            // Threads alive before the command, so threads it spawns can be told apart afterwards.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            // Broadcasts recorded so far; only those sent after this count are printed below.
            int broadcasts = shadowOf(app).getBroadcastIntents().size();
            // A failing command prints its exception, and the run goes on to the next command.
            try {
                exec(args);
            } catch (Exception e) {
                System.out.println("Error: " + e);
            }
            settle();
            // Work that the code hands to threads of its own ends before the next command.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Only new non-daemon threads that are not HandlerThreads, whose loopers settle
                // already drives, are waited on, each for up to 30 seconds, and then settled again
                // for any work they posted.
                if (!before.contains(t) && !t.isDaemon() && !(t instanceof HandlerThread)
                        && t != Thread.currentThread()) {
                    t.join(30000);
                    settle();
                }
            }
            // The activities that the app started, with their extras.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                // Each started activity is drained from the queue, so it is printed once, by short
                // class name.
                System.out.println("Activity started: " + i.getComponent().getShortClassName() + " "
                        + (i.getExtras() == null ? "" : dump(i.getExtras())));
            }
            // What the app broadcast in reply, as the app that asked receives it.
            List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
            for (Intent reply : sent.subList(broadcasts, sent.size())) {
                // A broadcast whose action equals the command's own -a is the command's request
                // and is skipped; with no -a, opt returns null, so only broadcasts without an
                // action are skipped.
                if (!Objects.equals(reply.getAction(), opt(args, "-a"))) {
                    System.out.println("Broadcast: " + reply.getAction() + " "
                            + (reply.getExtras() == null ? "" : dump(reply.getExtras())));
                }
            }
        }
    }

    private void exec(List<String> a) throws Exception {
        // verb is empty when the command has only one word.
        String tool = a.get(0), verb = a.size() > 1 ? a.get(1) : "";
        if (tool.equals("content")) {
            content(verb, a);
        } else if (tool.equals("am")) {
            am(verb, a);
        } else if (tool.equals("setprop")) {
            // setprop takes the property name and its value as the next two words.
            SystemProperties.set(a.get(1), a.get(2));
        } else if (tool.equals("record")) { // the cloud app: record backup|restore <client> <file>
            // Runs the cloud backup host for a backup or restore of the named client against the
            // given file, and prints what it returns.
            System.out.println(com.samsung.android.scloud.CloudBackupHost.run(app, verb, a.get(2),
                    new java.io.File(a.get(3))));
        } else if (tool.equals("sim")) { // sim put <TPDU hex> ...: received or sent SMS on the SIM
            for (String hex : a.subList(2, a.size())) {
                byte[] pdu = com.android.internal.telephony.uicc.IccUtils.hexStringToBytes(hex);
                // The low two bits of a TPDU's first octet give its message type, and 1 marks a
                // submit, so those TPDUs are stored with the sent status and all others as unread.
                System.out.println("Result: " + android.telephony.SmsManager.getDefault()
                        .copyMessageToIcc(null, pdu, (pdu[0] & 3) == 1 ? 5 : 3)); // SENT : UNREAD
            }
        } else {
            System.out.println("Unknown command: " + tool);
        }
    }

    private void content(String verb, List<String> a) throws Exception {
        ContentResolver cr = app.getContentResolver();
        // Every content verb needs --uri; --where is passed on only by query, update and delete.
        Uri uri = Uri.parse(opt(a, "--uri"));
        String where = opt(a, "--where");
        switch (verb) {
            case "query": {
                String proj = opt(a, "--projection");
                // --projection lists columns separated by ':', and without it every column is
                // returned; --sort goes to the provider unchanged.
                try (Cursor c = cr.query(uri, proj == null ? null : proj.split(":"), where, null,
                        opt(a, "--sort"))) {
                    if (c == null) {
                        System.out.println("No result found.");
                        return;
                    }
                    for (int row = 0; c.moveToNext(); row++) {
                        StringBuilder sb = new StringBuilder("Row: " + row);
                        for (int i = 0; i < c.getColumnCount(); i++) {
                            // Each row prints as "Row: n name=value, ..."; blob columns print as
                            // the word BLOB rather than their bytes.
                            sb.append(i == 0 ? " " : ", ").append(c.getColumnName(i)).append('=')
                                    .append(c.getType(i) == Cursor.FIELD_TYPE_BLOB
                                            ? "BLOB" : c.getString(i));
                        }
                        System.out.println(sb);
                    }
                }
                return;
            }
            case "insert":
                // insert and update take their column values from the same --bind items that call
                // uses as extras.
                System.out.println("Result: " + cr.insert(uri, values(a)));
                return;
            case "update":
                System.out.println("Result: " + cr.update(uri, values(a), where, null));
                return;
            case "delete":
                System.out.println("Result: " + cr.delete(uri, where, null));
                return;
            case "call": {
                // --method and --arg become call's method and string argument; a null result
                // prints as null.
                Bundle b = cr.call(uri, opt(a, "--method"), opt(a, "--arg"), extras(a));
                System.out.println("Result: " + (b == null ? "null" : dump(b)));
                return;
            }
            case "read":
                // read prints the stream's byte count, then its bytes decoded as UTF-8.
                try (InputStream in = cr.openInputStream(uri)) {
                    byte[] data = in.readAllBytes();
                    System.out.println("Size: " + data.length);
                    System.out.println(new String(data, StandardCharsets.UTF_8));
                }
                return;
            default:
                System.out.println("Unknown content command: " + verb);
        }
    }

    private void am(String verb, List<String> a) throws Exception {
        Intent intent = new Intent();
        String action = opt(a, "-a");
        if (action != null) intent.setAction(action);
        String component = opt(a, "-n");
        if (component != null) {
            // A component starting with '/' is completed with the app's package before it is
            // parsed, as in am's shorthand.
            intent.setComponent(ComponentName.unflattenFromString(
                    component.startsWith("/") ? app.getPackageName() + component : component));
        }
        // Extras are scanned from the word after the verb; each flag needs a name and a value
        // after it, so a flag among the last two words is ignored.
        for (int i = 2; i + 2 < a.size(); i++) {
            String flag = a.get(i), name = a.get(i + 1), v = a.get(i + 2);
            switch (flag) {
                case "--es": intent.putExtra(name, v); break;
                case "--ei": intent.putExtra(name, Integer.parseInt(v)); break;
                case "--el": intent.putExtra(name, Long.parseLong(v)); break;
                case "--ez": intent.putExtra(name, Boolean.parseBoolean(v)); break;
                case "--esa": intent.putExtra(name, v.split(",")); break;
                // A word that is not an extra flag moves the scan on by one word.
                default: continue;
            }
            // Skips the name and value; the loop's own increment then lands on the word after the
            // value.
            i += 2;
        }
        switch (verb) {
            case "broadcast":
                // Android makes a new instance of each manifest receiver for each broadcast.
                Set<String> manifest = new HashSet<>();
                for (ResolveInfo ri : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                    manifest.add(ri.activityInfo.name);
                }
                for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
                    if (manifest.contains(w.broadcastReceiver.getClass().getName())) {
                        w.broadcastReceiver = w.broadcastReceiver.getClass()
                                .getDeclaredConstructor().newInstance();
                    }
                }
                app.sendBroadcast(intent);
                System.out.println("Broadcast sent: " + intent);
                return;
            case "startservice":
                // The start is only recorded here; settle later takes it from the started-service
                // queue and runs it.
                app.startService(intent);
                return;
            case "start":
                // The intent is tied to the app's package, and the latest dialog before setup is
                // kept so that only a dialog the activity opens is printed.
                intent.setPackage(app.getPackageName());
                Dialog shown = ShadowDialog.getLatestDialog();
                // setup drives the activity through create, start, resume and visible; its class
                // comes from the -n component, so start needs -n.
                Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
                settle();
                System.out.println("Activity: " + activity.getClass().getSimpleName()
                        + (activity.isFinishing() ? " (finished)" : ""));
                printTexts(activity.getWindow().getDecorView());
                Dialog dialog = ShadowDialog.getLatestDialog();
                // When no dialog was ever shown, both are null, so the identity test fails first
                // and isShowing is never called on null.
                if (dialog != shown && dialog.isShowing()) {
                    System.out.println("Dialog:");
                    if (dialog instanceof AlertDialog) {
                        // A list dialog's items come from its shadow and are printed ahead of the
                        // texts in its window.
                        CharSequence[] items = shadowOf((AlertDialog) dialog).getItems();
                        if (items != null) System.out.println("Items: " + Arrays.toString(items));
                    }
                    printTexts(dialog.getWindow().getDecorView());
                }
                return;
            default:
                System.out.println("Unknown am command: " + verb);
        }
    }

    /**
     * Runs the queued work of every looper, and that due within a second, and the services that
     * the code started, until all is quiet; a service that stopped itself is destroyed.
     */
    private void settle() {
        // The clock may advance at most one second past the start of settling; tasks due later
        // stay queued.
        long end = SystemClock.uptimeMillis() + 1000;
        // At most 20 rounds, so work that keeps rescheduling itself cannot hold up the run
        // forever.
        for (int round = 0; round < 20; round++) {
            ShadowLooper.idleMainLooper();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers whose threads have ended are skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            ShadowLooper.idleMainLooper();
            // Iterates a copy, because services that stopped themselves are removed from the map
            // inside the loop.
            for (ServiceController<? extends Service> sc : new ArrayList<>(services.values())) {
                if (shadowOf(sc.get()).isStoppedBySelf()) {
                    services.values().remove(sc);
                    sc.destroy();
                }
            }
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                startService(started);
                // A newly started service may post more work, so the round starts over without
                // moving the clock.
                continue;
            }
            long due = Long.MAX_VALUE;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Finds the earliest scheduled task across live loopers; a time of 0 is left out.
                long at = shadowOf(looper).getNextScheduledTaskTime().toMillis();
                if (at > 0 && looper.getThread().isAlive()) due = Math.min(due, at);
            }
            // Example: settling from 10000 ms gives an end of 11000; a task due at 10400 advances
            // the clock by 400 ms and runs next round, while one due at 12000 ends settling.
            if (due > end) return;
            ShadowSystemClock.advanceBy(
                    Duration.ofMillis(Math.max(0, due - SystemClock.uptimeMillis())));
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        ComponentName cn = intent.getComponent();
        // An implicit service intent is resolved within the app's package; when nothing matches,
        // it is reported and dropped.
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveService(
                    new Intent(intent).setPackage(app.getPackageName()), 0);
            if (ri == null) {
                System.out.println("No service for " + intent);
                return;
            }
            cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
        }
        try {
            // One controller per component: the first start creates the service, and later starts
            // reuse it until it stops itself and settle destroys it.
            if (!services.containsKey(cn)) {
                services.put(cn, Robolectric.buildService((Class<? extends Service>)
                        Class.forName(cn.getClassName()), intent).create());
            }
            // Each start delivers the intent that caused it, together with the next start id.
            services.get(cn).withIntent(intent).startCommand(0, ++startId);
            System.out.println("Service started: " + cn.getShortClassName());
        } catch (ClassNotFoundException e) {
            System.out.println("No service class " + cn.getClassName());
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) throws RuntimeException {
        try {
            // The intent must name a component; a class that cannot be loaded becomes an unchecked
            // exception, which run prints as the command's error.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static void printTexts(View v) {
        // Prints only text views that are shown and non-empty, walking the view tree depth-first.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }

    private static ContentValues values(List<String> a) {
        ContentValues cv = new ContentValues();
        Bundle b = extras(a);
        // Each --bind item becomes one column value of the type that value produced.
        for (String key : b.keySet()) cv.putObject(key, b.get(key));
        return cv;
    }

    /**
     * --bind/--extra name:type:value, types as Android's content tool: s, i, l, f, d, b, n. A value
     * [v,...] is an ArrayList and {k=v,...} a HashMap of values of the type; of type e,
     * {name:type:value,...} is a Bundle.
     */
    private static Bundle extras(List<String> a) {
        Bundle b = new Bundle();
        for (int i = 0; i + 1 < a.size(); i++) {
            // The word after --bind or --extra is consumed here, so it is not scanned again as a
            // flag.
            if (a.get(i).equals("--bind") || a.get(i).equals("--extra")) put(b, a.get(++i));
        }
        return b;
    }

    private static void put(Bundle b, String extra) {
        // Splits into at most three parts, so a value may itself contain ':', and a missing value
        // becomes empty; for example, n:l:5 stores Long 5 under n.
        String[] p = extra.split(":", 3);
        Object v = value(p[1], p.length > 2 ? p[2] : "");
        // Bundles go in through putBundle; every other value, null included, is stored as a
        // Serializable.
        if (v instanceof Bundle) b.putBundle(p[0], (Bundle) v);
        else b.putSerializable(p[0], (Serializable) v);
    }

    private static Object value(String type, String v) {
        // Type s, or any value not opening with '[' or '{', is read as one scalar, so a string may
        // begin with a bracket; an unknown type letter falls to the string case.
        if (type.equals("s") || !v.startsWith("[") && !v.startsWith("{")) {
            switch (type) {
                case "i": return Integer.parseInt(v);
                case "l": return Long.parseLong(v);
                case "f": return Float.parseFloat(v);
                case "d": return Double.parseDouble(v);
                case "b": return Boolean.parseBoolean(v);
                // Type n stores null whatever value is given.
                case "n": return null;
                default: return v;
            }
        } else if (v.startsWith("[")) {
            ArrayList<Object> list = new ArrayList<>();
            // List items are read with the same type, so [1,2] of type i gives an ArrayList of two
            // Integers.
            for (String item : items(v)) list.add(value(type, item));
            return list;
        } else if (type.equals("e")) {
            Bundle b = new Bundle();
            for (String item : items(v)) put(b, item);
            return b;
        }
        HashMap<Object, Object> map = new HashMap<>();
        for (String item : items(v)) {
            // Entries split at the first '=', and key and value share the type, so {1=2} of type l
            // maps Long 1 to Long 2.
            String[] kv = item.split("=", 2);
            map.put(value(type, kv[0]), value(type, kv[1]));
        }
        return map;
    }

    /** The items between the outer brackets of v, split at the commas outside inner brackets. */
    private static List<String> items(String v) {
        List<String> out = new ArrayList<>();
        // depth counts open brackets, so commas inside nested lists or maps stay within their
        // item; for example, [1,[2,3],4] gives 1, [2,3] and 4.
        int depth = 0, start = 1;
        for (int i = 1; i < v.length() - 1; i++) {
            char ch = v.charAt(i);
            if (ch == '[' || ch == '{') depth++;
            else if (ch == ']' || ch == '}') depth--;
            else if (ch == ',' && depth == 0) {
                out.add(v.substring(start, i));
                start = i + 1;
            }
        }
        // A bare [] or {} yields no items; otherwise the text after the last top-level comma is
        // the final item.
        if (v.length() > 2) out.add(v.substring(start, v.length() - 1));
        return out;
    }

    private static String dump(Bundle b) {
        StringBuilder sb = new StringBuilder("Bundle[");
        for (String key : b.keySet()) {
            Object v = b.get(key);
            // Until the first entry the builder holds only "Bundle[", 7 characters, so the
            // separator starts from the second entry. Arrays and nested Bundles are expanded, and
            // other values go through String.valueOf.
            sb.append(sb.length() > 7 ? ", " : "").append(key).append('=')
                    .append(v instanceof Object[] ? Arrays.deepToString((Object[]) v)
                            : v instanceof long[] ? Arrays.toString((long[]) v)
                            : v instanceof int[] ? Arrays.toString((int[]) v)
                            : v instanceof Bundle ? dump((Bundle) v) : String.valueOf(v));
        }
        return sb.append(']').toString();
    }

    private static String opt(List<String> a, String name) {
        int i = a.indexOf(name);
        // Returns the word after the first occurrence of name, or null if name is absent or is the
        // last word.
        return i >= 0 && i + 1 < a.size() ? a.get(i + 1) : null;
    }

    /** Splits a command into words, keeping single- or double-quoted text together. */
    private static List<String> tokenize(String s) {
        List<String> out = new ArrayList<>();
        // cur is null between words, and an opening quote starts a word, so '' yields an empty
        // word.
        StringBuilder cur = null;
        char quote = 0;
        for (char ch : s.toCharArray()) {
            if (quote != 0) {
                // Inside quotes every character, whitespace included, is kept until the matching
                // quote, and the other quote kind is literal; quoted and unquoted text that touch
                // form one word, so a'b c' gives "ab c".
                if (ch == quote) quote = 0; else cur.append(ch);
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
                if (cur == null) cur = new StringBuilder();
            } else if (Character.isWhitespace(ch)) {
                if (cur != null) out.add(cur.toString());
                cur = null;
            } else {
                if (cur == null) cur = new StringBuilder();
                cur.append(ch);
            }
        }
        if (cur != null) out.add(cur.toString());
        return out;
    }
}
