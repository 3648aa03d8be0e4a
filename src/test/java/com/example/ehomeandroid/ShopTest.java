/*
 * Exercises the shopping street, cart, order, address, my-orders and service-directory screens
 * under Robolectric against a stub server, logging in before each test. Tests start activities
 * directly with TestApp.start and read their public fields, such as listItem, layoutMain,
 * popupWindow and the load flags bGetAd and bGetXsdg. Robolectric only records started intents, so
 * each child's result is handed back to its caller with receiveResult. The local cart lives in the
 * app's SQLite file, which cart and addCart read and write directly. Server-side records are
 * checked through TestApp.db. Dialogs built on the app's custom layout are read through msg and
 * clicked by button id.
 */
package com.example.ehomeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The shopping street (sellers, goods, cart, order, addresses, my orders) and the service directory. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	@Before
	public void setUp() throws Exception {
		// The server must be running before login is called.
		TestApp.startServer();
		TestApp.login();
	}

	@After
	public void tearDown() {
		// Runs after every test, including failed ones.
		TestApp.finish();
	}

	// ---- helpers ----

	static Intent extras(String... kv) {
		Intent i = new Intent();
		// Arguments come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// when the last key has no value.
		for (int n = 0; n < kv.length; n += 2) {
			i.putExtra(kv[n], kv[n + 1]);
		}
		return i;
	}

	/** Rows of the app's SQLite cart, "wzbh sl je xz" joined by "|". */
	static String cart() {
		// Opens the same database file the app uses, via getSysDB, so the check sees the rows the
		// activities wrote.
		SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(TestApp.app().getSysDB(), null);
		Cursor c = d.rawQuery("select wzbh, sl, je, xz from cart order by wzbh", null);
		StringBuilder sb = new StringBuilder();
		// Each row renders like W001 2 25.00 0, and rows are ordered by wzbh.
		while (c.moveToNext()) {
			sb.append(sb.length() > 0 ? "|" : "").append(c.getString(0) + " " + c.getString(1) + " "
					+ String.format("%.2f", c.getDouble(2)) + " " + c.getString(3));
		}
		c.close();
		d.close();
		return sb.toString();
	}

	static void addCart(String seller, String wzbh, int sl, double dj, int xz) {
		SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(TestApp.app().getSysDB(), null);
		// Fills only the columns the tests use; wzmc repeats wzbh and the text columns stay empty.
		d.execSQL("insert into cart (sellerbh, sellermc, sellerphone, payrb, wzbh, wzmc, gg, dw, sl, dj, je, xz, photo,"
				+ " xm1, xm2) values (?, '', '', '在线支付', ?, ?, '', '', ?, ?, ?, ?, '', '', '')",
				new Object[] { seller, wzbh, wzbh, sl, dj, sl * dj, xz });
		d.close();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The message of the latest XksoftAlertDialog. */
	static String msg() {
		TextView t = (TextView) dialog().findViewById(R.id.txt_msg);
		// Dialogs without a txt_msg view, such as plain AlertDialogs, yield an empty string here.
		return t == null ? "" : t.getText().toString();
	}

	static void tap(Dialog d, int id) {
		d.findViewById(id).performClick();
	}

	static void item(Activity a, int position) {
		ListView lv = (ListView) a.findViewById(R.id.listViewZl);
		// The header takes position 0, so row i is at position i + 1, while the id argument stays
		// the row index.
		lv.performItemClick(null, position + 1, position);
	}

	static View popupItem(PopupWindow p, int id) {
		return p.getContentView().findViewById(id);
	}

	static void assertStarted(Intent i, Class<?> c, String... kv) {
		// Compares the component's class name, then each key's string extra, with the key as the
		// failure message.
		assertEquals(c.getName(), i.getComponent().getClassName());
		for (int n = 0; n < kv.length; n += 2) {
			assertEquals(kv[n], kv[n + 1], i.getStringExtra(kv[n]));
		}
	}

	static SailwzActivity goods(String... kv) {
		SailwzActivity s = TestApp.start(SailwzActivity.class, extras(kv));
		// The wait ends only when the list is non-empty, so a query that finds no goods would
		// never pass it.
		TestApp.waitFor(() -> !s.listItem.isEmpty());
		return s;
	}

	static String names(java.util.List<java.util.HashMap<String, Object>> rows, String key) {
		StringBuilder sb = new StringBuilder();
		for (java.util.HashMap<String, Object> r : rows) {
			// Joins one field of each row with commas, for example 便民超市,惠民超市, so a whole list is
			// checked in one assertion.
			sb.append(sb.length() > 0 ? "," : "").append(r.get(key));
		}
		return sb.toString();
	}

	// ---- the shopping street ----

	@Test
	public void streetShowsAdsAndGridAndSearchesSellersOrGoods() throws Exception {
		// Points ad GG0034's url at seller S001, so a banner can open that seller's goods later in
		// the test.
		StubServer.exec(TestApp.server.db, "update adtf set url='S001' where bh='GG0034'");
		ZgjMainActivity z = TestApp.start(ZgjMainActivity.class, extras("Ad_Fj", "", "Ad_Url", "", "GroupBh", "5"));
		// Both conditions must hold: the ads have loaded and the category grid has built its two
		// rows.
		TestApp.waitFor(() -> z.bGetAd && z.layoutMain.getChildCount() == 2);
		assertEquals(2, z.nFlashAdMax);
		assertEquals("AD34", z.strFlashAd[0][0]);
		// The banner image loads after the ad list, so its URI is awaited separately.
		TestApp.waitFor(() -> z.strImageURI.contains("/adtffj/ad3"));
		// four categories: a full row of three and a row of one padded with two empty cells
		ViewGroup row2 = (ViewGroup) z.layoutMain.getChildAt(1);
		assertEquals(3, row2.getChildCount());
		assertEquals(0, ((ViewGroup) row2.getChildAt(1)).getChildCount());

		// a tap switches the search target
		TextView rb = (TextView) z.findViewById(R.id.textViewRb);
		assertEquals("商品", rb.getText().toString());
		// Each tap toggles the search target between goods and sellers; the button's text shows
		// the current target.
		rb.performClick();
		assertEquals("商家", rb.getText().toString());
		TestApp.type(z, R.id.editTextFind, "超市");
		TestApp.click(z, R.id.buttonFind);
		// A seller search opens the seller list with a fixed group title and the query.
		assertStarted(TestApp.nextStarted(z), ZgjsellerActivity.class, "GroupMc", "商家搜索", "Find", "超市");
		rb.performClick();
		assertEquals("商品", rb.getText().toString());
		TestApp.click(z, R.id.buttonFind);
		// A goods search opens the goods list with empty seller and category extras, so the search
		// spans all goods.
		assertStarted(TestApp.nextStarted(z), SailwzActivity.class, "Find", "超市", "SellerBh", "", "Wzrb", "");
		TestApp.type(z, R.id.editTextFind, "");
		TestApp.click(z, R.id.buttonFind);
		// An empty query shows a dialog instead of starting a screen.
		assertEquals("查询条件不能为空!", msg());

		// a category icon opens its goods with the category's ad
		((ViewGroup) ((ViewGroup) z.layoutMain.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
		assertStarted(TestApp.nextStarted(z), SailwzActivity.class, "Wzrb", "水果", "Ad_Fj", "ad34.png",
				"Ad_Dgbh", "GG0034");

		// the banner with a seller number opens that seller's goods, an intent without ad extras
		z.nFlashAdCur = 1;
		z.imageViewAd.performClick();
		Intent sellerGoods = TestApp.nextStarted(z);
		assertStarted(sellerGoods, SailwzActivity.class, "SellerBh", "S001");
		assertNull(sellerGoods.getStringExtra("Ad_Fj"));
		// The toast uses a custom view, so its text is read from textViewItemMessage rather than
		// from getTextOfLatestToast.
		TestApp.waitFor(() -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null
				&& ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textViewItemMessage)).getText()
						.toString().equals("您本次点击广告获得金币:1个"));
		// the other banner links to a web page
		z.nFlashAdCur = 2;
		z.imageViewAd.performClick();
		Intent web = TestApp.nextStarted(z);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.homecircle.example/zgj.html", web.getDataString());
		// The banner's intent is started by hand to check that S001's goods list loads all four of
		// its items.
		SailwzActivity s1 = TestApp.start(SailwzActivity.class, sellerGoods);
		TestApp.waitFor(() -> s1.listItem.size() == 4);
		assertEquals("红富士苹果,海南香蕉,山东白菜,西红柿", names(s1.listItem, "mc"));

		z.findViewById(R.id.imageButtonRight).performClick();
		// The popup's order item opens the my-orders screen.
		popupItem(z.popupWindow, R.id.menuOrder).performClick();
		assertStarted(TestApp.nextStarted(z), XsdgActivity.class);
	}

	@Test
	public void sellerSearchLeadsThroughTheSellersCategoriesToItsGoods() throws Exception {
		ZgjsellerActivity z = TestApp.start(ZgjsellerActivity.class, extras("Ad_Fj", "", "Ad_Url", "", "Ad_Dgbh", "",
				"Ad_Fjbig", "", "GroupBh", "0", "GroupMc", "商家搜索", "Find", "超市"));
		TestApp.waitFor(() -> z.listItem.size() == 2);
		assertEquals("商家搜索", TestApp.text(z, R.id.textTitle));
		assertEquals("便民超市,惠民超市", names(z.listItem, "mc"));
		item(z, 0);
		Intent toRb = TestApp.nextStarted(z);
		// Row 0 opens S002's category screen with the seller's name.
		assertStarted(toRb, SailrbActivity.class, "SellerBh", "S002", "SellerMc", "便民超市");
		TestApp.click(z, R.id.imageButtonRight);
		popupItem(z.popupWindow, R.id.menuCart).performClick();
		assertStarted(TestApp.nextStarted(z), CartActivity.class);

		SailrbActivity rb = TestApp.start(SailrbActivity.class, toRb);
		// The category list has loaded once the ListView has an adapter.
		TestApp.waitFor(() -> ((ListView) rb.findViewById(R.id.listViewZl)).getAdapter() != null);
		assertEquals("便民超市", TestApp.text(rb, R.id.textTitle));
		assertEquals("粮油,日用", names(rb.listItem, "title"));
		item(rb, 1);
		Intent toWz = TestApp.nextStarted(rb);
		// Row 1 is the 日用 category; Find is empty, so the goods list shows the whole category.
		assertStarted(toWz, SailwzActivity.class, "SellerBh", "S002", "Wzrb", "日用", "Find", "");
		SailwzActivity wz = TestApp.start(SailwzActivity.class, toWz);
		TestApp.waitFor(() -> wz.listItem.size() == 2);
		assertEquals("洗衣液,洗洁精", names(wz.listItem, "mc"));

		// searching the seller's goods by name
		TestApp.click(rb, R.id.imageButtonRight);
		// Searches the seller's goods by name; the resulting intent is started by hand.
		TestApp.find("油");
		SailwzActivity oil = TestApp.start(SailwzActivity.class, TestApp.nextStarted(rb));
		TestApp.waitFor(() -> oil.listItem.size() == 1);
		assertEquals("花生油", oil.listItem.get(0).get("mc"));

		// after a tap on the second seller, a search that finds one seller opens that one at once
		item(z, 1);
		// The intent started by the second seller's tap is discarded; the tap only sets which
		// seller the next search applies to.
		TestApp.nextStarted(z);
		TestApp.click(z, R.id.imageButtonRight);
		popupItem(z.popupWindow, R.id.menuFind).performClick();
		TestApp.find("水果");
		assertStarted(TestApp.nextStarted(z), SailrbActivity.class, "SellerBh", "S001", "SellerMc", "鲜果坊水果店");
		// The seller list finishes itself after the hand-off.
		assertTrue(z.isFinishing());
	}

	@Test
	public void goodsListBuyDialogAddsToCartOrBuysNow() throws Exception {
		// Blank ad extras and a blank seller list the 水果 category across sellers.
		SailwzActivity s = goods("Ad_Fj", "", "Ad_Url", "", "Ad_Dgbh", "", "Ad_Fjbig", "", "Wzrb", "水果", "Find", "",
				"SellerBh", "");
		// expired goods are left out
		assertEquals("红富士苹果,海南香蕉,砂糖橘,赣南脐橙", names(s.listItem, "mc"));
		// getView builds a row straight from the adapter, so its buy button can be clicked without
		// laying out the list.
		View row = s.listItemAdapter.getView(0, null, (ViewGroup) s.findViewById(R.id.listViewZl));
		// The old price is shown with the currency sign and two decimals.
		assertEquals("￥15.00", ((TextView) row.findViewById(R.id.textViewItemYj)).getText().toString());
		row.findViewById(R.id.imageButtonBuy).performClick();
		Dialog d = dialog();
		tap(d, R.id.buttonAddOne);
		// Plus, plus, minus leaves a quantity of 2; the negative button adds to the cart
		// unselected, at 12.50 each, giving 25.00 and xz 0.
		tap(d, R.id.buttonAddOne);
		tap(d, R.id.buttonDelOne);
		tap(d, R.id.btn_neg);
		assertEquals("W001 2 25.00 0", cart());

		// the quantity must be a whole number
		row.findViewById(R.id.imageButtonBuy).performClick();
		d = dialog();
		((EditText) d.findViewById(R.id.editSl)).setText("1.5");
		tap(d, R.id.btn_pos);
		assertEquals("数量必须是整数", msg());
		// The rejected quantity starts nothing.
		assertNull(shadowOf(s).getNextStartedActivity());

		// buy now: only this item selected, once, then the order
		addCart("S002", "W101", 1, 45, 1);
		row = s.listItemAdapter.getView(1, null, (ViewGroup) s.findViewById(R.id.listViewZl));
		row.findViewById(R.id.imageButtonBuy).performClick();
		tap(dialog(), R.id.btn_pos);
		// W101 drops to xz 0 and W002 is added selected at 6.80, while W001 keeps its earlier row.
		assertEquals("W001 2 25.00 0|W002 1 6.80 1|W101 1 45.00 0", cart());
		assertStarted(TestApp.nextStarted(s), OrderActivity.class);

		// the popup's search
		TestApp.click(s, R.id.imageButtonRight);
		popupItem(s.popupWindow, R.id.menuFind).performClick();
		d = dialog();
		((EditText) d.findViewById(R.id.editFind)).setText("香蕉");
		tap(d, R.id.btn_pos);
		// The popup search reloads the list in the background with the name filter.
		TestApp.waitFor(() -> s.listItem.size() == 1);
		assertEquals("海南香蕉", s.listItem.get(0).get("mc"));
		TestApp.click(s, R.id.imageButtonRight);
		popupItem(s.popupWindow, R.id.menuCart).performClick();
		assertStarted(TestApp.nextStarted(s), CartActivity.class);
	}

	@Test
	public void productShowsDetailsAndCommentsAndReturnsCartOrBuy() throws Exception {
		SailwzActivity s = goods("Wzrb", "水果", "Find", "", "SellerBh", "S001");
		item(s, 0);
		Intent toBrow = TestApp.nextStarted(s);
		// The detail intent names the goods and its seller.
		assertStarted(toBrow, BrowSailwzActivity.class, "Wzbh", "W001", "Sellerbh", "S001");
		BrowSailwzActivity b = TestApp.start(BrowSailwzActivity.class, toBrow);
		// Two comment rows means the details and comments have loaded.
		TestApp.waitFor(() -> b.layoutBuypf.getChildCount() == 2);
		assertEquals("红富士苹果", TestApp.text(b, R.id.textViewMc));
		assertEquals("鲜果坊水果店", TestApp.text(b, R.id.textViewSeller));
		assertEquals("￥12.50", TestApp.text(b, R.id.textViewDj));
		assertEquals("原价:￥15.00", TestApp.text(b, R.id.textViewYj));
		assertEquals("王哥", ((TextView) b.layoutBuypf.getChildAt(0).findViewById(R.id.textViewBuyer)).getText());
		// With no third extra photo, its view is removed from the layout rather than left blank.
		assertEquals(View.GONE, b.findViewById(R.id.imageFzphoto3).getVisibility());
		TestApp.click(b, R.id.buttonAddOne);
		TestApp.click(b, R.id.buttonAddOne);
		// Plus, plus, minus leaves the count at 2.
		TestApp.click(b, R.id.buttonDelOne);
		// a cleared count: - leaves it, + starts it at 1
		TestApp.type(b, R.id.editSl, "");
		TestApp.click(b, R.id.buttonDelOne);
		TestApp.click(b, R.id.buttonAddOne);
		assertEquals("1", TestApp.text(b, R.id.editSl));
		TestApp.click(b, R.id.buttonAddOne);
		// Add to cart finishes with Sl 2 and Rb 1; the cart row is written only when the goods
		// list receives that result.
		TestApp.click(b, R.id.buttonAddCart);
		Intent result = shadowOf(b).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		assertEquals("2", result.getStringExtra("Sl"));
		assertEquals("1", result.getStringExtra("Rb"));
		shadowOf(s).receiveResult(toBrow, Activity.RESULT_OK, result);
		// 2 × 12.50 gives the 25.00 row.
		assertEquals("W001 2 25.00 0", cart());

		// no comments yet, no old price, no photo; buy now goes to the order
		item(s, 1);
		Intent toBrow2 = TestApp.nextStarted(s);
		BrowSailwzActivity b2 = TestApp.start(BrowSailwzActivity.class, toBrow2);
		// A single child in the comment layout is the placeholder row saying there are no comments
		// yet.
		TestApp.waitFor(() -> b2.layoutBuypf.getChildCount() == 1);
		assertEquals("暂时还没有客户对此商品评论!",
				((TextView) b2.layoutBuypf.getChildAt(0).findViewById(R.id.textViewInfo)).getText());
		assertEquals(View.INVISIBLE, b2.findViewById(R.id.textViewYj).getVisibility());
		assertEquals(View.GONE, b2.findViewById(R.id.imagePhoto).getVisibility());
		// Buy now also finishes with a result; the goods list adds W002 selected and then starts
		// the order.
		TestApp.click(b2, R.id.buttonBuy);
		shadowOf(s).receiveResult(toBrow2, Activity.RESULT_OK, shadowOf(b2).getResultIntent());
		assertEquals("W001 2 25.00 0|W002 1 6.80 1", cart());
		assertStarted(TestApp.nextStarted(s), OrderActivity.class);
	}

	// ---- cart and order ----

	@Test
	public void cartSyncsSelectsChangesQuantitiesDeletesAndChecksOut() throws Exception {
		addCart("S001", "W001", 2, 10, 1); // the price has changed since
		addCart("S003", "W203", 1, 5, 0); // taken off sale
		addCart("S002", "W101", 1, 45, 0);
		// The cart is built with an empty intent, as when it is opened from a menu.
		CartActivity c = TestApp.start(CartActivity.class, new Intent());
		TestApp.waitFor(() -> c.listItem.size() == 2);
		assertEquals("购  物  车", TestApp.text(c, R.id.textTitle));
		// Loading syncs with the server: W001 is repriced to 12.50 (2 × 12.50 = 25.00), W203 is
		// removed, and the selection of every row is cleared to 0.
		assertEquals("W001 2 25.00 0|W101 1 45.00 0", cart());
		assertEquals("0.00元", TestApp.text(c, R.id.textSumJe));
		TestApp.click(c, R.id.buttonBuy);
		// Buying with nothing selected is refused with a dialog.
		assertEquals("亲！请先选择购物车中的商品！", msg());

		ViewGroup lv = (ViewGroup) c.findViewById(R.id.listViewZl);
		View apple = c.listItemAdapter.getView(0, null, lv);
		apple.findViewById(R.id.checkBoxXz).performClick();
		// Selecting W001 totals 2 × 12.50 = 25.00.
		assertEquals("25.00元", TestApp.text(c, R.id.textSumJe));
		apple.findViewById(R.id.imageButtonAddOne).performClick();
		// Plus makes the quantity 3, so 3 × 12.50 = 37.50; the total updates after the cart write,
		// hence the wait.
		TestApp.waitFor(() -> TestApp.text(c, R.id.textSumJe).equals("37.50元"));
		apple.findViewById(R.id.imageButtonDelOne).performClick();
		apple.findViewById(R.id.imageButtonDelOne).performClick();
		apple.findViewById(R.id.imageButtonDelOne).performClick(); // stops at 1
		// Three minuses go from 3 to 2 and then to 1, which holds at 1, so the total is 12.50.
		TestApp.waitFor(() -> TestApp.text(c, R.id.textSumJe).equals("12.50元"));
		assertEquals("W001 1 12.50 1|W101 1 45.00 0", cart());
		// W101's delete button removes the row from both the list and the SQLite cart.
		c.listItemAdapter.getView(1, null, lv).findViewById(R.id.imageButtonDel).performClick();
		TestApp.waitFor(() -> c.listItem.size() == 1);
		assertEquals("W001 1 12.50 1", cart());

		TestApp.click(c, R.id.imageButtonRight);
		// The first press selects every row and relabels the button for deselecting.
		assertEquals("全不选", TestApp.text(c, R.id.imageButtonRight));
		TestApp.click(c, R.id.imageButtonRight);
		assertEquals("0.00元", TestApp.text(c, R.id.textSumJe));
		// The second press deselects every row and writes xz 0 back to the cart.
		assertEquals("W001 1 12.50 0", cart());
		TestApp.click(c, R.id.imageButtonRight);
		// The third press selects again, so buying now starts the order.
		TestApp.click(c, R.id.buttonBuy);
		assertStarted(TestApp.nextStarted(c), OrderActivity.class);

		// with no SD card the cart still loads, without its photos, and says why
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		CartActivity noSd = TestApp.start(CartActivity.class, new Intent());
		TestApp.waitFor(() -> noSd.listItem.size() == 1);
		assertTrue(ShadowToast.showedToast("请先安装好SD卡"));
	}

	@Test
	public void orderAddsFreightPerSellerTakesAnAddressSubmitsAndOffersPayment() throws Exception {
		addCart("S001", "W001", 2, 12.5, 1); // 25.00 < 99: freight 10
		addCart("S002", "W101", 3, 45, 1); // 135.00: no freight
		addCart("S003", "W201", 1, 19.9, 0); // not selected
		OrderActivity o = TestApp.start(OrderActivity.class, new Intent());
		// Waits for the load flag as well as the rows; only the two selected rows are listed.
		TestApp.waitFor(() -> o.bGetXsdg && o.listItem.size() == 2);
		// 25.00 + 135.00 = 160.00 in goods, freight 10.00 for S001 only, and 170.00 in all.
		assertEquals("160.00元", TestApp.text(o, R.id.textSumJe));
		assertEquals("10.00元", TestApp.text(o, R.id.textSumYf));
		assertEquals("170.00元", TestApp.text(o, R.id.textSumAmount));
		// A default receiver is filled in when the order opens.
		assertEquals("张三", TestApp.text(o, R.id.textViewSjname));

		// another receiver from the address list
		TestApp.click(o, R.id.imageViewMore);
		Intent toSel = TestApp.nextStarted(o);
		assertStarted(toSel, SelDzActivity.class);
		SelDzActivity sel = TestApp.start(SelDzActivity.class, toSel);
		TestApp.waitFor(() -> sel.listItem.size() == 2);
		// Tapping row 1's address layout selects it, and OK returns the name and address.
		sel.listItemAdapter.getView(1, null, (ViewGroup) sel.findViewById(R.id.listViewZl))
				.findViewById(R.id.layoutShdz).performClick();
		TestApp.click(sel, R.id.buttonOk);
		shadowOf(o).receiveResult(toSel, Activity.RESULT_OK, shadowOf(sel).getResultIntent());
		assertEquals("张太太", TestApp.text(o, R.id.textViewSjname));
		assertEquals("科技路18号公司前台", TestApp.text(o, R.id.textViewSjaddress));

		TestApp.click(o, R.id.buttonBuy);
		assertEquals("确认提交订单吗?", msg());
		tap(dialog(), R.id.btn_pos);
		// After a successful submit the buy button turns into a payment button, and a second
		// dialog offers payment.
		assertEquals("在线支付", TestApp.text(o, R.id.buttonBuy));
		String bh = TestApp.db("select bh from xsdg where buyer='0101' and sjname='张太太'");
		assertEquals("170.00", TestApp.db("select amount from xsdg where bh=?", bh));
		assertEquals("2", TestApp.db("select count(*) from xsmx where orderbh=?", bh));
		// The order detail keeps W101's quantity of 3.
		assertEquals("3", TestApp.db("select sls from xsmx where orderbh=? and wzbh='W101'", bh));
		tap(dialog(), R.id.btn_pos);
		// Confirming the payment dialog opens payment with the new order number and amount.
		assertStarted(TestApp.nextStarted(o), PayActivity.class, "OrderBh", bh, "OrderJe", "170.00");

		// leaving after the submit clears the ordered rows
		TestApp.click(o, R.id.imageButtonLeft);
		assertEquals(Activity.RESULT_OK, shadowOf(o).getResultCode());
		assertEquals("W201 1 19.90 0", cart());
	}

	@Test
	public void orderWithoutReceiverAsksForOneAndEmptyOrderIsRefused() throws Exception {
		OrderActivity empty = TestApp.start(OrderActivity.class, new Intent());
		// With an empty cart the order loads no rows, and buying is refused.
		TestApp.waitFor(() -> empty.bGetXsdg);
		TestApp.click(empty, R.id.buttonBuy);
		assertEquals("亲！还没从购物车中选择商品呢！", msg());

		addCart("S001", "W001", 1, 12.5, 1);
		OrderActivity o = TestApp.start(OrderActivity.class, new Intent());
		TestApp.waitFor(() -> o.bGetXsdg && o.listItem.size() == 1);
		((TextView) o.findViewById(R.id.textViewSjaddress)).setText("");
		TestApp.click(o, R.id.buttonBuy);
		tap(dialog(), R.id.btn_pos);
		assertEquals("收货人地址不能为空！", msg());
		Intent toSet = TestApp.nextStarted(o);
		// An empty RecId opens the address form for a new address.
		assertStarted(toSet, SetShdzActivity.class, "RecId", "");
		// The order count stays at 3, so nothing was submitted.
		assertEquals("3", TestApp.db("select count(*) from xsdg"));
	}

	// ---- addresses ----

	@Test
	public void addressesAreChosenAddedEditedAndDeleted() throws Exception {
		SelDzActivity sel = TestApp.start(SelDzActivity.class, new Intent());
		TestApp.waitFor(() -> sel.listItem.size() == 2);
		// The title joins name and phone with four spaces.
		assertEquals("张三    13800000001", sel.listItem.get(0).get("title"));
		TestApp.click(sel, R.id.buttonOk);
		// OK uses a plain AlertDialog, read through TestApp.message, while the popup's edit uses
		// the custom dialog read through msg.
		assertEquals("请先选择项目", TestApp.message(TestApp.dialog()));
		TestApp.click(sel, R.id.imageButtonRight);
		popupItem(sel.popupWindow, R.id.menuEdit).performClick();
		assertEquals("请先选择项目", msg());

		// edit the first address
		ViewGroup lv = (ViewGroup) sel.findViewById(R.id.listViewZl);
		// The row's radio sets the list's chosen address.
		sel.listItemAdapter.getView(0, null, lv).findViewById(R.id.radioXz).performClick();
		TestApp.click(sel, R.id.imageButtonRight);
		popupItem(sel.popupWindow, R.id.menuEdit).performClick();
		Intent toEdit = TestApp.nextStarted(sel);
		// The edit intent carries the chosen row's id, name and address.
		assertStarted(toEdit, SetShdzActivity.class, "RecId", "1", "RecName", "张三", "RecAddress", "幸福家园1栋101");
		SetShdzActivity edit = TestApp.start(SetShdzActivity.class, toEdit);
		TestApp.type(edit, R.id.editTextAddress, "幸福家园2栋201");
		TestApp.click(edit, R.id.buttonOk);
		TestApp.waitFor(edit::isFinishing);
		shadowOf(sel).receiveResult(toEdit, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		// Receiving the edit's result updates the list row in place, and the server table holds
		// the same change.
		assertEquals("幸福家园2栋201", sel.listItem.get(0).get("address"));
		assertEquals("幸福家园2栋201", TestApp.db("select address from shdz where id=1"));

		// a second tap deselects the second, so there is nothing to delete; a third chooses it and deletes it
		View second = sel.listItemAdapter.getView(1, null, lv).findViewById(R.id.radioXz);
		second.performClick();
		second.performClick();
		TestApp.click(sel, R.id.imageButtonRight);
		popupItem(sel.popupWindow, R.id.menuDel).performClick();
		assertEquals("请先选择项目", msg());
		second.performClick();
		TestApp.click(sel, R.id.imageButtonRight);
		popupItem(sel.popupWindow, R.id.menuDel).performClick();
		TestApp.waitFor(() -> sel.listItem.size() == 1);
		// The deletion removes the row from the server table outright.
		assertEquals("0", TestApp.db("select count(*) from shdz where id=2"));

		// a new address goes straight back to the caller
		TestApp.click(sel, R.id.imageButtonRight);
		popupItem(sel.popupWindow, R.id.menuAdd).performClick();
		Intent toAdd = TestApp.nextStarted(sel);
		SetShdzActivity add = TestApp.start(SetShdzActivity.class, toAdd);
		TestApp.type(add, R.id.editTextName, "王小二");
		TestApp.type(add, R.id.editTextPhone, "13700000000");
		TestApp.type(add, R.id.editTextAddress, "幸福家园3栋301");
		TestApp.click(add, R.id.buttonOk);
		TestApp.waitFor(add::isFinishing);
		shadowOf(sel).receiveResult(toAdd, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		assertTrue(sel.isFinishing());
		// The finished address list returns the new receiver's Name to its own caller.
		assertEquals("王小二", shadowOf(sel).getResultIntent().getStringExtra("Name"));
		assertEquals("幸福家园3栋301", TestApp.db("select address from shdz where loginbh='0101' and name='王小二'"));
	}

	// ---- my orders ----

	static Intent toLine;

	static BrowXsdgActivity line(XsdgActivity x, String wzmc) {
		// Scans for the first row with that wzmc; a name that is absent ends in an
		// IndexOutOfBoundsException.
		int i = 0;
		while (!x.listItem.get(i).get("wzmc").equals(wzmc)) {
			i++;
		}
		item(x, i);
		toLine = TestApp.nextStarted(x);
		BrowXsdgActivity b = TestApp.start(BrowXsdgActivity.class, toLine);
		// The body becomes visible once the line's details have loaded.
		TestApp.waitFor(() -> b.findViewById(R.id.scrollViewBody).getVisibility() == View.VISIBLE);
		return b;
	}

	static XsdgActivity orders() {
		XsdgActivity x = TestApp.start(XsdgActivity.class, new Intent());
		// The seeded order lines number four; the wait ends only at that count.
		TestApp.waitFor(() -> x.listItem.size() == 4);
		return x;
	}

	@Test
	public void myOrdersLineDetailRatesAReceivedLine() throws Exception {
		XsdgActivity x = orders();
		BrowXsdgActivity b = line(x, "红富士苹果");
		assertEquals("ZGJ20261201001", TestApp.text(b, R.id.textViewBh));
		assertEquals("12.50元", TestApp.text(b, R.id.textViewDj));
		assertEquals("￥25.00", TestApp.text(b, R.id.textViewJe));
		// A received line hides the receive button, and with no refund in progress its refund
		// layout stays hidden.
		assertEquals(View.GONE, b.findViewById(R.id.buttonDgjs).getVisibility());
		assertEquals(View.GONE, b.findViewById(R.id.layoutTk).getVisibility());
		assertEquals("申请退货", TestApp.text(b, R.id.buttonSqtk));
		TestApp.click(b, R.id.buttonBuypf);
		// The rating button finishes the detail with Rb 4.
		assertEquals("4", shadowOf(b).getResultIntent().getStringExtra("Rb"));
		shadowOf(x).receiveResult(toLine, Activity.RESULT_OK, shadowOf(b).getResultIntent());
		// The orders list answers Rb 4 by starting the rating form for the line's seller, goods
		// and order id.
		Intent toPf = TestApp.nextStarted(x);
		assertStarted(toPf, SetBuypfActivity.class, "SellerBh", "S001", "Wzbh", "W001", "OrderId", "1");

		SetBuypfActivity pf = TestApp.start(SetBuypfActivity.class, toPf);
		TestApp.click(pf, R.id.buttonOk);
		// An empty comment is refused before anything is sent.
		assertEquals("评论内容不能为空", TestApp.message(TestApp.dialog()));
		TestApp.type(pf, R.id.editTextInfo, "新鲜好吃");
		TestApp.click(pf, R.id.radioPfjg2);
		TestApp.click(pf, R.id.buttonOk);
		assertEquals("评论成功,谢谢!", msg());
		tap(dialog(), R.id.btn_pos);
		assertTrue(pf.isFinishing());
		// The middle radio is stored as 中评, together with the buyer's name.
		assertEquals("中评 小张", TestApp.db("select pfjg || ' ' || buyer from buypf where info='新鲜好吃'"));
		// Rating also stamps rqpf on the order line.
		assertFalse(TestApp.db("select rqpf from xsmx where id=1").isEmpty());
	}

	@Test
	public void myOrdersReceiveRefundSearchAndPay() throws Exception {
		XsdgActivity x = orders();
		// delivered, not yet received: receive
		BrowXsdgActivity b = line(x, "山东白菜");
		assertEquals(View.VISIBLE, b.findViewById(R.id.buttonDgjs).getVisibility());
		assertEquals(View.GONE, b.findViewById(R.id.buttonSqtk).getVisibility());
		// A delivered but unreceived line offers only the receive button.
		assertEquals(View.GONE, b.findViewById(R.id.buttonBuypf).getVisibility());
		TestApp.click(b, R.id.buttonDgjs);
		assertEquals("确定收货吗?", msg());
		tap(dialog(), R.id.btn_pos);
		// Confirming receipt finishes the detail with Rb 3; the list performs the receipt when it
		// gets that result.
		assertEquals("3", shadowOf(b).getResultIntent().getStringExtra("Rb"));
		shadowOf(x).receiveResult(toLine, Activity.RESULT_OK, shadowOf(b).getResultIntent());
		TestApp.waitFor(() -> msg().equals("确认收货成功!"));
		// Receipt stamps rqjs on the line.
		assertFalse(TestApp.db("select rqjs from xsmx where id=3").isEmpty());

		// paid, not delivered: refund
		b = line(x, "东北大米");
		// For a paid but undelivered line, the refund button reads as a money refund rather than a
		// goods return.
		assertEquals("申请退款", TestApp.text(b, R.id.buttonSqtk));
		assertEquals(View.GONE, b.findViewById(R.id.buttonDgjs).getVisibility());
		TestApp.click(b, R.id.buttonSqtk);
		// The list answers the refund result with a reason dialog, and the reason is stored in
		// tksqbz.
		shadowOf(x).receiveResult(toLine, Activity.RESULT_OK, shadowOf(b).getResultIntent());
		AlertDialog why = TestApp.dialog();
		((EditText) why.findViewById(R.id.editTextBz)).setText("不想要了");
		why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(() -> msg().equals("退款申请已提交,请等待商家审核!"));
		assertEquals("不想要了", TestApp.db("select tksqbz from xsmx where id=2"));

		// search: the criteria form returns a WHERE clause
		TestApp.click(x, R.id.imageButtonRight);
		Intent toFind = TestApp.nextStarted(x);
		SetZgjsailFindActivity f = TestApp.start(SetZgjsailFindActivity.class, toFind);
		TestApp.type(f, R.id.editTextWzmc, "油");
		TestApp.click(f, R.id.radioZfNo);
		TestApp.click(f, R.id.buttonOk);
		assertEquals("where wzmc like '%油%' and payzfb='否'", shadowOf(f).getResultIntent().getStringExtra("SQL"));
		shadowOf(x).receiveResult(toFind, Activity.RESULT_OK, shadowOf(f).getResultIntent());
		// The list reloads with the returned clause, which leaves one line.
		TestApp.waitFor(() -> x.listItem.size() == 1);

		// an unpaid online order offers payment
		item(x, 0);
		// Tapping an unpaid online order offers payment instead of opening its detail.
		assertEquals("该订单尚未支付，是否在线支付？", msg());
		tap(dialog(), R.id.btn_pos);
		assertStarted(TestApp.nextStarted(x), PayActivity.class, "OrderBh", "ZGJ20261210001", "OrderJe", "78.00");
	}

	// ---- service directory ----

	@Test
	public void serviceDirectoryListsCategoriesProvidersByPageAndDetailDials() throws Exception {
		// the module on group page 2, as the home screen opens that page
		SubMainActivity sub = TestApp.start(SubMainActivity.class, extras("Ad_Fj", "", "Ad_Url", "", "GroupBh", "2",
				"GroupMc", TestApp.app().getGroup2()));
		// Waits for both the category grid and the ads.
		TestApp.waitFor(() -> sub.layoutMain.getChildCount() > 0 && sub.bGetAd);
		// Scans the grid cell by cell, with row n / 3 and column n % 3, so n = 4 is row 1, column
		// 1. It skips padding cells, which have no children, and clicks the icon labelled 生活服务.
		for (int n = 0; n < sub.layoutMain.getChildCount() * 3; n++) {
			ViewGroup cell = (ViewGroup) ((ViewGroup) sub.layoutMain.getChildAt(n / 3)).getChildAt(n % 3);
			if (cell.getChildCount() > 0 && ((TextView) cell.getChildAt(1)).getText().toString().equals("生活服务")) {
				cell.getChildAt(0).performClick();
			}
		}
		Intent toRb = TestApp.nextStarted(sub);
		// The directory's intent carries its module ad.
		assertStarted(toRb, ServrbActivity.class, "Ad_Fj", "mk22.png", "Ad_Dgbh", "GM0022");
		ServrbActivity r = TestApp.start(ServrbActivity.class, toRb);
		assertEquals("宅购街", TestApp.text(r, R.id.textTitle));
		TestApp.waitFor(() -> ((ListView) r.findViewById(R.id.listViewZl)).getAdapter() != null);
		assertEquals("家政服务,家电维修,快递物流", names(r.listItem, "title"));
		item(r, 0);
		Intent toInfo = TestApp.nextStarted(r);
		assertStarted(toInfo, ServinfoActivity.class, "ServRb", "家政服务", "Find", "");

		ServinfoActivity s = TestApp.start(ServinfoActivity.class, toInfo);
		// The title shows the current page and the page count; page 1 holds ten providers.
		TestApp.waitFor(() -> TestApp.text(s, R.id.textTitle).equals("家政服务  1/2页"));
		assertEquals(10, s.listItem.size());
		s.onLoadMore();
		TestApp.waitFor(() -> TestApp.text(s, R.id.textTitle).equals("家政服务  2/2页"));
		// Loading page 2 replaces the list with that page's single row.
		assertEquals("家政阿姨10", names(s.listItem, "title"));
		s.onLoadMore(); // no page 3
		// Refresh returns to page 1.
		s.onRefresh();
		TestApp.waitFor(() -> TestApp.text(s, R.id.textTitle).equals("家政服务  1/2页"));
		item(s, 0);
		Intent toBrow = TestApp.nextStarted(s);
		// The detail intent carries the provider's title, star level and photo URL.
		assertStarted(toBrow, BrowServinfoActivity.class, "Title", "好帮手家政", "Jb", "★★★★★",
				"Fj_url", TestApp.server.url() + "/servinfofj/jz1.png", "Fj_name", "jz1.png");

		BrowServinfoActivity b = TestApp.start(BrowServinfoActivity.class, toBrow);
		assertEquals("推荐级别:★★★★★", TestApp.text(b, R.id.textViewItemJb));
		assertEquals("家政服务", TestApp.text(b, R.id.textTitle));
		TestApp.click(b, R.id.buttonPhone);
		AlertDialog pick = TestApp.dialog();
		// Picks the second number in the list, and the neutral button dials it.
		pick.getListView().performItemClick(null, 1, 1);
		pick.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Intent call = TestApp.nextStarted(b);
		// The dial uses ACTION_CALL, which places the call directly, not the dialer's ACTION_DIAL.
		assertEquals("android.intent.action.CALL", call.getAction());
		assertEquals("tel:13800100001", call.getDataString());

		// search by name across categories
		TestApp.click(r, R.id.imageButtonRight);
		TestApp.find("维修");
		// A name search from the category screen spans all categories and finds one provider.
		ServinfoActivity f = TestApp.start(ServinfoActivity.class, TestApp.nextStarted(r));
		TestApp.waitFor(() -> f.listItem.size() == 1);
		item(f, 0);
		Intent toOne = TestApp.nextStarted(f);
		// A provider with no photo gets an empty Fj_url.
		assertStarted(toOne, BrowServinfoActivity.class, "Title", "老王维修", "Jb", "★★★", "Fj_url", "");
		BrowServinfoActivity one = TestApp.start(BrowServinfoActivity.class, toOne);
		TestApp.click(one, R.id.buttonPhone);
		// With a single number, the phone button dials it directly, without the choice dialog.
		assertEquals("tel:13800100003", TestApp.nextStarted(one).getDataString());
	}
}
