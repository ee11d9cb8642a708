-- Filter-panel lookups: orgs 2 甲公司 and 3 乙公司 under 1 集团; 4 丙公司 apart and not permitted to user 1.
-- Books of use 1: org 1 2025-01..05, org 2 2025-03..04, org 3 2025-02..03; org 3's use-2 book runs to 2025-05. Period type 2 has no book.
-- Categories created by 1 (01), 2 (02), 4 (03). Cards: A-1 (org 2), B-1 (org 3) current and audited; A-2 unaudited,
-- 4 a backup version of B-1, P-1 of org 1.
INSERT INTO bd_periodtype VALUES (1, '01', '月'), (2, '02', '季');
INSERT INTO bd_period (id, number, name, periodyear, periodnumber, periodtype) VALUES
    (202501, '202501', '2025年1期', 2025, 1, 1), (202502, '202502', '2025年2期', 2025, 2, 1),
    (202503, '202503', '2025年3期', 2025, 3, 1), (202504, '202504', '2025年4期', 2025, 4, 1),
    (202505, '202505', '2025年5期', 2025, 5, 1);
INSERT INTO bd_currency VALUES (1, 'CNY', '人民币');
INSERT INTO bos_org VALUES (1, '01', '集团', NULL), (2, '0101', '甲公司', 1), (3, '0102', '乙公司', 1), (4, '02', '丙公司', NULL);
INSERT INTO fa_depreuse VALUES (1, '1', '会计'), (2, '2', '税务');
INSERT INTO fa_assetcategory VALUES (1, '01', '房屋', 1, NULL, 'A', 1), (2, '02', '设备', 1, NULL, 'A', 2),
    (3, '03', '车辆', 1, NULL, 'A', 4);
INSERT INTO fa_assetbook VALUES (1, 1, 1, 1, 202501, 202505, 1, TRUE), (2, 2, 1, 1, 202503, 202504, 1, TRUE),
    (3, 3, 1, 1, 202502, 202503, 1, TRUE), (4, 3, 2, 1, 202501, 202505, 1, FALSE), (5, 4, 1, 1, 202501, 202505, 1, TRUE);
INSERT INTO fa_card_real (id, number, name, org, assetcat, masterid, isbak, billstatus) VALUES
    (1, 'A-1', '车床', 2, 2, 1, '0', 'C'), (2, 'A-2', '铣床', 2, 2, 2, '0', 'A'), (3, 'B-1', '厂房', 3, 1, 3, '0', 'C'),
    (4, 'B-1', '厂房', 3, 1, 3, '1', 'C'), (5, 'P-1', '办公楼', 1, 1, 5, '0', 'C');
INSERT INTO host_user VALUES (1, 'u1', FALSE);
INSERT INTO host_userorg VALUES (1, 1), (1, 2), (1, 3);
