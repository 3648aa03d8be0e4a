/*
 * Stand-in server actions for fee bills (sfdg), online payment signing (plot/pay sign endpoints),
 * the gold shop (goldwz, goldbuy, house gold) and the convenience/contracted services (bmfw, tyfw).
 * Signing is real: an HMAC-SHA256 of the Alipay order string and an MD5 of the WeChat pay request,
 * each with the merchant's key, which never leaves the server.
 */
package stubserver;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

class PayActions {
	static final String ZFB_FAIL = StubServer.obj("sSuccess", "false", "sSign", "", "sPartner", "", "sSeller", "");
	static final String WZF_FAIL = StubServer.obj("sSuccess", "false", "sAppId", "", "sPartner", "", "sPrepayId", "", "sSign", "");

	static void register(StubServer s) {
		// 收费单
		s.on("sfdg", "MobileList", q -> StubServer.page(q, "select id,sfrb,khbh,rqzd,manjz,bh,jes,rqstart,rqend,sls,djs,mzs,ysdbh"
				+ " from sfdg where plotbh=? and loginbh=? and deleteflag=0 order by rqzd desc,id desc", q.p("plotbh"), q.p("loginbh")));
		// 只有已缴的单据可以删除
		s.on("sfdg", "MobileSetDeleteFlag", q -> String.valueOf(StubServer.exec(q.db,
				"update sfdg set deleteflag=1 where id=? and manjz<>''", q.p("id"))));
		// 物业收费: 小区商户签名
		s.on("plot", "rsaSign", q -> zfbSign(q, q.p("plotbh"), true));
		s.on("plot", "wzfSign", q -> wzfSign(q, q.p("plotbh"), true));
		// 宅购街订单: 平台商户签名
		s.on("pay", "zfbSign", q -> zfbSign(q, "zgj", false));
		s.on("pay", "wzfSign", q -> wzfSign(q, "zgj", false));
		// 礼品
		s.on("goldwz", "MobileList", q -> StubServer.page(q, "select id,bh,mc,photo,gold,sl,bz from goldwz where (plotbh=?"
				+ " or (plotbh='' and (province='' or province=?) and (city='' or city=?) and (area='' or area=?))) and mc like ? order by id",
				q.p("plotbh"), q.p2("province"), q.p2("city"), q.p2("area"), "%" + q.p2("find") + "%"));
		s.on("house", "MobileGetGold", q -> gold(q));
		s.on("goldbuy", "MobileSave", PayActions::goldBuy);
		// 便民服务, 特约服务
		s.on("bmfw", "MobileList", q -> StubServer.page(q, "select id,title,info,rq,address,rqzd from bmfw where plotbh=?"
				+ " order by rqzd desc,id desc", q.p("plotbh")));
		s.on("tyfw", "MobileList", q -> StubServer.page(q, "select id,mc,dj,phone,rqzd,bz from tyfw where plotbh=?"
				+ " order by rqzd desc,id desc", q.p("plotbh")));
	}

	// 住户的金币余额
	static String gold(StubServer.Req q) throws Exception {
		String gold = StubServer.value(q.db, "select gold from house where plotbh=? and bh=?", q.p("plotbh"), q.p("loginbh"));
		return gold.isEmpty() ? "0" : gold;
	}

	// 兑换: sSuccess 0 成功, 1 数量不对或库存不足, 2 礼品不存在, 3 金币不足
	static String goldBuy(StubServer.Req q) throws Exception {
		String plotbh = q.p("plotbh"), loginbh = q.p("loginbh");
		String wzbh = q.p("wzbh").trim();
		String price = StubServer.value(q.db, "select gold from goldwz where bh=?", wzbh);
		if (price.isEmpty()) {
			return StubServer.obj("sSuccess", "2", "sGold", gold(q), "sKcsl", "0", "sMessage", "该礼品已下架!");
		}
		int dj = Integer.parseInt(price);
		int kcsl = Integer.parseInt(StubServer.value(q.db, "select sl from goldwz where bh=?", wzbh));
		int sl;
		try {
			sl = Integer.parseInt(q.p("sl").trim());
		} catch (NumberFormatException e) {
			sl = 0;
		}
		if (sl < 1 || sl > kcsl) {
			return StubServer.obj("sSuccess", "1", "sGold", gold(q), "sKcsl", kcsl, "sMessage",
					sl < 1 ? "兑换数量必须大于0!" : "剩余数量不足，兑换失败!");
		}
		int have = Integer.parseInt(gold(q));
		if (have < dj * sl) {
			return StubServer.obj("sSuccess", "3", "sGold", have, "sKcsl", kcsl, "sMessage", "您的金币余额不够，兑换失败!");
		}
		StubServer.exec(q.db, "update goldwz set sl=sl-? where bh=?", sl, wzbh);
		StubServer.exec(q.db, "update house set gold=gold-? where plotbh=? and bh=?", dj * sl, plotbh, loginbh);
		StubServer.exec(q.db, "insert into goldbuy(plotbh,loginbh,loginname,wzbh,wzmc,dj,sl,je,express) values(?,?,?,?,?,?,?,?,?)",
				plotbh, loginbh, q.p("loginname"), wzbh, q.p("wzmc"), dj, sl, dj * sl, q.p("express"));
		return StubServer.obj("sSuccess", "0", "sGold", have - dj * sl, "sKcsl", kcsl - sl, "sMessage",
				"兑换成功，共使用金币" + dj * sl + "个，礼品将按收货信息送达!");
	}

	// 支付宝签名: 对 partner、seller_id 和订单串签名, 与 App 交给支付宝的串一致
	static String zfbSign(StubServer.Req q, String merchant, boolean bill) throws Exception {
		JSONObject m = merchant(q, merchant);
		Map<String, String> order = fields(q.p("content"), true);
		if (m == null || m.getString("zfbpartner").isEmpty() || !order.containsKey("out_trade_no")
				|| (bill && !billDue(q, order.get("out_trade_no"), order.get("total_fee"), 1))) {
			return ZFB_FAIL;
		}
		String signed = "partner=\"" + m.getString("zfbpartner") + "\"&seller_id=\"" + m.getString("zfbseller") + "\"&" + q.p("content");
		// Unlike Alipay, whose app payment signs the order string with RSA or RSA2 and the
		// merchant's private key, this signs it with an HMAC-SHA256 over a shared key, so Alipay
		// could not verify this signature.
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(m.getString("signkey").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		String sign = Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
		return StubServer.obj("sSuccess", "true", "sSign", sign, "sPartner", m.getString("zfbpartner"), "sSeller", m.getString("zfbseller"));
	}

	// 微信签名: 预支付单号取自下单串, 签名按微信支付 APP 调起参数 (字典序, 末尾 key, MD5 大写)
	static String wzfSign(StubServer.Req q, String merchant, boolean bill) throws Exception {
		JSONObject m = merchant(q, merchant);
		Map<String, String> pkg = fields(q.p("package"), false);
		if (m == null || m.getString("wzfpartner").isEmpty() || !m.getString("wzfappid").equals(pkg.get("appid"))
				|| !m.getString("wzfpartner").equals(pkg.get("mch_id")) || !pkg.containsKey("out_trade_no")
				|| q.p("noncestr").isEmpty() || q.p("timestamp").isEmpty()
				|| (bill && !billDue(q, pkg.get("out_trade_no"), pkg.get("total_fee"), 100))) {
			return WZF_FAIL;
		}
		// The prepay id here is a local MD5 of the package and key. With WeChat Pay, prepay_id is
		// instead returned by its unified-order API, so WeChat has never issued this id.
		String prepayId = "wx" + md5(q.p("package") + "&key=" + m.getString("signkey")).substring(0, 28);
		String sign = md5("appid=" + m.getString("wzfappid") + "&noncestr=" + q.p("noncestr") + "&package=Sign=WXPay&partnerid="
				+ m.getString("wzfpartner") + "&prepayid=" + prepayId + "&timestamp=" + q.p("timestamp") + "&key=" + m.getString("signkey"))
				.toUpperCase();
		return StubServer.obj("sSuccess", "true", "sAppId", m.getString("wzfappid"), "sPartner", m.getString("wzfpartner"),
				"sPrepayId", prepayId, "sSign", sign);
	}

	// 收费单 S<bh>-<id> 须未缴, 金额与单据一致 (unit 1 元, 100 分)
	static boolean billDue(StubServer.Req q, String tradeNo, String fee, int unit) throws Exception {
		int i = tradeNo.lastIndexOf('-');
		if (!tradeNo.startsWith("S") || i < 0 || fee == null) {
			return false;
		}
		String jes = StubServer.value(q.db, "select jes from sfdg where bh=? and cast(id as varchar)=? and manjz='' and deleteflag=0",
				tradeNo.substring(1, i), tradeNo.substring(i + 1));
		try {
			return !jes.isEmpty() && new BigDecimal(jes).multiply(BigDecimal.valueOf(unit)).compareTo(new BigDecimal(fee)) == 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	// 小区的商户号取自 plot 表, 宅购街 (zgj) 的在本表
	static JSONObject merchant(StubServer.Req q, String plotbh) throws Exception {
		String row = StubServer.row(q.db, "select coalesce(p.partner,k.zfbpartner) zfbpartner, k.zfbseller,"
				+ " coalesce(p.wzfappid,k.wzfappid) wzfappid, coalesce(p.wzfpartner,k.wzfpartner) wzfpartner, k.signkey"
				+ " from paymerchant k left join plot p on p.bh=k.plotbh where k.plotbh=?", plotbh);
		return row == null ? null : new JSONObject(row);
	}

	// k="v"&k="v" (支付宝) 或 k=v&k=v (微信)
	static Map<String, String> fields(String s, boolean quoted) {
		Map<String, String> m = new HashMap<String, String>();
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				String v = pair.substring(i + 1);
				if (quoted && v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}
				m.put(pair.substring(0, i), v);
			}
		}
		return m;
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
