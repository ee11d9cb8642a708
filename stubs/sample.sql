-- Sample data of the stand-in (INSERTs only; loaded after schema.sql and host.sql).
-- Orgs: 100 集团本部 (parent) with children 101 华北公司, 102 华南公司 and 103 研发中心 (no book).
-- Books start 2024-01, current period 2025-06 (depreciation run through 2025-05), one currency, two depreciation uses.
-- Users: 1 has all orgs; 2 has 101 and 103; 3 has none; 4 has only 103 (no book).

INSERT INTO bd_periodtype VALUES (1, '01', '标准月度期间');
-- periods 2024-01 .. 2025-12, id = yyyymm
INSERT INTO bd_period SELECT y.x * 100 + m.x, CAST(y.x * 100 + m.x AS VARCHAR), y.x || '年' || m.x || '期', y.x, m.x, 1,
    DATEADD(MONTH, (y.x - 2024) * 12 + m.x - 1, DATE '2024-01-01'),
    DATEADD(DAY, -1, DATEADD(MONTH, (y.x - 2024) * 12 + m.x, DATE '2024-01-01'))
    FROM SYSTEM_RANGE(2024, 2025) y(x), SYSTEM_RANGE(1, 12) m(x);
INSERT INTO bd_currency VALUES (1, 'CNY', '人民币');
INSERT INTO bos_org VALUES (100, '1000', '集团本部', NULL), (101, '1001', '华北公司', 100), (102, '1002', '华南公司', 100),
    (103, '1003', '研发中心', 100);
INSERT INTO fa_depreuse VALUES (1, '1', '会计折旧'), (2, '2', '税务折旧');
INSERT INTO fa_depremethod VALUES (1, '01', '平均年限法');
INSERT INTO fa_changemode VALUES (11, '11', '出售'), (13, '13', '租赁终止'), (21, '21', '合并');
INSERT INTO fa_assetcategory VALUES (1, '01', '房屋及建筑物', 1, NULL, 'A', 100), (2, '0101', '办公用房', 2, 1, 'A', 100),
    (3, '02', '机器设备', 1, NULL, 'A', 100), (4, '0201', '生产设备', 2, 3, 'A', 100), (5, '0202', '电子设备', 2, 3, 'A', 100),
    (6, '03', '使用权资产', 1, NULL, 'B', 100);
INSERT INTO fa_assetbook VALUES (1, 100, 1, 1, 202401, 202506, 1, TRUE), (2, 100, 2, 1, 202401, 202506, 1, FALSE),
    (3, 101, 1, 1, 202401, 202506, 1, TRUE), (4, 102, 1, 1, 202401, 202506, 1, TRUE);

INSERT INTO fa_card_real VALUES
    (1, 'FA100-001', '总部大楼', '总部大楼', 100, 1, 1, '0', 'C', NULL, DATE '2015-09-01'),
    (2, 'FA100-002', '会议系统', '会议系统', 100, 5, 2, '0', 'C', NULL, DATE '2022-12-01'),
    (3, 'FA100-003', '办公室使用权', '办公室使用权', 100, 6, 3, '0', 'C', 1, DATE '2024-04-01'),
    (4, 'FA100-004', '仓库使用权', '仓库使用权', 100, 6, 4, '0', 'C', 2, DATE '2023-01-01'),
    (11, 'FA101-001', '数控机床', '数控机床', 101, 4, 11, '0', 'C', NULL, DATE '2023-06-01'),
    (12, 'FA101-002', '服务器', '服务器', 101, 5, 12, '0', 'C', NULL, DATE '2019-07-01'),
    (13, 'FA101-003', '办公楼', '办公楼', 101, 2, 13, '0', 'C', NULL, DATE '2011-07-01'),
    (14, 'FA101-004', '叉车', '叉车', 101, 4, 14, '0', 'C', NULL, DATE '2022-05-01'),
    (15, 'FA101-005', '复印机', '复印机', 101, 5, 15, '0', 'A', NULL, DATE '2025-05-10'),
    (21, 'FA102-001', '生产线', '生产线', 102, 4, 21, '0', 'C', NULL, DATE '2021-07-01'),
    (22, 'FA102-002', '旧设备', '旧设备', 102, 4, 22, '0', 'C', NULL, DATE '2023-03-01'),
    (23, 'FA102-003', '笔记本电脑', '笔记本电脑', 102, 5, 23, '0', 'C', NULL, DATE '2021-07-01'),
    (24, 'FA102-004', '仓库', '仓库', 102, 2, 24, '0', 'C', NULL, DATE '2025-02-15');

-- Financial card versions, one per card and period index x (0 = initial card, 1 = 2024-01 .. 24 = 2025-12), id = fb * 100 + x.
-- A card has versions for x from s to e (e = clr if cleared, else max(s, d2)); it depreciates m in periods d1..d2 from
-- u0 used months and a0 accumulated at its start; adj is added to period ax's depreciation (an audited adjustment).
INSERT INTO fa_card_fin SELECT c.fb * 100 + r.x, rc.number, c.rc, rc.org, c.book, c.use, rc.assetcat, 1, 1, rc.billstatus,
    COALESCE(p.id, 0), CASE WHEN r.x = c.e THEN 99999999999 ELSE p2.id END, c.clrp, rc.realaccountdate,
    c.orig, c.resid, c.life, c.u0 + GREATEST(0, LEAST(r.x, c.d2) - c.d1 + 1),
    CASE WHEN r.x BETWEEN c.d1 AND c.d2 THEN c.m ELSE 0 END + CASE WHEN r.x = c.ax THEN c.adj ELSE 0 END,
    CASE WHEN r.x = 0 THEN 0 ELSE c.m * GREATEST(0, LEAST(r.x, c.d2) - GREATEST(c.d1, (p.periodyear - 2024) * 12 + 1) + 1)
        + CASE WHEN r.x >= c.ax AND c.ax > (p.periodyear - 2024) * 12 THEN c.adj ELSE 0 END END,
    c.a0 + c.m * GREATEST(0, LEAST(r.x, c.d2) - c.d1 + 1) + CASE WHEN r.x >= c.ax THEN c.adj ELSE 0 END,
    c.decv,
    c.orig - c.a0 - c.m * GREATEST(0, LEAST(r.x, c.d2) - c.d1 + 1) - CASE WHEN r.x >= c.ax THEN c.adj ELSE 0 END,
    c.orig - c.a0 - c.m * GREATEST(0, LEAST(r.x, c.d2) - c.d1 + 1) - CASE WHEN r.x >= c.ax THEN c.adj ELSE 0 END - c.decv,
    c.tax
    FROM (VALUES
    -- fb, rc, book, use, orig, resid, life, u0, a0, m, s, d1, d2, e, clrp, ax, adj, decv, tax
    (1, 1, 1, 1, 1200000, 60000, 300, 100, 380000, 3800, 0, 1, 17, 17, 0, 99, 0, 0, 0),
    (51, 1, 2, 2, 1200000, 0, 240, 100, 500000, 5000, 0, 1, 17, 17, 0, 99, 0, 0, 0),
    (2, 2, 1, 1, 240000, 12000, 96, 12, 28500, 2375, 0, 1, 17, 17, 0, 99, 0, 0, 31200),
    (3, 3, 1, 1, 36000, 0, 36, 0, 0, 1000, 4, 4, 17, 17, 0, 99, 0, 0, 0),
    (4, 4, 1, 1, 24000, 0, 24, 12, 12000, 1000, 0, 1, 11, 12, 202412, 99, 0, 0, 0),
    (11, 11, 3, 1, 12000, 0, 120, 7, 700, 100, 0, 1, 17, 17, 0, 99, 0, 0, 1560),
    (12, 12, 3, 1, 6000, 0, 60, 54, 5400, 100, 0, 1, 6, 6, 0, 99, 0, 0, 780),
    (13, 13, 3, 1, 480000, 0, 240, 150, 300000, 2000, 0, 1, 17, 17, 0, 15, 200, 0, 0),
    (14, 14, 3, 1, 24000, 0, 120, 20, 4000, 200, 0, 1, 8, 9, 202409, 99, 0, 0, 3120),
    (15, 15, 3, 1, 3600, 0, 36, 0, 0, 100, 17, 99, 0, 17, 0, 99, 0, 0, 468),
    (21, 21, 4, 1, 60000, 3000, 120, 30, 14250, 475, 0, 1, 17, 17, 0, 99, 0, 2000, 7800),
    (22, 22, 4, 1, 9000, 0, 90, 10, 1000, 100, 0, 1, 14, 15, 202503, 99, 0, 0, 1170),
    (23, 23, 4, 1, 4800, 0, 48, 30, 3000, 100, 0, 1, 17, 17, 0, 99, 0, 0, 624),
    (24, 24, 4, 1, 120000, 0, 240, 0, 0, 500, 14, 15, 17, 17, 0, 99, 0, 0, 0)
    ) c(fb, rc, book, use, orig, resid, life, u0, a0, m, s, d1, d2, e, clrp, ax, adj, decv, tax)
    JOIN fa_card_real rc ON rc.id = c.rc
    JOIN SYSTEM_RANGE(0, 24) r(x) ON r.x BETWEEN c.s AND c.e
    LEFT JOIN bd_period p ON (p.periodyear - 2024) * 12 + p.periodnumber = r.x
    LEFT JOIN bd_period p2 ON (p2.periodyear - 2024) * 12 + p2.periodnumber = r.x + 1;

-- clear bills: a sale (101), a merge (102, changemode 21), the termination of lease LC-002's right-of-use card (100)
INSERT INTO fa_clearbill VALUES (1, 'CB-001', 101, 'C', 11, 202409, DATE '2024-09-20'),
    (2, 'CB-002', 102, 'C', 21, 202503, DATE '2025-03-10'), (3, 'CB-003', 100, 'C', 13, 202412, DATE '2024-12-15');
INSERT INTO fa_clearbill_detail_entry VALUES (1, 1, 14, 1409), (2, 2, 22, 2215), (3, 3, 4, 412);
-- depreciation adjustments: audited (applied to FA101-003's 2025-03 version) and one not audited
INSERT INTO fa_depreadjustbill VALUES (1, 'DA-001', 101, 1, 202503, 'C'), (2, 'DA-002', 101, 1, 202504, 'A');
INSERT INTO fa_depreadjustbill_entryentity VALUES (1, 1, 13, 2000, 2200), (2, 2, 11, 100, 120);

-- lease contracts of org 100 (lease module switched on 2024-04-01): LC-001 in two versions (11 backup, 1 current dated
-- 2025-03-01), LC-002 taken over at the switch and terminated 2024-12-15, LC-003 expired 2024-12-31, LC-004 in two
-- versions (14 backup, 4 current dated 2025-01-01, which shares the settle rows of 14)
INSERT INTO fa_lease_init VALUES (1, 100, DATE '2024-04-01');
INSERT INTO fa_lease_contract VALUES
    (1, 'LC-001', '办公室租赁', 1, 100, 1, 'C', FALSE, '20250301', 'A', FALSE, 0, DATE '2024-04-01', NULL,
        DATE '2024-04-01', DATE '2027-03-31', NULL, 0, 0, 0, 0),
    (11, 'LC-001', '办公室租赁', 1, 100, 1, 'C', TRUE, '20240401', 'A', FALSE, 0, DATE '2024-04-01', NULL,
        DATE '2024-04-01', DATE '2027-03-31', NULL, 0, 0, 0, 0),
    (2, 'LC-002', '仓库租赁', 2, 100, 1, 'C', FALSE, '20230101', 'B', FALSE, 0, NULL, DATE '2024-04-01',
        DATE '2023-01-01', DATE '2025-12-31', DATE '2024-12-15', 3300, 300, 16500, 1500),
    (3, 'LC-003', '设备租赁', 3, 100, 1, 'C', FALSE, '20240401', 'A', FALSE, 0, DATE '2024-04-01', NULL,
        DATE '2024-04-01', DATE '2024-12-31', NULL, 0, 0, 0, 0),
    (4, 'LC-004', '门店租赁', 4, 100, 1, 'C', FALSE, '20250101', 'A', FALSE, 14, DATE '2024-06-01', NULL,
        DATE '2024-06-01', DATE '2026-05-31', NULL, 0, 0, 0, 0),
    (14, 'LC-004', '门店租赁', 4, 100, 1, 'C', TRUE, '20240601', 'A', FALSE, 0, DATE '2024-06-01', NULL,
        DATE '2024-06-01', DATE '2026-05-31', NULL, 0, 0, 0, 0);
-- rent settle rows: liability l0 at period index f falls by 1000 a period; interest = opening liability * rate
INSERT INTO t_fa_lease_rent_settle SELECT c.lc * 100 + r.x, 100, c.lc, p.id, p.periodyear * 10000 + p.periodnumber * 100,
    1000 + (c.l0 - 1000 * (r.x - c.f)) * c.rate, (c.l0 - 1000 * (r.x - c.f)) * c.rate, c.l0 - 1000 * (r.x - c.f + 1),
    DAY_OF_MONTH(p.enddate), c.st
    FROM (VALUES (1, 36000, 0.005, 4, 24, 'A'), (11, 36000, 0.004, 4, 24, 'A'), (2, 21000, 0.004, 4, 12, 'B'),
        (3, 9000, 0.004, 4, 12, 'A'), (14, 24000, 0.004, 6, 24, 'A')) c(lc, l0, rate, f, t, st)
    JOIN SYSTEM_RANGE(1, 24) r(x) ON r.x BETWEEN c.f AND c.t
    JOIN bd_period p ON (p.periodyear - 2024) * 12 + p.periodnumber = r.x;

INSERT INTO fa_billparam VALUES (1, 'CardReportSumFlag', 101, 'fa_rpt_card', 'true'),
    (2, 'CardReportSumFlag', 102, 'fa_rpt_card', 'false');

INSERT INTO host_user VALUES (1, '管理员', TRUE), (2, '华北会计', FALSE), (3, '访客', FALSE), (4, '研发会计', FALSE);
INSERT INTO host_userorg VALUES (2, 101), (2, 103), (4, 103);
