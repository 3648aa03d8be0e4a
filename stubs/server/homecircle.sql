-- Stand-in backend's database: the estates (plot) and their residents (house), then each area's tables and
-- seed rows.
create table plot (
	bh varchar(20) primary key,
	mc varchar(100) not null,
	province varchar(50) default '' not null,
	city varchar(50) default '' not null,
	area varchar(50) default '' not null,
	ver varchar(20) default '' not null,
	sendwebmsg varchar(1) default '是' not null,
	usepost varchar(1) default '是' not null,
	usexxsq varchar(1) default '是' not null,
	mailqj varchar(1) default '是' not null,
	yzsjgroup1 varchar(50) default '' not null,
	yzsjgroup2 varchar(50) default '' not null,
	yzsjgroup3 varchar(50) default '' not null,
	yzsjgroup4 varchar(50) default '' not null,
	logofj varchar(100) default '' not null,
	sqjgbh varchar(20) default '' not null,
	wzfappid varchar(50) default '' not null,
	partner varchar(50) default '' not null,
	wzfpartner varchar(50) default '' not null,
	zgjzfbpartner varchar(50) default '' not null,
	zgjwzfpartner varchar(50) default '' not null,
	zgjqsje varchar(20) default '0' not null,
	zgjyfje varchar(20) default '0' not null,
	adpaygoldrb varchar(1) default '1' not null,
	logingold int default 0 not null
);

create table house (
	id int auto_increment primary key,
	plotbh varchar(20) not null,
	bh varchar(20) not null,
	name varchar(50) not null,
	netmc varchar(50) default '' not null,
	loginkey varchar(50) not null,
	gold int default 0 not null,
	address varchar(200) default '' not null,
	phone varchar(50) default '' not null,
	lastlogin varchar(10) default '' not null
);

insert into plot (bh, mc, province, city, area, ver, yzsjgroup1, yzsjgroup2, yzsjgroup3, yzsjgroup4, logofj, sqjgbh,
	wzfappid, partner, wzfpartner, zgjzfbpartner, zgjwzfpartner, zgjqsje, zgjyfje, adpaygoldrb, logingold)
	values ('1001', '幸福家园', '广东省', '深圳市', '南山区', '2.25', '物业服务', '社区生活', '邻里互动', '便民信息', 'logo1001.png', 'SQ01',
	'wx1001', '2088001', '1001wx', '2088002', '1002wx', '99', '10', '1', 5);
insert into plot (bh, mc, province, city, area, ver, sendwebmsg, mailqj, yzsjgroup1, yzsjgroup2, yzsjgroup3, yzsjgroup4, logofj, sqjgbh)
	values ('1002', '阳光花园', '广东省', '深圳市', '福田区', '2.25', '否', '否', '物业服务', '社区生活', '邻里互动', '便民信息', 'logo1002.png', 'SQ02');

insert into house (plotbh, bh, name, netmc, loginkey, gold, address, phone)
	values ('1001', '0101', '张三', '小张', '123456', 100, '1栋101', '13800000001');
insert into house (plotbh, bh, name, netmc, loginkey, gold, address, phone)
	values ('1001', '0102', '李四', '老李', '654321', 20, '1栋102', '13800000002');
insert into house (plotbh, bh, name, netmc, loginkey, gold, address, phone)
	values ('1002', '0201', '王五', '王哥', '111111', 0, '2栋201', '13800000003');

-- ==== community ====
-- Community area: events and sign-ups, votes and ballots, property/rental/parking
-- listings, nearby estates and shops, new developments. Seed rows for estate 1001.

create table sqhd (id int auto_increment primary key, bh varchar(20), plotbh varchar(20), sqjgbh varchar(20),
  title varchar(200), info varchar(2000), fbdw varchar(100), rqzd varchar(20), rq varchar(50), address varchar(200));
insert into sqhd (bh, plotbh, sqjgbh, title, info, fbdw, rqzd, rq, address) values
('HD001', '1001', 'SQ01', '迎新年社区文艺汇演', '社区将举办迎新年文艺汇演，欢迎各位居民报名参加演出或观看。', '阳光社区居委会', '2026-12-10', '2026-12-31 19:00', '社区活动中心二楼'),
('HD002', '1001', 'SQ01', '冬季义诊活动', '社区卫生服务站医生为居民免费测血压、血糖，提供健康咨询。', '阳光社区卫生服务站', '2026-12-12', '2026-12-20 09:00', '小区中心广场'),
('HD003', '1001', 'SQ01', '亲子手工课堂', '周末亲子手工课堂，材料免费提供，名额有限。', '阳光社区居委会', '2026-12-14', '2026-12-26 14:30', '社区图书室');

create table sqhdbm (id int auto_increment primary key, sqhdbh varchar(20), sqjgbh varchar(20), plotbh varchar(20),
  loginbh varchar(20), bz varchar(500), rqzd varchar(20));
insert into sqhdbm (sqhdbh, sqjgbh, plotbh, loginbh, bz, rqzd) values
('HD002', 'SQ01', '1001', '0101', '王先生 1人 13800000001', '2026-12-13');

create table vote (id int auto_increment primary key, bh varchar(20), plotbh varchar(20), sqjgbh varchar(20),
  title varchar(200), info varchar(2000), rqend varchar(10), fj varchar(100), fbdw varchar(100), rqzd varchar(20),
  xzxm varchar(500), xzsl int);
insert into vote (bh, plotbh, sqjgbh, title, info, rqend, fj, fbdw, rqzd, xzxm, xzsl) values
('TP001', '1001', 'SQ01', '小区停车位收费标准调整', '物业拟调整地面停车位收费标准，请各位业主投票表决。', '2027-01-31', 'vote1.png', '物业服务中心', '2026-12-01', '同意,不同意,弃权', 1),
('TP002', '1001', 'SQ01', '小区绿化改造方案', '请从以下方案中选择两项您最希望实施的绿化改造项目。', '2027-01-15', '', '业主委员会', '2026-12-05', '增加健身步道,更换草坪,增设儿童乐园,增加休息座椅', 2),
('TP003', '1001', 'SQ01', '电梯维修基金使用', '关于使用维修基金更换3号楼电梯的表决。', '2026-11-30', '', '业主委员会', '2026-11-01', '同意,不同意', 1);

create table votejg (id int auto_increment primary key, bh varchar(20), plotbh varchar(20), sqjgbh varchar(20),
  loginbh varchar(20), xzxm varchar(500), rqzd varchar(20));
insert into votejg (bh, plotbh, sqjgbh, loginbh, xzxm, rqzd) values
('TP003', '1001', 'SQ01', '0101', '同意', '2026-11-10'),
('TP003', '1001', 'SQ01', '0102', '同意', '2026-11-12');

create table fczs (id int auto_increment primary key, plotbh varchar(20), title varchar(200), zy varchar(500),
  message varchar(4000), fj varchar(100), yzbh varchar(20), rqzd varchar(20));
insert into fczs (plotbh, title, zy, message, fj, yzbh, rqzd) values
('1001', '3号楼两室一厅出售', '89平米 南北通透 精装修 满五唯一', '<p>3号楼&nbsp;8层，<b>89平米</b>两室一厅，南北通透，精装修，满五唯一。</p>', 'fczs1.png', '0102', '2026-12-08 10:20:00'),
('1001', '5号楼三室两厅出售', '128平米 带车位 学区房', '<p>5号楼12层，128平米三室两厅，带地下车位。</p>', 'fczs2.png', '0101', '2026-12-11 16:45:00'),
('1001', '1号楼一室一厅出售', '52平米 低楼层 适合老人', '1号楼2层，52平米，低楼层，适合老人居住。', '', '0102', '2026-12-14 09:05:00');

create table fzzs (id int auto_increment primary key, plotbh varchar(20), khbh varchar(20), zsrb varchar(20),
  dj varchar(50), zx varchar(50), sb varchar(200), phone varchar(30), rqzd varchar(20), bz varchar(500));
insert into fzzs (plotbh, khbh, zsrb, dj, zx, sb, phone, rqzd, bz) values
('1001', '3-1-801', '出租', '2500元/月', '精装修', '空调 冰箱 洗衣机 热水器', '13800000001', '2026-12-09', '限一家人居住，不养宠物。'),
('1001', '5-2-1203', '出售', '128万元', '简装修', '暖气 燃气', '13800000002', '2026-12-12', '');

create table cwzs (id int auto_increment primary key, plotbh varchar(20), cwbh varchar(20), zsrb varchar(20),
  dj varchar(50), address varchar(200), phone varchar(30), rqzd varchar(20), khbh varchar(20), bz varchar(500));
insert into cwzs (plotbh, cwbh, zsrb, dj, address, phone, rqzd, khbh, bz) values
('1001', 'B1-032', '出租', '300元/月', '地下一层 3号楼电梯口旁', '13800000001', '2026-12-07', '3-1-801', '可长租，押一付三。'),
('1001', 'B2-105', '出售', '15万元', '地下二层 东区', '13800000002', '2026-12-13', '5-2-1203', '');

create table zbplot (id int auto_increment primary key, plotbh varchar(20), mc varchar(100), photo varchar(100),
  address varchar(200), dj varchar(50), bz varchar(2000));
insert into zbplot (plotbh, mc, photo, address, dj, bz) values
('1001', '翠湖花园', 'zbplot1.png', '幸福路88号', '32000元/平米', '临湖而建，绿化率45%，步行5分钟到地铁站。'),
('1001', '阳光新城', 'zbplot2.png', '建设大道166号', '28000元/平米', '大型综合社区，配套幼儿园和商业街。'),
('1001', '锦绣家园', '', '人民路20号', '25000元/平米', '老牌社区，生活便利。');

create table zbstore (id int auto_increment primary key, plotbh varchar(20), mc varchar(100), photo varchar(100),
  address varchar(200), phone varchar(30), bz varchar(2000));
insert into zbstore (plotbh, mc, photo, address, phone, bz) values
('1001', '好又多超市', 'zbstore1.png', '幸福路90号', '0571-88880001', '生鲜蔬果、日用百货，满88元免费送货上门。'),
('1001', '便民药店', 'zbstore2.png', '幸福路102号', '0571-88880002', '24小时营业，医保定点药店。'),
('1001', '鲜花小铺', '', '建设大道170号', '0571-88880003', '鲜花绿植，节日花束预订。');

create table zsplot (id int auto_increment primary key, plotbh varchar(20), mc varchar(100), address varchar(200),
  dj varchar(50), kprq varchar(20), xsdz varchar(200), jprq varchar(20), phone varchar(30), photo varchar(100),
  jtinfo varchar(1000), ptinfo varchar(1000), bz varchar(2000),
  plotphoto1 varchar(100), plotphoto2 varchar(100), plotphoto3 varchar(100), plotphoto4 varchar(100),
  housephoto1 varchar(100), housephoto2 varchar(100), housephoto3 varchar(100), housephoto4 varchar(100));
insert into zsplot (plotbh, mc, address, dj, kprq, xsdz, jprq, phone, photo, jtinfo, ptinfo, bz,
  plotphoto1, plotphoto2, plotphoto3, plotphoto4, housephoto1, housephoto2, housephoto3, housephoto4) values
('1001', '江南雅苑', '滨江路1号', '35000元/平米', '2027-03-01', '滨江路1号售楼中心', '2028-12-31', '0571-86660001', 'zsplot1.png',
  '地铁2号线滨江站步行300米', '小学、幼儿园、大型商场', '滨江高品质住宅，精装修交付。',
  'lp1.png', 'lp2.png', 'lp3.png', 'lp4.png', 'hx1.png', 'hx2.png', 'hx3.png', 'hx4.png'),
('1001', '城北壹号', '北环路200号', '22000元/平米', '2027-01-18', '北环路198号', '2028-06-30', '0571-86660002', 'zsplot2.png',
  '公交5路、12路', '社区商业、公园', '刚需户型，交通便利。',
  'lp1.png', 'lp2.png', '', '', 'hx1.png', '', '', '');

-- floor area of each resident's flat (m2), for the vote statistics by area
create table housemj (plotbh varchar(20), bh varchar(20), mj decimal(10, 2));
insert into housemj (plotbh, bh, mj) values ('1001', '0101', 89.50), ('1001', '0102', 128.00);

-- ==== home ====
-- The home screen and the group pages: the modules of the four groups (each names the screen it
-- opens in url1 and its icon drawable), the ads with the gold a click pays, and that gold's record.
create table plotyzsjmkda (
	id int auto_increment primary key,
	plotbh varchar(20) not null,
	groupbh varchar(1) not null,
	bh varchar(10) not null,
	mc varchar(50) not null,
	url1 varchar(100) not null,
	icon varchar(50) not null,
	adbh varchar(10) default '' not null,
	xh int default 0 not null
);
insert into plotyzsjmkda (plotbh, groupbh, bh, mc, url1, icon, adbh, xh) values
	('1001', '1', '1', '通知公告', 'TzggActivity', 'tzgg', 'AD11', 1),
	('1001', '1', '8', '邮包通知', 'MailActivity', 'mail', 'AD12', 2),
	('1001', '1', '2', '付款通知', 'FktzActivity', 'fktz', 'AD13', 3),
	('1001', '1', '24', '收费单据', 'SfdgActivity', 'sfdg', 'AD14', 4),
	('1001', '1', '3', '温馨提示', 'WxtsActivity', 'wxts', 'AD15', 5),
	('1001', '1', '4', '通讯录', 'TxdaActivity', 'txda', 'AD16', 6),
	('1001', '2', '18', '站内短信', 'WebmsgActivity', 'webmsg', 'AD17', 7),
	('1001', '2', '12', '业主论坛', 'PostActivity', 'post', 'AD18', 8),
	('1001', '2', '13', '新鲜事', 'XxsqActivity', 'xxsq', 'AD19', 9),
	('1001', '2', '14', '社区活动', 'SqhdActivity', 'sqhd', 'AD20', 10),
	('1001', '2', '15', '社区投票', 'VoteActivity', 'vote', 'AD21', 11),
	('1001', '2', '16', '生活服务', 'ServrbActivity', 'servinfo', 'AD22', 12),
	('1001', '3', '5', '报修登记', 'BxdgActivity', 'bxdg', 'AD23', 13),
	('1001', '3', '6', '服务申请', 'FwsqActivity', 'fwsq', 'AD24', 14),
	('1001', '3', '7', '投诉登记', 'TsdgActivity', 'tsdg', 'AD25', 15),
	('1001', '3', '9', '装修登记', 'ZxdgActivity', 'zxdg', 'AD26', 16),
	('1001', '3', '10', '便民服务', 'BmfwActivity', 'bmfw', 'AD27', 17),
	('1001', '3', '11', '特约服务', 'TyfwActivity', 'tyfw', 'AD28', 18),
	('1001', '4', '17', '房屋出售', 'FczsActivity', 'fczs', 'AD29', 19),
	('1001', '4', '19', '房屋出租', 'FzzsActivity', 'fzzs', 'AD30', 20),
	('1001', '4', '20', '车位出租', 'CwzsActivity', 'cwzs', 'AD31', 21),
	('1001', '4', '21', '周边小区', 'ZbplotActivity', 'zbplot', 'AD32', 22),
	('1001', '4', '22', '周边商家', 'ZbstoreActivity', 'zbstore', 'AD33', 23),
	('1001', '4', '23', '新楼盘', 'ZsplotActivity', 'zsplot', 'AD36', 24);
insert into plotyzsjmkda (plotbh, groupbh, bh, mc, url1, icon, adbh, xh) values
	('1002', '1', '1', '通知公告', 'TzggActivity', 'tzgg', '', 1),
	('1002', '1', '8', '邮包通知', 'MailActivity', 'mail', '', 2),
	('1002', '2', '18', '站内短信', 'WebmsgActivity', 'webmsg', '', 7),
	('1002', '2', '12', '业主论坛', 'PostActivity', 'post', '', 8),
	('1002', '3', '5', '报修登记', 'BxdgActivity', 'bxdg', '', 13),
	('1002', '4', '17', '房屋出售', 'FczsActivity', 'fczs', '', 19);

-- adbh is the ad's place: AD01/AD02 the home screen, AD03-AD10 the groups 1-4 (two each), AD34/AD35
-- the shopping street, the others a module's screen. bh is the ad's own number (dgbh). The image is
-- /adtffj/<fj>; when fjbig is not empty a large image /adtffj/big<fj> opens on a click without url.
-- An ad is the estate's (plotbh) or, with plotbh '', its region's (province, city, area).
create table adtf (
	id int auto_increment primary key,
	bh varchar(20) not null,
	adbh varchar(10) not null,
	plotbh varchar(20) default '' not null,
	province varchar(50) default '' not null,
	city varchar(50) default '' not null,
	area varchar(50) default '' not null,
	fj varchar(100) not null,
	fjbig varchar(100) default '' not null,
	url varchar(200) default '' not null,
	gold int default 0 not null
);
insert into adtf (bh, adbh, plotbh, province, city, area, fj, fjbig, url, gold) values
	('GG0001', 'AD01', '1001', '', '', '', 'ad01.png', 'bigad01.png', '', 2),
	('GG0002', 'AD02', '', '广东省', '深圳市', '南山区', 'ad02.png', '', 'http://www.homecircle.example/news.html', 1),
	('GG0003', 'AD01', '', '广东省', '深圳市', '福田区', 'ad01b.png', '', '', 1),
	('GG0004', 'AD03', '1001', '', '', '', 'ad03.png', 'bigad03.png', '', 1),
	('GG0005', 'AD04', '1001', '', '', '', 'ad04.png', '', 'http://www.homecircle.example/wy.html', 1),
	('GG0006', 'AD05', '1001', '', '', '', 'ad05.png', '', '', 1),
	('GG0007', 'AD06', '1001', '', '', '', 'ad06.png', '', '', 1),
	('GG0008', 'AD07', '1001', '', '', '', 'ad07.png', '', '', 1),
	('GG0009', 'AD08', '1001', '', '', '', 'ad08.png', '', '', 1),
	('GG0010', 'AD09', '1001', '', '', '', 'ad09.png', '', '', 1),
	('GG0011', 'AD10', '1001', '', '', '', 'ad10.png', '', '', 1),
	('GG0034', 'AD34', '1001', '', '', '', 'ad34.png', 'bigad34.png', '', 1),
	('GG0035', 'AD35', '1001', '', '', '', 'ad35.png', '', 'http://www.homecircle.example/zgj.html', 1),
	('GM0011', 'AD11', '1001', '', '', '', 'mk11.png', 'bigmk11.png', '', 1),
	('GM0012', 'AD12', '1001', '', '', '', 'mk12.png', '', '', 1),
	('GM0013', 'AD13', '1001', '', '', '', 'mk13.png', '', '', 1),
	('GM0014', 'AD14', '1001', '', '', '', 'mk14.png', 'bigmk14.png', '', 1),
	('GM0015', 'AD15', '1001', '', '', '', 'mk15.png', '', '', 1),
	('GM0016', 'AD16', '1001', '', '', '', 'mk16.png', '', '', 1),
	('GM0017', 'AD17', '1001', '', '', '', 'mk17.png', 'bigmk17.png', '', 1),
	('GM0018', 'AD18', '1001', '', '', '', 'mk18.png', '', '', 1),
	('GM0019', 'AD19', '1001', '', '', '', 'mk19.png', '', '', 1),
	('GM0020', 'AD20', '1001', '', '', '', 'mk20.png', 'bigmk20.png', '', 1),
	('GM0021', 'AD21', '1001', '', '', '', 'mk21.png', '', '', 1),
	('GM0022', 'AD22', '1001', '', '', '', 'mk22.png', '', '', 1),
	('GM0023', 'AD23', '1001', '', '', '', 'mk23.png', 'bigmk23.png', '', 1),
	('GM0024', 'AD24', '1001', '', '', '', 'mk24.png', '', '', 1),
	('GM0025', 'AD25', '1001', '', '', '', 'mk25.png', '', '', 1),
	('GM0026', 'AD26', '1001', '', '', '', 'mk26.png', 'bigmk26.png', '', 1),
	('GM0027', 'AD27', '1001', '', '', '', 'mk27.png', '', '', 1),
	('GM0028', 'AD28', '1001', '', '', '', 'mk28.png', '', '', 1),
	('GM0029', 'AD29', '1001', '', '', '', 'mk29.png', 'bigmk29.png', '', 1),
	('GM0030', 'AD30', '1001', '', '', '', 'mk30.png', '', '', 1),
	('GM0031', 'AD31', '1001', '', '', '', 'mk31.png', '', '', 1),
	('GM0032', 'AD32', '1001', '', '', '', 'mk32.png', 'bigmk32.png', '', 1),
	('GM0033', 'AD33', '1001', '', '', '', 'mk33.png', '', '', 1),
	('GM0036', 'AD36', '1001', '', '', '', 'mk36.png', '', '', 1);

-- gold paid to residents for clicks on ads
create table adgold (
	id int auto_increment primary key,
	dgbh varchar(20) not null,
	plotbh varchar(20) not null,
	loginbh varchar(20) not null,
	gold int not null,
	rq varchar(20) not null
);

-- ==== notices ====
-- Notices, in-app messages, parcels, payment notices, warm tips and the forum.
create table tzgg(id int auto_increment primary key, title varchar(100) default '', info varchar(2000) default '',
  fj varchar(100) default '', flagzy varchar(4) default '否', fbdw varchar(50) default '', rqzd varchar(20) default '',
  sqjgbh varchar(20) default '', plotbh varchar(20) default '');
-- community-wide notices have no plotbh; their files lie under /tzggfj/sq<sqjgbh>/
insert into tzgg(title, info, fbdw, rqzd, sqjgbh, plotbh)
  select concat('物业例行通知', "X"), concat('本周例行检查第', "X", '项，请业主知悉。'), '物业服务中心', concat('2026-11-', 10 + "X", ' 09:00:00'), '', '1001'
  from system_range(1, 10);
insert into tzgg(title, info, fj, flagzy, fbdw, rqzd, sqjgbh, plotbh) values
  ('冬季供暖通知', '小区将于12月20日起集中供暖，请各户检查暖气阀门。', 'gn.png', '是', '物业服务中心', '2026-12-10 08:30:00', '', '1001'),
  ('社区健康讲座', '本周六上午在社区活动中心举办健康讲座，欢迎参加。', 'jz.png', '否', '社区居委会', '2026-12-12 10:00:00', 'SQ01', ''),
  ('停水通知', '12月18日9点至17点因管道检修停水，请提前储水。', 'ts.doc', '是', '物业服务中心', '2026-12-15 14:00:00', '', '1001'),
  ('电梯年检通知', '阳光花园各栋电梯将于12月22日年检，请错峰出行。', '', '是', '阳光花园物业', '2026-12-15 15:00:00', '', '1002'),
  ('垃圾分类宣传', '请按厨余、可回收、有害、其他四类投放垃圾。', '', '否', '阳光花园物业', '2026-12-09 09:00:00', '', '1002');

-- the property office's staff, who can be sent in-app messages too
create table wyry(id int auto_increment primary key, plotbh varchar(20) default '', bh varchar(20) default '', name varchar(50) default '');
insert into wyry(plotbh, bh, name) values ('1001', 'WY01', '物业客服'), ('1002', 'WY02', '物业客服');

create table webmsg(id int auto_increment primary key, fsbh varchar(20) default '', jsbh varchar(20) default '',
  info varchar(1000) default '', flagv int default 0, flagd int default 0, rq varchar(20) default '', plotbh varchar(20) default '');
insert into webmsg(fsbh, jsbh, info, flagv, rq, plotbh) values
  ('WY01', '0101', '您的物业费账单已生成，请及时缴纳。', 1, '2026-12-01 09:10:00', '1001'),
  ('0102', '0101', '邻居您好，明天一起去参加社区讲座吗？', 0, '2026-12-14 19:20:00', '1001'),
  ('0101', '0102', '好的，明天见。', 0, '2026-12-14 20:00:00', '1001'),
  ('WY02', '0201', '您家的报修已处理完毕。', 0, '2026-12-13 16:00:00', '1002'),
  ('WY02', '0201', '本月物业费账单已生成。', 1, '2026-12-01 09:00:00', '1002');

create table mail(id int auto_increment primary key, rb varchar(20) default '', jsxm varchar(20) default '',
  serial varchar(30) default '', fjdz varchar(100) default '', kddw varchar(50) default '', rqzd varchar(20) default '',
  manqj varchar(20) default '', flagd int default 0, plotbh varchar(20) default '', loginbh varchar(20) default '');
insert into mail(rb, jsxm, serial, fjdz, kddw, rqzd, manqj, plotbh, loginbh) values
  ('快递', '张三', 'SF1234567890', '广东省深圳市南山区', '顺丰速运', '2026-12-15', '', '1001', '0101'),
  ('包裹', '张三', 'YT9876543210', '浙江省杭州市余杭区', '圆通速递', '2026-12-10', '0101', '1001', '0101'),
  ('信件', '李四', 'EMS20261212', '北京市海淀区', '中国邮政', '2026-12-12', '', '1001', '0102'),
  ('快递', '王五', 'ZT5556667778', '江苏省南京市鼓楼区', '中通快递', '2026-12-14', '', '1002', '0201'),
  ('包裹', '王五', 'JD0001112223', '北京市大兴区', '京东物流', '2026-12-11', '', '1002', '0201');

create table fktz(id int auto_increment primary key, sfrb varchar(50) default '', info varchar(1000) default '',
  rqzd varchar(20) default '', manjz varchar(20) default '', flagd int default 0, plotbh varchar(20) default '', loginbh varchar(20) default '');
insert into fktz(sfrb, info, rqzd, manjz, plotbh, loginbh) values
  ('物业费', '2026年第四季度物业费共计360.00元，请于12月31日前缴纳。', '2026-12-01', '', '1001', '0101'),
  ('停车费', '2026年11月停车费150.00元，已结清。', '2026-11-05', '财务01', '1001', '0101'),
  ('水费', '2026年11月水费42.50元。', '2026-12-02', '', '1001', '0102');

create table wxts(id int auto_increment primary key, title varchar(100) default '', info varchar(2000) default '',
  fj varchar(100) default '', rqzd varchar(20) default '', flagzy varchar(4) default '否', plotbh varchar(20) default '');
insert into wxts(title, info, fj, rqzd, flagzy, plotbh) values
  ('冬季防火提示', '天干物燥，请勿在楼道堆放杂物，出门前检查电器电源。', 'fh.png', '2026-12-08', '是', '1001'),
  ('雨雪天气出行提示', '近期有雨雪天气，出行请注意防滑。', '', '2026-12-13', '否', '1001');

create table post(id int auto_increment primary key, pid int default 0, title varchar(100) default '',
  message varchar(4000) default '', zy varchar(200) default '', fj varchar(100) default '', manzd varchar(50) default '',
  rqzd varchar(20) default '', plotbh varchar(20) default '', sqjgbh varchar(20) default '', loginbh varchar(20) default '');
insert into post(pid, title, message, zy, fj, manzd, rqzd, plotbh, loginbh) values
  (0, '小区绿化建议', '<p>建议在中心花园多种一些常青树&nbsp;(如香樟)。</p>', '建议在中心花园多种一些常青树', 'lh.png', '张三', '2026-12-05 10:11:12', '1001', '0101'),
  (0, '周末跳蚤市场', '周末在小区广场办跳蚤市场，有兴趣的邻居请回帖。', '周末在小区广场办跳蚤市场', '', '李四', '2026-12-11 18:30:00', '1001', '0102'),
  (1, '回复:小区绿化建议', '赞同，再加些桂花树。', '赞同，再加些桂花树。', '', '李四', '2026-12-06 08:00:00', '1001', '0102'),
  (1, '回复:小区绿化建议', '物业已记录，开春后安排。', '物业已记录，开春后安排。', '', '王五', '2026-12-07 09:00:00', '1001', '0102'),
  (0, '停车位共享', '白天空闲的车位可以共享给访客吗？', '白天空闲的车位可以共享给访客吗？', '', '王哥', '2026-12-12 12:00:00', '1002', '0201'),
  (0, '宠物友好公约', '遛狗请拴绳并及时清理。', '遛狗请拴绳并及时清理。', '', '王哥', '2026-12-13 08:00:00', '1002', '0201');

-- ==== pay ====
-- Fee bills, payment merchants, gold shop, convenience and contracted services, phone books, door keys.
-- Seed rows for estate 1001, residents 0101 and 0102.

-- 收费单: manjz '' = unpaid, else the payer; deleteflag 1 = deleted by the resident
create table sfdg(id int auto_increment primary key, plotbh varchar(20), loginbh varchar(20), bh varchar(30),
  sfrb varchar(20), khbh varchar(20), rqzd varchar(20), rqstart varchar(20), rqend varchar(20), sls varchar(20),
  djs varchar(20), mzs varchar(20), jes decimal(10,2), ysdbh varchar(30), manjz varchar(50), deleteflag int default 0);
insert into sfdg(plotbh,loginbh,bh,sfrb,khbh,rqzd,rqstart,rqend,sls,djs,mzs,jes,ysdbh,manjz) values
('1001','0101','SF202612001','水费','0101','2026-12-10','1023','1035','12','3.20','','38.40','',''),
('1001','0101','SF202612002','电费','0101','2026-12-09','5520','5760','240','0.62','','148.80','','张三'),
('1001','0101','SF202612003','物业费','0101','2026-12-08','2026-10-01','2026-12-31','3','1.80','89.5','483.30','',''),
('1001','0101','SF202612004','能耗费','0101','2026-12-07','2026-10-01','2026-12-31','3','0.30','89.5','80.55','','张三'),
('1001','0101','SF202612005','维修费','0101','2026-12-06','','','','','','120.00','WX20261203',''),
('1001','0101','SF202612006','停车费','0101','2026-12-05','2026-12-01','2026-12-31','1','150.00','','150.00','',''),
('1001','0101','SF202611001','水费','0101','2026-11-10','1010','1023','13','3.20','','41.60','','张三'),
('1001','0101','SF202611002','电费','0101','2026-11-09','5300','5520','220','0.62','','136.40','','张三'),
('1001','0101','SF202610001','水费','0101','2026-10-10','998','1010','12','3.20','','38.40','','张三'),
('1001','0101','SF202610002','电费','0101','2026-10-09','5090','5300','210','0.62','','130.20','','张三'),
('1001','0101','SF202609001','水费','0101','2026-09-10','985','998','13','3.20','','41.60','','张三'),
('1001','0101','SF202609002','电费','0101','2026-09-09','4870','5090','220','0.62','','136.40','','张三'),
('1001','0102','SF202612101','水费','0102','2026-12-10','760','771','11','3.20','','35.20','',''),
('1001','0102','SF202612102','物业费','0102','2026-12-08','2026-10-01','2026-12-31','3','1.80','102.0','550.80','','');

-- 支付商户: plotbh '1001' signs the estate's fee bills (partner ids from plot), 'zgj' the shop (宅购街) orders.
-- signkey never leaves the server.
create table paymerchant(plotbh varchar(20) primary key, zfbpartner varchar(30), zfbseller varchar(60),
  wzfappid varchar(30), wzfpartner varchar(30), signkey varchar(64));
insert into paymerchant values
('1001','','pay1001@wuyequan.example','','','k1001-8f3a2c9d51e04b7aa6d2'),
('zgj','2088002','zgj@wuyequan.example','wx1001','1002wx','kzgj-3b7e91d0c2a54f68b1e4');

-- 礼品: plotbh '' = offered wherever province/city/area match ('' = any)
create table goldwz(id int auto_increment primary key, bh varchar(20), mc varchar(60), photo varchar(60), gold int,
  sl int, bz varchar(200), plotbh varchar(20), province varchar(30), city varchar(30), area varchar(30));
insert into goldwz(bh,mc,photo,gold,sl,bz,plotbh,province,city,area) values
('LP001','保温水杯','lp001.png',50,20,'304不锈钢，500毫升','1001','','',''),
('LP002','大米5公斤','',80,3,'东北长粒香米','1001','','',''),
('LP003','电动牙刷','lp003.png',600,5,'声波震动，含两个刷头','','广东省','深圳市',''),
('LP004','抽纸一提','',30,0,'三层十包','1001','','','');

-- 礼品兑换记录
create table goldbuy(id int auto_increment primary key, plotbh varchar(20), loginbh varchar(20), loginname varchar(50),
  wzbh varchar(20), wzmc varchar(60), dj int, sl int, je int, express varchar(200), rq timestamp default current_timestamp);

-- 便民服务
create table bmfw(id int auto_increment primary key, plotbh varchar(20), title varchar(100), info varchar(1000),
  rq varchar(50), address varchar(100), rqzd varchar(20));
insert into bmfw(plotbh,title,info,rq,address,rqzd) values
('1001','义务理发','社区志愿者为老人免费理发，请自带毛巾。','2026-12-20 09:00-11:30','小区活动中心一楼','2026-12-14'),
('1001','家电清洗','空调、油烟机清洗，现场登记，费用八折。','2026-12-22 全天','3号楼东侧广场','2026-12-12'),
('1001','磨刀修伞','师傅上门摆摊，修伞磨刀配钥匙。','每周六上午','小区北门','2026-12-01');

-- 特约服务: phone may hold several numbers separated by commas
create table tyfw(id int auto_increment primary key, plotbh varchar(20), mc varchar(100), dj varchar(100),
  phone varchar(100), rqzd varchar(20), bz varchar(1000));
insert into tyfw(plotbh,mc,dj,phone,rqzd,bz) values
('1001','管道疏通','80元/次','13800000001,057188880001','2026-12-10','下水道、马桶疏通，半小时上门。'),
('1001','开锁换锁','60元起','13800000002','2026-12-08','公安备案，凭身份证开锁。'),
('1001','家政保洁','45元/小时','13800000003','2026-12-05','日常保洁、开荒保洁，两小时起约。');

-- 公共通讯录: plotbh '' = numbers for everyone
create table phonebook(id int auto_increment primary key, plotbh varchar(20), mc varchar(100), phone varchar(50),
  mobile varchar(50), email varchar(100), qq varchar(20), address varchar(200), web varchar(100));
insert into phonebook(plotbh,mc,phone,mobile,email,qq,address,web) values
('','火警','119','','','','',''),
('','急救中心','120','','','','',''),
('1001','幸福里社区居委会','057188881001','13900001001','juwei@xingfuli.example','800001001','幸福路1号','www.xingfuli.example'),
('1001','辖区派出所','057188881002','','','','幸福路20号','');

-- 业委会成员: photo is a file under /ywphoto/<plotbh>/
create table ywda(id int auto_increment primary key, plotbh varchar(20), name varchar(50), photo varchar(60),
  bh varchar(20), zw varchar(50), phone varchar(50), bz varchar(100));
insert into ywda(plotbh,name,photo,bh,zw,phone,bz) values
('1001','王建国','yw01.png','YW01','主任','13700001001','全面工作'),
('1001','李秀英','','YW02','副主任','13700001002','物业监督'),
('1001','赵磊','yw03.png','YW03','委员','13700001003','财务公开');

-- 住户的门禁钥匙: bh is the Miaodou pass id, keyid the lock's hardware address
create table yzdoor(id int auto_increment primary key, plotbh varchar(20), loginbh varchar(20), bh varchar(30),
  lockname varchar(50), community varchar(30), keyid varchar(30), rqend date);
insert into yzdoor(plotbh,loginbh,bh,lockname,community,keyid,rqend) values
('1001','0101','MD0101','北门','XFL1001','00:1A:7D:DA:71:01','2099-12-31'),
('1001','0101','MD0101','3号楼单元门','XFL1001','00:1A:7D:DA:71:03','2099-06-30'),
('1001','0101','MD0101','地下车库','XFL1001','00:1A:7D:DA:71:09','2026-06-30'),
('1001','0102','MD0102','北门','XFL1001','00:1A:7D:DA:71:01','2099-12-31');

-- ==== service ====
-- Repairs (bxdg), service requests (fwsq), complaints (tsdg), renovations (zxdg), community news (xxsq)
-- and the estate's staff (zgda, the complaint form's picker). Empty fields are '' (the app tests for "").
create table bxdg (id int auto_increment primary key, bh varchar(20) default '' not null,
	plotbh varchar(20) default '' not null, bxdw varchar(20) default '' not null, bxinfo varchar(500) default '' not null,
	rqzd varchar(10) default '' not null, mansl varchar(20) default '' not null, mancl varchar(20) default '' not null,
	slbz varchar(200) default '' not null, flagd int default 0 not null);
create table fwsq (id int auto_increment primary key, bh varchar(20) default '' not null,
	plotbh varchar(20) default '' not null, sqdw varchar(20) default '' not null, sqinfo varchar(500) default '' not null,
	rqzd varchar(10) default '' not null, mansl varchar(20) default '' not null,
	slbz varchar(200) default '' not null, flagd int default 0 not null);
create table tsdg (id int auto_increment primary key, bh varchar(20) default '' not null,
	plotbh varchar(20) default '' not null, tsdw varchar(20) default '' not null, tsdx varchar(50) default '' not null,
	tsinfo varchar(500) default '' not null, rqzd varchar(10) default '' not null, mansl varchar(20) default '' not null,
	mancl varchar(20) default '' not null, slbz varchar(200) default '' not null, flagd int default 0 not null);
create table zxdg (id int auto_increment primary key, bh varchar(20) default '' not null,
	plotbh varchar(20) default '' not null, bxdw varchar(20) default '' not null, phone varchar(30) default '' not null,
	zxgs varchar(100) default '' not null, xkzh varchar(50) default '' not null, zxht varchar(4) default '' not null,
	zxtz varchar(4) default '' not null, rqstart varchar(20) default '' not null, zxinfo varchar(500) default '' not null,
	rqzd varchar(10) default '' not null, mansl varchar(20) default '' not null,
	slbz varchar(200) default '' not null, flagd int default 0 not null);
create table xxsq (id int auto_increment primary key, title varchar(100) default '' not null,
	zy varchar(200) default '' not null, message varchar(2000) default '' not null, fj varchar(100) default '' not null,
	rqzd varchar(19) default '' not null, plotbh varchar(20) default '' not null, sqjgbh varchar(20) default '' not null,
	loginbh varchar(20) default '' not null);
create table zgda (id int auto_increment primary key, plotbh varchar(20) default '' not null,
	name varchar(50) default '' not null, photo varchar(60) default '' not null, bh varchar(20) default '' not null,
	zw varchar(50) default '' not null, phone varchar(50) default '' not null, bz varchar(100) default '' not null);

-- older rows first (lower ids), so that resident 0101 has a second page in every list
insert into bxdg(bh, plotbh, bxdw, bxinfo, rqzd, mansl, mancl, slbz)
	select 'BX202611' || lpad(x, 2, '0'), '1001', '0101', '第' || x || '号楼道灯不亮', '2026-11-' || lpad(x, 2, '0'),
	'王师傅', '王师傅', '已更换灯泡' from system_range(1, 9) r(x);
insert into fwsq(bh, plotbh, sqdw, sqinfo, rqzd, mansl, slbz)
	select 'FW202611' || lpad(x, 2, '0'), '1001', '0101', '申请第' || x || '次上门保洁', '2026-11-' || lpad(x, 2, '0'),
	'李主管', '已安排' from system_range(1, 9) r(x);
insert into tsdg(bh, plotbh, tsdw, tsdx, tsinfo, rqzd, mansl, mancl, slbz)
	select 'TS202611' || lpad(x, 2, '0'), '1001', '0101', '保安张三', '夜间巡逻缺勤(第' || x || '次)', '2026-11-' || lpad(x, 2, '0'),
	'李主管', '李主管', '已批评教育' from system_range(1, 9) r(x);
insert into zxdg(bh, plotbh, bxdw, phone, zxgs, xkzh, zxht, zxtz, rqstart, zxinfo, rqzd, mansl, slbz)
	select 'ZX202611' || lpad(x, 2, '0'), '1001', '0101', '13800000101', '安居装饰', 'XK' || x, '是', '是',
	'2026-11-' || lpad(x, 2, '0'), '第' || x || '期局部翻新', '2026-11-' || lpad(x, 2, '0'), '李主管', '同意施工'
	from system_range(1, 9) r(x);
insert into xxsq(title, zy, message, rqzd, plotbh, sqjgbh)
	select '社区简讯' || x, '第' || x || '期社区简讯', '<p>第' || x || '期社区简讯&nbsp;内容</p>',
	'2026-11-' || lpad(x, 2, '0') || ' 09:00:00', '1001', '' from system_range(1, 9) r(x);

insert into bxdg(bh, plotbh, bxdw, bxinfo, rqzd, mansl, mancl, slbz) values
	('BX20261201', '1001', '0101', '厨房水龙头漏水', '2026-12-01', '王师傅', '王师傅', '已更换阀芯'),
	('BX20261205', '1001', '0101', '卫生间下水道堵塞', '2026-12-05', '王师傅', '', '明天上午上门'),
	('BX20261210', '1001', '0101', '客厅插座没电', '2026-12-10', '', '', ''),
	('BX20261211', '1001', '0102', '阳台窗户关不严', '2026-12-11', '', '', '');
insert into fwsq(bh, plotbh, sqdw, sqinfo, rqzd, mansl, slbz) values
	('FW20261202', '1001', '0101', '申请办理门禁卡', '2026-12-02', '李主管', '请到物业中心领取'),
	('FW20261206', '1001', '0101', '申请搬家时使用货梯', '2026-12-06', '', ''),
	('FW20261212', '1001', '0101', '申请家电清洗服务', '2026-12-12', '', ''),
	('FW20261213', '1001', '0102', '申请临时停车位', '2026-12-13', '李主管', '已登记');
insert into tsdg(bh, plotbh, tsdw, tsdx, tsinfo, rqzd, mansl, mancl, slbz) values
	('TS20261203', '1001', '0101', '保洁李四', '楼道垃圾两天未清理', '2026-12-03', '李主管', '李主管', '已整改'),
	('TS20261207', '1001', '0101', '保安张三', '外来车辆随意进出', '2026-12-07', '李主管', '', '正在核查'),
	('TS20261214', '1001', '0101', '维修王五', '报修后一周无人上门', '2026-12-14', '', '', ''),
	('TS20261215', '1001', '0102', '保洁李四', '电梯间有异味', '2026-12-15', '', '', '');
insert into zxdg(bh, plotbh, bxdw, phone, zxgs, xkzh, zxht, zxtz, rqstart, zxinfo, rqzd, mansl, slbz) values
	('ZX20261204', '1001', '0101', '13800000101', '安居装饰', 'XK2026120', '是', '否', '2026-12-08', '厨房墙面重新贴砖', '2026-12-04', '李主管', '请勿在午休时间施工'),
	('ZX20261209', '1001', '0101', '13800000101', '美家装修', '', '否', '否', '2026-12-20', '主卧铺设木地板', '2026-12-09', '', ''),
	('ZX20261212', '1001', '0101', '13800000101', '安居装饰', 'XK2026122', '是', '是', '2026-12-18', '阳台封窗', '2026-12-12', '李主管', '周末不得施工'),
	('ZX20261216', '1001', '0102', '13900000102', '安居装饰', 'XK2026121', '是', '是', '2026-12-28', '全屋翻新', '2026-12-16', '', '');
insert into xxsq(title, zy, message, fj, rqzd, plotbh, sqjgbh) values
	('冬季供暖通知', '12月20日起全面供暖', '<p>各位业主:&nbsp;本小区12月20日起全面供暖,请检查暖气阀门。</p>', 'xxsq1.png', '2026-12-10 08:30:00', '1001', ''),
	('社区义诊活动', '周六上午社区广场义诊', '社区卫生服务站周六上午在广场举办义诊,欢迎参加。', 'xxsq2.png', '2026-12-12 10:15:00', '', 'SQ01'),
	('电梯年检', '3号楼电梯暂停使用半天', '3号楼电梯12月18日上午年检,暂停使用。', '', '2026-12-15 16:40:00', '1001', '');
-- photo is a file under /zgphoto/<plotbh>/ (the property office's phone book)
insert into zgda(plotbh, name, photo, bh, zw, phone, bz) values
('1001', '保安张三', 'zg01.png', 'WY01', '保安队长', '13600001001', '24小时值班'),
('1001', '保洁李四', '', 'WY02', '保洁主管', '13600001002', '楼道与公共区域保洁'),
('1001', '维修王五', 'zg03.png', 'WY03', '维修工', '13600001003', '水电维修，报修受理'),
('1002', '前台赵六', '', 'WY11', '前台', '13600001011', '访客登记');

-- ==== shop ====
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
