-- Notices, in-app messages, parcels, payment notices, warm tips and the forum (issue 4).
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
