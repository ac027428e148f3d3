/*
 * Holds what every test shares: one book store server started when the class loads, helpers that
 * start activities through Robolectric and track their controllers, and helpers that pump the main
 * looper. closeApp tears down each started activity, drains the engine queue and clears two
 * statics by reflection, so the next test builds a fresh engine.
 */
package au.com.solretro.dlreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import au.com.solretro.dlreader.login.LogInActivityV2;

import bookstore.BookStoreServer;

import com.peldevo.dlreader.DLReaderApplication;
import com.peldevo.dlreader.DRMProcessorClient;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the app's tests: one book store stand-in for the whole run, at the address the build
 * gives the app, activities started as the app starts them, and the main looper driven while real
 * threads (HTTP, engine) finish their work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static BookStoreServer store;

    static {
        // The build reserves a free port and sets the store's address before the app starts.
        try {
            // Only the port of the dlreader.store.url property is used. A missing property makes
            // URI.create throw, and the IllegalStateException then stops the class from
            // initialising.
            store = BookStoreServer.start(URI.create(System.getProperty("dlreader.store.url")).getPort());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    /** Closes what the test opened and drops the engine's statics, as a new process would. */
    @After
    public void closeApp() throws Exception {
        for (ActivityController<?> c : started) {
            try {
                // Ignoring the error here lets the remaining controllers still be closed.
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app
            }
        }
        // Draining the engine first keeps queued work from running against the statics cleared
        // next.
        idleEngine();
        setStatic(DLReaderApplication.class, "m_jni", null);
        setStatic(DRMProcessorClient.class, "instance", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Lets the engine run the work queued so far and the main looper take its results. */
    protected void idleEngine() throws Exception {
        // get() on this empty task returns once it has run; settle then delivers what that work
        // posted to the main looper.
        DLReaderApplication.submitRMSDKOperation(new Runnable() {
            public void run() {
            }
        }).get();
        settle();
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start and resume; keeping the controller
        // lets closeApp tear it down.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        settle();
        return c.get();
    }

    /** Starts the app from its launcher entry. */
    protected LogInActivityV2 launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return start(LogInActivityV2.class, intent);
    }

    /** Starts the activity that the given one asked for. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        final Activity a = from;
        Intent next = waitFor(new Callable<Intent>() {
            public Intent call() {
                // getNextStartedActivity consumes the intent and returns null until the activity
                // asks for one, which keeps waitFor polling.
                return shadowOf(a).getNextStartedActivity();
            }
        });
        // The class name doubles as the failure message, so a wrong target shows which activity
        // was started.
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(type.getName()));
        return start(type, next);
    }

    /** Logs in through the login screens with a store account and returns the main screen. */
    protected MainActivity logIn(String mobile, String password) {
        LogInActivityV2 login = launch();
        enterAccount(login, mobile, password);
        return follow(login, MainActivity.class);
    }

    protected void enterAccount(Activity login, String mobile, String password) {
        click(login, R.id.loginUsingNowAccount);
        type(login, R.id.login_mobile_number, mobile);
        type(login, R.id.login_password, password);
        click(login, R.id.login_now_account_btn);
    }

    protected void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue("no view " + a.getResources().getResourceEntryName(id), v != null);
        v.performClick();
        settle();
    }

    protected void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Runs what is due on the main looper, a little past any short delays. */
    protected void settle() {
        // idleFor advances the looper's clock by 400 ms and runs the tasks due in that span,
        // including short postDelayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Drives the main looper until the value is non-null and not false, for up to 15 s. */
    protected <T> T waitFor(Callable<T> value) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                T v = value.call();
                // A Boolean result ends the wait only when true; any other non-null value is
                // returned, as follow does with an Intent.
                if (v != null && !Boolean.FALSE.equals(v)) {
                    return v;
                }
                // Sleeping between passes gives HTTP and engine threads real time to post their
                // results.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }

    protected String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
