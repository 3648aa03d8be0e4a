/* Stand-in server actions (see StubServer): the shopping street (categories, sellers, goods, comments,
 * delivery addresses, orders and their lines) and the service directory. */
package stubserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

class ShopActions {
	static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	static void register(StubServer s) {
		// the category grid of the shopping street
		s.on("zgjrb", "MobileList", q -> StubServer.list(q.db,
				"select id, mc, vsh, icon, adbh from zgjrb where vsh='是' order by xh, id"));
		// sellers of a group ("商家搜索" = all groups) serving the estate or its region, by name, paged
		s.on("seller", "MobileList", q -> StubServer.page(q, "select id, bh, mc, photo, address, phone, bz from seller"
				+ " where (?='商家搜索' or groupmc=?) and (plotbh='' or plotbh like ?) and (province='' or province=?)"
				+ " and (city='' or city=?) and (area='' or area=?) and mc like ? order by id",
				q.p2("groupmc"), q.p2("groupmc"), "%" + q.p("plotbh") + "%", q.p2("province"), q.p2("city"),
				q.p2("area"), "%" + q.p2("find") + "%"));
		// a seller's goods categories
		s.on("zgjzd", "MobileList", q -> StubServer.list(q.db,
				"select id, mc from zgjzd where sellerbh=? and rbbh=? order by xh, id", q.p("sellerbh"), q.p("rbbh")));

		// goods: the app sends the WHERE clause (URL-encoded twice), run as given
		s.on("sailwz", "MobileList", q -> StubServer.page(q, "select * from sailwzv " + q.p2("sql") + " order by id"));
		s.on("sailwz", "MobileGetWzda", q -> {
			String row = StubServer.row(q.db, "select * from sailwzv where sellerbh=? and bh=?", q.p("sellerbh"),
					q.p("wzbh"));
			return row == null ? "" : row;
		});
		// the cart's goods [{bh, sl, sellerbh}] as they are now; onsail '否' once off sale, expired or gone
		s.on("sailwz", "MobileUpdate", q -> {
			JSONArray goods = new JSONArray(q.p("goods"));
			StringBuilder sb = new StringBuilder("[");
			for (int i = 0; i < goods.length(); i++) {
				JSONObject g = goods.getJSONObject(i);
				String row = StubServer.row(q.db, "select bh, sellerbh, mc, gg, dw, djs, payrb, photo,"
						+ " case when onsail='是' and rqend>=? then '是' else '否' end as onsail"
						+ " from sailwz where bh=? and sellerbh=?", LocalDate.now().toString(), g.getString("bh"),
						g.getString("sellerbh"));
				if (row == null) {
					row = StubServer.obj("bh", g.getString("bh"), "sellerbh", g.getString("sellerbh"), "mc", "", "gg", "",
							"dw", "", "djs", "0.00", "payrb", "", "photo", "", "onsail", "否");
				}
				sb.append(i > 0 ? "," : "").append(row);
			}
			return sb.append("]").toString();
		});

		// buyers' comments on a product; a comment on an order line marks the line rated
		s.on("buypf", "MobileList", q -> StubServer.list(q.db,
				"select id, rq, buyer, info, pfjg from buypf where sellerbh=? and wzbh=? order by id desc",
				q.p("sellerbh"), q.p("wzbh")));
		s.on("buypf", "MobileSave", q -> {
			if (!q.p("orderid").isEmpty() && !StubServer.value(q.db, "select rqpf from xsmx where id=?",
					q.p("orderid")).isEmpty()) {
				return "该商品已经评论过了!";
			}
			StubServer.exec(q.db, "insert into buypf (sellerbh, wzbh, orderid, buyerbh, buyer, rq, pfjg, info)"
					+ " values (?, ?, ?, ?, ?, ?, ?, ?)", q.p("sellerbh"), q.p("wzbh"), q.p("orderid"), q.p("buyerbh"),
					q.p("buyermc"), LocalDate.now().toString(), q.p("pfjg"), q.p("info"));
			StubServer.exec(q.db, "update xsmx set rqpf=? where cast(id as varchar)=?", now(), q.p("orderid"));
			return "评论成功,谢谢!";
		});

		// a resident's delivery addresses
		s.on("shdz", "MobileList", q -> StubServer.list(q.db,
				"select id, name, phone, address from shdz where plotbh=? and loginbh=? order by id",
				q.p("plotbh"), q.p("loginbh")));
		s.on("shdz", "MobileDelete", q -> StubServer.exec(q.db, "delete from shdz where cast(id as varchar)=?",
				q.p("id")) > 0 ? "删除成功!" : "删除失败!");
		// id "" adds, otherwise edits the resident's own address
		s.on("shdz", "MobileSave", q -> {
			if (q.p("name").isEmpty() || q.p("phone").isEmpty() || q.p("address").isEmpty()) {
				return StubServer.obj("sSuccess", "false", "sMsg", "收货人、电话和地址都不能为空!");
			}
			if (q.p("id").isEmpty()) {
				StubServer.insert(q, "shdz", "plotbh", "loginbh", "name", "phone", "address");
			} else if (StubServer.exec(q.db, "update shdz set name=?, phone=?, address=? where cast(id as varchar)=?"
					+ " and plotbh=? and loginbh=?", q.p("name"), q.p("phone"), q.p("address"), q.p("id"),
					q.p("plotbh"), q.p("loginbh")) == 0) {
				return StubServer.obj("sSuccess", "false", "sMsg", "该地址不存在!");
			}
			return StubServer.obj("sSuccess", "true", "sMsg", "");
		});

		// an order from the selected cart rows: goods [{wzbh, wzmc, gg, dw, dj, sl, je, sellerbh, photo}]
		s.on("xsdg", "MobileSave", q -> {
			JSONArray goods = new JSONArray(q.p("goods").isEmpty() ? "[]" : q.p("goods"));
			if (goods.length() < 1 || q.p("buyer").isEmpty()) {
				return StubServer.obj("sOrderBh", "", "sSuccess", "false");
			}
			String day = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
			int n = Integer.parseInt(StubServer.value(q.db, "select count(*) from xsdg where bh like ?",
					"ZGJ" + day + "%"));
			String bh = String.format("ZGJ%s%03d", day, n + 1);
			// cash on delivery only when every item is so
			String payrb = "货到付款";
			for (int i = 0; i < goods.length(); i++) {
				JSONObject g = goods.getJSONObject(i);
				if (!"货到付款".equals(StubServer.value(q.db, "select payrb from sailwz where bh=? and sellerbh=?",
						g.getString("wzbh"), g.getString("sellerbh")))) {
					payrb = "在线支付";
				}
				StubServer.exec(q.db, "insert into xsmx (orderbh, wzbh, wzmc, gg, dw, djs, sls, jes, sellerbh, photo)"
						+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", bh, g.getString("wzbh"), g.getString("wzmc"),
						g.getString("gg"), g.getString("dw"), g.getString("dj"), g.getString("sl"), g.getString("je"),
						g.getString("sellerbh"), g.getString("photo"));
			}
			StubServer.exec(q.db, "insert into xsdg (bh, plotbh, buyer, sjname, sjphone, sjaddress, bz, je, yf, amount,"
					+ " payrb, rqzd) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", bh, q.p("plotbh"), q.p("buyer"),
					q.p("sjname"), q.p("sjphone"), q.p("sjaddress"), q.p("bz"), q.p("je"), q.p("yf"), q.p("amount"),
					payrb, now());
			return StubServer.obj("sOrderBh", bh, "sSuccess", "true");
		});
		// order lines; the app sends the WHERE clause (URL-encoded twice), run as given
		s.on("xsdg", "MobileList", q -> StubServer.page(q,
				"select * from xsdgv " + q.p2("sql") + " order by rqzd desc, id"));
		s.on("xsmx", "MobileGetXsmx", q -> {
			String row = StubServer.row(q.db, "select * from xsdgv where cast(id as varchar)=?", q.p("id"));
			return row == null ? "" : row;
		});
		// the buyer confirms a delivered line received
		s.on("xsmx", "MobileSetRqjs", q -> StubServer.exec(q.db, "update xsmx set rqjs=? where cast(id as varchar)=?"
				+ " and rqsl<>'' and rqjs='' and tksqrq='' and orderbh in (select bh from xsdg where buyer=?)",
				now(), q.p("id"), q.p("loginbh")) > 0 ? "确认收货成功!" : "该订单不能确认收货!");
		// the buyer asks for a refund of a paid line, not yet delivered or already received
		s.on("xsmx", "MobileSqtk", q -> StubServer.exec(q.db, "update xsmx set tksqrq=?, tksqbz=?"
				+ " where cast(id as varchar)=? and tksqrq='' and flagend<>'是' and (rqsl='' or rqjs<>'')"
				+ " and orderbh in (select bh from xsdg where buyer=? and pay='是')",
				now(), q.p("tksqbz"), q.p("id"), q.p("loginbh")) > 0 ? "退款申请已提交,请等待商家审核!" : "该订单不能申请退款!");

		// service directory: the estate's categories and the providers by category ("" = all) or name
		s.on("syszd", "MobileListFwrb", q -> StubServer.list(q.db,
				"select id, mc from syszd where rb='服务类别' and (plotbh='' or plotbh=?) order by xh, id", q.p("plotbh")));
		s.on("servinfo", "MobileList", q -> StubServer.page(q, "select id, mc, jb, phone, email, qq, address, web, bz,"
				+ " photo from servinfo where (plotbh='' or plotbh=?) and (?='' or servrb=?) and mc like ?"
				+ " order by xh, id", q.p("plotbh"), q.p2("servrb"), q.p2("servrb"), "%" + q.p2("find") + "%"));
	}
}
