/*
 * Base for tests that need a signed-in member. Before each test it seeds ACCOUNT on the server,
 * and signIn logs in through MainActivity's form. The helpers open activities with an intent, find
 * the WebView inside a tagged WebViewFragment, and read the server's own private fields by
 * reflection. Tests call signIn before opening the screens that need the session.
 */
package com.valdanex.EHealthpay.e_health;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valdanex.EHealthpay.AppTestBase;
import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.e_health.view.EHealthActivity;
import com.valdanex.EHealthpay.e_health.view.WebViewFragment;
import com.valdanex.EHealthpay.main.view.MainActivity;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** A seeded member, signed in through MainActivity's login form, and small screen helpers. */
public abstract class SignedInBase extends AppTestBase {
    /**
     * The member added in seedMember with the third argument true, which in these tests lets a
     * login go straight to HomeFragment rather than to SMS verification.
     */
    protected static final String ACCOUNT = "0912345678";
    protected static final String PASSWORD = "246810";

    @Before
    public void seedMember() {
        server.addMember(ACCOUNT, PASSWORD, true);
    }

    /** Types the account and password, taps login; returns MainActivity once HomeFragment shows. */
    protected MainActivity signIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.edit_account)).setText(ACCOUNT);
        ((EditText) ((ViewGroup) main.findViewById(R.id.edit_login_password)).getChildAt(0)).setText(PASSWORD);
        main.findViewById(R.id.button_login).performClick();
        idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("home") != null);
        return main;
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected EHealthActivity tab(int firstTab) {
        // The firsttab extra picks the opening tab: 3 is the record page, 4 the member tab and 14
        // the message page in these tests.
        return open(EHealthActivity.class, new Intent(app(), EHealthActivity.class).putExtra("firsttab", firstTab));
    }

    /** Launches the activity that from started last. */
    protected Activity follow(Activity from) throws Exception {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity is followed once; if nothing was started, next is null and this throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    protected WebView web(AppCompatActivity activity, String tag) {
        // The looper is idled so that pending fragment transactions have committed before the tag
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return ((WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getWebView();
    }

    /** Runs the looper until the WebView loaded a page; returns its URL. */
    protected String loaded(WebView webView) {
        idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.textView_toolbar_title)).getText().toString();
    }

    protected String text(int res) {
        return app().getString(res);
    }

    protected void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The stand-in server's own record (sessions, notices), read as the server keeps it. */
    @SuppressWarnings("unchecked")
    protected <T> T serverState(String name) throws Exception {
        // Any private field of the server is read by its name; the object returned is the server's
        // own, so later changes, such as sessions emptying on logout, show through it.
        Field field = server.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The read is done while holding the server's monitor.
        synchronized (server) {
            return (T) field.get(server);
        }
    }

    /** How many notifications the server keeps for the member. */
    protected int notices() {
        try {
            Map<String, List<?>> notices = serverState("notices");
            synchronized (server) {
                // The size is also read under the server's monitor. If the server keeps no list
                // for ACCOUNT this throws, and the catch below turns that into a failed assertion.
                return notices.get(ACCOUNT).size();
            }
        } catch (Exception e) {
            // Reflection and lookup failures are turned into an AssertionError, so callers need
            // not declare checked exceptions.
            throw new AssertionError(e);
        }
    }
}
