/*
 * Robolectric tests cover login, the first-run help, password reset and change, the home screen,
 * and the group pages, against a stub server started before each test. Many checks read activity
 * fields such as strImageURI, nFlashAdCur, bGetAd and layoutMain, the "wuyequan" shared
 * preferences, or the server database. Some tests hold the server object's monitor so that its
 * replies wait until screens are closed. This lets them check that late replies start no timers,
 * counted by thread name. The helpers at the end read toasts and dialogs by collecting the text of
 * their views.
 */
package com.example.ehomeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Login, first run, password reset and change, the home screen and the group pages. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Before
	public void setUp() throws Exception {
		// No login here; tests that need a session call TestApp.login themselves.
		TestApp.startServer();
	}

	@After
	public void tearDown() {
		TestApp.finish();
	}

	@Test
	public void loginOpensHomeWithEstateGroupsLogoAdsAndUnreadCounts() {
		MainActivity main = home(TestApp.login());
		assertEquals("幸福家园", TestApp.text(main, R.id.textTitle));
		assertEquals("物业服务 社区生活 邻里互动 便民信息", TestApp.text(main, R.id.labelGroup1) + " "
				+ TestApp.text(main, R.id.labelGroup2) + " " + TestApp.text(main, R.id.labelGroup3) + " "
				+ TestApp.text(main, R.id.labelGroup4));
		// the first toast sums up the unread counts and the login gold
		MyApplication app = TestApp.app();
		// All three counts must be positive, so every line checked below really reports unread
		// items.
		assertTrue(app.getWebmsgCount() > 0 && app.getYbtzCount() > 0 && app.getJftzCount() > 0);
		String toast = toastText();
		// Each expected line is built from the application's own counters, plus the fixed 5 gold
		// for logging in.
		for (String line : new String[] { "未读站内短信:" + app.getWebmsgCount() + " 条", "未取邮包:" + app.getYbtzCount() + " 个",
				"未缴费通知:" + app.getJftzCount() + " 张", "登录获得金币:5 个" }) {
			assertTrue(toast, toast.contains(line));
		}
		// badges on the groups of the messages (2), the parcels and the fee bills (1) modules
		TestApp.waitFor(() -> background(main, R.id.buttonGroup2) == R.drawable.group2new);
		assertEquals(R.drawable.group1new, background(main, R.id.buttonGroup1));
		assertEquals(R.drawable.group3, background(main, R.id.buttonGroup3));
		// the estate's logo, then the two home ads (AD01, AD02) in turn
		TestApp.waitFor(() -> cached("logo1001.png") && main.strImageURI.endsWith("/ad01.png")
				&& shadowOf(((ImageView) main.findViewById(R.id.imageButtonLeft)).getDrawable())
						.getCreatedFromResId() != R.drawable.ic_launcher);
		// the logo shows on the title bar's blue
		ImageView logo = main.findViewById(R.id.imageButtonLeft);
		// Pixel (0, 0) is compared with the opaque ARGB blue of the title bar; any other value
		// shows the logo bitmap was drawn there.
		assertTrue(((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(0, 0) != 0xFF1E88E5);
		// The rotation then moves on to the second home ad.
		TestApp.waitFor(() -> main.strImageURI.endsWith("/ad02.png"));
	}

	@Test
	public void wrongPasswordAndEmptyFieldsArePrompted() {
		// A null intent gives a fresh login screen, as at app start.
		LoginActivity login = TestApp.start(LoginActivity.class, null);
		String[] prompts = { "小区编号不能为空", "用户编号不能为空", "密码不能为空" };
		int[] fields = { R.id.editTextPlotBh, R.id.editTextBh, R.id.editTextKey };
		String[] values = { TestApp.PLOT, TestApp.USER, "111111" };
		// Each round clicks with the next field still empty, expects that field's prompt, then
		// fills it; after three rounds all fields hold a wrong password.
		for (int i = 0; i < 3; i++) {
			TestApp.click(login, R.id.buttonLoginOk);
			assertTrue(dialogText().contains(prompts[i]));
			TestApp.type(login, fields[i], values[i]);
		}
		TestApp.click(login, R.id.buttonLoginOk);
		// The credential check goes through the server, so its prompt is waited for.
		TestApp.waitFor(() -> dialogText().contains("用户名或密码不正确\r\n请重试！"));
		assertFalse(login.isFinishing());
		// the password is not in the URL, which logs keep
		assertFalse(String.valueOf(TestApp.server.lastQuery).contains("111111"));
		// 确定 closes the prompt
		Dialog prompt = ShadowDialog.getLatestDialog();
		// The prompt is a custom dialog whose confirm button is btn_pos.
		prompt.findViewById(R.id.btn_pos).performClick();
		assertFalse(prompt.isShowing());
	}

	@Test
	public void savedPasswordIsFilledInAndAutoLoginLogsInAtTheNextStart() {
		// The first login stores the plot and user numbers, so the next login screen starts with
		// them filled in.
		TestApp.login();
		LoginActivity login = TestApp.start(LoginActivity.class, null);
		// The joined text equals plot plus user only if the password field is empty, since nothing
		// was saved before.
		assertEquals(TestApp.PLOT + TestApp.USER, TestApp.text(login, R.id.editTextPlotBh)
				+ TestApp.text(login, R.id.editTextBh) + TestApp.text(login, R.id.editTextKey));
		TestApp.type(login, R.id.editTextKey, TestApp.KEY);
		((CheckBox) login.findViewById(R.id.checkBoxSaveKey)).setChecked(true);
		((CheckBox) login.findViewById(R.id.checkBoxAutoLogin)).setChecked(true);
		TestApp.click(login, R.id.buttonLoginOk);
		assertTrue(TestApp.nextStarted(login).getComponent().getClassName().endsWith(".MainActivity"));

		// next start: the password and both boxes are remembered, and it logs in by itself
		LoginActivity next = TestApp.start(LoginActivity.class, null);
		assertEquals(TestApp.KEY, TestApp.text(next, R.id.editTextKey));
		assertTrue(((CheckBox) next.findViewById(R.id.checkBoxSaveKey)).isChecked());
		assertTrue(((CheckBox) next.findViewById(R.id.checkBoxAutoLogin)).isChecked());
		// No click is made: the remembered auto-login starts MainActivity by itself.
		assertTrue(TestApp.nextStarted(next).getComponent().getClassName().endsWith(".MainActivity"));
	}

	@Test
	public void newerServerVersionShowsTheUpdateDialog() throws Exception {
		// The estate's version on the server is set to 2.30, which the login reports as a newer
		// version.
		StubServer.exec(TestApp.server.db, "update plot set ver='2.30' where bh=?", TestApp.PLOT);
		LoginActivity login = TestApp.start(LoginActivity.class, null);
		TestApp.nextStarted(login); // FirstActivity
		TestApp.type(login, R.id.editTextPlotBh, TestApp.PLOT);
		TestApp.type(login, R.id.editTextBh, TestApp.USER);
		TestApp.type(login, R.id.editTextKey, TestApp.KEY);
		TestApp.click(login, R.id.buttonLoginOk);
		TestApp.waitFor(() -> dialogText().contains("检测到软件有最新版本V2.30\r\n请下载升级安装！"));
		// 以后再说: on to the home screen
		TestApp.press(TestApp.dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(TestApp.nextStarted(login).getComponent().getClassName().endsWith(".MainActivity"));

		// 下载升级 when the download fails: on to the home screen all the same
		LoginActivity again = TestApp.start(LoginActivity.class, null);
		TestApp.type(again, R.id.editTextPlotBh, TestApp.PLOT);
		TestApp.type(again, R.id.editTextBh, TestApp.USER);
		TestApp.type(again, R.id.editTextKey, TestApp.KEY);
		TestApp.click(again, R.id.buttonLoginOk);
		// isShowing is checked as well, so the dialog dismissed in the first round is not taken
		// for the new one.
		TestApp.waitFor(() -> TestApp.dialog() != null && TestApp.dialog().isShowing() && dialogText().contains("V2.30"));
		TestApp.press(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(TestApp.nextStarted(again).getComponent().getClassName().endsWith(".MainActivity"));
	}

	@Test
	public void firstActivityShowsOnceBeforeTheFirstLogin() {
		LoginActivity login = TestApp.start(LoginActivity.class, null);
		Intent first = TestApp.nextStarted(login);
		assertTrue(first.getComponent().getClassName().endsWith(".FirstActivity"));
		FirstActivity help = TestApp.start(FirstActivity.class, first);
		TestApp.click(help, R.id.imageViewHelp);
		assertTrue(help.isFinishing());

		TestApp.login();
		TestApp.start(LoginActivity.class, null);
		// Runs the main looper's pending tasks, so a delayed start of the help screen would
		// already be recorded.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void resetPasswordFromTheLoginScreen() {
		LoginActivity login = TestApp.start(LoginActivity.class, null);
		TestApp.nextStarted(login); // FirstActivity
		// This button starts the password reset screen.
		TestApp.click(login, R.id.buttonInitkey);
		InitKeyActivity init = TestApp.start(InitKeyActivity.class, TestApp.nextStarted(login));
		String[] prompts = { "小区编号不能为空", "用户编号不能为空", "手机号不能为空" };
		int[] fields = { R.id.editTextPlotbh, R.id.editTextLoginbh, R.id.editTextMobile };
		String[] values = { TestApp.PLOT, TestApp.USER, "13900000000" };
		for (int i = 0; i < 3; i++) {
			TestApp.click(init, R.id.buttonOk);
			assertTrue(dialogText().contains(prompts[i]));
			TestApp.type(init, fields[i], values[i]);
		}
		// a mobile number other than the one on record: the screen stays
		TestApp.click(init, R.id.buttonOk);
		// The mobile number does not match the one on record: the prompt shows and the screen
		// stays open.
		assertTrue(dialogText().contains("手机号与登记的手机号不符"));
		ok();
		assertFalse(init.isFinishing());

		// This is the mobile number on record for the user.
		TestApp.type(init, R.id.editTextMobile, "13800000001");
		TestApp.click(init, R.id.buttonOk);
		assertTrue(dialogText().contains("密码已重置为登记手机号的后6位"));
		ok();
		assertTrue(init.isFinishing());
		// The reset password is the last six digits of that number: 13800000001 gives 000001, and
		// logging in with it must succeed.
		TestApp.login(TestApp.PLOT, TestApp.USER, "000001");
	}

	@Test
	public void changePasswordFromThePopupThenLogInWithIt() {
		MainActivity main = home(TestApp.login());
		// popup clicks the right title button and returns the popup window it opened.
		View menu = popup(main).getContentView();
		menu.findViewById(R.id.menuChgkey).performClick();
		ChgkeyActivity chg = TestApp.start(ChgkeyActivity.class, TestApp.nextStarted(main));
		String[] prompts = { "新密码不能为空!", "确认密码不能为空!", "新密码与确认密码不一致！" };
		// The second field first gets a mismatching value, then is retyped to match, so the fourth
		// click succeeds.
		int[] fields = { R.id.editTextKey1, R.id.editTextKey2, R.id.editTextKey2 };
		String[] values = { "888888", "888880", "888888" };
		for (int i = 0; i < 3; i++) {
			TestApp.click(chg, R.id.buttonOk);
			assertTrue(dialogText().contains(prompts[i]));
			TestApp.type(chg, fields[i], values[i]);
		}
		TestApp.click(chg, R.id.buttonOk);
		assertTrue(dialogText().contains("密码修改成功！"));
		ok();
		assertTrue(chg.isFinishing());
		TestApp.login(TestApp.PLOT, TestApp.USER, "888888");
	}

	@Test
	public void adClicksPayGoldByTheEstatesRuleAndOpenTheBigImageOrTheLink() throws Exception {
		// rule 3: once a day for each ad
		StubServer.exec(TestApp.server.db, "update plot set adpaygoldrb='3' where bh=?", TestApp.PLOT);
		MainActivity main = home(TestApp.login());
		// bGetAd turns true once the home ads have loaded, so clicks hit a known ad.
		TestApp.waitFor(() -> main.bGetAd);
		// a failed payment leaves the ad unpaid, to be paid at the next click
		StubServer.exec(TestApp.server.db, "alter table adtf rename to adtf_off");
		clickAd(main, 1);
		// The GG0001 preference stays empty, so this ad is not recorded as paid and the next click
		// pays again.
		TestApp.waitFor(() -> prefs().getString("GG0001", "").isEmpty());
		StubServer.exec(TestApp.server.db, "alter table adtf_off rename to adtf");
		clickAd(main, 1);
		// One paid click gives 2 gold and adds one row to adgold.
		TestApp.waitFor(() -> toastText().equals("您本次点击广告获得金币:2个") && paid() == 1);
		Intent big = TestApp.nextStarted(main);
		assertTrue(big.getComponent().getClassName().endsWith(".BrowPhotoActivity"));
		assertTrue(big.getStringExtra("ImageURI").endsWith("/bigad01.png"));
		// Under rule 3 a second click on the same day pays nothing, so the count stays 1.
		clickAd(main, 1);
		assertEquals(1, paid());
		// paid on another day: pays again
		prefs().edit().putString("GG0001", "2000-01-01").commit();
		clickAd(main, 1);
		TestApp.waitFor(() -> paid() == 2);
		// rule 2: once for each ad, ever
		TestApp.app().setAdPayGoldRb("2");
		prefs().edit().putString("GG0001", "2000-01-01").commit();
		clickAd(main, 1);
		assertEquals(2, paid());
		// an ad with a link opens it
		clickAd(main, 2);
		Intent link;
		// Earlier started intents without data, such as the big-image screen, are skipped until
		// the ACTION_VIEW intent for the link turns up.
		do {
			link = TestApp.nextStarted(main);
		} while (link.getData() == null);
		assertEquals("http://www.homecircle.example/news.html", link.getDataString());
		assertEquals(Intent.ACTION_VIEW, link.getAction());
	}

	@Test
	public void popupMenuOpensTheGoldShopAndCancelsAutoLogin() {
		// Preset preferences mimic a saved session: showhelp "0" skips the first-run help, and
		// autologin "1" sends login straight to the home screen.
		prefs().edit().putString("showhelp", "0").putString("savekey", "1").putString("autologin", "1")
				.putString("plotbh", TestApp.PLOT).putString("loginbh", TestApp.USER).putString("loginkey", TestApp.KEY)
				.commit();
		LoginActivity login = TestApp.start(LoginActivity.class, null);
		MainActivity main = home(TestApp.nextStarted(login));
		View menu = popup(main).getContentView();
		// The cancel auto-login item shows only while auto-login is on.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.menuAuto).getVisibility());
		menu.findViewById(R.id.menuAuto).performClick();
		assertEquals("0", prefs().getString("autologin", ""));
		// After the item is used, a reopened popup hides it.
		assertEquals(View.GONE, popup(main).getContentView().findViewById(R.id.menuAuto).getVisibility());
		popup(main).getContentView().findViewById(R.id.menuGold).performClick();
		assertTrue(TestApp.nextStarted(main).getComponent().getClassName().endsWith(".GoldPayActivity"));
	}

	@Test
	public void touchZonesOpenTheShoppingStreetAndTheDoorKeys() {
		MainActivity main = home(TestApp.login());
		// The zone at (135, 135) dp starts the shopping street for group "5"; the zone at (135,
		// 235) dp starts the door keys.
		touch(main, 135, 135);
		Intent zgj = TestApp.nextStarted(main);
		assertTrue(zgj.getComponent().getClassName().endsWith(".ZgjMainActivity"));
		assertEquals("5", zgj.getStringExtra("GroupBh"));
		touch(main, 135, 235);
		assertTrue(TestApp.nextStarted(main).getComponent().getClassName().endsWith(".DoorActivity"));
	}

	@Test
	public void backTwiceLeavesTheApp() {
		Intent intent = TestApp.login();
		// the server holds the ads until the app is left: their late reply (let in by tearDown) starts no timer
		synchronized (TestApp.server) {
			MainActivity main = home(intent);
			// The first back only shows the exit toast; the second back finishes the screen.
			main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(ShadowToast.showedToast("再按一次退出程序"));
			assertFalse(main.isFinishing());
			main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(main.isFinishing());
		}
	}

	@Test
	public void theHomeScreenDestroyedWithoutExitStopsItsTimers() {
		Intent intent = TestApp.login();
		// Threads alive before the home screen opens, so only timers it starts are counted.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// Android destroys the screen on rotation without exitApp: its ad and poll timers end with it
		TestApp.leave(home(intent));
		// java.util.Timer names its threads "Timer-" plus a number; the wait ends once no such
		// thread started by the screen is left.
		TestApp.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)));
	}

	@Test
	public void thePollRefreshesTheBadgesAndNotifies() throws Exception {
		MainActivity main = home(TestApp.login());
		TestApp.waitFor(() -> background(main, R.id.buttonGroup2) == R.drawable.group2new);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// the counts of the login toast are not notified again when the groups arrive
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		// every message read: group 2 loses its badge at the next poll, which notifies the change
		StubServer.exec(TestApp.server.db, "update webmsg set flagv=1");
		// The private poll task is fetched by reflection and run at once, instead of waiting for
		// its timer; a TimerTask is a Runnable.
		Field task = MainActivity.class.getDeclaredField("mTimerTaskMsg");
		task.setAccessible(true);
		((Runnable) task.get(main)).run();
		TestApp.waitFor(() -> background(main, R.id.buttonGroup2) == R.drawable.group2);
		assertEquals(0, TestApp.app().getWebmsgCount());
		// Exactly one notification, for this change only.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void groupPagesShowTheirAdsAndOpenEveryModuleScreen() {
		MainActivity main = home(TestApp.login());
		TreeSet<String> screens = new TreeSet<String>();
		int[] buttons = { R.id.buttonGroup1, R.id.buttonGroup2, R.id.buttonGroup3, R.id.buttonGroup4 };
		for (int g = 0; g < 4; g++) {
			TestApp.click(main, buttons[g]);
			Intent in = TestApp.nextStarted(main);
			// Group numbers are passed as strings from "1" to "4".
			assertEquals(String.valueOf(g + 1), in.getStringExtra("GroupBh"));
			SubMainActivity sub = TestApp.start(SubMainActivity.class, in);
			assertEquals(TestApp.text(main, new int[] { R.id.labelGroup1, R.id.labelGroup2, R.id.labelGroup3,
					R.id.labelGroup4 }[g]), TestApp.text(sub, R.id.textTitle));
			// The page is ready once its module grid has rows and its ads have loaded.
			TestApp.waitFor(() -> sub.layoutMain.getChildCount() > 0 && sub.bGetAd);
			// Each group page shows its own ad, numbered 3 + 2g with two digits: g 0 gives ad03
			// and g 3 gives ad09.
			String ad = "/ad" + String.format("%02d", 3 + 2 * g) + ".png";
			TestApp.waitFor(() -> sub.strImageURI.endsWith(ad));
			for (int r = 0; r < sub.layoutMain.getChildCount(); r++) {
				ViewGroup row = (ViewGroup) sub.layoutMain.getChildAt(r);
				for (int c = 0; c < row.getChildCount(); c++) {
					ViewGroup cell = (ViewGroup) row.getChildAt(c);
					// Empty cells only fill out the grid and hold no module.
					if (cell.getChildCount() == 0) {
						continue;
					}
					View button = cell.getChildAt(0);
					assertTrue(button.getBackground() != null);
					button.performClick();
					Intent module = TestApp.nextStarted(sub);
					// A cell holds the button at child 0 and its label at child 1; the label is
					// passed as Mkmc.
					assertEquals(((TextView) cell.getChildAt(1)).getText().toString(), module.getStringExtra("Mkmc"));
					// The short class name begins with a dot relative to the package; substring(1)
					// drops it.
					screens.add(module.getComponent().getShortClassName().substring(1));
					// The announcements module is also checked for the ad extras it carries and
					// for the badges on the same page.
					if (module.getComponent().getClassName().endsWith(".TzggActivity")) {
						assertEquals("mk11.png GM0011 bigmk11.png  1", module.getStringExtra("Ad_Fj") + " "
								+ module.getStringExtra("Ad_Dgbh") + " " + module.getStringExtra("Ad_Fjbig") + " "
								+ module.getStringExtra("Ad_Url") + " " + module.getStringExtra("AdPayGoldRb"));
						// the parcels and fee bills modules of this group carry their badges
						assertEquals(R.drawable.mailnew, shadowOf(sub.buttonYbtz.getBackground()).getCreatedFromResId());
						assertEquals(R.drawable.sfdgnew, shadowOf(sub.buttonJftz.getBackground()).getCreatedFromResId());
					}
				}
			}
		}
		// Each screen counts once in the TreeSet, so this is the exact set of modules reachable
		// from all four groups.
		assertEquals(new TreeSet<String>(Arrays.asList("BmfwActivity", "BxdgActivity", "CwzsActivity", "FczsActivity",
				"FktzActivity", "FwsqActivity", "FzzsActivity", "MailActivity", "PostActivity", "ServrbActivity",
				"SfdgActivity", "SqhdActivity", "TsdgActivity", "TxdaActivity", "TyfwActivity", "TzggActivity",
				"VoteActivity", "WebmsgActivity", "WxtsActivity", "XxsqActivity", "ZbplotActivity", "ZbstoreActivity",
				"ZsplotActivity", "ZxdgActivity")), screens);
		for (String s : screens) {
			// Each reached screen must also resolve through the package manager.
			assertTrue(s, RuntimeEnvironment.getApplication().getPackageManager()
					.resolveActivity(new Intent().setClassName(main, "com.example.ehomeandroid." + s), 0) != null);
		}
	}

	@Test
	public void aGroupPageOrTheStreetClosedBeforeItsAdsArriveStartsNoTimer() {
		TestApp.login();
		// the server holds the ads until both screens are closed and destroyed
		synchronized (TestApp.server) {
			for (Class<? extends Activity> c : Arrays.asList(SubMainActivity.class, ZgjMainActivity.class)) {
				// Both screen classes start with group "5" and empty ad extras, so neither depends
				// on data from a home screen.
				Activity a = TestApp.start(c, new Intent().putExtra("GroupBh", "5").putExtra("GroupMc", "")
						.putExtra("Ad_Fj", "").putExtra("Ad_Url", ""));
				// The left title button closes the screen before its ads arrive.
				TestApp.click(a, R.id.imageButtonLeft);
				assertTrue(a.isFinishing());
				TestApp.leave(a);
			}
		}
		// Once the monitor is released the held replies are answered; settle lets them run on
		// screens that are already gone.
		TestApp.settle();
	}

	// ---- helpers ----

	private MainActivity home(Intent intent) {
		return TestApp.start(MainActivity.class, intent);
	}

	private static int background(MainActivity main, int id) {
		// Returns the drawable resource id the background was created from, for comparing badge
		// states.
		return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static boolean cached(String name) {
		// Ad files are cached under wuyequan/adtffj on external storage.
		return new java.io.File(Environment.getExternalStorageDirectory(), "wuyequan/adtffj/" + name).exists();
	}

	private static SharedPreferences prefs() {
		// The application's shared preferences file, holding saved login fields and ad payment
		// dates.
		return TestApp.app().getSharedPreferences("wuyequan", Context.MODE_PRIVATE);
	}

	private static int paid() {
		// Each row of adgold is one paid ad click.
		return Integer.parseInt(TestApp.db("select count(*) from adgold"));
	}

	/** Clicks the home ad when ad n (1 or 2) is on show. */
	private static void clickAd(MainActivity main, int n) {
		// The home ad rotates, so the click waits until ad n is the current one.
		TestApp.waitFor(() -> main.nFlashAdCur == n);
		main.findViewById(R.id.imageViewAd).performClick();
	}

	private static PopupWindow popup(MainActivity main) {
		TestApp.click(main, R.id.imageButtonRight);
		// The popup is created by the click, so it is read back as the latest popup window.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** A touch at (x, y) dp inside the groups block. */
	private static void touch(MainActivity main, int x, int y) {
		float d = main.getResources().getDisplayMetrics().density;
		// Only a down event is sent; it alone opens the zone's screen.
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x * d, y * d, 0);
		((LinearLayout) main.findViewById(R.id.layoutGroup)).dispatchTouchEvent(down);
	}

	/** The latest dialog's OK; its listener runs through the main looper. */
	private static void ok() {
		TestApp.press(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	private static String toastText() {
		Toast t = ShadowToast.getLatestToast();
		// Returns an empty string when there is no toast or it has no view.
		return t == null || t.getView() == null ? "" : text(t.getView());
	}

	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Reads the whole window, so text is found whatever the dialog's layout.
		return d == null ? "" : text(d.getWindow().getDecorView());
	}

	private static String text(View v) {
		// EditText is left out so typed input never mixes into dialog text; any other TextView
		// ends the recursion.
		if (v instanceof TextView && !(v instanceof EditText)) {
			return ((TextView) v).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		// Children are visited depth first and joined without separators.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(text(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
