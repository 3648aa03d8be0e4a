/*
 * Stand-in server actions (see StubServer) for notices, in-app messages, parcels, payment notices,
 * warm tips and the forum. Tables and seed rows: stubs/server/homecircle.sql.
 */
package stubserver;

import static stubserver.StubServer.exec;
import static stubserver.StubServer.now;
import static stubserver.StubServer.page;
import static stubserver.StubServer.value;

class NoticeActions {
	static void register(StubServer s) {
		// notices of the estate, and the community's own (no plotbh) for its sqjgbh
		s.on("tzgg", "MobileList", q -> page(q, "select * from tzgg where plotbh=? or (plotbh='' and sqjgbh=?)"
				+ " order by rqzd desc, id desc", q.p("plotbh"), q.p("sqjgbh")));

		// in-app messages received, unless deleted
		s.on("webmsg", "MobileList", q -> page(q, "select * from webmsg where plotbh=? and jsbh=? and flagd=0"
				+ " order by id desc", q.p("plotbh"), q.p("loginbh")));
		s.on("webmsg", "MobileSetViewFlag", q -> exec(q.db, "update webmsg set flagv=1 where id=?", q.p("id")) + "");
		s.on("webmsg", "MobileSetDeleteFlag", q -> exec(q.db, "update webmsg set flagd=1 where id=?", q.p("id")) + "");
		s.on("webmsg", "MobileSave", q -> {
			// the recipient must be a resident or one of the property office's staff of the estate
			if (value(q.db, "select (select count(*) from house where plotbh=? and bh=?)"
					+ " + (select count(*) from wyry where plotbh=? and bh=?)", q.p("plotbh"), q.p("jsbh"),
					q.p("plotbh"), q.p("jsbh")).equals("0")) {
				return "NO_FOUND_JSBH";
			}
			exec(q.db, "insert into webmsg(fsbh, jsbh, info, rq, plotbh) values(?, ?, ?, ?, ?)", q.p("loginbh"),
					q.p("jsbh"), q.p("info"), now("yyyy-MM-dd HH:mm:ss"), q.p("plotbh"));
			return "发送成功!";
		});

		// parcels of the resident
		s.on("mail", "MobileList", q -> page(q, "select * from mail where plotbh=? and loginbh=? and flagd=0"
				+ " order by rqzd desc, id desc", q.p("plotbh"), q.p("loginbh")));
		s.on("mail", "MobileYbqj", q -> exec(q.db, "update mail set manqj=? where id=? and manqj=''", q.p("loginbh"),
				q.p("id")) + "");
		s.on("mail", "MobileSetDeleteFlag", q -> exec(q.db, "update mail set flagd=1 where id=?", q.p("id")) + "");

		// payment notices of the resident
		s.on("fktz", "MobileList", q -> page(q, "select * from fktz where plotbh=? and loginbh=? and flagd=0"
				+ " order by rqzd desc, id desc", q.p("plotbh"), q.p("loginbh")));
		s.on("fktz", "MobileSetDeleteFlag", q -> exec(q.db, "update fktz set flagd=1 where id=?", q.p("id")) + "");

		// warm tips of the estate
		s.on("wxts", "MobileList", q -> page(q, "select * from wxts where plotbh=? order by rqzd desc, id desc",
				q.p("plotbh")));

		// forum: pid 0 lists the threads, a thread's id lists the thread's opener and its replies
		s.on("post", "MobileList", q -> q.p("pid").equals("0")
				? page(q, "select * from post where plotbh=? and pid=0 order by id desc", q.p("plotbh"))
				: page(q, "select * from post where plotbh=? and (id=? or pid=?) order by id", q.p("plotbh"),
						q.p("pid"), q.p("pid")));
		// a new thread (pid 0) or a reply, with its photo (Base64, file name fj) when one was chosen
		s.on("post", "MobileSave", q -> {
			String fj = q.p("fj");
			if (!fj.isEmpty()) {
				s.upload("postfj/" + q.p("plotbh"), fj, q.p("photo"));
			}
			String message = q.p("message");
			exec(q.db, "insert into post(pid, title, message, zy, fj, manzd, rqzd, plotbh, sqjgbh, loginbh)"
					+ " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", q.p("pid"), q.p("title"), message,
					message.length() > 30 ? message.substring(0, 30) : message, fj, q.p("netmc"),
					now("yyyy-MM-dd HH:mm:ss"), q.p("plotbh"),
					value(q.db, "select sqjgbh from plot where bh=?", q.p("plotbh")), q.p("loginbh"));
			return q.p("pid").equals("0") ? "发帖成功!" : "回帖成功!";
		});
	}
}
