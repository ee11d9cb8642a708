-- Asset health status and group asset report at 2025-06 (books' current period), a year before 2024-06.
-- Org 11: C1 fully depreciated, C2 at half (60 of 120), C3 under half (59 of 120), C4 added in 2025-06 (6 of 60),
-- C5 cleared in 2024-12, C6 unaudited; org 12: D1 (24 of 60), its original value raised from 2000 to 2246.90.
INSERT INTO bd_periodtype VALUES (1, '01', '月度');
INSERT INTO bd_period (id, number, name, periodyear, periodnumber, periodtype) VALUES
    (202406, '202406', '2024年6期', 2024, 6, 1), (202412, '202412', '2024年12期', 2024, 12, 1),
    (202506, '202506', '2025年6期', 2025, 6, 1);
INSERT INTO bd_currency VALUES (1, 'CNY', '人民币');
INSERT INTO bos_org VALUES (11, '11', '甲公司', NULL), (12, '12', '乙公司', NULL);
INSERT INTO fa_depreuse VALUES (1, '1', '会计折旧');
INSERT INTO fa_assetcategory VALUES (1, '01', '房屋', 1, NULL, 'A', 11), (2, '02', '设备', 1, NULL, 'A', 11);
INSERT INTO fa_assetbook VALUES (1, 11, 1, 1, 202406, 202506, 1, TRUE), (2, 12, 1, 1, 202406, 202506, 1, TRUE);
INSERT INTO fa_card_fin (id, number, org, assetbook, depreuse, assetcat, billstatus, bizperiod, endperiod, clearperiod,
    originalval, preusingamount, depredamount, accumdepre, networth) VALUES
    (11, 'C1', 11, 1, 1, 1, 'C', 202406, 202506, 0, 1000, 120, 108, 899.90, 100.10),
    (12, 'C1', 11, 1, 1, 1, 'C', 202506, 99999999999, 0, 1000, 120, 120, 999.90, 0.10),
    (21, 'C2', 11, 1, 1, 1, 'C', 202406, 202506, 0, 2000, 120, 48, 800, 1200),
    (22, 'C2', 11, 1, 1, 1, 'C', 202506, 99999999999, 0, 2000, 120, 60, 1000, 1000),
    (31, 'C3', 11, 1, 1, 2, 'C', 202406, 202506, 0, 3000, 120, 47, 1175, 1825),
    (32, 'C3', 11, 1, 1, 2, 'C', 202506, 99999999999, 0, 3000, 120, 59, 1475, 1525),
    (42, 'C4', 11, 1, 1, 2, 'C', 202506, 99999999999, 0, 500, 60, 6, 50, 450),
    (51, 'C5', 11, 1, 1, 2, 'C', 202406, 202412, 202412, 500, 60, 30, 250, 250),
    (52, 'C5', 11, 1, 1, 2, 'C', 202412, 99999999999, 202412, 500, 60, 36, 300, 200),
    (62, 'C6', 11, 1, 1, 2, 'A', 202506, 99999999999, 0, 900, 60, 0, 0, 900),
    (71, 'D1', 12, 2, 1, 2, 'C', 202406, 202506, 0, 2000, 60, 12, 400, 1600),
    (72, 'D1', 12, 2, 1, 2, 'C', 202506, 99999999999, 0, 2246.90, 60, 24, 800, 1446.90);
INSERT INTO host_user VALUES (1, '用户一', FALSE), (2, '无组织', FALSE);
INSERT INTO host_userorg VALUES (1, 11), (1, 12);
