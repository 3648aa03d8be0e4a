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
