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
	}

	/** The resident's unread in-app messages, parcels waiting and payment notices unread. */
	static int[] unread(StubServer.Req q) throws Exception {
		String plot = q.p("plotbh"), bh = q.p("loginbh");
		return new int[] {
				Integer.parseInt(StubServer.value(q.db, "select count(*) from webmsg where plotbh=? and jsbh=? and flagv=0 and flagd=0", plot, bh)),
				Integer.parseInt(StubServer.value(q.db, "select count(*) from mail where plotbh=? and loginbh=? and manqj='' and flagd=0", plot, bh)),
				Integer.parseInt(StubServer.value(q.db, "select count(*) from fktz where plotbh=? and loginbh=? and manjz='' and flagd=0", plot, bh)) };
	}
}
