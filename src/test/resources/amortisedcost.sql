-- Lease amortised cost, org 1 (lease switch 2025-04-01; book at 2025-09, depreciated through 2025-08).
-- L-1: version 11 (20250101) and version 1 (20250801); rent 1000 + interest 100 a period, liability 30000 - 900 k
-- (v11) / rent 1200 + interest 120, liability 36000 - 1080 k (v1), k = 1 at 2025-04, through 2027-12; opening values
-- year 3000 / 300, accumulated 15000 / 1500. Its right-of-use card RU-1 depreciates 1000 a period from 2025-01.
-- L-2 terminated 2025-05-20 (clear bill in 2025-05); L-3 expired 2025-05-31; L-4 settles through L-3.
-- Org 2's contract has the version 'V2'. Org 3 has a book and a lease init with no switch day;
-- its contract L-6 (rent 200 + interest 20 from 2025-04) has a right-of-use card numbered RU-1 too (numbers are per org).
INSERT INTO bd_periodtype VALUES (1, '01', '月度');
INSERT INTO bd_period SELECT y.x * 100 + m.x, CAST(y.x * 100 + m.x AS VARCHAR), y.x || '年' || m.x || '期', y.x, m.x, 1,
    DATEADD(MONTH, (y.x - 2025) * 12 + m.x - 1, DATE '2025-01-01'),
    DATEADD(DAY, -1, DATEADD(MONTH, (y.x - 2025) * 12 + m.x, DATE '2025-01-01'))
    FROM SYSTEM_RANGE(2025, 2027) y(x), SYSTEM_RANGE(1, 12) m(x);
INSERT INTO bd_currency VALUES (1, 'CNY', '人民币');
INSERT INTO bos_org VALUES (1, '01', 'A公司', NULL), (2, '02', 'B公司', NULL), (3, '03', 'C公司', NULL);
INSERT INTO fa_depreuse VALUES (1, '1', '会计折旧');
INSERT INTO fa_assetcategory VALUES (1, '01', '使用权资产', 1, NULL, 'B', 1);
INSERT INTO fa_assetbook VALUES (1, 1, 1, 1, 202501, 202509, 1, TRUE), (2, 2, 1, 1, 202501, 202509, 1, TRUE),
    (3, 3, 1, 1, 202501, 202509, 1, TRUE);
INSERT INTO fa_lease_init VALUES (1, 1, DATE '2025-04-01'), (2, 3, NULL);
INSERT INTO fa_lease_contract (id, number, name, masterid, org, currency, status, isbak, version, sourcetype,
    settlesharesrcid, initconfirmdate, sysswitchdate, leaseenddate, leaseterminationdate, addupyearrent,
    addupyearinterest, accumrent, accuminterest) VALUES
    (1, 'L-1', '办公室V2', 1, 1, 1, 'C', FALSE, '20250801', 'B', 0, NULL, DATE '2025-04-01', DATE '2027-12-31', NULL, 3000, 300, 15000, 1500),
    (11, 'L-1', '办公室V1', 1, 1, 1, 'C', TRUE, '20250101', 'B', 0, NULL, DATE '2025-04-01', DATE '2027-12-31', NULL, 3000, 300, 15000, 1500),
    (2, 'L-2', '仓库', 2, 1, 1, 'C', FALSE, '20250401', 'A', 0, DATE '2025-04-01', NULL, DATE '2027-12-31', DATE '2025-05-20', 0, 0, 0, 0),
    (3, 'L-3', '设备', 3, 1, 1, 'C', FALSE, '20250401', 'A', 0, DATE '2025-04-01', NULL, DATE '2025-05-31', NULL, 0, 0, 0, 0),
    (4, 'L-4', '门店', 4, 1, 1, 'C', FALSE, '20250401', 'A', 3, DATE '2025-04-01', NULL, DATE '2027-12-31', NULL, 0, 0, 0, 0),
    (5, 'L-5', '车位', 5, 2, 1, 'C', FALSE, 'V2', 'A', 0, DATE '2025-04-01', NULL, DATE '2027-12-31', NULL, 0, 0, 0, 0),
    (6, 'L-6', '车库', 6, 3, 1, 'C', FALSE, '20250401', 'A', 0, DATE '2025-04-01', NULL, DATE '2027-12-31', NULL, 0, 0, 0, 0);
-- rent settle rows: contract, org, rent, interest, liability at k = 0, its fall a period, last k (2025-04 is k = 1)
INSERT INTO t_fa_lease_rent_settle (fid, forgid, fleasecontractid, famortizationperiodid, frent, finterest, fendleaseliab,
    finterestdays, fsourcetype) SELECT c.lc * 100 + r.x, c.org, c.lc, p.id, c.rent, c.intr, c.l0 - c.fall * r.x, 30, 'A'
    FROM (VALUES (11, 1, 1000, 100, 30000, 900, 33), (1, 1, 1200, 120, 36000, 1080, 33), (2, 1, 500, 50, 10000, 450, 2),
        (3, 1, 300, 30, 600, 300, 2), (6, 3, 200, 20, 6000, 200, 30)) c(lc, org, rent, intr, l0, fall, t)
    JOIN SYSTEM_RANGE(1, 33) r(x) ON r.x <= c.t
    JOIN bd_period p ON (p.periodyear - 2025) * 12 + p.periodnumber = r.x + 3;
INSERT INTO fa_card_real (id, number, name, org, assetcat, masterid, billstatus, srcbillid) VALUES
    (1, 'RU-1', '办公室使用权', 1, 1, 1, 'C', 1), (2, 'RU-2', '仓库使用权', 1, 1, 2, 'C', 2), (3, 'RU-1', '车库使用权', 3, 1, 3, 'C', 6);
INSERT INTO fa_clearbill VALUES (1, 'CB-1', 1, 'C', NULL, 202505, DATE '2025-05-20');
INSERT INTO fa_clearbill_detail_entry VALUES (1, 1, 2, NULL);
-- RU-1 of org 1 (36000) and of org 3 (3600), over 36 months: one version per period 2025-01 .. 2025-08 (the last one open)
INSERT INTO fa_card_fin (id, number, realcard, org, assetbook, depreuse, assetcat, billstatus, bizperiod, endperiod,
    clearperiod, originalval, preresidualval, preusingamount, depredamount, monthdepre, addupyeardepre, accumdepre,
    decval, networth, netamount) SELECT c.rc * 100 + x, 'RU-1', c.rc, c.org, c.org, 1, 1, 'C', 202500 + x,
    CASE WHEN x = 8 THEN 99999999999 ELSE 202501 + x END, 0, c.val, 0, 36, x, c.val / 36, c.val / 36 * x, c.val / 36 * x, 0,
    c.val - c.val / 36 * x, c.val - c.val / 36 * x
    FROM (VALUES (1, 1, 36000), (3, 3, 3600)) c(rc, org, val) JOIN SYSTEM_RANGE(1, 8) t(x) ON TRUE;
