-- Stand-in backend's database: the estates (plot) and their residents (house). Each area adds its own
-- tables in stubs/server/<area>.sql, run after this file.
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
