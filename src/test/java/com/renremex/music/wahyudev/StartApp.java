package com.renremex.music.wahyudev;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does, in Robolectric, and prints what its screen shows. It is
 * not a test: surefire runs it only when named, e.g.
 * {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        connectServices(app);
        // The launcher activity, as the manifest declares it
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + activity.getTitle() + " (" + launcher.getSimpleName() + ")");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        System.out.println("List (" + list.getAdapter().getItemCount() + " tracks, the rows on screen):");
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + String.join(" | ", texts(list.getChildAt(i), new ArrayList<String>())));
        }
        View controls = activity.findViewById(R.id.music_controls);
        if (controls != null) {
            System.out.println("Controls: " + String.join(" | ", texts(controls, new ArrayList<String>())));
        }
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu != null) {
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                titles.add(String.valueOf(menu.getItem(i).getTitle()));
            }
            System.out.println("Menu: " + String.join(" | ", titles));
        }
    }

    /**
     * Creates the app's bound services, as Android does on the first bind, and hands their
     * binders to the binds the screens and services make.
     */
    static void connectServices(Application app) {
        connect(app, new Intent(app, AudioCacheService.class), AudioCacheService.class);
        connect(app, new Intent("com.renremex.music.wahyudev.audio.action.START", null, app,
                AudioService.class), AudioService.class);
    }

    private static void connect(Application app, Intent intent, Class<? extends Service> type) {
        Service service = Robolectric.buildService(type, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
    }

    /**
     * Collects the texts of the shown text views, and the descriptions of other shown views.
     */
    static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        } else if (view.getContentDescription() != null) {
            out.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
        return out;
    }
}
