// Stand-in for Android's activity manager, the part of the app's host that Robolectric leaves to its
// caller (not the app's code): a fresh process of the app, the task's stack of activities, started
// from the manifest's launcher entry; each intent that the app starts is followed as Android would
// (the new activity covers the old one, a finished one uncovers the one below, FLAG_ACTIVITY_CLEAR_TOP
// clears down to the existing instance and makes it anew), and intents for other apps are kept in
// external. settle() runs the main thread until the partner server's replies are handled.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import biz.taltara.fuelandconsumerandroid.model.Model;
import biz.taltara.fuelandconsumerandroid.volley.Volley;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

public class AppHost {
    public final List<Intent> external = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger requestsInFlight = new AtomicInteger();

    /** A new process of the app: its singletons start anew, as after a cold start. */
    public AppHost() throws Exception {
        Constructor<Model> model = Model.class.getDeclaredConstructor();
        model.setAccessible(true);
        setStatic(Model.class, "ourInstance", model.newInstance());
        setStatic(Volley.class, "instance", null);
        Volley.getInstance(app).getRequestQueue().addRequestEventListener(new RequestQueue.RequestEventListener() {
            @Override
            public void onRequestEvent(Request<?> request, int event) {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    requestsInFlight.incrementAndGet();
                } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    requestsInFlight.decrementAndGet();
                }
            }
        });
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the app as the launcher does and returns the screen it shows once settled. */
    public Activity launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public void start(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName(), true, getClass().getClassLoader()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == type) {
                    while (stack.size() > i) {
                        close(stack.remove(stack.size() - 1));
                    }
                    break;
                }
            }
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    private static void close(ActivityController<? extends Activity> controller) {
        if (!controller.get().isFinishing()) {
            controller.get().finish();
        }
        controller.pause().stop().destroy();
    }

    /** Follows what the app started or finished; true when something changed. */
    private boolean follow() {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                start(next);
            } else {
                external.add(next);
            }
            return true;
        }
        Activity top = top();
        if (top != null && top.isFinishing()) {
            close(stack.remove(stack.size() - 1));
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).restart().resume();
            }
            return true;
        }
        return false;
    }

    /** The person leaves the app for another and comes back to the same screen. */
    public void leaveAndReturn() {
        stack.get(stack.size() - 1).pause().stop().restart().resume();
        settle();
    }

    /** Presses the back key on the top screen. */
    public void back() {
        top().onBackPressed();
        settle();
    }

    /** Runs the main thread, and the partner server's replies, until all is quiet (10 s at most). */
    public void settle() {
        until(null);
    }

    /** Runs the main thread until done says so, or until all is quiet when done is null (10 s at most). */
    public void until(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            boolean moved = follow();
            if (done != null ? done.getAsBoolean() : !moved && requestsInFlight.get() == 0 && ++quiet > 8) {
                return;
            }
            if (moved || requestsInFlight.get() > 0) {
                quiet = 0;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        if (done != null) {
            throw new AssertionError("the app did not get there in 10 s");
        }
    }
}
