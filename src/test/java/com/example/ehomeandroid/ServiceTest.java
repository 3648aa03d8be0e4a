/*
 * Drives the community-service list screens under Robolectric against a stub server that is
 * started and logged into before each test. Each module test opens a list with TestApp.module and
 * waits for its rows. It then walks the list's result-request flows: the detail screen for request
 * 100, the new-item form for 101 and the search form for 102. Each child's result is handed back
 * to the list with receiveResult. Assertions read the rendered rows through the adapter's row maps
 * and check persisted state through db. The static searching field carries the search intent from
 * search to found, so found must follow search in the same test.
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
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Repairs, service requests, complaints, renovations and community news. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	@Before
	public void setUp() throws Exception {
		TestApp.startServer();
		TestApp.login();
	}

	@After
	public void tearDown() {
		// JUnit runs this after every test, including failed ones.
		TestApp.finish();
	}

	// ---- repairs

	@Test
	public void repairListMoreDetailDelete() {
		Activity a = TestApp.module(BxdgActivity.class);
		// The wait only succeeds once the data adapter holds exactly ten rows, which is the size
		// of page 1.
		waitRows(a, 10);
		// Row maps hold display-ready strings, so the combined date and repair label is compared
		// verbatim.
		assertEquals("日期:2026-12-10   维修:否", row(a, 0, "author"));
		// The detail view shows the message with a four-space indent, which is why the shown text
		// differs from the row text.
		Activity b = listAndDelete(a, "bxdg", "客厅插座没电", R.id.textViewInfo, "    客厅插座没电");
		assertEquals("否", text(b, R.id.textViewSl));
		// The renovation detail test expects this same layout to be VISIBLE, so this checks that
		// this record's detail hides it.
		assertEquals(View.GONE, b.findViewById(R.id.layoutSlbz).getVisibility());
	}

	@Test
	public void newRepairAppearsAfterRefresh() {
		Activity a = TestApp.module(BxdgActivity.class);
		waitRows(a, 10);
		Activity f = form(a);
		// Submitting the empty form must raise a validation dialog and must not close the form.
		f.findViewById(R.id.buttonOk).performClick();
		assertEquals("报修情况不能为空", message(dialog()));
		TestApp.type(f, R.id.editTextInfo, "热水器不出热水");
		saveAndRefresh(a, f, "热水器不出热水");
		// Reads the server table directly: the new row must carry bxdw 0101 and plotbh 1001 and
		// have flagd 0.
		assertEquals("0101", db("select bxdw from bxdg where bxinfo='热水器不出热水' and plotbh='1001' and flagd=0"));
	}

	@Test
	public void repairSearchByDateAndRepairState() {
		Activity a = TestApp.module(BxdgActivity.class);
		Activity f = search(a, 10);
		f.findViewById(R.id.buttonRq).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so month index 11 is December and the field shows
		// month 12.
		d.updateDate(2026, 11, 5);
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("2026-12-05", text(f, R.id.editTextRq));
		// The expected clause has an empty mancl for this radio, plus the bxdw and flagd=0 terms
		// the other searches also carry.
		f.findViewById(R.id.radioClNo).performClick();
		found(a, f, "where rqzd='2026-12-05' and mancl='' and bxdw='0101' and flagd=0", "卫生间下水道堵塞");
	}

	// ---- service requests

	@Test
	public void serviceRequestListMoreDetailDelete() {
		Activity a = TestApp.module(FwsqActivity.class);
		// No waitRows here, because listAndDelete waits for the first page itself.
		Activity b = listAndDelete(a, "fwsq", "申请家电清洗服务", R.id.textViewInfo, "    申请家电清洗服务");
		assertEquals("提交日期:2026-12-12", text(b, R.id.textViewRqzd));
	}

	@Test
	public void newServiceRequestAppearsAfterRefresh() {
		Activity a = TestApp.module(FwsqActivity.class);
		waitRows(a, 10);
		Activity f = form(a);
		TestApp.type(f, R.id.editTextInfo, "申请更换单元门禁");
		saveAndRefresh(a, f, "申请更换单元门禁");
	}

	@Test
	public void serviceRequestSearchByNumber() {
		Activity a = TestApp.module(FwsqActivity.class);
		Activity f = search(a, 10);
		TestApp.type(f, R.id.editTextBh, "FW20261206");
		f.findViewById(R.id.radioSlNo).performClick();
		found(a, f, "where bh='FW20261206' and mansl='' and sqdw='0101' and flagd=0", "申请搬家时使用货梯");
	}

	// ---- complaints

	@Test
	public void complaintListMoreDetailDelete() {
		Activity a = TestApp.module(TsdgActivity.class);
		// The complaint detail shows the staff name in its target field with no indent, unlike the
		// info text of the other modules.
		Activity b = listAndDelete(a, "tsdg", "报修后一周无人上门", R.id.textViewTsdx, "维修王五");
		assertEquals("否", text(b, R.id.textViewCl));
	}

	@Test
	public void newComplaintWithStaffPickerAppearsAfterRefresh() {
		Activity a = TestApp.module(TsdgActivity.class);
		waitRows(a, 10);
		Activity f = form(a);
		f.findViewById(R.id.buttonOk).performClick();
		assertEquals("投诉对象不能为空", message(dialog()));
		f.findViewById(R.id.buttonSel).performClick();
		AlertDialog d = waitDialog("请选择员工");
		// Index 1 is the second staff entry; the form then shows 保洁李四.
		shadowOf(d).clickOnItem(1);
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("保洁李四", text(f, R.id.editTextTsdx));
		f.findViewById(R.id.buttonOk).performClick();
		assertEquals("投诉情况不能为空", message(dialog()));
		TestApp.type(f, R.id.editTextInfo, "垃圾桶周边没有消毒");
		saveAndRefresh(a, f, "垃圾桶周边没有消毒");
		assertEquals("保洁李四", db("select tsdx from tsdg where tsinfo='垃圾桶周边没有消毒' and tsdw='0101'"));
	}

	@Test
	public void complaintSearchByStaffAndHandledState() {
		Activity a = TestApp.module(TsdgActivity.class);
		Activity f = search(a, 10);
		f.findViewById(R.id.buttonSel).performClick();
		// Confirming without tapping an item still fills the staff field; the expected clause
		// below names 保安张三.
		press(waitDialog("请选择员工"), AlertDialog.BUTTON_POSITIVE);
		f.findViewById(R.id.radioClNo).performClick();
		found(a, f, "where tsdx='保安张三' and mancl='' and tsdw='0101' and flagd=0", "外来车辆随意进出");
	}

	// ---- renovations

	@Test
	public void renovationListMoreDetailDelete() {
		Activity a = TestApp.module(ZxdgActivity.class);
		Activity b = listAndDelete(a, "zxdg", "阳台封窗", R.id.textViewZxgs, "安居装饰");
		assertEquals(View.VISIBLE, b.findViewById(R.id.layoutSlbz).getVisibility());
	}

	@Test
	public void newRenovationAppearsAfterRefresh() {
		Activity a = TestApp.module(ZxdgActivity.class);
		waitRows(a, 10);
		Activity f = form(a);
		f.findViewById(R.id.buttonOk).performClick();
		assertEquals("联系电话不能为空", message(dialog()));
		TestApp.type(f, R.id.editTextPhone, "13800000101");
		TestApp.type(f, R.id.editTextZxgs, "美家装修");
		// Ticking the box sets one flag; the database check expects zxht || zxtz to read 是否.
		f.findViewById(R.id.checkBoxZxht).performClick();
		TestApp.type(f, R.id.editTextRqstart, "2027-01-05");
		TestApp.type(f, R.id.editTextInfo, "次卧改书房");
		// The renovation list's message joins start date, company and description with CRLF
		// separators, so the refresh waits for that exact combined text.
		saveAndRefresh(a, f, "进场日期:2027-01-05\r\n装修公司:美家装修\r\n装修情况:次卧改书房");
		assertEquals("是否", db("select zxht || zxtz from zxdg where zxinfo='次卧改书房' and bxdw='0101'"));
	}

	// ---- community news

	@Test
	public void newsListMoreAndDetailWithImage() {
		Activity a = TestApp.module(XxsqActivity.class);
		waitRows(a, 10);
		assertEquals("3号楼电梯暂停使用半天", row(a, 0, "zy"));
		assertEquals("发布时间:2026-12-15 16:40", row(a, 0, "author"));
		((XListView.IXListViewListener) a).onLoadMore();
		// Page 2 adds two rows, giving 12; row 11 is the last.
		waitRows(a, 12);
		assertEquals("社区简讯1", row(a, 11, "title"));
		click(a, 1);
		// Row 1 has an attachment, so the started intent carries its picture URL under Fj_url.
		assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("Fj_url").endsWith("/xxsqfj/sqSQ01/xxsq2.png"));
		click(a, 2);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("各位业主:本小区12月20日起全面供暖,请检查暖气阀门。", i.getStringExtra("Message"));
		// The captured intent is started by hand, because Robolectric only records started
		// activities.
		Activity b = TestApp.start(BrowXxsqActivity.class, i);
		assertEquals("    各位业主:本小区12月20日起全面供暖,请检查暖气阀门。", text(b, R.id.textViewMessage));
		ImageView photo = b.findViewById(R.id.imagePhoto);
		// The photo height is set only after loading, so the test waits until it is positive.
		TestApp.waitFor(() -> photo.getLayoutParams().height > 0);
		// Height is the screen width scaled by 200/320; for example, 480 px wide gives 480 * 200 /
		// 320 = 300 px.
		assertEquals(b.getResources().getDisplayMetrics().widthPixels * 200 / 320, photo.getLayoutParams().height);
		photo.performClick();
		assertTrue(TestApp.nextStarted(b).getStringExtra("ImageURI").endsWith("/wuyequan/xxsqfj/xxsq1.png"));
	}

	@Test
	public void newsPostAppearsAfterRefresh() {
		Activity a = TestApp.module(XxsqActivity.class);
		waitRows(a, 10);
		// This module's new button uses a plain start, not a result request as in the other
		// modules' forms.
		a.findViewById(R.id.imageButtonRight).performClick();
		Activity f = TestApp.start(SetXxsqActivity.class, TestApp.nextStarted(a));
		TestApp.type(f, R.id.editTextTitle, "失物招领");
		TestApp.type(f, R.id.editTextMessage, "物业中心拾到钥匙一串(3把/蓝绳),请失主认领。");
		f.findViewById(R.id.buttonFile).performClick();
		File photo = new File(StubServer.ROOT, "files/xxsqfj/1001/xxsq1.png");
		// The file button starts a picker for result, and the test answers it with a URI to a file
		// in the stub server's tree.
		shadowOf(f).receiveResult(shadowOf(f).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo)));
		f.findViewById(R.id.buttonOk).performClick();
		assertEquals("提交成功!", message(dialog()));
		((XListView.IXListViewListener) a).onRefresh();
		TestApp.waitFor(() -> row(a, 0, "zy").equals("物业中心拾到钥匙一串(3把/蓝绳),请失主认领。"));
		assertEquals("物业中心拾到钥匙一串(3把/蓝绳),请失主认领。", row(a, 0, "message"));
		assertEquals("失物招领", row(a, 0, "title"));
		// The stored attachment name comes from the new row's fj field; equal lengths show the
		// upload carried the whole file.
		File sent = new File(TestApp.server.uploads, "xxsqfj/1001/" + row(a, 0, "fj"));
		assertEquals(photo.length(), sent.length());
	}

	@Test
	public void listFailureShowsToast() {
		// Makes the server answer MobileList with non-data HTML, so the list shows its failure
		// toast.
		TestApp.server.on("xxsq", "MobileList", q -> "<html>busy</html>");
		TestApp.module(XxsqActivity.class);
		TestApp.waitFor(() -> "获取数据失败，请重试!".equals(ShadowToast.getTextOfLatestToast()));
	}

	// ---- helpers

	/** Page 1, then page 2; row 0's detail (request 100), where 是 confirms the deletion. */
	static Activity listAndDelete(Activity a, String table, String first, int view, String shown) {
		waitRows(a, 10);
		// With the (?s) flag, the regex removes everything up to 装修情况:, so renovation rows compare
		// only their description; messages without that label pass unchanged.
		assertEquals(first, row(a, 0, "message").replaceAll("(?s).*装修情况:", ""));
		((XListView.IXListViewListener) a).onLoadMore();
		waitRows(a, 12);
		// The id is read before the list changes, so the soft delete can be checked by id
		// afterwards.
		String id = row(a, 0, "id");
		click(a, 0);
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(100, r.requestCode);
		Activity b = TestApp.open(r.intent);
		assertEquals(shown, text(b, view));
		b.findViewById(R.id.imageButtonRight).performClick();
		assertEquals("确认删除吗?", message(dialog()));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// The detail finishes itself once the delete has completed; its result code is read only
		// after that.
		TestApp.waitFor(b::isFinishing);
		// The detail's result is delivered to the list by hand; the list then reloads and drops
		// the deleted row, going from 12 to 11.
		shadowOf(a).receiveResult(r.intent, shadowOf(b).getResultCode(), null);
		waitRows(a, 11);
		// Deletion is soft: the row stays in the table with flagd set to 1.
		TestApp.waitFor(() -> db("select flagd from " + table + " where id=" + id).equals("1"));
		return b;
	}

	/** The list's new button opens its form for request 101. */
	static Activity form(Activity a) {
		a.findViewById(R.id.imageButtonRight).performClick();
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(101, r.requestCode);
		return TestApp.open(r.intent);
	}

	/** Saves the form (the server's reply in a dialog, 确定 returns); a pull to refresh shows the row first. */
	static void saveAndRefresh(Activity a, Activity form, String message) {
		form.findViewById(R.id.buttonOk).performClick();
		assertEquals("提交成功!", message(dialog()));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// The form must finish with RESULT_OK, or the list would have no signal to reload.
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		((XListView.IXListViewListener) a).onRefresh();
		// After the refresh, the saved text must appear as row 0 of the list.
		TestApp.waitFor(() -> row(a, 0, "message").equals(message));
	}

	static ShadowActivity.IntentForResult searching;

	/** The options menu opens the list's search form for request 102. */
	static Activity search(Activity a, int rows) {
		waitRows(a, rows);
		// A RoboMenu lets the test build and select the options menu without a visible action bar.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertEquals("查询", menu.getItem(0).getTitle());
		a.onOptionsItemSelected(menu.getItem(0));
		// Stored statically so that found can return the search result against the same request.
		searching = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(102, searching.requestCode);
		return TestApp.open(searching.intent);
	}

	/** 查询 returns the clause; the list reloads page 1 with it and shows only the one match. */
	static void found(Activity a, Activity f, String sql, String message) {
		f.findViewById(R.id.buttonOk).performClick();
		Intent result = shadowOf(f).getResultIntent();
		assertEquals(sql, result.getStringExtra("SQL"));
		// The list receives the WHERE clause through its request-102 result and reloads page 1
		// with it.
		shadowOf(a).receiveResult(searching.intent, shadowOf(f).getResultCode(), result);
		waitRows(a, 1);
		assertEquals(message, row(a, 0, "message"));
	}

	static Adapter rows(Activity a) {
		Adapter ad = ((ListView) a.findViewById(R.id.listViewZl)).getAdapter();
		// The XListView wraps its data adapter with a header and footer; unwrapping keeps counts
		// and item indexes free of the header.
		return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
	}

	static void waitRows(Activity a, int n) {
		TestApp.waitFor(() -> rows(a).getCount() == n);
	}

	static String row(Activity a, int i, String key) {
		// Items are maps; String.valueOf turns a missing key into the text null instead of
		// throwing.
		return String.valueOf(((Map<?, ?>) rows(a).getItem(i)).get(key));
	}

	/** Taps list row i (the list's header takes position 0). */
	static void click(Activity a, int i) {
		ListView lv = a.findViewById(R.id.listViewZl);
		// The view argument is null and the id is 0; the handler gets the tapped row from the
		// position.
		lv.performItemClick(null, i + 1, 0);
	}

	/** Waits for the dialog of that title (the staff list loads on a worker thread). */
	static AlertDialog waitDialog(String title) {
		// dialog() may briefly return null or an earlier dialog, so the wait checks both the
		// presence and the title.
		TestApp.waitFor(() -> dialog() != null && title.equals(String.valueOf(shadowOf(dialog()).getTitle())));
		return dialog();
	}

}
