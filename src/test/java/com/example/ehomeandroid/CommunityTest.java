/*
 * Robolectric tests drive the community screens against a stub server that is started and logged
 * into before each test. They check results in the views, in each activity's listItem rows and by
 * SQL on the server database. The shared helpers tap, search and photo wait on asynchronous loads
 * before they act. So a test opens a module, waits for its rows, then taps into a detail screen.
 * Writes such as sign-ups, votes and posted listings are checked on screen and in the server
 * tables. Some tests rename a server table to force a failed request, then restore it.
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
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Community modules: events, votes, property/rental/parking listings, nearby estates and shops, new developments. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
	/**
	 * Each test gets a freshly started server and a logged-in user; the SQL checks below rely on
	 * that user, matching loginbh '0101'.
	 */
	@Before
	public void setUp() throws Exception {
		TestApp.startServer();
		TestApp.login();
	}

	@After
	public void tearDown() {
		// Runs after every test, failed or not, so the next setUp starts from TestApp.finish's
		// teardown.
		TestApp.finish();
	}

	/** Waits for the list to hold n rows, taps row index (the header is at position 0) and opens what it starts. */
	static Activity tap(Activity list, List<?> rows, int n, int index) {
		// Waits for exactly n rows, so a partly loaded list cannot shift which row is tapped.
		TestApp.waitFor(() -> rows.size() == n);
		ListView lv = (ListView) list.findViewById(R.id.listViewZl);
		// The list position is index + 1 because position 0 is the header: index 0 clicks position
		// 1, the first data row, and index 2 clicks position 3.
		lv.performItemClick(null, index + 1, index + 1);
		// The click only records a started intent; TestApp.open then creates the activity from it,
		// and callers cast the result to the detail class they expect.
		Intent next = TestApp.nextStarted(list);
		return TestApp.open(next);
	}

	static boolean shown(Activity a, int id) {
		// True only for VISIBLE; INVISIBLE and GONE both count as not shown.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Searches a list screen by name through its right button and waits for the rows found. */
	static void search(Activity a, List<HashMap<String, Object>> rows, String name) {
		a.findViewById(R.id.imageButtonRight).performClick();
		TestApp.find(name);
		// The emptiness check matters because allMatch is true on an empty list; the wait ends
		// only once rows exist and every row's mc contains the name.
		TestApp.waitFor(() -> !rows.isEmpty() && rows.stream().allMatch(r -> r.get("mc").toString().contains(name)));
	}

	/** Waits for an image view to show a downloaded file. */
	static void photo(Activity a, int id) {
		// The drawable arrives after a download, so it is polled before visibility is asserted.
		TestApp.waitFor(() -> ((ImageView) a.findViewById(id)).getDrawable() != null);
		assertTrue(shown(a, id));
	}

	@Test
	public void signUpForAnEventAndTheDetailShowsIt() throws Exception {
		SqhdActivity list = TestApp.module(SqhdActivity.class);
		photo(list, R.id.imageViewAd);
		// Three events load; index 0 opens the first event's detail screen.
		BrowSqhdActivity brow = (BrowSqhdActivity) tap(list, list.listItem, 3, 0);
		assertEquals("亲子手工课堂", text(brow, R.id.textViewTitle));
		assertEquals("发布单位:阳光社区居委会", text(brow, R.id.textViewFbdw));
		// The sign-up button's state comes from an asynchronous server check, so it is waited for
		// rather than asserted at once.
		TestApp.waitFor(() -> shown(brow, R.id.buttonBm));
		assertTrue(!shown(brow, R.id.textViewYbm));

		brow.findViewById(R.id.buttonBm).performClick();
		// The form is started for a result; its intent is kept so the form can be created here and
		// its result later handed back to brow.
		Intent form = shadowOf(brow).getNextStartedActivityForResult().intent;
		SetSqhdbmActivity set = TestApp.start(SetSqhdbmActivity.class, form);
		TestApp.type(set, R.id.editTextBz, "李女士 2人 13900000000");
		set.findViewById(R.id.buttonOk).performClick();
		assertEquals("报名成功!", message(dialog()));
		// The result code is already set while the success dialog shows; pressing its OK then
		// finishes the form.
		assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(set.isFinishing());
		assertEquals("李女士 2人 13900000000", db("select bz from sqhdbm where sqhdbh = 'HD003' and loginbh = '0101'"));
		// Robolectric does not deliver the result by itself; receiveResult passes RESULT_OK to
		// brow, which swaps the button for the signed-up label.
		shadowOf(brow).receiveResult(form, Activity.RESULT_OK, null);
		assertTrue(shown(brow, R.id.textViewYbm) && !shown(brow, R.id.buttonBm));

		// Opened again, the server's check (with the resident's community sqjgbh) reports the sign-up.
		BrowSqhdActivity again = TestApp.start(BrowSqhdActivity.class, brow.getIntent());
		TestApp.waitFor(() -> shown(again, R.id.textViewYbm));
		assertTrue(!shown(again, R.id.buttonBm));
	}

	@Test
	public void emptySignUpIsRefused() throws Exception {
		// Started directly with only the event number, bypassing the list and the detail screen.
		Intent i = new Intent().putExtra("Sqhd_bh", "HD001");
		SetSqhdbmActivity set = TestApp.start(SetSqhdbmActivity.class, i);
		set.findViewById(R.id.buttonOk).performClick();
		assertEquals("报名人员信息不能为空", message(dialog()));
		// A refused sign-up writes nothing and leaves the form open.
		assertEquals("0", db("select count(*) from sqhdbm where sqhdbh = 'HD001'"));
		assertTrue(!set.isFinishing());
	}

	@Test
	public void voteOnceThenSeeTheResults() throws Exception {
		VoteActivity list = TestApp.module(VoteActivity.class);
		// Index 2 opens the third vote, one that is still open and has an attachment.
		BrowVoteActivity brow = (BrowVoteActivity) tap(list, list.listItem, 3, 2);
		assertEquals("小区停车位收费标准调整", text(brow, R.id.textViewTitle));
		assertEquals("结束日期:2027-01-31", text(brow, R.id.textViewRqzd));
		assertEquals("vote1.png<-点击下载", text(brow, R.id.textViewFj));
		photo(brow, R.id.imagePhoto);
		// The label has two spaces between its characters and appears only after the server
		// reports that this user has not voted.
		TestApp.waitFor(() -> text(brow, R.id.buttonTp).equals("投  票"));

		brow.findViewById(R.id.buttonTp).performClick();
		AlertDialog choose = dialog();
		// Checks the option at position 1 in the choice dialog; its text is what the server stores
		// in xzxm.
		choose.getListView().performItemClick(null, 1, 1);
		press(choose, AlertDialog.BUTTON_POSITIVE);
		assertEquals("投票成功!", message(dialog()));
		// The same button turns into the results button once the vote is saved.
		TestApp.waitFor(() -> text(brow, R.id.buttonTp).equals("投票结果"));
		assertEquals("您已经投过票啦!", text(brow, R.id.textViewXzsl));
		assertEquals("不同意", db("select xzxm from votejg where bh = 'TP001' and loginbh = '0101'"));

		brow.findViewById(R.id.buttonTp).performClick();
		// A second click on the same button now starts the statistics screen.
		BrowVoteTjActivity tj = TestApp.start(BrowVoteTjActivity.class, TestApp.nextStarted(brow));
		assertEquals("投票统计", text(tj, R.id.textTitle));
		// The adapter is set only when the statistics rows have loaded.
		TestApp.waitFor(() -> ((ListView) tj.findViewById(R.id.listViewZl)).getAdapter() != null);
		assertEquals(3, tj.listItem.size());
		assertEquals("不同意", tj.listItem.get(1).get("title"));
		// Each row's message begins with the vote count followed by CR LF; the option chosen above
		// has 1 vote.
		assertTrue(tj.listItem.get(1).get("message").toString().startsWith("票数:1\r\n"));
	}

	@Test
	public void multiChoiceVoteNeedsExactlyTheCount() throws Exception {
		VoteActivity list = TestApp.module(VoteActivity.class);
		// Index 1 is a vote that needs exactly 2 choices and has neither attachment nor photo.
		BrowVoteActivity brow = (BrowVoteActivity) tap(list, list.listItem, 3, 1);
		assertEquals("请投票选择 2 个项目", text(brow, R.id.textViewXzsl));
		assertTrue(!shown(brow, R.id.layoutFj) && !shown(brow, R.id.imagePhoto));
		TestApp.waitFor(() -> text(brow, R.id.buttonTp).equals("投  票"));

		brow.findViewById(R.id.buttonTp).performClick();
		AlertDialog choose = dialog();
		// Only one option is checked when two are required: the vote is refused and nothing
		// reaches votejg.
		choose.getListView().performItemClick(null, 0, 0);
		press(choose, AlertDialog.BUTTON_POSITIVE);
		assertEquals("选择项目数量应为:2个", message(dialog()));
		assertEquals("0", db("select count(*) from votejg where bh = 'TP002'"));

		brow.findViewById(R.id.buttonTp).performClick();
		choose = dialog();
		// The stored value holds two comma-joined options, so the position-0 check from the first
		// attempt is kept when the dialog reopens, and position 2 adds the second.
		choose.getListView().performItemClick(null, 2, 2);
		press(choose, AlertDialog.BUTTON_POSITIVE);
		assertEquals("投票成功!", message(dialog()));
		assertEquals("增加健身步道,增设儿童乐园", db("select xzxm from votejg where bh = 'TP002'"));
	}

	@Test
	public void endedVoteOpensOnlyItsResults() throws Exception {
		VoteActivity list = TestApp.module(VoteActivity.class);
		// Index 0 is a vote that has ended: there is no vote action, only the results.
		BrowVoteActivity brow = (BrowVoteActivity) tap(list, list.listItem, 3, 0);
		assertEquals("投票已结束!", text(brow, R.id.textViewXzsl));
		assertEquals("投票结果", text(brow, R.id.buttonTp));
		brow.findViewById(R.id.buttonTp).performClick();
		BrowVoteTjActivity tj = TestApp.start(BrowVoteTjActivity.class, TestApp.nextStarted(brow));
		TestApp.waitFor(() -> ((ListView) tj.findViewById(R.id.listViewZl)).getAdapter() != null);
		assertEquals("同意", tj.listItem.get(0).get("title"));
		// The first option of the ended vote has 2 votes.
		assertTrue(tj.listItem.get(0).get("message").toString().startsWith("票数:2\r\n"));
	}

	@Test
	public void propertyListingWithItsPhoto() {
		FczsActivity list = TestApp.module(FczsActivity.class);
		TestApp.waitFor(() -> list.listItem.size() == 3);
		Map<String, Object> row = list.listItem.get(1);
		assertEquals("发布日期:2026-12-11 16:45", row.get("rqzd"));
		// A listing with a photo carries a Uri as its logo; one without a photo, such as row 0,
		// carries a drawable resource id.
		assertTrue(row.get("logo") instanceof Uri);
		assertEquals(R.drawable.wuyequanicon, list.listItem.get(0).get("logo"));
		BrowFczsActivity brow = (BrowFczsActivity) tap(list, list.listItem, 3, 2);
		assertEquals("3号楼两室一厅出售", text(brow, R.id.textViewTitle));
		assertEquals("发布人:0102", text(brow, R.id.textViewYzbh));
		assertEquals("    3号楼8层，89平米两室一厅，南北通透，精装修，满五唯一。", text(brow, R.id.textViewMessage));
		photo(brow, R.id.imagePhoto);
	}

	@Test
	public void postedListingWithPhotoAppearsInTheList() throws Exception {
		FczsActivity list = TestApp.module(FczsActivity.class);
		TestApp.waitFor(() -> list.listItem.size() == 3);
		// On this list the right button opens the posting form instead of a search.
		list.findViewById(R.id.imageButtonRight).performClick();
		SetFczsActivity set = TestApp.start(SetFczsActivity.class, TestApp.nextStarted(list));
		TestApp.type(set, R.id.editTextTitle, "2号楼三室两厅出售");
		TestApp.type(set, R.id.editTextMessage, "2号楼6层(顶楼/带阁楼)，110平米。");
		set.findViewById(R.id.buttonFile).performClick();
		Intent pick = shadowOf(set).getNextStartedActivityForResult().intent;
		// A real file under the stub server's root is returned as a file Uri, the way a picker
		// would answer.
		Uri png = Uri.fromFile(new File(StubServer.ROOT, "files/fczsfj/1001/fczs2.png").getAbsoluteFile());
		shadowOf(set).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(png));
		set.findViewById(R.id.buttonOk).performClick();
		assertEquals("发布成功!", message(dialog()));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(set.isFinishing());

		// a failed refresh stops its indicator, so the next pull loads the list again
		StubServer.exec(TestApp.server.db, "alter table fczs rename to fczs_off");
		NoticesTest.pullDown(list);
		TestApp.settle();
		StubServer.exec(TestApp.server.db, "alter table fczs_off rename to fczs");
		NoticesTest.pullDown(list);
		// The new listing comes first, making 4 rows.
		TestApp.waitFor(() -> list.listItem.size() == 4);
		Map<String, Object> row = list.listItem.get(0);
		assertEquals("2号楼三室两厅出售", row.get("title"));
		// The poster is the logged-in user.
		assertEquals("发布人:0101", row.get("yzbh"));
		assertEquals("2号楼6层(顶楼/带阁楼)，110平米。", row.get("message"));
		assertTrue(row.get("logo") instanceof Uri);
	}

	@Test
	public void rentalsAndParkingSpaces() {
		FzzsActivity rent = TestApp.module(FzzsActivity.class);
		// Two rentals load; index 1 is a rental, whose detail shows layoutBz.
		BrowFzzsActivity flat = (BrowFzzsActivity) tap(rent, rent.listItem, 2, 1);
		assertEquals("房号:3-1-801", text(flat, R.id.textViewTitle));
		assertEquals("2500元/月", text(flat, R.id.textViewDj));
		assertTrue(shown(flat, R.id.layoutBz));
		// The list activity is still open, so a second row can be tapped; the sale detail hides
		// layoutBz.
		BrowFzzsActivity sale = (BrowFzzsActivity) tap(rent, rent.listItem, 2, 0);
		assertEquals("出售", text(sale, R.id.textViewZsrb));
		assertTrue(!shown(sale, R.id.layoutBz));

		CwzsActivity park = TestApp.module(CwzsActivity.class);
		BrowCwzsActivity space = (BrowCwzsActivity) tap(park, park.listItem, 2, 1);
		assertEquals("车位号:B1-032", text(space, R.id.textViewTitle));
		assertEquals("地下一层 3号楼电梯口旁", text(space, R.id.textViewAddress));
		assertEquals("发布日期:2026-12-07", text(space, R.id.textViewRqzd));
	}

	@Test
	public void listWithoutServerSaysSo() {
		CwzsActivity park = TestApp.module(CwzsActivity.class);
		TestApp.waitFor(() -> park.listItem.size() == 2);
		// The server stops only after a first load has succeeded, so only the refresh fails.
		TestApp.stopServer();
		// onRefresh is called directly instead of through a pull gesture.
		park.onRefresh();
		TestApp.waitFor(() -> "获取数据失败，请重试!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void nearbyEstatesSearchAndDetail() {
		ZbplotActivity list = TestApp.module(ZbplotActivity.class);
		TestApp.waitFor(() -> list.listItem.size() == 3);
		// A row without a photo falls back to the nophoto drawable.
		assertEquals(R.drawable.nophoto, list.listItem.get(2).get("logo"));
		// The search narrows the list to one row, which index 0 then opens.
		search(list, list.listItem, "阳光");
		BrowZbplotActivity brow = (BrowZbplotActivity) tap(list, list.listItem, 1, 0);
		assertEquals("阳光新城", text(brow, R.id.textViewTitle));
		assertEquals("28000元/平米", text(brow, R.id.textViewDj));
		photo(brow, R.id.imagePhoto);
	}

	@Test
	public void nearbyShopsSearchAndDetail() {
		ZbstoreActivity list = TestApp.module(ZbstoreActivity.class);
		TestApp.waitFor(() -> list.listItem.size() == 3);
		assertTrue(list.listItem.get(0).get("logo") instanceof Uri);
		search(list, list.listItem, "药店");
		BrowZbstoreActivity brow = (BrowZbstoreActivity) tap(list, list.listItem, 1, 0);
		assertEquals("便民药店", text(brow, R.id.textViewTitle));
		assertEquals("0571-88880002", text(brow, R.id.textViewPhone));
		photo(brow, R.id.imagePhoto);
	}

	@Test
	public void newDevelopmentWithPhotosAndFloorPlans() {
		ZsplotActivity list = TestApp.module(ZsplotActivity.class);
		TestApp.waitFor(() -> list.listItem.size() == 2);
		search(list, list.listItem, "江南");
		BrowZsplotActivity brow = (BrowZsplotActivity) tap(list, list.listItem, 1, 0);
		assertEquals("江南雅苑", text(brow, R.id.textViewTitle));
		assertTrue(text(brow, R.id.textViewInfo).startsWith("交通状况:\r\n    地铁2号线"));
		// Every listed image view must load: the main photo and the first and fourth estate and
		// floor-plan photos.
		for (int id : new int[] { R.id.imagePhoto, R.id.imagePlotPhoto1, R.id.imagePlotPhoto4, R.id.imageHousePhoto1,
				R.id.imageHousePhoto4 }) {
			photo(brow, id);
		}
		search(list, list.listItem, "城北");
		BrowZsplotActivity other = (BrowZsplotActivity) tap(list, list.listItem, 1, 0);
		photo(other, R.id.imageHousePhoto1);
		// This development has fewer photos: plot photo 1 shows while photo 3 stays hidden.
		assertTrue(shown(other, R.id.imagePlotPhoto1) && !shown(other, R.id.imagePlotPhoto3));
		// floor plan 2 has no picture: its view is hidden although plan 1 shows
		assertTrue(!shown(other, R.id.imageHousePhoto2) && !shown(other, R.id.imageHousePhoto3));
	}
}
