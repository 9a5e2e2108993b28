INSERT INTO sys_staff (id, name) VALUES ('1', 'admin');
