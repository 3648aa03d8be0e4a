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
