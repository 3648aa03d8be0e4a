/*
 * Stand-in server actions for the phone books (phonebook, zgda, ywda) and the residents' door keys (yzdoor).
 * Search values (find) come URL-encoded twice.
 */
package stubserver;

class DoorActions {
	static void register(StubServer s) {
		// 公共通讯录: 本小区的和公用的号码
		s.on("phonebook", "MobileList", q -> StubServer.page(q, "select id,mc,phone,mobile,email,qq,address,web from phonebook"
				+ " where (plotbh=? or plotbh='') and mc like ? order by id", q.p("plotbh"), "%" + q.p2("find") + "%"));
		// 业委会成员
		s.on("ywda", "MobileListPage", q -> StubServer.page(q, "select id,name,photo,bh,zw,phone,bz from ywda"
				+ " where plotbh=? and name like ? order by bh", q.p("plotbh"), "%" + q.p2("find") + "%"));
		// 物业通讯: 小区员工
		s.on("zgda", "MobileListPage", q -> StubServer.page(q, "select id,name,photo,bh,zw,phone,bz from zgda"
				+ " where plotbh=? and name like ? order by bh", q.p("plotbh"), "%" + q.p2("find") + "%"));
		// 住户未过期的门禁钥匙
		s.on("yzdoor", "MobileList", q -> StubServer.list(q.db, "select bh,lockname,community,keyid,rqend from yzdoor"
				+ " where plotbh=? and loginbh=? and rqend>=current_date order by id", q.p("plotbh"), q.p("bh")));
	}
}
