-- Seed data, written once into empty tables. The administrator's password is "admin" (Password.encrypt).
INSERT INTO IMG_PRIVILEGE (PRIVILEGE_ID, PRIVILEGE_TYPE, PRIVILEGE_DESC)
SELECT * FROM (VALUES
	('Administrator', 'S', 'Administrator'),
	('PrivilegeEditor', 'S', 'Privilege editor'),
	('PrivilegeViewer', 'S', 'Privilege viewer'),
	('RoleEditor', 'S', 'Role editor'),
	('RoleViewer', 'S', 'Role viewer'),
	('UserEditor', 'S', 'User editor'),
	('UserViewer', 'S', 'User viewer'),
	('MenuEditor', 'S', 'Menu editor'),
	('PropertyEditor', 'S', 'Property editor'),
	('PropertyViewer', 'S', 'Property viewer'),
	('MetaHistoryEditor', 'S', 'Meta history editor'),
	('MetaHistoryViewer', 'S', 'Meta history viewer'),
	('NoticeEditor', 'S', 'Notice editor')
) WHERE NOT EXISTS (SELECT 1 FROM IMG_PRIVILEGE);

INSERT INTO IMG_USER (USER_ID, USER_NAME, PASSWORD)
SELECT 'admin', 'Administrator', '{AES}G00RoZu+ICaNU+pKDnDyrQ==' WHERE NOT EXISTS (SELECT 1 FROM IMG_USER);

INSERT INTO IMG_USER_PRIVILEGE (USER_ID, PRIVILEGE_ID, ADMIN_YN)
SELECT 'admin', 'Administrator', 'Y' WHERE NOT EXISTS (SELECT 1 FROM IMG_USER_PRIVILEGE);

INSERT INTO IMG_MENU (MENU_ID, MENU_NAME, MENU_URL, MENU_PRIVILEGE_ID, PARENT_MENU_ID)
SELECT * FROM (VALUES
	('10', 'Notice', '/common/notice.html', CAST(NULL AS VARCHAR), CAST(NULL AS VARCHAR)),
	('20', 'Management', NULL, NULL, NULL),
	('2010', 'User', '/common/user.html', 'UserViewer', '20'),
	('2020', 'Role', '/common/role.html', 'RoleViewer', '20'),
	('2030', 'Privilege', '/common/privilege.html', 'PrivilegeViewer', '20'),
	('2040', 'Menu', '/common/menu.html', 'MenuEditor', '20'),
	('2050', 'Menu bookmark', '/common/menuBookmark.html', NULL, '20'),
	('2060', 'Property', '/common/property.html', 'PropertyViewer', '20'),
	('2070', 'Meta history', '/common/metaHistory.html', 'MetaHistoryViewer', '20')
) WHERE NOT EXISTS (SELECT 1 FROM IMG_MENU);
