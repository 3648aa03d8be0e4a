-- The shopping street (宅购街): goods categories of the grid, sellers, each seller's goods categories,
-- goods with photos (/sailwzfj/<sellerbh>/<photo>), buyers' comments, delivery addresses, orders
-- (xsdg) with their lines (xsmx); and the service directory: categories and providers.
create table zgjrb (
	id int auto_increment primary key,
	mc varchar(50) not null,
	vsh varchar(2) default '是' not null,
	icon varchar(50) not null,
	adbh varchar(10) default '' not null,
	xh int default 0 not null
);
insert into zgjrb (mc, vsh, icon, adbh, xh) values
	('水果', '是', 'zgjrb1.png', 'AD34', 1),
	('蔬菜', '是', 'zgjrb2.png', '', 2),
	('粮油', '是', 'zgjrb3.png', '', 3),
	('日用', '是', 'zgjrb4.png', '', 4),
	('停用类别', '否', 'zgjrb4.png', '', 5);

-- groupmc names the seller's group; the app's seller search sends '商家搜索' (all groups).
create table seller (
	id int auto_increment primary key,
	bh varchar(20) not null,
	mc varchar(100) not null,
	groupmc varchar(50) default '' not null,
	plotbh varchar(200) default '' not null,
	province varchar(50) default '' not null,
	city varchar(50) default '' not null,
	area varchar(50) default '' not null,
	address varchar(200) default '' not null,
	phone varchar(50) default '' not null,
	bz varchar(200) default '' not null,
	photo varchar(50) default '' not null
);
insert into seller (bh, mc, groupmc, plotbh, province, city, area, address, phone, bz, photo) values
	('S001', '鲜果坊水果店', '生鲜', '1001', '', '', '', '幸福家园南门5号', '0755-86000001', '水果 蔬菜', 'seller1.png'),
	('S002', '便民超市', '超市', '', '广东省', '深圳市', '南山区', '科技路18号', '0755-86000002', '粮油 日用', 'seller2.png'),
	('S003', '惠民超市', '超市', '1001,1002', '', '', '', '幸福家园北门2号', '0755-86000003', '日用百货', ''),
	('S009', '外区超市', '超市', '', '广东省', '广州市', '', '天河路1号', '020-86000009', '日用百货', '');

-- a seller's goods categories (rbbh 1); mc matches the goods' rb
create table zgjzd (
	id int auto_increment primary key,
	sellerbh varchar(20) not null,
	rbbh varchar(10) default '1' not null,
	mc varchar(50) not null,
	xh int default 0 not null
);
insert into zgjzd (sellerbh, rbbh, mc, xh) values
	('S001', '1', '水果', 1), ('S001', '1', '蔬菜', 2),
	('S002', '1', '粮油', 1), ('S002', '1', '日用', 2),
	('S003', '1', '日用', 1), ('S003', '1', '水果', 2);

-- goods; djs and yjs are the prices as the app shows them ("0.00" = no old price); rqend the last
-- day on sale; onsail '否' = taken off sale (the cart drops it)
create table sailwz (
	id int auto_increment primary key,
	bh varchar(20) not null,
	sellerbh varchar(20) not null,
	mc varchar(100) not null,
	rb varchar(50) default '' not null,
	gg varchar(100) default '' not null,
	dw varchar(50) default '' not null,
	djs varchar(20) not null,
	yjs varchar(20) default '0.00' not null,
	bz varchar(200) default '' not null,
	payrb varchar(20) default '在线支付' not null,
	photo varchar(50) default '' not null,
	fzphoto1 varchar(50) default '' not null,
	fzphoto2 varchar(50) default '' not null,
	fzphoto3 varchar(50) default '' not null,
	fzphoto4 varchar(50) default '' not null,
	plotbh varchar(200) default '' not null,
	province varchar(50) default '' not null,
	city varchar(50) default '' not null,
	area varchar(50) default '' not null,
	rqend varchar(10) default '2099-12-31' not null,
	onsail varchar(2) default '是' not null
);
insert into sailwz (bh, sellerbh, mc, rb, gg, dw, djs, yjs, bz, payrb, photo, fzphoto1, fzphoto2, plotbh, rqend, onsail) values
	('W001', 'S001', '红富士苹果', '水果', '一级果', '斤', '12.50', '15.00', '山东烟台产', '在线支付', 'w001.png', 'w001a.png', 'w001b.png', '', '2099-12-31', '是'),
	('W002', 'S001', '海南香蕉', '水果', '中果', '斤', '6.80', '0.00', '', '货到付款', '', '', '', '1001', '2099-12-31', '是'),
	('W003', 'S001', '山东白菜', '蔬菜', '', '棵', '3.00', '0.00', '', '货到付款', 'w003.png', '', '', '', '2099-12-31', '是'),
	('W004', 'S001', '过季草莓', '水果', '', '盒', '30.00', '0.00', '已过期', '在线支付', '', '', '', '', '2020-01-01', '是'),
	('W101', 'S002', '东北大米', '粮油', '10kg', '袋', '45.00', '50.00', '', '在线支付', 'w101.png', '', '', '', '2099-12-31', '是'),
	('W102', 'S002', '花生油', '粮油', '5L', '桶', '68.00', '0.00', '', '在线支付', '', '', '', '', '2099-12-31', '是'),
	('W103', 'S002', '洗衣液', '日用', '2kg', '瓶', '25.90', '0.00', '', '在线支付', '', '', '', '', '2099-12-31', '是'),
	('W201', 'S003', '抽纸', '日用', '10包', '提', '19.90', '0.00', '', '在线支付', '', '', '', '', '2099-12-31', '是'),
	('W202', 'S003', '牙膏', '日用', '120g', '支', '9.90', '0.00', '', '在线支付', '', '', '', '1002', '2099-12-31', '是'),
	('W203', 'S003', '下架纸杯', '日用', '50只', '包', '5.00', '0.00', '', '在线支付', '', '', '', '', '2099-12-31', '否'),
	('W204', 'S003', '砂糖橘', '水果', '', '斤', '8.80', '0.00', '', '在线支付', '', '', '', '', '2099-12-31', '是'),
	('W005', 'S001', '西红柿', '蔬菜', '', '斤', '4.50', '5.00', '', '货到付款', '', '', '', '', '2099-12-31', '是'),
	('W104', 'S002', '洗洁精', '日用', '1kg', '瓶', '12.00', '0.00', '', '在线支付', '', '', '', '', '2099-12-31', '是'),
	('W205', 'S003', '赣南脐橙', '水果', '', '斤', '7.50', '0.00', '', '在线支付', '', '', '', '', '2099-12-31', '是');
create view sailwzv as select w.*, s.mc as sellermc, s.phone as sellerphone
	from sailwz w left join seller s on s.bh = w.sellerbh;

create table buypf (
	id int auto_increment primary key,
	sellerbh varchar(20) not null,
	wzbh varchar(20) not null,
	orderid varchar(20) default '' not null,
	buyerbh varchar(20) default '' not null,
	buyer varchar(50) default '' not null,
	rq varchar(20) not null,
	pfjg varchar(10) default '' not null,
	info varchar(500) default '' not null
);
insert into buypf (sellerbh, wzbh, orderid, buyerbh, buyer, rq, pfjg, info) values
	('S001', 'W001', '', '0102', '老李', '2026-11-20', '好评', '又脆又甜'),
	('S001', 'W001', '', '0201', '王哥', '2026-11-25', '中评', '个头偏小');

create table shdz (
	id int auto_increment primary key,
	plotbh varchar(20) not null,
	loginbh varchar(20) not null,
	name varchar(50) not null,
	phone varchar(50) not null,
	address varchar(200) not null
);
insert into shdz (plotbh, loginbh, name, phone, address) values
	('1001', '0101', '张三', '13800000001', '幸福家园1栋101'),
	('1001', '0101', '张太太', '13900000011', '科技路18号公司前台'),
	('1001', '0102', '李四', '13800000002', '幸福家园1栋102');

-- an order: pay/payzfb '是' once paid; payrb 在线支付 or 货到付款
create table xsdg (
	id int auto_increment primary key,
	bh varchar(30) not null,
	plotbh varchar(20) not null,
	buyer varchar(20) not null,
	sjname varchar(50) default '' not null,
	sjphone varchar(50) default '' not null,
	sjaddress varchar(200) default '' not null,
	bz varchar(200) default '' not null,
	je varchar(20) default '0.00' not null,
	yf varchar(20) default '0.00' not null,
	amount varchar(20) default '0.00' not null,
	payrb varchar(20) default '在线支付' not null,
	pay varchar(2) default '否' not null,
	payzfb varchar(2) default '否' not null,
	paytime varchar(20) default '' not null,
	rqzd varchar(20) not null
);
-- an order's lines: rqsl delivered, rqjs received, rqpf rated, tk* refund, flagend closed
create table xsmx (
	id int auto_increment primary key,
	orderbh varchar(30) not null,
	wzbh varchar(20) not null,
	wzmc varchar(100) not null,
	gg varchar(100) default '' not null,
	dw varchar(50) default '' not null,
	djs varchar(20) not null,
	sls varchar(20) not null,
	jes varchar(20) not null,
	sellerbh varchar(20) not null,
	photo varchar(50) default '' not null,
	rqsl varchar(20) default '' not null,
	rqjs varchar(20) default '' not null,
	rqpf varchar(20) default '' not null,
	tksqrq varchar(20) default '' not null,
	tksqbz varchar(200) default '' not null,
	tksprq varchar(20) default '' not null,
	rqtk varchar(20) default '' not null,
	flagend varchar(2) default '否' not null
);
insert into xsdg (bh, plotbh, buyer, sjname, sjphone, sjaddress, je, yf, amount, payrb, pay, payzfb, paytime, rqzd) values
	('ZGJ20261201001', '1001', '0101', '张三', '13800000001', '幸福家园1栋101', '70.00', '10.00', '80.00', '在线支付', '是', '是', '2026-12-01 10:05:00', '2026-12-01 10:00:00'),
	('ZGJ20261210001', '1001', '0101', '张三', '13800000001', '幸福家园1栋101', '68.00', '10.00', '78.00', '在线支付', '否', '否', '', '2026-12-10 09:00:00'),
	('ZGJ20261212001', '1001', '0102', '李四', '13800000002', '幸福家园1栋102', '19.80', '10.00', '29.80', '货到付款', '否', '否', '', '2026-12-12 18:30:00');
insert into xsmx (orderbh, wzbh, wzmc, gg, dw, djs, sls, jes, sellerbh, photo, rqsl, rqjs, rqpf) values
	('ZGJ20261201001', 'W001', '红富士苹果', '一级果', '斤', '12.50', '2', '25.00', 'S001', 'w001.png', '2026-12-02 09:00:00', '2026-12-02 18:00:00', ''),
	('ZGJ20261201001', 'W101', '东北大米', '10kg', '袋', '45.00', '1', '45.00', 'S002', 'w101.png', '', '', ''),
	('ZGJ20261201001', 'W003', '山东白菜', '', '棵', '3.00', '1', '3.00', 'S001', 'w003.png', '2026-12-02 09:00:00', '', ''),
	('ZGJ20261210001', 'W102', '花生油', '5L', '桶', '68.00', '1', '68.00', 'S002', '', '', '', ''),
	('ZGJ20261212001', 'W201', '抽纸', '10包', '提', '9.90', '2', '19.80', 'S003', '', '', '', '');
create view xsdgv as select m.id, d.bh, d.plotbh, d.buyer, d.sjname, d.sjphone, d.sjaddress, d.je, d.yf, d.amount,
	d.payrb, d.pay, d.payzfb, d.paytime, d.rqzd, m.wzbh, m.wzmc, m.gg, m.dw, m.djs, m.sls, m.jes, m.sellerbh,
	s.mc as sellermc, m.photo, m.rqsl, m.rqjs, m.rqpf, m.tksqrq, m.tksqbz, m.tksprq, m.rqtk, m.flagend
	from xsmx m join xsdg d on d.bh = m.orderbh left join seller s on s.bh = m.sellerbh;

-- service directory: categories (syszd rb '服务类别') and providers; jb 一星..五星
create table syszd (
	id int auto_increment primary key,
	rb varchar(50) not null,
	plotbh varchar(20) default '' not null,
	mc varchar(50) not null,
	xh int default 0 not null
);
insert into syszd (rb, plotbh, mc, xh) values
	('服务类别', '', '家政服务', 1), ('服务类别', '1001', '家电维修', 2), ('服务类别', '', '快递物流', 3),
	('服务类别', '1002', '阳光花园洗衣', 4);
create table servinfo (
	id int auto_increment primary key,
	plotbh varchar(20) default '' not null,
	servrb varchar(50) not null,
	mc varchar(100) not null,
	jb varchar(10) default '' not null,
	phone varchar(100) default '' not null,
	email varchar(100) default '' not null,
	qq varchar(20) default '' not null,
	address varchar(200) default '' not null,
	web varchar(200) default '' not null,
	bz varchar(500) default '' not null,
	photo varchar(50) default '' not null,
	xh int default 0 not null
);
insert into servinfo (plotbh, servrb, mc, jb, phone, email, qq, address, web, bz, photo, xh) values
	('', '家政服务', '好帮手家政', '五星', '0755-86100001,13800100001', 'hbs@jz.example', '10001', '科技路20号', 'http://jz.example', '保洁 月嫂 钟点工', 'jz1.png', 1),
	('1001', '家电维修', '快修家电', '四星', '0755-86100002', 'kx@wx.example', '10002', '幸福家园南门3号', '', '空调 冰箱 洗衣机', '', 2),
	('1001', '家电维修', '老王维修', '三星', '13800100003', '', '', '幸福家园北门1号', '', '上门维修', 'lw.doc', 3),
	('', '快递物流', '顺风快递点', '好', '0755-86100004', '', '', '幸福家园东门', '', '代收代发', '', 4),
	('1002', '家政服务', '阳光家政', '二星', '0755-86100009', '', '', '阳光花园', '', '', '', 99);
insert into servinfo (plotbh, servrb, mc, jb, phone, xh)
	select '1001', '家政服务', '家政阿姨' || "X", '一星', '1380020' || (1000 + "X"), 10 + "X" from system_range(1, 10);
