/*
 * Robolectric tests cover fee bills with their detail and pay screens, shop-order payment, the
 * gold shop with gift redemption and address choice, and the convenience and contracted-service
 * screens, all against the stub server. A screen started for a result is found with startedFor,
 * opened with open, and its finished result is returned with reply. In this way each test walks
 * the same chain of request codes the app uses. main() wraps the application's WeChat API so that
 * the last pay request is kept in sent. PayTask and WXAPIFactory are given scripted results for
 * their next call. Server rows and tables are changed mid-test to force refusals.
 */
package com.example.ehomeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.example.ehomeandroid.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Fee bills, paying a bill or a shop order, the gold shop, convenience and contracted services. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
	/**
	 * This is handed to PayTask as the next Alipay result. With it the bill pay screen finishes
	 * with PayOk "1". The sign value is only fixture text.
	 */
	static final String PAID = "resultStatus={9000};memo={支付成功};result={success=\"true\"&sign_type=\"RSA\"&sign=\"c2lnbg==\"}";

	@Before
	public void setUp() throws Exception {
		// No login happens here, because each test logs in as the user or estate it needs.
		TestApp.startServer();
	}

	@After
	public void tearDown() {
		TestApp.finish();
	}

	/** The last pay request handed to WeChat. */
	static PayReq sent;

	/** Logs in and opens the home screen, which hands the WeChat API to the application; notes its pay requests. */
	static MainActivity main() {
		MainActivity main = TestApp.start(MainActivity.class, TestApp.login());
		// The original API is kept so that the wrapper can delegate all three calls to it.
		IWXAPI api = TestApp.app().getWzfApi();
		sent = null;
		TestApp.app().setWzfApi(new IWXAPI() {
			public boolean registerApp(String appId) {
				return api.registerApp(appId);
			}

			public boolean sendReq(BaseReq req) {
				// Any request that is not a PayReq would fail this cast.
				sent = (PayReq) req;
				return api.sendReq(req);
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				return api.handleIntent(intent, handler);
			}
		});
		return main;
	}

	/** The screen a started for a result with the request code, waiting for it. */
	static IntentForResult startedFor(Activity a, int requestCode) {
		final IntentForResult[] next = new IntentForResult[1];
		// The one-element array lets the lambda store the intent it polls. The call takes the
		// entry off the queue, so each started screen is seen once.
		TestApp.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
		assertEquals(requestCode, next[0].requestCode);
		return next[0];
	}

	/** Opens the screen a started for a result. */
	static <T extends Activity> T open(IntentForResult r) {
		return TestApp.open(r.intent);
	}

	/** Hands the result of the finished screen back to the caller that started it. */
	static void reply(Activity caller, IntentForResult r, Activity done) {
		// The screen must already be finishing. Its result code and intent are passed back to the
		// caller's onActivityResult.
		assertTrue(done.isFinishing());
		shadowOf(caller).receiveResult(r.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	static void tap(Activity a, List<?> rows, int n, int index) {
		TestApp.waitFor(() -> rows.size() == n);
		ListView lv = (ListView) a.findViewById(R.id.listViewZl);
		// Waits until n rows are loaded, then clicks position index + 1 past the header, with a
		// null view and that same position as id.
		lv.performItemClick(null, index + 1, index + 1);
	}

	static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	static void toast(String text) {
		TestApp.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static SfdgActivity bills() {
		TestApp.login();
		SfdgActivity list = TestApp.module(SfdgActivity.class);
		TestApp.waitFor(() -> list.listItem.size() == 10);
		return list;
	}

	@Test
	public void feeBillsByTypeWithPaidMarksAndTheNextPage() {
		SfdgActivity list = bills();
		assertEquals("水费", list.listItem.get(0).get("title"));
		// Each bill type formats its message differently. Water shows meter readings, quantity,
		// unit price and amount, joined by CRLF.
		assertEquals("起止表数:1023 至 1035\r\n数量:12 吨\r\n单价:3.20 元/吨\r\n金额:38.40元", list.listItem.get(0).get("message"));
		assertEquals("通知日期:2026-12-10", list.listItem.get(0).get("author"));
		// sfdglogonjz marks an unpaid bill and sfdglogoyjz a paid one.
		assertEquals(R.drawable.sfdglogonjz, list.listItem.get(0).get("logo"));
		assertEquals(R.drawable.sfdglogoyjz, list.listItem.get(1).get("logo"));
		assertEquals("起止日期:2026-10-01 至  2026-12-31\r\n月数:3\r\n面积:89.5 平方\r\n单价:1.80 元/平方\r\n金额:483.30元",
				list.listItem.get(2).get("message"));
		assertEquals("日期:2026-12-06\r\n维修单号:WX20261203\r\n金额:120.00元", list.listItem.get(4).get("message"));
		assertEquals("房号:0101,起止日期:2026-12-01至2026-12-31,月数:1,单价:150.00 元,金额:150.00元", list.listItem.get(5).get("info"));
		// Calling onLoadMore directly fetches the second page, which brings the total to 12 rows.
		list.onLoadMore();
		TestApp.waitFor(() -> list.listItem.size() == 12);
		assertEquals("SF202609002", list.listItem.get(11).get("bh"));
	}

	@Test
	public void aPaidBillsDetailDeletesIt() throws Exception {
		SfdgActivity list = bills();
		// Position 2 is row 1, which is a paid bill. Its detail opens with request code 100.
		list.listViewZl.performItemClick(null, 2, 2);
		IntentForResult r = startedFor(list, 100);
		BrowSfdgActivity brow = open(r);
		assertEquals("电费", TestApp.text(brow, R.id.textViewTitle));
		assertEquals("通知日期:2026-12-09", TestApp.text(brow, R.id.textViewRq));
		assertEquals(list.listItem.get(1).get("message"), TestApp.text(brow, R.id.textViewInfo));
		// A paid bill has no pay button but can be deleted, which sets deleteflag to 1 and leaves
		// 9 rows.
		assertEquals(View.INVISIBLE, shown(brow, R.id.buttonFk));
		brow.findViewById(R.id.imageButtonRight).performClick();
		reply(list, r, brow);
		TestApp.waitFor(() -> list.listItem.size() == 9);
		assertEquals("1", TestApp.db("select deleteflag from sfdg where bh='SF202612002'"));
	}

	/** Opens the first bill (水费 38.40, unpaid) and its payment screen. */
	static Object[] payFirstBill(SfdgActivity list) {
		// Position 1 is the first row, an unpaid bill, so delete is hidden and the pay button
		// opens the pay screen with request code 101.
		list.listViewZl.performItemClick(null, 1, 1);
		IntentForResult toBrow = startedFor(list, 100);
		BrowSfdgActivity brow = open(toBrow);
		assertEquals(View.INVISIBLE, shown(brow, R.id.imageButtonRight));
		brow.findViewById(R.id.buttonFk).performClick();
		IntentForResult toPay = startedFor(brow, 101);
		PaySfdgActivity pay = open(toPay);
		assertEquals("在线支付", TestApp.text(pay, R.id.textTitle));
		assertEquals("￥38.40", TestApp.text(pay, R.id.textViewJe));
		// The array holds, in order: the request for the detail screen, the detail screen, the
		// request for the pay screen and the pay screen. Callers cast the entries by index.
		return new Object[] { toBrow, brow, toPay, pay };
	}

	@Test
	public void payingABillTheStandInsAnswerUnpaidAndBackReturnsZero() {
		main();
		SfdgActivity list = bills();
		Object[] p = payFirstBill(list);
		BrowSfdgActivity brow = (BrowSfdgActivity) p[1];
		PaySfdgActivity pay = (PaySfdgActivity) p[3];
		assertEquals(View.VISIBLE, shown(pay, R.id.layoutZfb));
		assertEquals(View.VISIBLE, shown(pay, R.id.layoutWzf));
		pay.findViewById(R.id.buttonZfb).performClick();
		// With no scripted Alipay result, the payment ends in the cancel toast and the pay screen
		// stays open.
		toast("用户取消");
		assertFalse(pay.isFinishing());
		pay.findViewById(R.id.buttonWzf).performClick();
		TestApp.waitFor(() -> sent != null);
		assertEquals("1001wx", sent.partnerId);
		assertEquals("Sign=WXPay", sent.packageValue);
		// The WeChat request carries the estate's partner id, the fixed package value and a
		// 32-character sign.
		assertEquals(32, sent.sign.length());
		assertFalse(pay.isFinishing());
		pay.findViewById(R.id.imageButtonLeft).performClick();
		// Going back returns PayOk "0", and the detail screen stays open.
		assertEquals("0", shadowOf(pay).getResultIntent().getStringExtra("PayOk"));
		reply(brow, (IntentForResult) p[2], pay);
		assertFalse(brow.isFinishing());
	}

	@Test
	public void aBillPaidThroughAlipayIsMarkedPaid() {
		main();
		SfdgActivity list = bills();
		Object[] p = payFirstBill(list);
		BrowSfdgActivity brow = (BrowSfdgActivity) p[1];
		PaySfdgActivity pay = (PaySfdgActivity) p[3];
		PayTask.setNextResult(PAID);
		pay.findViewById(R.id.buttonZfb).performClick();
		TestApp.waitFor(pay::isFinishing);
		assertEquals("1", shadowOf(pay).getResultIntent().getStringExtra("PayOk"));
		reply(brow, (IntentForResult) p[2], pay);
		// PayOk "1" makes the detail screen finish with Rb "2". Handing that to the list reloads
		// it, with the first bill shown as paid and manjz filled in.
		assertEquals("2", shadowOf(brow).getResultIntent().getStringExtra("Rb"));
		reply(list, (IntentForResult) p[0], brow);
		TestApp.waitFor(() -> R.drawable.sfdglogoyjz == (Integer) list.listItem.get(0).get("logo"));
		assertEquals("张三", list.listItem.get(0).get("manjz"));
	}

	@Test
	public void theServerSignsOnlyABillStillDue() throws Exception {
		main();
		SfdgActivity list = bills();
		PaySfdgActivity pay = (PaySfdgActivity) payFirstBill(list)[3];
		// Once the server row has manjz set, the bill is no longer due, so both the Alipay and the
		// WeChat sign requests are refused.
		StubServer.exec(TestApp.server.db, "update sfdg set manjz='李四' where bh='SF202612001'");
		pay.findViewById(R.id.buttonZfb).performClick();
		toast("支付宝加签失败");
		pay.findViewById(R.id.buttonWzf).performClick();
		toast("微支付加签失败");
	}

	@Test
	public void withoutPartnersAnEstateOffersNoPayment() {
		TestApp.login("1002", "0201", "111111");
		Intent i = new Intent();
		for (String k : new String[] { "Mkmc", "Bh", "Id", "Je", "Title", "Rq", "Message", "Info" }) {
			// Every extra the detail screen reads gets filler text, and Manjz is empty so the bill
			// counts as unpaid.
			i.putExtra(k, "1");
		}
		i.putExtra("Manjz", "");
		BrowSfdgActivity brow = TestApp.start(BrowSfdgActivity.class, i);
		// Estate 1002 has no payment partners, so the bill hides its pay button and the order pay
		// screen hides both methods.
		assertEquals(View.INVISIBLE, shown(brow, R.id.buttonFk));
		PayActivity pay = TestApp.start(PayActivity.class, new Intent().putExtra("OrderBh", "5").putExtra("OrderJe", "10.00"));
		assertEquals(View.GONE, shown(pay, R.id.layoutZfb));
		assertEquals(View.GONE, shown(pay, R.id.layoutWzf));
	}

	/** A shop order as OrderActivity opens its payment (request 201). */
	static PayActivity payOrder() {
		main();
		// OrderBh may list several order numbers separated by commas.
		return TestApp.start(PayActivity.class, new Intent().putExtra("OrderBh", "12,13").putExtra("OrderJe", "25.50"));
	}

	@Test
	public void aShopOrderPaidThroughWeChatReturnsOne() {
		PayActivity pay = payOrder();
		assertEquals("￥25.50", TestApp.text(pay, R.id.textViewJe));
		pay.findViewById(R.id.buttonZfb).performClick();
		toast("用户取消");
		pay.findViewById(R.id.buttonWzf).performClick();
		TestApp.waitFor(() -> sent != null);
		assertEquals("1002wx", sent.partnerId);
		// The trade number is H followed by 18 digits, and the order info carries the order
		// numbers in its attach field.
		assertTrue(pay.strOut_Trade_No.matches("H\\d{18}"));
		assertTrue(pay.strOrderInfo.contains("&attach=12,13&"));
		// The entry screen receives the scripted response, toasts success and finishes. The pay
		// screen then finishes with PayOk "1" and the application's WzfPayOk is back to 0.
		WXAPIFactory.setNextResp(new BaseResp(5, 0));
		WXPayEntryActivity entry = TestApp.start(WXPayEntryActivity.class, null);
		assertEquals("支付成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(entry.isFinishing());
		TestApp.waitFor(pay::isFinishing);
		assertEquals("1", shadowOf(pay).getResultIntent().getStringExtra("PayOk"));
		assertEquals(0, TestApp.app().getWzfPayOk());
	}

	@Test
	public void aCancelledWeChatPaymentLeavesTheOrderUnpaid() {
		PayActivity pay = payOrder();
		// The response with -2 shows the cancel toast and leaves the pay screen open.
		WXAPIFactory.setNextResp(new BaseResp(5, -2));
		TestApp.start(WXPayEntryActivity.class, null);
		assertEquals("您取消了支付！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, TestApp.app().getWzfPayOk());
		assertFalse(pay.isFinishing());
	}

	/** Opens the gold shop from the home screen's popup menu. */
	static GoldPayActivity goldShop() {
		MainActivity main = main();
		main.findViewById(R.id.imageButtonRight).performClick();
		main.popupWindow.getContentView().findViewById(R.id.menuGold).performClick();
		Intent next = TestApp.nextStarted(main);
		// The home screen may have started other screens first, so intents are skipped until the
		// gold shop's.
		while (!next.getComponent().getClassName().endsWith(".GoldPayActivity")) {
			next = TestApp.nextStarted(main);
		}
		GoldPayActivity gold = TestApp.start(GoldPayActivity.class, next);
		TestApp.waitFor(() -> gold.listItem.size() == 4
				&& TestApp.text(gold, R.id.textMsg).equals("房号:0101        金币:105个"));
		return gold;
	}

	@Test
	public void theGoldShopListsGiftsAndSearchesByName() {
		GoldPayActivity gold = goldShop();
		assertEquals("礼品兑换", TestApp.text(gold, R.id.textTitle));
		assertEquals("金币:50个", gold.listItem.get(0).get("djlist"));
		// A gift with a photo gets a Uri logo, and one without gets the nophoto drawable.
		assertTrue(gold.listItem.get(0).get("logo") instanceof Uri);
		assertEquals(R.drawable.nophoto, gold.listItem.get(1).get("logo"));
		gold.findViewById(R.id.imageButtonRight).performClick();
		// The right-hand button opens a search. Searching for the name leaves the single matching
		// gift.
		TestApp.find("大米");
		TestApp.waitFor(() -> gold.listItem.size() == 1);
		assertEquals("大米5公斤", gold.listItem.get(0).get("mc"));
	}

	@Test
	public void redeemingAGiftSpendsGoldAndTakesTheChosenAddress() throws Exception {
		GoldPayActivity gold = goldShop();
		tap(gold, gold.listItem, 4, 0);
		IntentForResult r = startedFor(gold, 100);
		SetGoldbuyActivity buy = open(r);
		assertEquals("LP001", TestApp.text(buy, R.id.editTextWzbh));
		// The delivery field starts with a default address, name and phone joined by commas.
		assertEquals("1栋101,张三,13800000001", TestApp.text(buy, R.id.editTextExpress));
		EditText sl = (EditText) buy.findViewById(R.id.editTextWzsl);
		sl.setText("2");
		// Leaving the field recomputes the gold cost: 2 × 50 = 100.
		sl.getOnFocusChangeListener().onFocusChange(sl, false);
		assertEquals("100", TestApp.text(buy, R.id.editTextGold));
		buy.findViewById(R.id.buttonShdz).performClick();
		IntentForResult toSel = startedFor(buy, 101);
		SelDzActivity sel = open(toSel);
		TestApp.waitFor(() -> !sel.listItem.isEmpty());
		ListView lv = (ListView) sel.findViewById(R.id.listViewZl);
		sel.listItemAdapter.getView(0, null, lv).findViewById(R.id.layoutShdz).performClick();
		sel.findViewById(R.id.buttonOk).performClick();
		reply(buy, toSel, sel);
		Intent addr = shadowOf(sel).getResultIntent();
		// The chosen address's Address, Name and Phone extras, joined by commas, replace the
		// delivery field.
		String express = addr.getStringExtra("Address") + "," + addr.getStringExtra("Name") + "," + addr.getStringExtra("Phone");
		assertEquals(express, TestApp.text(buy, R.id.editTextExpress));
		buy.findViewById(R.id.buttonOk).performClick();
		assertEquals("兑换成功，共使用金币100个，礼品将按收货信息送达!", TestApp.message(TestApp.dialog()));
		TestApp.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(buy::isFinishing);
		reply(gold, r, buy);
		// The balance falls from 105 to 105 − 100 = 5, the gift's stock shows 18, and a goldbuy
		// row stores the delivery text.
		TestApp.waitFor(() -> TestApp.text(gold, R.id.textMsg).equals("房号:0101        金币:5个"));
		assertEquals("剩余:18", gold.listItem.get(0).get("sllist"));
		assertEquals("5", TestApp.db("select gold from house where bh='0101'"));
		assertEquals(express, TestApp.db("select express from goldbuy where loginbh='0101' and wzbh='LP001' and sl=2"));
	}

	@Test
	public void aGiftDearerThanTheBalanceIsRefused() {
		GoldPayActivity gold = goldShop();
		// Gift 2 costs more than 105, so only a toast appears and no screen is started.
		tap(gold, gold.listItem, 4, 2);
		toast("您的金币余额不够!");
		assertNull(shadowOf(gold).getNextStartedActivity());
	}

	@Test
	public void aBalanceReplyThatIsNoNumberKeepsTheLastBalance() throws Exception {
		GoldPayActivity first = goldShop();
		TestApp.settle();
		// the shop opened again gets the server's error page instead of a number
		StubServer.exec(TestApp.server.db, "alter table house rename to house_off");
		GoldPayActivity gold = TestApp.start(GoldPayActivity.class, first.getIntent());
		TestApp.settle();
		StubServer.exec(TestApp.server.db, "alter table house_off rename to house");
		tap(gold, gold.listItem, 4, 0);
		startedFor(gold, 100);
	}

	@Test
	public void theRedeemFormChecksQuantityAndTheServerTheBalance() throws Exception {
		GoldPayActivity gold = goldShop();
		tap(gold, gold.listItem, 4, 1);
		IntentForResult r = startedFor(gold, 100);
		SetGoldbuyActivity buy = open(r);
		EditText sl = (EditText) buy.findViewById(R.id.editTextWzsl);
		sl.setText("");
		buy.findViewById(R.id.buttonOk).performClick();
		// An empty quantity and a quantity of 4, which is more than the 3 in stock, are refused on
		// the form.
		assertEquals("数量不能为空!", TestApp.message(TestApp.dialog()));
		sl.setText("4");
		buy.findViewById(R.id.buttonOk).performClick();
		assertEquals("兑换数量不能大于剩余数量!", TestApp.message(TestApp.dialog()));
		// The server balance is lowered below the price, so the server refuses the redemption. The
		// form then finishes with Success "3", and the shop reloads its balance of 60 while stock
		// stays at 3.
		StubServer.exec(TestApp.server.db, "update house set gold=60 where bh='0101'");
		sl.setText("1");
		buy.findViewById(R.id.buttonOk).performClick();
		assertEquals("您的金币余额不够，兑换失败!", TestApp.message(TestApp.dialog()));
		TestApp.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(buy::isFinishing);
		assertEquals("3", shadowOf(buy).getResultIntent().getStringExtra("Success"));
		reply(gold, r, buy);
		TestApp.waitFor(() -> TestApp.text(gold, R.id.textMsg).equals("房号:0101        金币:60个"));
		assertEquals("3", TestApp.db("select sl from goldwz where bh='LP002'"));
	}

	@Test
	public void convenienceServicesListAndDetail() {
		TestApp.login();
		BmfwActivity list = TestApp.module(BmfwActivity.class);
		tap(list, list.listItem, 3, 0);
		assertEquals("时间:2026-12-20 09:00-11:30", list.listItem.get(0).get("rq"));
		assertEquals("地点:小区活动中心一楼", list.listItem.get(0).get("address"));
		BrowBmfwActivity brow = TestApp.start(BrowBmfwActivity.class, TestApp.nextStarted(list));
		assertEquals("便民服务", TestApp.text(brow, R.id.textTitle));
		assertEquals("义务理发", TestApp.text(brow, R.id.textViewTitle));
		// The detail screen shows the time, place and publish date without the list's field
		// prefixes.
		assertEquals("2026-12-20 09:00-11:30", TestApp.text(brow, R.id.textViewRq));
		assertEquals("小区活动中心一楼", TestApp.text(brow, R.id.textViewAddress));
		assertEquals("发布日期:2026-12-14", TestApp.text(brow, R.id.textViewRqzd));
		assertEquals("    社区志愿者为老人免费理发，请自带毛巾。", TestApp.text(brow, R.id.textViewMessage));
	}

	@Test
	public void contractedServicesDetailCallsTheChosenNumber() {
		TestApp.login();
		TyfwActivity list = TestApp.module(TyfwActivity.class);
		tap(list, list.listItem, 3, 0);
		// The phone field can hold several numbers separated by commas.
		assertEquals("价格:80元/次\r\n电话:13800000001,057188880001", list.listItem.get(0).get("message"));
		BrowTyfwActivity brow = TestApp.start(BrowTyfwActivity.class, TestApp.nextStarted(list));
		assertEquals("管道疏通", TestApp.text(brow, R.id.textViewTitle));
		assertEquals("80元/次", TestApp.text(brow, R.id.textViewDj));
		assertEquals("    下水道、马桶疏通，半小时上门。", TestApp.text(brow, R.id.textViewBz));
		brow.findViewById(R.id.buttonPhone).performClick();
		AlertDialog d = TestApp.dialog();
		assertEquals("请选择号码", shadowOf(d).getTitle().toString());
		// With two numbers, a chooser appears. Picking item 1 and pressing the neutral button
		// places a CALL to that number.
		d.getListView().performItemClick(null, 1, 1);
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Intent call = TestApp.nextStarted(brow);
		assertEquals("android.intent.action.CALL", call.getAction());
		assertEquals("tel:057188880001", call.getDataString());
		tap(list, list.listItem, 3, 1);
		BrowTyfwActivity one = TestApp.start(BrowTyfwActivity.class, TestApp.nextStarted(list));
		// A service with a single number calls it at once, without the chooser.
		one.findViewById(R.id.buttonPhone).performClick();
		assertEquals("tel:13800000002", TestApp.nextStarted(one).getDataString());
	}
}
