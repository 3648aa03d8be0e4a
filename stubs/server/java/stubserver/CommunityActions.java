/*
 * Stand-in server actions (see StubServer) for the community screens: events and sign-ups,
 * votes, property/rental/parking listings, nearby estates and shops, new developments.
 */
package stubserver;

class CommunityActions {
	static void register(StubServer s) {
		// 社区活动
		s.on("sqhd", "MobileList", q -> StubServer.page(q,
				"select id, bh, title, info, fbdw, rqzd, rq, address from sqhd where plotbh = ? order by id desc",
				q.p("plotbh")));
		// 是否已报名: a sign-up counts for the activity's own community (sqjgbh)
		s.on("sqhdbm", "MobileCheckBm", q -> StubServer.value(q.db,
				"select count(*) from sqhdbm where sqhdbh = ? and sqjgbh = ? and plotbh = ? and loginbh = ?",
				q.p("sqhdbh"), q.p("sqjgbh"), q.p("plotbh"), q.p("loginbh")).equals("0") ? "0" : "1");
		s.on("sqhdbm", "MobileSave", q -> {
			String sqjgbh = StubServer.value(q.db, "select sqjgbh from sqhd where bh = ?", q.p("sqhdbh"));
			if (sqjgbh.isEmpty()) {
				return "活动不存在!";
			}
			if (!StubServer.value(q.db, "select count(*) from sqhdbm where sqhdbh = ? and plotbh = ? and loginbh = ?",
					q.p("sqhdbh"), q.p("plotbh"), q.p("loginbh")).equals("0")) {
				return "您已经报过名了!";
			}
			StubServer.exec(q.db, "insert into sqhdbm (sqhdbh, sqjgbh, plotbh, loginbh, bz, rqzd) values (?, ?, ?, ?, ?, ?)",
					q.p("sqhdbh"), sqjgbh, q.p("plotbh"), q.p("loginbh"), q.p("bz"), StubServer.now("yyyy-MM-dd"));
			return "报名成功!";
		});

		// 投票: the estate's own votes and its community's (plotbh blank)
		s.on("vote", "MobileList", q -> StubServer.page(q,
				"select id, bh, title, info, rqend, fj, fbdw, rqzd, xzxm, xzsl, plotbh, sqjgbh from vote"
						+ " where plotbh = ? or (plotbh = '' and sqjgbh = ?) order by id desc",
				q.p("plotbh"), q.p("sqjgbh")));
		s.on("votejg", "MobileCheckTp", q -> voted(q) ? "1" : "0");
		s.on("votejg", "MobileSave", q -> {
			String rqend = StubServer.value(q.db, "select rqend from vote where bh = ?", q.p("bh"));
			if (rqend.isEmpty()) {
				return "投票不存在!";
			}
			if (rqend.compareTo(StubServer.now("yyyy-MM-dd")) < 0) {
				return "投票已结束!";
			}
			if (voted(q)) {
				return "您已经投过票啦!";
			}
			StubServer.insert(q, "votejg", "bh", "plotbh", "sqjgbh", "loginbh", "xzxm");
			return "投票成功!";
		});
		// 投票统计: per option its ballots and their flats' area, each also as a share of the estate's
		// households and of its total area
		s.on("votejg", "MobileTj", q -> {
			String plotbh = q.p("plotbh");
			String bh = StubServer.value(q.db, "select bh from vote where id = ?", q.p("id"));
			String xzxm = StubServer.value(q.db, "select xzxm from vote where id = ?", q.p("id"));
			double households = Double.parseDouble(StubServer.value(q.db, "select count(*) from house where plotbh = ?", plotbh));
			double area = Double.parseDouble(StubServer.value(q.db, "select coalesce(sum(mj), 0) from housemj where plotbh = ?", plotbh));
			StringBuilder sb = new StringBuilder("[");
			for (String xm : xzxm.isEmpty() ? new String[0] : xzxm.split(",")) {
				String like = "%," + xm + ",%";
				String sl = StubServer.value(q.db, "select count(*) from votejg where bh = ? and plotbh = ?"
						+ " and concat(',', xzxm, ',') like ?", bh, plotbh, like);
				String mz = StubServer.value(q.db, "select coalesce(sum(m.mj), 0) from votejg j join housemj m"
						+ " on m.plotbh = j.plotbh and m.bh = j.loginbh where j.bh = ? and j.plotbh = ?"
						+ " and concat(',', j.xzxm, ',') like ?", bh, plotbh, like);
				sb.append(sb.length() > 1 ? "," : "").append(StubServer.obj("xm", xm, "sl", sl,
						"slbl", percent(Double.parseDouble(sl), households), "mz", mz,
						"mzbl", percent(Double.parseDouble(mz), area)));
			}
			return sb.append("]").toString();
		});

		// 房产展示
		s.on("fczs", "MobileList", q -> StubServer.page(q,
				"select id, title, zy, message, fj, plotbh, yzbh, rqzd from fczs where plotbh = ? order by id desc",
				q.p("plotbh")));
		// 发布房产信息 (SetFczsActivity) with its photo: the summary is the text's start
		s.on("fczs", "MobileSave", q -> {
			if (q.p("title").trim().isEmpty() || q.p("message").trim().isEmpty()) {
				return "标题和内容不能为空!";
			}
			String message = q.p("message").trim();
			if (!q.p("fj").isEmpty()) {
				s.upload("fczsfj/" + q.p("plotbh"), q.p("fj"), q.p("photo"));
			}
			StubServer.exec(q.db, "insert into fczs (plotbh, title, zy, message, fj, yzbh, rqzd) values (?, ?, ?, ?, ?, ?, ?)",
					q.p("plotbh"), q.p("title"), message.length() > 30 ? message.substring(0, 30) + "..." : message,
					message, q.p("fj"), q.p("loginbh"), StubServer.now("yyyy-MM-dd HH:mm:ss"));
			return "发布成功!";
		});
		// 房屋租售, 车位租售
		s.on("fzzs", "MobileList", q -> StubServer.page(q,
				"select id, khbh, zsrb, dj, zx, sb, phone, rqzd, bz from fzzs where plotbh = ? order by id desc",
				q.p("plotbh")));
		s.on("cwzs", "MobileList", q -> StubServer.page(q,
				"select id, cwbh, zsrb, dj, address, phone, rqzd, khbh, bz from cwzs where plotbh = ? order by id desc",
				q.p("plotbh")));
		// 周边楼盘, 周边商店, 新楼盘: find (sent encoded twice) narrows by name
		s.on("zbplot", "MobileList", q -> StubServer.page(q,
				"select id, mc, photo, plotbh, address, dj, bz from zbplot where plotbh = ? and mc like ? order by id",
				q.p("plotbh"), "%" + q.p2("find") + "%"));
		s.on("zbstore", "MobileList", q -> StubServer.page(q,
				"select id, mc, photo, plotbh, address, phone, bz from zbstore where plotbh = ? and mc like ? order by id",
				q.p("plotbh"), "%" + q.p2("find") + "%"));
		s.on("zsplot", "MobileList", q -> StubServer.page(q,
				"select id, mc, address, dj, kprq, xsdz, jprq, phone, photo, plotbh, jtinfo, ptinfo, bz, plotphoto1, plotphoto2,"
						+ " plotphoto3, plotphoto4, housephoto1, housephoto2, housephoto3, housephoto4 from zsplot"
						+ " where plotbh = ? and mc like ? order by id",
				q.p("plotbh"), "%" + q.p2("find") + "%"));
	}

	/** Whether the resident has voted on vote bh. */
	static boolean voted(StubServer.Req q) throws Exception {
		return !StubServer.value(q.db, "select count(*) from votejg where bh = ? and plotbh = ? and loginbh = ?",
				q.p("bh"), q.p("plotbh"), q.p("loginbh")).equals("0");
	}

	static String percent(double part, double whole) {
		return whole <= 0 ? "0%" : String.format("%.2f%%", part * 100 / whole);
	}
}
