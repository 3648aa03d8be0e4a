/* Stand-in server actions (see StubServer): login, the home screen and the account. */
package stubserver;

import java.time.LocalDate;

class HomeActions {
	static void register(StubServer s) {
		// rb=1: a resident logs in with estate number, resident number and password
		s.on("login", "MobileLogin", q -> {
			String plot = StubServer.row(q.db, "select * from plot where bh=?", q.p("plotbh"));
			String house = StubServer.value(q.db, "select id from house where plotbh=? and bh=? and loginkey=?",
					q.p("plotbh"), q.p("loginbh"), q.p("loginkey"));
			if (plot == null || house.isEmpty()) {
				return "login_fail";
			}
			// the estate's login gold, once a day
			String today = LocalDate.now().toString();
			int gold = Integer.parseInt(StubServer.value(q.db,
					"select case when lastlogin=? then 0 else p.logingold end from house h join plot p on p.bh=h.plotbh where h.id=?",
					today, house));
			StubServer.exec(q.db, "update house set gold=gold+?, lastlogin=? where id=?", gold, today, house);
			int[] unread = unread(q);
			return StubServer.row(q.db, "select p.mc as \"sPlotMc\", p.province as \"sProvince\", p.city as \"sCity\","
					+ " p.area as \"sArea\", p.ver as \"sVer\", h.bh as \"sBh\", h.name as \"sName\", h.netmc as \"sNetmc\","
					+ " p.sendwebmsg as \"sSendWebmsg\", p.usepost as \"sUsePost\", p.usexxsq as \"sUseXxsq\","
					+ " p.mailqj as \"sMailqj\", p.yzsjgroup1 as \"sYzsjgroup1\", p.yzsjgroup2 as \"sYzsjgroup2\","
					+ " p.yzsjgroup3 as \"sYzsjgroup3\", p.yzsjgroup4 as \"sYzsjgroup4\", p.logofj as \"sLogofj\","
					+ " p.sqjgbh as \"sSqjgbh\", p.wzfappid as \"sWzfAppid\", p.partner as \"sPartner\","
					+ " p.wzfpartner as \"sPlotWzfPartner\", p.zgjzfbpartner as \"sZgjZfbPartner\","
					+ " p.zgjwzfpartner as \"sZgjWzfPartner\", p.zgjqsje as \"sZgjqsje\", p.zgjyfje as \"sZgjyfje\","
					+ " ? as \"iLoginPayGold\", h.gold as \"sGold\", p.adpaygoldrb as \"sAdPayGoldRb\","
					+ " h.address as \"sAddress\", h.phone as \"sPhone\","
					+ " ? as \"iWebmsg\", ? as \"iYbtz\", ? as \"iJftz\""
					+ " from house h join plot p on p.bh=h.plotbh where h.id=?",
					String.valueOf(gold), unread[0], unread[1], unread[2], house);
		});

		// the ads of an estate and of its region (province, city and area come URL-encoded twice)
		s.on("adtf", "MobileListAd", q -> StubServer.list(q.db, "select adbh, fj, url, bh, fjbig from adtf"
				+ " where plotbh=? or (plotbh='' and province=? and city=? and area=?) order by adbh, id",
				q.p("plotbh"), q.p2("province"), q.p2("city"), q.p2("area")));
		// a click on ad dgbh pays the resident the ad's gold; the reply is the gold paid
		s.on("house", "MobilePayGold", q -> {
			String gold = StubServer.value(q.db, "select a.gold from adtf a, house h where a.bh=? and h.plotbh=? and h.bh=?",
					q.p("dgbh"), q.p("plotbh"), q.p("loginbh"));
			if (gold.isEmpty()) {
				return "0";
			}
			StubServer.exec(q.db, "update house set gold=gold+? where plotbh=? and bh=?", Integer.parseInt(gold),
					q.p("plotbh"), q.p("loginbh"));
			StubServer.exec(q.db, "insert into adgold (dgbh, plotbh, loginbh, gold, rq) values (?, ?, ?, ?, ?)",
					q.p("dgbh"), q.p("plotbh"), q.p("loginbh"), Integer.parseInt(gold), LocalDate.now().toString());
			return gold;
		});
		// the unread counts that the home screen polls
		s.on("checkMsg", "MobileCheckYzMsg", q -> {
			int[] n = unread(q);
			return "{\"iWebmsg\":" + n[0] + ",\"iYbtz\":" + n[1] + ",\"iJftz\":" + n[2] + "}";
		});
		// the groups (1-4) holding the messages (bh 18), the fee bills (24) and the parcels (8) modules
		s.on("plotyzsjmkda", "MobileListGroup", q -> StubServer.obj(
				"sWebmsg", StubServer.value(q.db, GROUP_OF, q.p("plotbh"), "18"),
				"sSfdg", StubServer.value(q.db, GROUP_OF, q.p("plotbh"), "24"),
				"sMail", StubServer.value(q.db, GROUP_OF, q.p("plotbh"), "8")));
		// a group's modules
		s.on("plotyzsjmkda", "MobileList", q -> StubServer.list(q.db, "select bh, mc, url1, icon, adbh from plotyzsjmkda"
				+ " where plotbh=? and groupbh=? order by xh, id", q.p("plotbh"), q.p("groupbh")));
		// a forgotten password: with the mobile number on record it becomes the number's last six digits
		s.on("house", "MobileInitKey", q -> {
			String phone = StubServer.value(q.db, "select phone from house where plotbh=? and bh=?",
					q.p("plotbh").trim(), q.p("loginbh").trim());
			String mobile = q.p("mobile").trim();
			if (phone.isEmpty()) {
				return StubServer.obj("sSuccess", "false", "sMessage", "小区编号或用户编号不存在，请检查后重试！");
			}
			if (!phone.equals(mobile) || mobile.length() < 6) {
				return StubServer.obj("sSuccess", "false", "sMessage", "手机号与登记的手机号不符，请联系物业管理处！");
			}
			StubServer.exec(q.db, "update house set loginkey=? where plotbh=? and bh=?",
					mobile.substring(mobile.length() - 6), q.p("plotbh").trim(), q.p("loginbh").trim());
			return StubServer.obj("sSuccess", "true", "sMessage", "密码已重置为登记手机号的后6位，请登录后修改密码。");
		});
		// a resident (loginrb 2) changes the password
		s.on("chgkey", "MobileChgKey", q -> StubServer.exec(q.db, "update house set loginkey=? where plotbh=? and bh=?",
				q.p("loginkey"), q.p("plotbh"), q.p("loginbh")) == 1 ? "密码修改成功！" : "密码修改失败，请重新登录后再试！");
	}

	static final String GROUP_OF = "select min(groupbh) from plotyzsjmkda where plotbh=? and bh=?";

	/** The resident's unread in-app messages, parcels waiting and payment notices unread. */
	static int[] unread(StubServer.Req q) throws Exception {
		String plot = q.p("plotbh"), bh = q.p("loginbh");
		return new int[] {
				Integer.parseInt(StubServer.value(q.db, "select count(*) from webmsg where plotbh=? and jsbh=? and flagv=0 and flagd=0", plot, bh)),
				Integer.parseInt(StubServer.value(q.db, "select count(*) from mail where plotbh=? and loginbh=? and manqj='' and flagd=0", plot, bh)),
				Integer.parseInt(StubServer.value(q.db, "select count(*) from fktz where plotbh=? and loginbh=? and manjz='' and flagd=0", plot, bh)) };
	}
}
