/*
 * Robolectric tests drive the notice, in-app message, parcel, payment-notice, warm-tip, forum and
 * photo-viewer screens against a stub server, checking list rows, detail screens, dialogs and
 * database rows. Each test starts the server and logs in first, and TestApp.finish runs
 * afterwards. The helpers tap, loadMore and pullDown act on a list with view id listViewZl whose
 * position 0 is a header. The helper next checks which screen the last intent targets and then
 * opens it. Loads are asynchronous, so assertions wait through TestApp.waitFor, and some tests
 * rename server tables mid-test to make a request fail.
 */
package com.example.ehomeandroid;

import static com.example.ehomeandroid.TestApp.db;
import static com.example.ehomeandroid.TestApp.dialog;
import static com.example.ehomeandroid.TestApp.message;
import static com.example.ehomeandroid.TestApp.press;
import static com.example.ehomeandroid.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ZoomControls;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Notices, in-app messages, parcels, payment notices, warm tips, the forum and the photo viewer. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
	@Before
	public void setUp() throws Exception {
		TestApp.startServer();
		TestApp.login();
	}

	@After
	public void tearDown() {
		// JUnit runs this after every test, including one that failed, so each test begins from a
		// fresh start.
		TestApp.finish();
	}

	/** Taps row n of the list (0 is the first row below the list's header). */
	static View tap(Activity a, int n) {
		ListView lv = a.findViewById(R.id.listViewZl);
		// Position n + 1 skips the header row. getView with a null convertView builds a fresh row,
		// which is both clicked and returned so that callers can inspect its widgets afterwards.
		View v = lv.getAdapter().getView(n + 1, null, lv);
		// The click passes the shifted position and the adapter's id for that position, which are
		// the values a real tap would hand to the item listener.
		lv.performItemClick(v, n + 1, lv.getAdapter().getItemId(n + 1));
		return v;
	}

	/** Taps the list's footer for the next page and waits for it. */
	static void loadMore(Activity a) {
		View lv = a.findViewById(R.id.listViewZl);
		lv.findViewById(R.id.xlistview_footer_content).performClick();
		// The footer's progress bar returning to GONE is taken as the end of the load, whether the
		// load succeeded or failed.
		TestApp.waitFor(() -> lv.findViewById(R.id.xlistview_footer_progressbar).getVisibility() == View.GONE);
	}

	/** Pulls the list down past its header, which refreshes it. */
	static void pullDown(Activity a) {
		View lv = a.findViewById(R.id.listViewZl);
		// All three events share the same down time. The y coordinate starts at 100 and moves to
		// 500 (100 + 400) at x 10, which is a 400-pixel drag released where it stopped.
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 400 },
				{ MotionEvent.ACTION_UP, 400 } }) {
			lv.onTouchEvent(MotionEvent.obtain(t, t, e[0], 10, 100 + e[1], 0));
		}
	}

	/**
	 * Pops the next intent started from `from`, asserts that it targets class c, and starts c with
	 * that intent so the test carries on in the new screen.
	 */
	static <T extends Activity> T next(Activity from, Class<T> c) {
		Intent i = TestApp.nextStarted(from);
		assertEquals(c.getName(), i.getComponent().getClassName());
		return TestApp.start(c, i);
	}

	/**
	 * Expected image heights are derived from this screen width in pixels, because detail screens
	 * scale their image view to the width.
	 */
	static int width() {
		return TestApp.app().getResources().getDisplayMetrics().widthPixels;
	}

	@Test
	public void noticesPageRefreshAndDetailWithImage() throws Exception {
		TzggActivity a = TestApp.module(TzggActivity.class);
		TestApp.waitFor(() -> a.listItem.size() == 10);
		assertEquals("停水通知", a.listItem.get(0).get("title"));
		assertEquals(R.drawable.zy, a.listItem.get(0).get("flag"));
		// a failed page 2 is asked for again next time
		StubServer.exec(TestApp.server.db, "alter table tzgg rename to tzgg_off");
		loadMore(a);
		StubServer.exec(TestApp.server.db, "alter table tzgg_off rename to tzgg");
		loadMore(a);
		assertEquals(13, a.listItem.size());
		// A further page adds nothing, so the row count stays at 13.
		loadMore(a);
		assertEquals(13, a.listItem.size());
		// A pull-down reloads from the first page and replaces the rows, so the count drops back
		// to 10.
		pullDown(a);
		TestApp.waitFor(() -> a.listItem.size() == 10);

		tap(a, 2);
		BrowTzggActivity b = next(a, BrowTzggActivity.class);
		assertEquals("冬季供暖通知", text(b, R.id.textViewTitle));
		assertEquals("发布单位:物业服务中心", text(b, R.id.textViewFbdw));
		TestApp.waitFor(() -> b.strImageURI != null);
		ImageView photo = b.findViewById(R.id.imagePhoto);
		// The image view's height is the width times 60/80. For example, a 480-pixel screen gives
		// 360.
		assertEquals(width() * 60 / 80, photo.getLayoutParams().height);
		photo.performClick();
		BrowPhotoActivity p = next(b, BrowPhotoActivity.class);
		// The viewer fits the bitmap to the full screen width.
		assertEquals(width(), ((BitmapDrawable) ((ImageView) p.findViewById(R.id.imagePhoto)).getDrawable()).getBitmap()
				.getWidth());
	}

	@Test
	public void noticeAttachmentsOfTheCommunityAndNotImages() {
		TzggActivity a = TestApp.module(TzggActivity.class);
		TestApp.waitFor(() -> a.listItem.size() == 10);
		tap(a, 1);
		Intent sq = TestApp.nextStarted(a);
		// This community notice's attachment URL carries the path segment sqSQ01 where other
		// notices carry a numeric id, and the URL is passed in the extra Fj_url.
		assertEquals(TestApp.server.url() + "/tzggfj/sqSQ01/jz.png", sq.getStringExtra("Fj_url"));
		BrowTzggActivity b = TestApp.start(BrowTzggActivity.class, sq);
		TestApp.waitFor(() -> b.strImageURI != null);
		// This picture is scaled by 40/60, so a 480-pixel screen gives 320.
		assertEquals(width() * 40 / 60, b.findViewById(R.id.imagePhoto).getLayoutParams().height);

		tap(a, 0);
		BrowTzggActivity doc = next(a, BrowTzggActivity.class);
		// A .doc attachment hides the image and shows the file name followed by a download prompt.
		assertEquals(View.GONE, doc.findViewById(R.id.imagePhoto).getVisibility());
		assertEquals("ts.doc<-点击下载", text(doc, R.id.textViewFj));
		doc.findViewById(R.id.textViewFj).performClick();
		Intent view = TestApp.nextStarted(doc);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Tapping the prompt fires ACTION_VIEW on the attachment's server URL.
		assertEquals(TestApp.server.url() + "/tzggfj/1001/ts.doc", view.getDataString());

		// with no SD card the image screen says so, and its download still answers
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// The image screen is reopened with the same intent while storage is unmounted, and it
		// must show both the fetch-error toast and the SD-card toast.
		TestApp.start(BrowTzggActivity.class, sq);
		TestApp.waitFor(() -> ShadowToast.showedToast("获取图片时出现错误!"));
		assertTrue(ShadowToast.showedToast("请先安装好SD卡"));
	}

	@Test
	public void photoViewerZoomsInAtMostTenSteps() throws Exception {
		File f = new File(TestApp.app().getCacheDir(), "p.png");
		// The fixture is copied into the app's cache directory so that it can be passed as a file
		// Uri.
		Files.copy(new File(StubServer.ROOT, "files/postfj/1001/lh.png").toPath(), f.toPath());
		BrowPhotoActivity p = TestApp.start(BrowPhotoActivity.class,
				new Intent().putExtra("ImageURI", Uri.fromFile(f).toString()));
		assertEquals("浏览图片", text(p, R.id.textTitle));
		ImageView iv = p.findViewById(R.id.imagePhoto);
		ZoomControls z = p.findViewById(R.id.zoomControlsPhoto);
		// The code treats child 0 as zoom-out and child 1 as zoom-in.
		View out = z.getChildAt(0), in = z.getChildAt(1);
		// the picture is fitted up to the screen's width; + enlarges what is shown from there
		int last = ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth();
		for (int i = 0; i < 11; i++) {
			in.performClick();
			int w = ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth();
			// Eleven presses are made. The first ten each widen the bitmap and the eleventh leaves
			// it unchanged, which caps zooming in at ten steps.
			assertTrue(i < 10 ? w > last : w == last);
			last = w;
		}
		out.performClick();
		assertTrue(((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() < last);
		// - stops short of a picture too small to draw
		for (int i = 0; i < 100; i++) {
			// A hundred zoom-outs must still leave a bitmap at least 1 pixel wide.
			out.performClick();
		}
		assertTrue(((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() >= 1);
	}

	@Test
	public void messagesReadReplyAndDelete() {
		WebmsgActivity a = TestApp.module(WebmsgActivity.class);
		TestApp.waitFor(() -> a.listItem.size() == 2);
		// webmsgwd marks an unread message.
		assertEquals(R.drawable.webmsgwd, a.listItem.get(0).get("flag"));
		View row = tap(a, 0);
		assertEquals("邻居您好，明天一起去参加社区讲座吗？", message(dialog()));
		// Opening the message switches the tapped row's icon to webmsgyd at once. The server row's
		// flagv becomes 1 asynchronously.
		assertEquals(R.drawable.webmsgyd,
				shadowOf(((ImageView) row.findViewById(R.id.imageViewFlag)).getDrawable()).getCreatedFromResId());
		TestApp.waitFor(() -> db("select flagv from webmsg where id=2").equals("1"));
		assertEquals(R.drawable.webmsgyd, a.listItem.get(0).get("flag"));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// The positive button opens the reply screen with the sender's number 0102 as Fsbh.
		assertEquals("0102", TestApp.nextStarted(a).getStringExtra("Fsbh"));

		tap(a, 0);
		// The neutral button deletes the message. The row leaves the list and the server sets
		// flagd to 1 rather than removing the row.
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		TestApp.waitFor(() -> a.listItem.size() == 1);
		assertEquals("1", db("select flagd from webmsg where id=2"));
		pullDown(a);
		// The refresh resets the list to page 1, and the deleted message stays out.
		TestApp.waitFor(() -> a.nCurrentPage == 1 && a.listItem.size() == 1);
	}

	@Test
	public void sendMessageToUnknownAndKnownRecipient() {
		WebmsgActivity a = TestApp.module(WebmsgActivity.class);
		TestApp.waitFor(() -> a.listItem.size() == 2);
		a.findViewById(R.id.imageButtonRight).performClick();
		SetWebmsgActivity s = next(a, SetWebmsgActivity.class);
		TestApp.type(s, R.id.editTextJsbh, "9999");
		TestApp.type(s, R.id.editTextInfo, "明天见");
		TestApp.click(s, R.id.buttonOk);
		// Recipient 9999 does not exist, so the send is refused and the form stays open for a
		// second attempt.
		assertEquals("接收人不存在，请检查", message(dialog()));
		TestApp.type(s, R.id.editTextJsbh, "0102");
		TestApp.click(s, R.id.buttonOk);
		assertEquals("发送成功!", message(dialog()));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(s.isFinishing());
		// The newest row from 0101 to 0102 holds the text just sent.
		assertEquals("明天见", db("select info from webmsg where fsbh='0101' and jsbh='0102' order by id desc"));
	}

	@Test
	public void messageRulesSelfAndOwnersWhereTheEstateForbids() {
		// Fsbh fills in the recipient. Because 0101 is the logged-in user here, the send is
		// refused as a message to oneself.
		SetWebmsgActivity s = TestApp.start(SetWebmsgActivity.class, new Intent().putExtra("Fsbh", "0101"));
		TestApp.type(s, R.id.editTextInfo, "你好");
		TestApp.click(s, R.id.buttonOk);
		assertEquals("接收人不能为本人", message(dialog()));

		// This user belongs to estate 1002, which refuses messages to owners but accepts the
		// recipient WY02.
		TestApp.login("1002", "0201", "111111");
		SetWebmsgActivity s2 = TestApp.start(SetWebmsgActivity.class, new Intent().putExtra("Fsbh", "0101"));
		TestApp.type(s2, R.id.editTextInfo, "你好");
		TestApp.click(s2, R.id.buttonOk);
		assertEquals("不允许发送站内短信给业主", message(dialog()));
		TestApp.type(s2, R.id.editTextJsbh, "WY02");
		TestApp.click(s2, R.id.buttonOk);
		assertEquals("发送成功!", message(dialog()));
	}

	@Test
	public void parcelsSignAndDelete() {
		MailActivity a = TestApp.module(MailActivity.class);
		TestApp.waitFor(() -> a.listItem.size() == 2);
		// maillogonqj marks a parcel that has not been signed for.
		assertEquals(R.drawable.maillogonqj, a.listItem.get(0).get("logo"));
		tap(a, 0);
		AlertDialog d = dialog();
		// The dialog lists recipient, tracking number, sender address and carrier, separated by
		// CRLF.
		assertEquals("接收人:张三\r\n单号:SF1234567890\r\n发件地址:广东省深圳市南山区\r\n物流公司:顺丰速运", message(d));
		assertEquals("签  收", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("确认签收吗?", message(dialog()));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		TestApp.waitFor(() -> R.drawable.maillogoyqj == (Integer) a.listItem.get(0).get("logo"));
		// Signing stores the signer's number 0101 in manqj and switches the logo to maillogoyqj.
		assertEquals("0101", db("select manqj from mail where id=1"));

		tap(a, 0);
		d = dialog();
		// Once a parcel is signed for, the same positive button deletes it, and the server sets
		// flagd to 1.
		assertEquals("删  除", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		press(d, AlertDialog.BUTTON_POSITIVE);
		TestApp.waitFor(() -> a.listItem.size() == 1);
		assertEquals("1", db("select flagd from mail where id=1"));
	}

	@Test
	public void paymentNoticesDetailAndDeleteOnlyWhenSettled() {
		FktzActivity a = TestApp.module(FktzActivity.class);
		TestApp.waitFor(() -> a.listItem.size() == 2);
		tap(a, 0);
		BrowFktzActivity open = next(a, BrowFktzActivity.class);
		assertEquals("物业费", text(open, R.id.textViewTitle));
		assertEquals("通知日期:2026-12-01", text(open, R.id.textViewRq));
		// An unsettled notice hides its delete button.
		assertEquals(View.INVISIBLE, open.findViewById(R.id.imageButtonRight).getVisibility());

		tap(a, 1);
		// Row 1 is opened for a result, so its intent is read from the activity-for-result queue.
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		BrowFktzActivity paid = TestApp.start(BrowFktzActivity.class, i);
		TestApp.click(paid, R.id.imageButtonRight);
		assertTrue(paid.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(paid).getResultCode());
		// Passing RESULT_OK back to the list removes the row, and the server sets flagd to 1.
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
		TestApp.waitFor(() -> a.listItem.size() == 1);
		TestApp.waitFor(() -> db("select flagd from fktz where id=2").equals("1"));
	}

	@Test
	public void warmTipsAndDetailWithImage() {
		WxtsActivity a = TestApp.module(WxtsActivity.class);
		TestApp.waitFor(() -> a.listItem.size() == 2);
		tap(a, 1);
		BrowWxtsActivity b = next(a, BrowWxtsActivity.class);
		assertEquals("冬季防火提示", text(b, R.id.textViewTitle));
		assertEquals("发布日期:2026-12-08", text(b, R.id.textViewRq));
		assertEquals("fh.png<-点击下载", text(b, R.id.textViewFj));
		TestApp.waitFor(() -> b.strImageURI != null);
		// Only a positive height is checked for this picture.
		assertTrue(b.findViewById(R.id.imagePhoto).getLayoutParams().height > 0);
	}

	@Test
	public void listKeepsItsRowsAndSaysSoWhenTheServerFails() {
		WxtsActivity a = TestApp.module(WxtsActivity.class);
		TestApp.waitFor(() -> a.listItem.size() == 2);
		// With the server stopped, the refresh fails. The failure toast appears and both existing
		// rows stay.
		TestApp.stopServer();
		pullDown(a);
		TestApp.waitFor(() -> "获取数据失败，请重试!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, a.listItem.size());
	}

	@Test
	public void forumThreadsRepliesAndPostWithImage() {
		PostActivity a = TestApp.module(PostActivity.class);
		TestApp.waitFor(() -> a.listItem.size() == 2);
		// The author field combines the poster's name in angle brackets with the post time.
		assertEquals("<张三>  2026-12-05 10:11", a.listItem.get(1).get("author"));
		tap(a, 1);
		SubPostActivity s = next(a, SubPostActivity.class);
		TestApp.waitFor(() -> s.listItem.size() == 3);
		assertEquals("建议在中心花园多种一些常青树(如香樟)。", s.listItem.get(0).get("message"));
		tap(s, 0);
		BrowPostActivity b = next(s, BrowPostActivity.class);
		assertEquals("2026-12-05 10:11", text(b, R.id.textViewRqzd));
		TestApp.waitFor(() -> b.strImageURI != null);
		// This picture is scaled by 80/60, so it is taller than the screen is wide.
		assertEquals(width() * 80 / 60, b.findViewById(R.id.imagePhoto).getLayoutParams().height);
		b.findViewById(R.id.imagePhoto).performClick();
		// Tapping the picture opens the viewer with the same URI under ImageURI.
		assertEquals(b.strImageURI, TestApp.nextStarted(b).getStringExtra("ImageURI"));
	}

	@Test
	public void newThreadWithPhotoAndReplyAppearInTheLists() throws Exception {
		PostActivity a = TestApp.module(PostActivity.class);
		TestApp.waitFor(() -> a.listItem.size() == 2);
		a.findViewById(R.id.imageButtonRight).performClick();
		SetPostActivity n = next(a, SetPostActivity.class);
		TestApp.type(n, R.id.editTextTitle, "失物招领");
		TestApp.type(n, R.id.editTextMessage, "在3栋楼下捡到一串钥匙。");
		File f = new File(TestApp.app().getCacheDir(), "keys.png");
		Files.copy(new File(StubServer.ROOT, "files/wxtsfj/1001/fh.png").toPath(), f.toPath());
		TestApp.click(n, R.id.buttonFile);
		Intent pick = shadowOf(n).getNextStartedActivityForResult().intent;
		// The picker started by buttonFile is answered with the copied file's Uri, which becomes
		// the thread's image.
		shadowOf(n).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		TestApp.click(n, R.id.buttonOk);
		assertEquals("发帖成功!", message(dialog()));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		pullDown(a);
		// After a refresh, the new thread is listed first among three.
		TestApp.waitFor(() -> a.listItem.size() == 3);
		assertEquals("失物招领", a.listItem.get(0).get("title"));

		tap(a, 0);
		SubPostActivity s = next(a, SubPostActivity.class);
		// The new thread holds only its opening post.
		TestApp.waitFor(() -> s.listItem.size() == 1);
		tap(s, 0);
		BrowPostActivity b = next(s, BrowPostActivity.class);
		TestApp.waitFor(() -> b.strImageURI != null);
		// The uploaded image is scaled by 40/80.
		assertEquals(width() * 40 / 80, b.findViewById(R.id.imagePhoto).getLayoutParams().height);

		// The reply form is opened from the thread screen, which a pull-down then refreshes so
		// that the reply appears as the second post.
		TestApp.click(s, R.id.imageButtonRight);
		SetPostActivity r = next(s, SetPostActivity.class);
		TestApp.type(r, R.id.editTextTitle, "回复:失物招领");
		TestApp.type(r, R.id.editTextMessage, "是我的(2把/红绳)，谢谢！");
		TestApp.click(r, R.id.buttonOk);
		assertEquals("回帖成功!", message(dialog()));
		pullDown(s);
		TestApp.waitFor(() -> s.listItem.size() == 2);
		assertEquals("是我的(2把/红绳)，谢谢！", s.listItem.get(1).get("message"));
	}
}
