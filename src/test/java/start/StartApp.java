package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (kept out of the normal test run): Robolectric starts the manifest's
 * Application, this opens each activity named by -Dactivity (comma separated; default: the
 * launcher), clicks the views named by -Dclick (id names, comma separated), prints the texts on
 * the screen and writes target/start-ActivityName.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static Dialog lastDialog;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        String names = System.getProperty("activity", "");
        if (names.isEmpty())
            names = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName();
        List<String> failed = new ArrayList<>();
        for (String name : names.split(",")) {
            try {
                start(app, name.trim());
            } catch (Throwable e) {
                e.printStackTrace(System.out);
                failed.add(name);
            }
        }
        if (!failed.isEmpty())
            throw new AssertionError("did not open: " + failed);
    }

    /** An activity class, optionally with launch extras: Class?key=value&flag=true&wrapped=intent:ACTION. */
    private static void start(Application app, String name) throws Exception {
        String[] parts = name.split("\\?", 2);
        Intent intent = new Intent().setClassName(app, parts[0]);
        for (String extra : parts.length > 1 ? parts[1].split("&") : new String[0]) {
            String[] pair = extra.split("=", 2);
            if (pair[1].equals("true") || pair[1].equals("false"))
                intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
            else if (pair[1].startsWith("intent:"))
                intent.putExtra(pair[0], new Intent(pair[1].substring("intent:".length())));
            else
                intent.putExtra(pair[0], pair[1]);
        }
        Activity activity = open(intent);
        for (String id : System.getProperty("click", "").split(",")) {
            if (id.trim().isEmpty())
                continue;
            View view = activity.findViewById(activity.getResources().getIdentifier(id.trim(), "id", app.getPackageName()));
            if (view == null)
                throw new IllegalArgumentException("no view with id " + id + " on " + activity.getClass().getName());
            System.out.println("Click: " + id);
            view.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null)
                activity = open(next);
        }
        show(activity);
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        System.out.println("Activity: " + intent.getComponent().getClassName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Texts on " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing):" : ":"));
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        lastDialog = dialog;
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
