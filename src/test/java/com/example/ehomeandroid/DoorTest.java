/*
 * Robolectric tests cover the phone books, reached through the TxdaActivity hub, and the door-key
 * screen, reached by a touch on the home screen, against a stub server started before each test.
 * setUp does not log in; book and door each log in before opening their screens. The key tests
 * check each key both in the screen's rows and in MiaodouKeyAgent.keyList. They also force a
 * failed pull by renaming a server table and then restoring it.
 */
package com.example.ehomeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.ListView;

import com.hzblzx.miaodou.sdk.MiaodouKeyAgent;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The phone books (public, property office, owners' committee) and the door keys. */
@RunWith(RobolectricTestRunner.class)
public class DoorTest {
	@Before
	public void setUp() throws Exception {
		// No login here: book and door log in themselves before opening their screens.
		TestApp.startServer();
	}

	@After
	public void tearDown() {
		TestApp.finish();
	}

	/** Opens the phone-book hub as a module and the book in its row. */
	static Intent book(int row) {
		TestApp.login();
		TxdaActivity txda = TestApp.module(TxdaActivity.class);
		// The adapter is set only once the hub's rows have loaded.
		TestApp.waitFor(() -> txda.listViewZl.getAdapter() != null);
		// Confirms the hub's row order before clicking by position.
		assertEquals("业委通讯", txda.listItem.get(2).get("title"));
		// The row number is passed as the list position unchanged: 0 is the public book, 1 the
		// property office and 2 the owners' committee.
		txda.listViewZl.performItemClick(null, row, row);
		// Returns the intent without starting it, so tests can inspect its extras first.
		return TestApp.nextStarted(txda);
	}

	/** Searches a list screen by name through its right button and waits for the single row found. */
	static void search(Activity a, List<HashMap<String, Object>> rows, String name) {
		a.findViewById(R.id.imageButtonRight).performClick();
		TestApp.find(name);
		// Unlike CommunityTest.search, this waits only for a single row and does not check its
		// content, so callers assert the row themselves.
		TestApp.waitFor(() -> rows.size() == 1);
	}

	@Test
	public void thePublicPhoneBookSearchesAndShowsARowsDetail() {
		Intent i = book(0);
		assertEquals("", i.getStringExtra("Ad_Fj"));
		ContactActivity c = TestApp.start(ContactActivity.class, i);
		assertEquals("公共通讯", TestApp.text(c, R.id.textTitle));
		TestApp.waitFor(() -> c.listItem.size() == 4);
		assertEquals("QQ:800001001", c.listItem.get(2).get("qq"));
		search(c, c.listItem, "急救");
		assertEquals("急救中心", c.listItem.get(0).get("title"));
		// With one row left, position 1 is that row and position 0 the header, as in
		// CommunityTest.tap.
		c.listViewZl.performItemClick(null, 1, 1);
		AlertDialog d = TestApp.dialog();
		assertEquals("急救中心", shadowOf(d).getTitle().toString());
		// Every contact field gets its own CR LF separated line, with empty text where the entry
		// has no value.
		assertEquals("电话:120\r\n手机:\r\n邮箱:\r\nQQ  :\r\n地址:\r\n网址:", TestApp.message(d));
	}

	@Test
	public void thePropertyOfficesPhoneBookWithPhotos() {
		WytxActivity w = TestApp.start(WytxActivity.class, book(1));
		assertEquals("物业通讯", TestApp.text(w, R.id.textTitle));
		TestApp.waitFor(() -> w.listItem.size() == 3);
		assertEquals("职务:保安队长", w.listItem.get(0).get("zw"));
		// A photo row's logo Uri points to a downloaded file that must exist; row 1 has no photo
		// and carries the drawable id.
		assertTrue(new File(((Uri) w.listItem.get(0).get("logo")).getPath()).isFile());
		assertEquals(R.drawable.wuyequanicon, w.listItem.get(1).get("logo"));
		search(w, w.listItem, "王五");
		assertEquals("电话:13600001003", w.listItem.get(0).get("phone"));
	}

	@Test
	public void theOwnersCommitteesPhoneBookWithPhotos() {
		YwtxActivity y = TestApp.start(YwtxActivity.class, book(2));
		assertEquals("业委通讯", TestApp.text(y, R.id.textTitle));
		TestApp.waitFor(() -> y.listItem.size() == 3);
		assertEquals("编号:YW01", y.listItem.get(0).get("bh"));
		assertEquals("主管:全面工作", y.listItem.get(0).get("bz"));
		assertTrue(new File(((Uri) y.listItem.get(2).get("logo")).getPath()).isFile());
		search(y, y.listItem, "李秀");
		assertEquals("职务:副主任", y.listItem.get(0).get("zw"));
	}

	/** Opens the door keys from the home screen's touch zone. */
	static DoorActivity door() {
		MainActivity main = TestApp.start(MainActivity.class, TestApp.login());
		// Density converts the dp coordinates to pixels, so the touch lands in the same zone on
		// any screen.
		float dp = main.getResources().getDisplayMetrics().density;
		// A down event at (135, 235) dp inside the groups layout opens the door keys;
		// HomeTest.touch uses the same point.
		main.findViewById(R.id.layoutGroup).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 135 * dp, 235 * dp, 0));
		Intent next = TestApp.nextStarted(main);
		assertTrue(next.getComponent().getClassName().endsWith(".DoorActivity"));
		DoorActivity door = TestApp.start(DoorActivity.class, next);
		// The two keys on record must load before the screen is returned.
		TestApp.waitFor(() -> door.listItem.size() == 2);
		return door;
	}

	@Test
	public void theKeysAreListedWithExpiryAndHandedToTheDoorSdk() throws Exception {
		DoorActivity door = door();
		assertEquals("手机开锁", TestApp.text(door, R.id.textTitle));
		assertEquals("有效期:2099-12-31", door.listItem.get(0).get("rqend"));
		// Keys are also handed to the SDK's static keyList, in the same order as the rows.
		assertEquals("3号楼单元门", MiaodouKeyAgent.keyList.get(1).name);
		// A third key is written straight into the server database, so only a fresh pull can show
		// it.
		StubServer.exec(TestApp.server.db, "insert into yzdoor(plotbh,loginbh,bh,lockname,community,keyid,rqend)"
				+ " values('1001','0101','MD0101','南门','XFL1001','00:1A:7D:DA:71:02','2099-01-31')");
		// a failed pull says so and ends, so that the next pull loads the new key
		StubServer.exec(TestApp.server.db, "alter table yzdoor rename to yzdoor_off");
		NoticesTest.pullDown(door);
		// The failed pull must show the key error toast before the table is restored.
		PayTest.toast("获取钥匙失败，请重试!");
		StubServer.exec(TestApp.server.db, "alter table yzdoor_off rename to yzdoor");
		NoticesTest.pullDown(door);
		// Both the rows and the SDK's key list must reach 3, showing the new key went to both.
		TestApp.waitFor(() -> door.listItem.size() == 3 && MiaodouKeyAgent.keyList.size() == 3);
		assertEquals("南门", door.listItem.get(2).get("lockname"));
	}

	@Test
	public void noDoorInRangeStopsTheOpeningAndSaysSo() {
		DoorActivity door = door();
		// The large open view is tried first with no lock in range.
		door.findViewById(R.id.door_open_view).performClick();
		PayTest.toast("没有发现蓝牙门禁设备");
		// isOpening falls back to false, so another attempt can start.
		assertFalse(door.isOpening);
		ListView lv = (ListView) door.findViewById(R.id.listViewZl);
		// Row 0's view is built from the adapter to reach its open button; that click first shows
		// the in-progress toast, then the not-found toast.
		door.listItemAdapter.getView(0, null, lv).findViewById(R.id.buttonOpen).performClick();
		assertEquals("正在开门中...!", ShadowToast.getTextOfLatestToast());
		PayTest.toast("没有发现蓝牙门禁设备");
		assertFalse(door.isOpening);
	}
}
