-- Depreciation report and its light analysis. Orgs 10 甲公司 (A) and 20 乙公司 (B); periods 2023-12 .. 2024-03.
-- A-001 depreciates 100 a month; A-002 is an initial card, fully depreciated
-- before the book started, 1200 in 2023; A-003 depreciates 200 a month, adjusted in 2024-02
-- by the audited bill DA-1 (200 -> 250); DA-2 (A-001, 2024-03, 100 -> 120) is not audited. Categories: 01 > 0101, 02 (B).
INSERT INTO bd_periodtype VALUES (1, '01', '月度');
INSERT INTO bd_period VALUES (202312, '202312', '2023年12期', 2023, 12, 1, DATE '2023-12-01', DATE '2023-12-31'),
    (202401, '202401', '2024年1期', 2024, 1, 1, DATE '2024-01-01', DATE '2024-01-31'),
    (202402, '202402', '2024年2期', 2024, 2, 1, DATE '2024-02-01', DATE '2024-02-29'),
    (202403, '202403', '2024年3期', 2024, 3, 1, DATE '2024-03-01', DATE '2024-03-31');
INSERT INTO bd_currency VALUES (1, 'CNY', '人民币');
INSERT INTO bos_org VALUES (10, 'A01', '甲公司', NULL), (20, 'B01', '乙公司', NULL);
INSERT INTO fa_depreuse VALUES (1, '1', '会计折旧');
INSERT INTO fa_depremethod VALUES (1, '01', '平均年限法');
INSERT INTO fa_assetcategory VALUES (1, '01', '机器设备', 1, NULL, 'A', 10), (2, '0101', '车床', 2, 1, 'A', 10),
    (3, '02', '使用权资产', 1, NULL, 'B', 10);
INSERT INTO fa_assetbook VALUES (1, 10, 1, 1, 202312, 202403, 1, TRUE), (2, 20, 1, 1, 202312, 202403, 1, TRUE);
INSERT INTO host_user VALUES (1, 'admin', TRUE);
INSERT INTO fa_card_real VALUES (1, 'A-001', '车床甲', '车床甲', 10, 2, 1, '0', 'C', NULL, DATE '2023-01-01'),
    (2, 'A-002', '厂房使用权', '厂房使用权', 10, 3, 2, '0', 'C', NULL, DATE '2019-01-01'),
    (3, 'A-003', '铣床', '铣床', 10, 1, 3, '0', 'C', NULL, DATE '2024-01-01'),
    (4, 'B-001', '钻床', '钻床', 20, 1, 4, '0', 'C', NULL, DATE '2022-01-01');
-- id, number, realcard, org, book, use, cat, currency, method, status, bizperiod, endperiod, clearperiod, date,
-- originalval, residual, life, used, monthdepre, addupyeardepre, accumdepre, decval, networth, netamount, tax
INSERT INTO fa_card_fin VALUES
    (100, 'A-001', 1, 10, 1, 1, 2, 1, 1, 'C', 0, 202401, 0, DATE '2023-01-01', 12000, 0, 120, 12, 100, 1200, 1200, 0, 10800, 10800, 0),
    (101, 'A-001', 1, 10, 1, 1, 2, 1, 1, 'C', 202401, 202402, 0, DATE '2023-01-01', 12000, 0, 120, 13, 100, 100, 1300, 0, 10700, 10700, 0),
    (102, 'A-001', 1, 10, 1, 1, 2, 1, 1, 'C', 202402, 202403, 0, DATE '2023-01-01', 12000, 0, 120, 14, 100, 200, 1400, 0, 10600, 10600, 0),
    (103, 'A-001', 1, 10, 1, 1, 2, 1, 1, 'C', 202403, 99999999999, 0, DATE '2023-01-01', 12000, 0, 120, 15, 100, 300, 1500, 0, 10500, 10500, 0),
    (200, 'A-002', 2, 10, 1, 1, 3, 1, 1, 'C', 0, 99999999999, 0, DATE '2019-01-01', 6000, 0, 60, 60, 100, 1200, 6000, 0, 0, 0, 0),
    (300, 'A-003', 3, 10, 1, 1, 1, 1, 1, 'C', 202401, 202402, 0, DATE '2024-01-01', 24000, 0, 120, 1, 200, 200, 200, 0, 23800, 23800, 0),
    (301, 'A-003', 3, 10, 1, 1, 1, 1, 1, 'C', 202402, 202403, 0, DATE '2024-01-01', 24000, 0, 120, 2, 250, 450, 450, 0, 23550, 23550, 0),
    (302, 'A-003', 3, 10, 1, 1, 1, 1, 1, 'C', 202403, 99999999999, 0, DATE '2024-01-01', 24000, 0, 120, 3, 200, 650, 650, 0, 23350, 23350, 0),
    (400, 'B-001', 4, 20, 2, 1, 1, 1, 1, 'C', 0, 99999999999, 0, DATE '2022-01-01', 5000, 0, 50, 10, 0, 0, 1000, 0, 4000, 4000, 0);
INSERT INTO fa_depreadjustbill VALUES (1, 'DA-1', 10, 1, 202402, 'C'), (2, 'DA-2', 10, 1, 202403, 'A');
INSERT INTO fa_depreadjustbill_entryentity VALUES (1, 1, 3, 200, 250), (2, 2, 1, 100, 120);
