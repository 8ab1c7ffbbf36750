/*
 * Runs the app under Robolectric as its host would. The first intent names either the package's
 * launcher activity or the activity given by the "start" system property. A queue of intents is
 * then worked through: each activity is built and set up, and only the first is polled until it
 * finishes or starts another. For each activity, show prints what it displays, followed by any
 * latest toast and whether it finished. Explicit intents the activity started inside this package
 * join the queue in the order they were started, and all other intents are only printed.
 */
package com.lorlenor.trackwork;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Html;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The app's start under Robolectric as its Android host (README, Start): launches the app's launcher
 * activity as a device's home screen would (or, with -Dstart=NAME, the activity NAME of the app), then
 * does only what the host does: runs the main looper, starts each activity the app asks for and prints
 * what it shows. Every class of the app is created by the app itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The application supplies the package name, which is used both to resolve the launcher
        // and to tell the app's own intents from outside ones.
        Context context = RuntimeEnvironment.getApplication();
        // The host plays media: Robolectric's player is told that the app's sounds exist
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // An empty property launches as a home screen would; a value such as MapsPagerActivity is
        // appended to the activities package instead.
        String start = System.getProperty("start", "");
        Intent intent;
        if (start.isEmpty()) {
            // Restricting the intent to this package makes resolveActivity return the app's own
            // launcher activity rather than any other.
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
            // resolveActivity only reports the component, so it is set on the intent explicitly;
            // the loop later reads getComponent() from every queued intent.
            intent.setClassName(context, launcher.activityInfo.name);
        } else {
            intent = new Intent().setClassName(context, "com.lorlenor.trackwork.activities." + start);
        }
        // A FIFO queue: poll takes the head and add appends, so activities run breadth first in
        // the order they were asked for.
        Deque<Intent> pending = new ArrayDeque<>();
        pending.add(intent);
        while (!pending.isEmpty()) {
            Intent next = pending.poll();
            // Throws if the named class is missing from the classpath or is not an Activity
            // subclass.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("== started " + cls.getSimpleName());
            // setup() takes the activity through create, start, post-create, resume and visible
            // before anything is read from it.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).setup();
            Activity activity = controller.get();
            // the first activity's background work ends with it finishing or opening the next (bounded)
            for (int i = 0; i < 200 && next == intent && !activity.isFinishing() && shadowOf(activity).peekNextStartedActivity() == null; i++) {
                // The sleep gives background threads real time to run, and the idle then executes
                // what they posted. The bound of 200 rounds of 50 ms caps the wait at about 10 s,
                // and only the first intent (compared by reference) waits at all.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Later activities skip the wait loop, so this idle is their only chance to run posted
            // work before printing.
            shadowOf(Looper.getMainLooper()).idle();
            show(activity);
            // Nothing here clears the latest toast, so one shown by an earlier activity is printed
            // again for later ones unless a newer toast replaces it.
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            }
            // getNextStartedActivity removes each intent as it returns it, so this loop drains
            // every start of the activity exactly once.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                // Only explicit intents to a component of this package are queued; implicit ones,
                // which have no component, are printed as requests.
                if (started.getComponent() != null && started.getComponent().getPackageName().equals(context.getPackageName())) {
                    pending.add(started);
                } else {
                    System.out.println("   asks for " + started);
                }
            }
            System.out.println("   " + (activity.isFinishing() ? "finished" : "shown"));
        }
    }

    /** Prints what an activity shows: its title, its tabs and the page each tab loaded, a WebView's page. */
    private static void show(Activity activity) {
        // The title is printed only when a support action bar exists and its title is non-null.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                && ((AppCompatActivity) activity).getSupportActionBar().getTitle() != null) {
            System.out.println("   title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        }
        // With tabs, each one is selected in turn and the looper idled so its page attaches. The
        // WebView search then accepts only a shown view, since other tabs' pages can still sit in
        // the tree.
        TabLayout tabs = find(activity.getWindow().getDecorView(), TabLayout.class);
        if (tabs != null) {
            for (int i = 0; i < tabs.getTabCount(); i++) {
                tabs.getTabAt(i).select();
                shadowOf(Looper.getMainLooper()).idle();
                WebView web = find(activity.getWindow().getDecorView(), WebView.class, true);
                System.out.println("   tab " + i + " \"" + tabs.getTabAt(i).getText() + "\": "
                        + (web == null ? "-" : page(shadowOf(web).getLastLoadedUrl())));
            }
            // Returning here keeps the single-page print below from repeating the last tab's
            // WebView.
            return;
        }
        WebView web = find(activity.getWindow().getDecorView(), WebView.class, true);
        if (web != null) {
            System.out.println("   page: " + page(shadowOf(web).getLastLoadedUrl()));
        }
    }

    /** The URL with, for a page file, its title (or "missing"). */
    private static String page(String url) {
        // Null, non-file URLs and bundled asset pages are returned unchanged, because only local
        // files can be opened here.
        if (url == null || !url.startsWith("file:") || url.startsWith("file:///android_asset/")) {
            return url;
        }
        File file = new File(Uri.parse(url).getPath());
        if (!file.isFile()) {
            return url + "  (missing)";
        }
        try {
            String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            // For example, "<title>Trail &amp; hut</title>" yields Trail & hut after
            // Html.fromHtml, while a page with no title tag yields "".
            int start = html.indexOf("<title>");
            return url + "  \"" + (start < 0 ? "" : Html.fromHtml(html.substring(start + 7, html.indexOf("</title>", start)), 0).toString().trim()) + "\"";
        } catch (IOException e) {
            return url + "  (" + e + ")";
        }
    }

    private static <T> T find(android.view.View view, Class<T> cls) {
        // Any instance counts, visible or not.
        return find(view, cls, false);
    }

    /** First view of the class in the tree; with shown, only one that is on screen. */
    private static <T> T find(android.view.View view, Class<T> cls, boolean shown) {
        // The search is depth-first pre-order, so the first match in layout order wins. With shown
        // set, a hidden match is skipped, but its children are still searched.
        if (cls.isInstance(view) && (!shown || view.isShown())) {
            return cls.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), cls, shown);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
