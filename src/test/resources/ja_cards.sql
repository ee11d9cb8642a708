-- Card list and org tree (JA): parent org 1 with children 2 and 3 (books) and 4 (no book); periods 2025-01..03,
-- books' current period 2025-03, one currency. Cards at 2025-03: org 1 P1; org 2 A1 (initial version too), A2, A4
-- unaudited, A3 cleared 2025-02; org 3 B1, B2, B3 merged 2025-02. User 2 may see orgs 2 and 3.
INSERT INTO bd_periodtype VALUES (1, '01', '月');
INSERT INTO bd_period VALUES (202501, '202501', '2025年1期', 2025, 1, 1, DATE '2025-01-01', DATE '2025-01-31'),
    (202502, '202502', '2025年2期', 2025, 2, 1, DATE '2025-02-01', DATE '2025-02-28'),
    (202503, '202503', '2025年3期', 2025, 3, 1, DATE '2025-03-01', DATE '2025-03-31');
INSERT INTO bd_currency VALUES (1, 'CNY', '人民币');
INSERT INTO bos_org VALUES (1, '01', '集团', NULL), (2, '0101', '甲公司', 1), (3, '0102', '乙公司', 1), (4, '0103', '丙公司', 1);
INSERT INTO fa_depreuse VALUES (1, '1', '会计'), (2, '2', '税务');
INSERT INTO fa_depremethod VALUES (1, '01', '年限平均法');
INSERT INTO fa_changemode VALUES (11, '11', '出售'), (21, '21', '合并');
INSERT INTO fa_assetcategory VALUES (1, '01', '房屋', 1, NULL, 'A', 1), (2, '02', '设备', 1, NULL, 'A', 1),
    (3, '03', '电子', 1, NULL, 'A', 1);
INSERT INTO fa_assetbook VALUES (1, 1, 1, 1, 202501, 202503, 1, TRUE), (2, 2, 1, 1, 202501, 202503, 1, TRUE),
    (3, 3, 1, 1, 202501, 202503, 1, TRUE), (4, 1, 2, 1, 202501, 202503, 1, FALSE);
INSERT INTO fa_card_real VALUES (1, 'P1', 'P1', 'P1', 1, 1, 1, '0', 'C', NULL, DATE '2020-01-01'),
    (2, 'A1', 'A1', 'A1', 2, 1, 2, '0', 'C', NULL, DATE '2020-01-01'), (3, 'A2', 'A2', 'A2', 2, 2, 3, '0', 'C', NULL, NULL),
    (4, 'A3', 'A3', 'A3', 2, 2, 4, '0', 'C', NULL, NULL), (5, 'A4', 'A4', 'A4', 2, 1, 5, '0', 'A', NULL, NULL),
    (6, 'B1', 'B1', 'B1', 3, 1, 6, '0', 'C', NULL, NULL), (7, 'B2', 'B2', 'B2', 3, 3, 7, '0', 'C', NULL, NULL),
    (8, 'B3', 'B3', 'B3', 3, 3, 8, '0', 'C', NULL, NULL);
-- id, number, realcard, org, book, use, cat, currency, method, status, bizperiod, endperiod, clearperiod, date,
-- originalval, preresidualval, preusingamount, depredamount, monthdepre, addupyeardepre, accumdepre, decval, networth,
-- netamount, incometax
INSERT INTO fa_card_fin VALUES
    (10, 'P1', 1, 1, 1, 1, 1, 1, 1, 'C', 202501, 99999999999, 0, NULL, 10000, 0, 100, 10, 0, 0, 1000, 0, 9000, 9000, 100),
    (20, 'A1', 2, 2, 2, 1, 1, 1, 1, 'C', 0, 202501, 0, NULL, 1000, 0, 100, 5, 0, 0, 50, 0, 950, 950, 10),
    (21, 'A1', 2, 2, 2, 1, 1, 1, 1, 'C', 202501, 99999999999, 0, NULL, 1000, 0, 100, 10, 0, 0, 100, 0, 900, 900, 10),
    (30, 'A2', 3, 2, 2, 1, 2, 1, 1, 'C', 202501, 99999999999, 0, NULL, 2000, 100, 100, 10, 0, 0, 200, 50, 1800, 1750, 20),
    (40, 'A3', 4, 2, 2, 1, 2, 1, 1, 'C', 202501, 202502, 202502, NULL, 500, 0, 100, 10, 0, 0, 50, 0, 450, 450, 5),
    (41, 'A3', 4, 2, 2, 1, 2, 1, 1, 'C', 202502, 99999999999, 202502, NULL, 500, 0, 100, 11, 0, 0, 55, 0, 445, 445, 5),
    (50, 'A4', 5, 2, 2, 1, 1, 1, 1, 'A', 202503, 99999999999, 0, NULL, 300, 0, 100, 0, 0, 0, 0, 0, 300, 300, 3),
    (60, 'B1', 6, 3, 3, 1, 1, 1, 1, 'C', 202501, 99999999999, 0, NULL, 3000, 0, 100, 10, 0, 0, 300, 0, 2700, 2700, 30),
    (70, 'B2', 7, 3, 3, 1, 3, 1, 1, 'C', 202501, 99999999999, 0, NULL, 800, 0, 100, 10, 0, 0, 80, 20, 720, 700, 8),
    (80, 'B3', 8, 3, 3, 1, 3, 1, 1, 'C', 202501, 202502, 202502, NULL, 600, 0, 100, 10, 0, 0, 60, 0, 540, 540, 6),
    (81, 'B3', 8, 3, 3, 1, 3, 1, 1, 'C', 202502, 99999999999, 202502, NULL, 600, 0, 100, 11, 0, 0, 66, 0, 534, 534, 6);
INSERT INTO fa_clearbill VALUES (1, 'CB1', 2, 'C', 11, 202502, NULL), (2, 'CB2', 3, 'C', 21, 202502, NULL);
INSERT INTO fa_clearbill_detail_entry VALUES (1, 1, 4, 41), (2, 2, 8, 81);
INSERT INTO host_user VALUES (1, 'admin', TRUE), (2, 'u2', FALSE);
INSERT INTO host_userorg VALUES (2, 2), (2, 3);
