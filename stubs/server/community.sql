-- Community area (issue 8): events and sign-ups, votes and ballots, property/rental/parking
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
