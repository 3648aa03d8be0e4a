/* Stand-in server actions for repairs (bxdg), service requests (fwsq), complaints (tsdg), renovations (zxdg),
 * community news (xxsq) and the estate's staff list (zgda). */
package stubserver;

class ServiceActions {
	static void register(StubServer s) {
		for (String t : new String[] { "bxdg", "fwsq", "tsdg", "zxdg" }) {
			// the app's WHERE fragment (sent URL-encoded twice) runs as given, over the estate's rows
			s.on(t, "MobileList", q -> StubServer.page(q, "select * from (select * from " + t + " where plotbh=?) t "
					+ q.p2("sql") + " order by id desc", q.p("plotbh")));
			s.on(t, "MobileSetDeleteFlag", q -> StubServer.exec(q.db, "update " + t + " set flagd=1 where id=?",
					q.p("id")) > 0 ? "1" : "0");
		}
		s.on("bxdg", "MobileSave", q -> save(q, "bxdg", "BX", "bxdw", "bxinfo"));
		s.on("fwsq", "MobileSave", q -> save(q, "fwsq", "FW", "sqdw", "sqinfo"));
		s.on("tsdg", "MobileSave", q -> save(q, "tsdg", "TS", "tsdw", "tsdx", "tsinfo"));
		s.on("zxdg", "MobileSave", q -> save(q, "zxdg", "ZX", "bxdw", "phone", "zxgs", "xkzh", "zxht", "zxtz",
				"rqstart", "zxinfo"));
		// news of the estate and of its community (plotbh '', sqjgbh of the estate)
		s.on("xxsq", "MobileList", q -> StubServer.page(q, "select * from xxsq where plotbh=? or (plotbh=''"
				+ " and sqjgbh=(select sqjgbh from plot where bh=?)) order by id desc", q.p("plotbh"), q.p("plotbh")));
		s.on("xxsq", "MobileSave", q -> {
			String message = q.p("message");
			String fj = q.p("fj");
			if (!fj.isEmpty()) {
				// the photo comes as Base64 text; it is served as /xxsqfj/<plotbh>/<fj>
				if (!s.upload("xxsqfj/" + q.p("plotbh"), fj, q.p("photo"))) {
					return "附件名称不正确";
				}
			}
			StubServer.exec(q.db, "insert into xxsq(title, zy, message, fj, rqzd, plotbh, loginbh) values(?,?,?,?,?,?,?)",
					q.p("title"), message.length() > 50 ? message.substring(0, 50) : message,
					message, fj, StubServer.now("yyyy-MM-dd HH:mm:ss"), q.p("plotbh"), q.p("loginbh"));
			return "提交成功!";
		});
		s.on("zgda", "MobileList", q -> StubServer.list(q.db, "select id, name from zgda where plotbh=? order by id",
				q.p("plotbh")));
	}

	/** A new record of the resident (column owner = loginbh) with today's date and the next number. */
	static String save(StubServer.Req q, String table, String prefix, String owner, String... fields) throws Exception {
		StringBuilder cols = new StringBuilder("bh, plotbh, rqzd, " + owner);
		Object[] values = new Object[fields.length + 4];
		String today = StubServer.now("yyyyMMdd");
		values[0] = prefix + today + String.format("%03d", Integer.parseInt(StubServer.value(q.db,
				"select count(*) + 1 from " + table + " where bh like ?", prefix + today + "%")));
		values[1] = q.p("plotbh");
		values[2] = StubServer.now("yyyy-MM-dd");
		values[3] = q.p("loginbh");
		for (int i = 0; i < fields.length; i++) {
			cols.append(", ").append(fields[i]);
			values[i + 4] = q.p(fields[i]);
		}
		StubServer.exec(q.db, "insert into " + table + "(" + cols + ") values(?,?,?,?"
				+ ",?".repeat(fields.length) + ")", values);
		return "提交成功!";
	}
}
