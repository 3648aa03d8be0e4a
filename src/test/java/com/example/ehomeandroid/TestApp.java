package com.example.ehomeandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/** Shared by the tests: the stub server, the app pointed at it, waiting for worker threads, login. */
public final class TestApp {
	public static StubServer server;
	private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	private TestApp() {
	}

	/** Starts the stub server and points the app at it, as the start class does. */
	public static StubServer startServer() throws Exception {
		server = StubServer.start();
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		app.setServerIp(server.url());
		app.setSysDB(app.getDatabasePath("homecircle.db").getPath());
		app.getDatabasePath("homecircle.db").getParentFile().mkdirs();
		// the screens keep the images they download on the SD card
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return server;
	}

	public static void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Ends a test: its screens are left, so that their timers stop, and their worker threads answer in it. */
	public static void finish() {
		for (ActivityController<?> c : started) {
			if (c.get() instanceof MainActivity) {
				((MainActivity) c.get()).exitApp();
			}
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		started.clear();
		stopServer();
		settle();
	}

	/** Waits until the app's worker threads have ended, then runs what they posted to the main looper. */
	public static void settle() {
		waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey() != Thread.currentThread()
				&& Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("com.example.ehomeandroid."))));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Leaves a screen as Android does once it has finished: paused, stopped and destroyed. */
	public static void leave(Activity a) {
		for (ActivityController<?> c : started) {
			if (c.get() == a) {
				c.pause().stop().destroy();
			}
		}
	}

	public static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (worker threads answer through Handlers). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next activity that a started from, waiting for it. */
	public static Intent nextStarted(Activity a) {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Starts an activity as Android would, with the intent (its component is set here). */
	public static <T extends Activity> T start(Class<T> c, Intent intent) {
		Intent i = intent == null ? new Intent() : new Intent(intent);
		i.setClass(RuntimeEnvironment.getApplication(), c);
		ActivityController<T> controller = Robolectric.buildActivity(c, i);
		started.add(controller);
		return controller.setup().get();
	}

	/** Logs in through LoginActivity and returns the intent that opens MainActivity. */
	public static Intent login(String plotBh, String bh, String key) {
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.editTextPlotBh, plotBh);
		type(login, R.id.editTextBh, bh);
		type(login, R.id.editTextKey, key);
		login.findViewById(R.id.buttonLoginOk).performClick();
		Intent next;
		do {
			next = nextStarted(login);
		} while (!next.getComponent().getClassName().endsWith(".MainActivity"));
		// FirstActivity may have been started before and still wait in the queue
		while (shadowOf(login).getNextStartedActivity() != null) {
		}
		return next;
	}

	/** Logs in as the first seeded resident. */
	public static Intent login() {
		return login(PLOT, USER, KEY);
	}

	/** Opens a module screen as a resident does: its group page (SubMainActivity) shows it, a tap starts it. */
	public static <T extends Activity> T module(Class<T> c) {
		String group, mc;
		try {
			String sql = "select %s from plotyzsjmkda where plotbh=? and url1=?";
			group = StubServer.value(server.db, String.format(sql, "groupbh"), app().getPlotBh(), c.getSimpleName());
			mc = StubServer.value(server.db, String.format(sql, "mc"), app().getPlotBh(), c.getSimpleName());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		SubMainActivity sub = start(SubMainActivity.class,
				new Intent().putExtra("GroupBh", group).putExtra("GroupMc", "").putExtra("Ad_Fj", "").putExtra("Ad_Url", ""));
		waitFor(() -> sub.layoutMain.getChildCount() > 0 && sub.bGetAd);
		for (int r = 0; r < sub.layoutMain.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) sub.layoutMain.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++) {
				ViewGroup cell = (ViewGroup) row.getChildAt(i);
				if (cell.getChildCount() > 1 && ((TextView) cell.getChildAt(1)).getText().toString().equals(mc)) {
					cell.getChildAt(0).performClick();
					Intent in = nextStarted(sub);
					assertEquals(c.getName(), in.getComponent().getClassName());
					T a = start(c, in);
					assertEquals(mc, ((TextView) a.findViewById(R.id.textTitle)).getText().toString());
					return a;
				}
			}
		}
		throw new AssertionError("no module " + mc);
	}

	/** Starts the activity that an intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent i) {
		try {
			return start((Class<T>) Class.forName(i.getComponent().getClassName()), i);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses a dialog's button (its listener runs from the main looper). */
	public static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types text into the find dialog shown last and confirms it. */
	public static void find(String text) {
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.editTextFind)).setText(text);
		press(d, AlertDialog.BUTTON_POSITIVE);
	}

	/** The dialog shown last. */
	public static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** One value from the stub server's database. */
	public static String db(String sql, Object... args) {
		try {
			return StubServer.value(server.db, sql, args);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static final String PLOT = "1001";
	public static final String USER = "0101";
	public static final String KEY = "123456";

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
	}
}
