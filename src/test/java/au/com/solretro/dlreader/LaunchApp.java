/*
 * Starts the app from its launcher activity and prints the store's base URL and the activity's
 * class. It then prints the visible view tree and tries to save a PNG of the window to
 * target/screen.png. print walks the tree depth first and uses name to turn ids into resource
 * entry names.
 */
package au.com.solretro.dlreader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The README's start command (not part of the test run): starts the app from its launcher entry,
 * against the book store stand-in, and prints what the screen shows, with a PNG of it where
 * Robolectric's native graphics runs.
 */
public class LaunchApp extends AppTest {

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        View root = screen.getWindow().getDecorView();
        System.out.println("Book store stand-in: " + store.baseUrl());
        System.out.println("Screen: " + screen.getClass().getName());
        print(root, "");
        try {
            // The bitmap takes the decor view's laid-out size. A zero width or height makes
            // createBitmap throw, which the catch below also covers, so the text dump printed
            // above stands either way.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            png.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("PNG of the screen: " + png.getAbsolutePath());
        } catch (Throwable e) {
            // This catches Throwable rather than Exception, so errors also end in this message
            // instead of failing the run.
            System.out.println("No PNG: native graphics is not available here (" + e + ")");
        }
    }

    private static void print(View v, String indent) {
        // A hidden or gone view is skipped along with its whole subtree, because children are
        // reached only through this call.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only positive ids are named; View.NO_ID is -1.
        String id = v.getId() > 0 && v.getResources() != null ? " #" + name(v) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Each level down is indented two more spaces.
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String name(View v) {
        try {
            // An id that is not in the resources makes this throw Resources.NotFoundException, a
            // RuntimeException, and the raw number is printed instead.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return String.valueOf(v.getId());
        }
    }
}
