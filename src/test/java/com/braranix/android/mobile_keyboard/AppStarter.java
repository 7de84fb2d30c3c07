/*
 * Runs the app inside a single Robolectric test so that it can be driven from a terminal. A daemon
 * thread copies standard input into a queue, and run polls that queue. Between lines, settle keeps
 * advancing the main looper by wall-clock time and calls follow, which turns the activity and
 * service starts recorded by the shadow application into real ones on the stack. Each command acts
 * on the showing dialog first, else on the top activity, and is followed by a text dump of the
 * screen. A runtime permission request is held in permissionRequest until a button or back command
 * answers it.
 */
package com.braranix.android.mobile_keyboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of starting the app here (not a test): Robolectric creates the manifest's
 * application, then the launcher activity; this class follows each activity and service the app
 * starts, keeps the main looper running in real time, and acts on the top screen one command a
 * line from standard input (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStarter {

    /**
     * Controllers in start order; the last one is the top screen. follow pushes new activities and
     * removes finishing ones.
     */
    private final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
    /**
     * Looper time already run; settle advances the main looper by the wall time since this value,
     * so each real millisecond is run once.
     */
    private long clock = System.currentTimeMillis();
    /** A runtime permission request, shown as the system's dialog until answered. */
    private ShadowActivity.PermissionsRequest permissionRequest;
    /**
     * The activity that was on top when the request was seen; it receives the answer.
     */
    private Activity permissionAsker;
    /**
     * The toast already printed, so print shows each new toast once.
     */
    private android.widget.Toast lastToast;

    public static void main(String[] args) {
        // JUnitCore is used so the Robolectric runner sets up the application; the exit code is 0
        // only when the run ended without failure.
        System.exit(JUnitCore.runClasses(AppStarter.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // readLine blocks, so input is read on its own thread; as a daemon it never keeps the JVM
        // alive.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) input.put(line);
            } catch (Exception ignored) {
            }
            // At end of input or on a read error, quit is queued so the loop ends instead of
            // polling forever.
            input.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), "com.braranix.android.mobile_keyboard.activity.StartupActivity");
        // Started from the application context, so FLAG_ACTIVITY_NEW_TASK is set, as Android
        // requires outside an activity.
        app().startActivity(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // At least a second of startup work runs before the first screen is printed.
        settle(1000);
        print();
        while (true) {
            // The 50 ms poll keeps the looper running between commands, so timers and posted work
            // go on while no line arrives.
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                settle(0);
                continue;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            // A failing command, including a missing word or an unknown id, is printed with a
            // leading ! and the loop goes on.
            try {
                command(line.split(" "));
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            // Every command is given 300 ms of looper time before the screen is printed.
            settle(300);
            print();
        }
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private void command(String[] words) throws Exception {
        // words[1] is usually a view id name resolved by view; missing words throw
        // ArrayIndexOutOfBoundsException, which run reports.
        switch (words[0]) {
            case "click": view(words[1]).performClick(); break;
            case "longclick": view(words[1]).performLongClick(); break;
            // The text is every word after the id, rejoined with single spaces, so runs of spaces
            // inside it survive the split.
            case "type": ((TextView) view(words[1])).setText(rest(words, 2)); break;
            case "item": {
                AdapterView<?> list = (AdapterView<?>) view(words[1]);
                int n = Integer.parseInt(words[2]);
                // A Spinner reports a choice through selection, so it is selected. Other lists get
                // an item click on row n's view, whose child index is n minus the first visible
                // position: row 5 with row 3 at the top is child 2.
                if (list instanceof Spinner) list.setSelection(n);
                else list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
                break;
            }
            case "child": {
                ExpandableListView list = (ExpandableListView) view(words[1]);
                int g = Integer.parseInt(words[2]), c = Integer.parseInt(words[3]);
                // The group is expanded and the looper settled so its children are laid out before
                // their flat position is looked up.
                list.expandGroup(g);
                settle(0);
                int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
                break;
            }
            case "button": {
                // A pending permission request takes the button: positive grants, any other word
                // denies.
                if (permissionRequest != null) {
                    answerPermissions(words[1].equals("positive"));
                    break;
                }
                // Any word but positive or negative means the neutral button; with no dialog
                // showing, dialog() is null and the click throws.
                int which = words[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE
                        : words[1].equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
                ((AlertDialog) dialog()).getButton(which).performClick();
                break;
            }
            case "back":
                // Back answers a permission request as denied before it reaches a dialog or the
                // top activity.
                if (permissionRequest != null) answerPermissions(false);
                else if (dialog() != null) dialog().onBackPressed();
                else top().onBackPressed();
                break;
            // Seconds, fractions allowed: wait 1.5 runs 1500 ms.
            case "wait": settle((long) (Double.parseDouble(words[1]) * 1000)); break;
            case "shot": {
                View root = dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
                // Width and height are at least 1 because Bitmap.createBitmap rejects a zero size,
                // as for a view not yet laid out.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(words[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            }
            case "start":
            case "service": {
                // A bare class name, for an activity or a service alike, is taken from the app's
                // activity package; anything else needs its full name.
                String name = words[1].contains(".") ? words[1] : "com.braranix.android.mobile_keyboard.activity." + words[1];
                // Words from index 2 on are key=value extras.
                Intent intent = extras(new Intent().setClassName(app(), name), words);
                if (words[0].equals("start")) app().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                else app().startService(intent);
                break;
            }
            default: System.out.println("! unknown command");
        }
    }

    private void answerPermissions(boolean grant) {
        // Every requested permission gets the same answer.
        String[] names = permissionRequest.requestedPermissions;
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The shadow application's permission state is set first, so checks made inside the
        // callback see the answer.
        if (grant) Shadows.shadowOf(app()).grantPermissions(names);
        else Shadows.shadowOf(app()).denyPermissions(names);
        int code = permissionRequest.requestCode;
        // Cleared before the callback, so the dialog is gone even if the callback throws or asks
        // again.
        permissionRequest = null;
        permissionAsker.onRequestPermissionsResult(code, names, results);
    }

    private static String rest(String[] words, int from) {
        return String.join(" ", java.util.Arrays.copyOfRange(words, from, words.length));
    }

    /** key=value extras: a string in double quotes, an int where the value is a whole number, true/false as booleans, else a string. */
    private static Intent extras(Intent intent, String[] words) {
        // A word without '=' makes substring throw, and a number too large for an int throws
        // NumberFormatException; either ends the command. For example, n=5 gives int 5 and on=true
        // gives boolean true. x="7" gives the string 7, while x=" keeps the lone quote, being too
        // short to strip.
        for (int i = 2; i < words.length; i++) {
            String key = words[i].substring(0, words[i].indexOf('=')), value = words[i].substring(words[i].indexOf('=') + 1);
            if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) intent.putExtra(key, value.substring(1, value.length() - 1));
            else if (value.matches("-?\\d+")) intent.putExtra(key, Integer.parseInt(value));
            else if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else intent.putExtra(key, value);
        }
        return intent;
    }

    private Activity top() {
        // Null when no activity is open; callers that need one then throw, and run reports it.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private static Dialog dialog() {
        // Only the latest dialog is checked, so one still showing beneath it is not found.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private View view(String idName) {
        int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
        // Ids missing from the app are looked up among the platform's own, such as an alert
        // dialog's buttons.
        if (id == 0) id = app().getResources().getIdentifier(idName, "id", "android");
        // A showing dialog is searched before the top activity.
        View v = dialog() != null ? find(dialog().getWindow().getDecorView(), id) : null;
        if (v == null) v = find(top().getWindow().getDecorView(), id);
        if (v == null) throw new IllegalArgumentException("no view " + idName);
        return v;
    }

    /**
     * The first shown view with this id under v, else the first with it (as findViewById). Shown:
     * visible up to the window and on screen, which a pager's page beside the current one is not.
     */
    private static View find(View v, int id) {
        View found = v.getId() == id ? v : null;
        // The loop stops once the candidate is shown, and a later match replaces it only while
        // none is found or if that match is shown. With two pager pages holding the id, the
        // off-screen page's view is found first and is not shown, so the current page's view
        // replaces it.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount() && !shown(found); i++) {
            View child = find(((ViewGroup) v).getChildAt(i), id);
            if (child != null && (found == null || shown(child))) found = child;
        }
        return found;
    }

    private static boolean shown(View v) {
        // getGlobalVisibleRect is false when no part of the view lies on screen.
        return v != null && v.isShown() && v.getGlobalVisibleRect(new Rect());
    }

    /** Runs the main looper in real time, and starts what the app asked to start, for at least ms. */
    private void settle(long ms) throws InterruptedException {
        // A do-while, so settle(0) still runs one pass.
        long end = System.currentTimeMillis() + ms;
        do {
            long now = System.currentTimeMillis();
            // Runs every main-looper task due in the wall time since the last pass; updating clock
            // keeps that time from being run twice.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Math.max(0, now - clock), TimeUnit.MILLISECONDS);
            clock = now;
            // Starts recorded during this pass are built now, so a wait also covers the screens it
            // opens.
            follow();
            // Only a real wait sleeps; settle(0) returns after one pass.
            if (ms > 0) Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private void follow() {
        ShadowApplication shadow = Shadows.shadowOf(app());
        // Each started service is built, created and given one start command with startId 1; it is
        // not destroyed afterwards.
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (Exception e) {
                System.out.println("! service " + intent + ": " + e);
            }
        }
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            // Starts without a component or aimed at another package do not go on the stack. A
            // permission request is recorded against the current top; anything else is printed.
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                    permissionAsker = top();
                    permissionRequest = Shadows.shadowOf(top()).getLastRequestedPermission();
                } else {
                    System.out.println("  sent outside the app: " + intent + " " + intent.getExtras());
                }
                continue;
            }
            try {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // The old top is only paused, as under a new screen, and the new one is set up
                // through resume.
                if (top() != null) stack.get(stack.size() - 1).pause();
                stack.add(Robolectric.buildActivity(cls, intent).setup());
            } catch (Exception e) {
                System.out.println("! activity " + intent + ": " + e);
                e.printStackTrace(System.out);
            }
        }
        // Runs backwards so removal keeps the lower indices valid. A finishing activity is torn
        // down, and the one now on top is resumed only when the removed one was the top, which is
        // when i equals the new size.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                stack.remove(i);
                c.pause().stop().destroy();
                if (i == stack.size() && top() != null) stack.get(stack.size() - 1).resume();
            }
        }
    }

    private void print() {
        Activity a = top();
        System.out.println("== " + (a == null ? "(no activity)" : a.getClass().getSimpleName()));
        Dialog d = dialog();
        // A pending permission request hides whatever dialog or activity lies beneath it.
        if (permissionRequest != null) {
            System.out.println("  permission dialog: allow " + java.util.Arrays.toString(permissionRequest.requestedPermissions)
                    + "? (button positive = allow, negative = deny)");
        } else if (d != null) {
            System.out.println("  dialog:");
            dump(d.getWindow().getDecorView(), "    ");
        } else if (a != null) {
            dump(a.getWindow().getDecorView(), "  ");
        }
        android.widget.Toast toast = ShadowToast.getLatestToast();
        // Compared by identity, so a toast is printed once even if it is shown again.
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            if (toast.getView() == null) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            else {
                System.out.println("  toast:");
                dump(toast.getView(), "    ");
            }
        }
    }

    private void dump(View v, String indent) {
        // GONE and INVISIBLE views are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                // Ids not found in resources throw here and leave the view unnamed.
                id = v.getResources().getResourceEntryName(v.getId());
            } catch (Exception ignored) {
            }
        }
        StringBuilder line = new StringBuilder();
        if (!id.isEmpty()) line.append(id).append(' ');
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            line.append('"').append(((TextView) v).getText().toString().replace('\n', ' ')).append("\" ");
        if (v instanceof Checkable) line.append(((Checkable) v).isChecked() ? "[x] " : "[ ] ");
        if (!v.isEnabled()) line.append("(disabled) ");
        // A view with no id, text, check state or disabled mark is not printed unless it is a
        // list.
        if (line.length() > 0 || v instanceof AdapterView)
            System.out.println(indent + v.getClass().getSimpleName() + " " + line.toString().trim());
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            // rows counts the adapter's items, not the children on screen.
            System.out.println(indent + "  rows: " + (list.getAdapter() == null ? 0 : list.getAdapter().getCount()));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are indented further only below a printed view, so silent containers add no
            // depth.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + (line.length() > 0 ? "  " : ""));
        }
    }
}
