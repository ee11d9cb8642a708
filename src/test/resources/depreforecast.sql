-- Depreciation forecast: org 1's book is at 2025-11 (depreciated through 2025-10); forecast to 2026-01.
-- C-1 12000 / 120 months, 24 used, 2400 depreciated (1000 of it in 2025): 100 a period; C-2 has 1 month and 50 left;
-- C-3 is fully depreciated; C-4 is cleared (no forecast).
INSERT INTO bd_periodtype VALUES (1, '01', '月度');
INSERT INTO bd_period SELECT y.x * 100 + m.x, CAST(y.x * 100 + m.x AS VARCHAR), y.x || '年' || m.x || '期', y.x, m.x, 1,
    DATEADD(MONTH, (y.x - 2025) * 12 + m.x - 1, DATE '2025-01-01'),
    DATEADD(DAY, -1, DATEADD(MONTH, (y.x - 2025) * 12 + m.x, DATE '2025-01-01'))
    FROM SYSTEM_RANGE(2025, 2026) y(x), SYSTEM_RANGE(1, 12) m(x);
INSERT INTO bd_currency VALUES (1, 'CNY', '人民币');
INSERT INTO bos_org VALUES (1, '01', 'A公司', NULL);
INSERT INTO fa_depreuse VALUES (1, '1', '会计折旧');
INSERT INTO fa_assetcategory VALUES (1, '01', '机器设备', 1, NULL, 'A', 1);
INSERT INTO fa_assetbook VALUES (1, 1, 1, 1, 202501, 202511, 1, TRUE);
INSERT INTO fa_card_real (id, number, name, org, assetcat, masterid, billstatus) VALUES (1, 'C-1', '机床', 1, 1, 1, 'C'),
    (2, 'C-2', '电脑', 1, 1, 2, 'C'), (3, 'C-3', '服务器', 1, 1, 3, 'C'), (4, 'C-4', '叉车', 1, 1, 4, 'C');
INSERT INTO fa_card_fin (id, number, realcard, org, assetbook, depreuse, assetcat, billstatus, bizperiod, endperiod,
    clearperiod, originalval, preresidualval, preusingamount, depredamount, monthdepre, addupyeardepre, accumdepre,
    decval, networth, netamount) VALUES
    (10, 'C-1', 1, 1, 1, 1, 1, 'C', 202509, 202510, 0, 12000, 0, 120, 23, 100, 900, 2300, 0, 9700, 9700),
    (11, 'C-1', 1, 1, 1, 1, 1, 'C', 202510, 99999999999, 0, 12000, 0, 120, 24, 100, 1000, 2400, 0, 9600, 9600),
    (20, 'C-2', 2, 1, 1, 1, 1, 'C', 202510, 99999999999, 0, 5000, 200, 48, 47, 100, 1000, 4750, 0, 250, 250),
    (30, 'C-3', 3, 1, 1, 1, 1, 'C', 202503, 99999999999, 0, 3000, 0, 36, 36, 100, 300, 3000, 0, 0, 0),
    (40, 'C-4', 4, 1, 1, 1, 1, 'C', 202510, 99999999999, 202510, 6000, 0, 60, 20, 100, 1000, 2000, 0, 4000, 4000);
