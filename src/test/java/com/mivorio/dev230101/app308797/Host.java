/*
 * Acts as the device around Robolectric for the tests and the start command. It builds and keeps
 * one ServiceController per service class and registers each real binder for the intents a bind
 * may use. In settle it repeatedly idles the main looper, hands started-service intents to
 * onStartCommand, waits for IntentService workers and opens activities of this package that the
 * current screen starts. open pauses and stops the previous screen before it sets controller and
 * activity to the new one. tap and screen walk the shown views of the activity and any showing
 * dialog, and tap settles afterwards so tests can read the outcome at once.
 */
package com.mivorio.dev230101.app308797;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part that Robolectric leaves to its caller, as a phone would: it opens the
 * launcher activity and every activity of this app that is started, runs started services, binds
 * services with their real binders and gives the media player its media info. Used by the start
 * command (Start) and by the tests.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, created on demand by service() and removed once that
     * service is destroyed.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Activity intents that name no component or another package; they are recorded, never opened.
     */
    final List<Intent> foreignIntents = new ArrayList<>();
    /**
     * Every intent registered for a bind; isBind uses them to skip bind entries in the
     * started-service queue.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    ActivityController<? extends Activity> controller;
    Activity activity;
    /**
     * Incremented before each onStartCommand, so the first start id handed out is 1.
     */
    private int startId;

    Host() throws Exception {
        // A new process: no receiver of an earlier test's screens is left.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every data source reports a duration of 600 ms and no preparation delay, so a track ends
        // after about 12 settle rounds of 50 ms; tests that need longer tracks override this after
        // construction.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600, 0));
        PackageManager pm = app.getPackageManager();
        for (ServiceInfo info : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            ServiceController<? extends Service> service = service(info.name);
            Intent intent = new Intent().setClassName(app, info.name);
            // Each manifest service is created and asked for a binder with the plain class intent.
            IBinder binder = service.get().onBind(intent);
            if (binder != null) {
                // Robolectric matches a bind by its intent: the plain one and each action of the manifest.
                ComponentName name = new ComponentName(app, info.name);
                List<Intent> intents = new ArrayList<>();
                intents.add(intent);
                for (IntentFilter filter : shadowOf(pm).getIntentFiltersForService(name)) {
                    for (int i = 0; i < filter.countActions(); i++) {
                        intents.add(new Intent(filter.getAction(i)).setComponent(name));
                    }
                }
                for (Intent bindIntent : intents) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, name, binder);
                }
                bindIntents.addAll(intents);
            }
            else {
                // A service whose onBind returns null is destroyed at once; service() builds it
                // again when a start intent for it arrives.
                services.remove(info.name).destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    ServiceController<? extends Service> service(String className) throws Exception {
        ServiceController<? extends Service> service = services.get(className);
        if (service == null) {
            // create() runs onCreate before the controller is stored; an unknown class name throws
            // ClassNotFoundException.
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            services.put(className, service);
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> serviceClass) throws Exception {
        // Returns the live instance, creating the service first if it does not exist yet.
        return (T) service(serviceClass.getName()).get();
    }

    /** Opens the activity that the manifest names MAIN/LAUNCHER, as a launcher does. */
    Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // With no launcher activity in the manifest, info is null and the next line throws
        // NullPointerException.
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        return open(main.setClassName(app, info.activityInfo.name));
    }

    @SuppressWarnings("unchecked")
    Activity open(Intent intent) throws Exception {
        if (controller != null) {
            controller.pause().stop();
        }
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs the lifecycle up to a resumed, visible activity; the settle after it runs
        // what the new screen starts.
        controller = Robolectric.buildActivity(activityClass, intent).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Runs what the app left to the host until nothing more happens for a while. */
    void settle() throws Exception {
        // Names of IntentService workers that did not answer within a second during this call;
        // they are not waited on again.
        Set<String> held = new HashSet<>();
        int quiet = 0;
        // Ends after 8 rounds in a row with nothing done, that is 400 ms of looper time, or after
        // 400 rounds at most.
        for (int round = 0; round < 400 && quiet < 8; round++) {
            // The round counts as busy if the looper had work before it was idled.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            // Advancing the clock 50 ms runs delayed posts as they come due; a 600 ms track end
            // comes due after 12 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                // Robolectric lists a bind among the started services: a bind does not start one.
                if (isBind(intent)) {
                    continue;
                }
                // Delivered with flags 0 and the next start id.
                service(intent.getComponent().getClassName()).get().onStartCommand(intent, 0, ++startId);
            }
            // Iterates over a copy, because a stopped worker's entry is removed inside the loop.
            for (Map.Entry<String, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
                Service service = entry.getValue().get();
                if (service instanceof IntentService && !held.contains(entry.getKey())) {
                    // Waits until the worker has handled what was started so far (a worker that a
                    // test holds up is left alone); one that then stopped itself is destroyed, as
                    // Android does.
                    CountDownLatch handled = new CountDownLatch(1);
                    // The runnable runs only after the intents already queued on the worker's
                    // looper, so the latch counts down once they are handled.
                    new Handler((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).post(handled::countDown);
                    if (!handled.await(1, TimeUnit.SECONDS)) {
                        held.add(entry.getKey());
                    }
                    else if (shadowOf(service).isStoppedBySelf()) {
                        services.remove(entry.getKey()).destroy();
                    }
                }
            }
            // At most one started activity is handled per round.
            if (activity != null && (intent = shadowOf(activity).getNextStartedActivity()) != null) {
                busy = true;
                if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                    // Returns at once, because open settles the new screen itself.
                    open(intent);
                    return;
                }
                foreignIntents.add(intent);
            }
            // Any activity resets the count of quiet rounds.
            quiet = busy ? 0 : quiet + 1;
            // A real 10 ms pause gives background threads time to run, since idling the looper
            // does not advance them.
            Thread.sleep(10);
        }
    }

    private boolean isBind(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            // filterEquals compares action, data, type, component and categories but not extras,
            // so a bind intent with extras still matches.
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the shown view whose text is the given one (or the menu item with that title). */
    void tap(String text) throws Exception {
        // Search order: the activity window, then a showing dialog, then the options menu and its
        // submenus.
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        }
        if (view != null) {
            // A TextView inside a list row is often not clickable itself, so the click goes to the
            // nearest clickable ancestor; if there is none, the root view is clicked.
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
        }
        else {
            MenuItem item = findItem(shadowOf(activity).getOptionsMenu(), text);
            if (item == null) {
                throw new AssertionError("Nothing on the screen reads \"" + text + "\"");
            }
            // The item goes straight to onOptionsItemSelected, not through any menu UI.
            activity.onOptionsItemSelected(item);
        }
        settle();
    }

    private static MenuItem findItem(Menu menu, String text) {
        // A null menu, from an activity that created none, yields null.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // contentEquals matches a styled title by its characters; a null title throws
            // NullPointerException.
            if (text.contentEquals(item.getTitle())) {
                return item;
            }
            MenuItem sub = item.hasSubMenu() ? findItem(item.getSubMenu(), text) : null;
            if (sub != null) {
                return sub;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        // A hidden view hides its whole subtree; the search is depth-first, so the first match in
        // child order wins.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every text that the screen shows: the activity, a showing dialog and the latest toast. */
    List<String> screen() {
        List<String> texts = new ArrayList<>();
        // Activity texts come first in depth-first order, then the dialog's; TextViews with empty
        // text are skipped.
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        // The latest toast's text is added whenever one exists, with no check that it is still on
        // screen.
        if (ShadowToast.getLatestToast() != null) {
            texts.add(ShadowToast.getTextOfLatestToast());
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
