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
