-- The application's data: one table per entity that the code reads, with the fields it reads.
-- An entity key is its table; a reference field is a BIGINT column REFERENCES <entity>(id) (a dotted path is a join);
-- an entry entity <entity>.<entry> is the table <entity>_<entry> with parentid REFERENCES <entity>(id).
-- Periods have ids that grow with time. Amounts are DECIMAL(19,2); used life and used months are months.

CREATE TABLE bos_org (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(100),
    parent BIGINT REFERENCES bos_org(id));
CREATE TABLE bd_periodtype (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(100));
CREATE TABLE bd_period (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(100), periodyear INT, periodnumber INT,
    periodtype BIGINT REFERENCES bd_periodtype(id), begindate DATE, enddate DATE);
CREATE TABLE bd_currency (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(100));
-- depreciation use: its number is numeric text (the org tree plugin compares numbers as longs)
CREATE TABLE fa_depreuse (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(100));
CREATE TABLE fa_depremethod (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(100));
CREATE TABLE fa_changemode (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(100));
-- asset category; applytype is the financial category (AssetCatApplyTypeEnum value); createorg shares it down the org tree
CREATE TABLE fa_assetcategory (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(100), level INT,
    parent BIGINT REFERENCES fa_assetcategory(id), applytype VARCHAR(10), createorg BIGINT REFERENCES bos_org(id));
CREATE TABLE fa_assetbook (id BIGINT PRIMARY KEY, org BIGINT REFERENCES bos_org(id),
    depreuse BIGINT REFERENCES fa_depreuse(id), periodtype BIGINT REFERENCES bd_periodtype(id),
    startperiod BIGINT REFERENCES bd_period(id), curperiod BIGINT REFERENCES bd_period(id),
    basecurrency BIGINT REFERENCES bd_currency(id), ismainbook BOOLEAN DEFAULT FALSE);

-- real card: masterid = own id for the current card (isbak '0'); srcbillid = the lease contract's masterid of a right-of-use card
CREATE TABLE fa_card_real (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(100), assetname VARCHAR(100),
    org BIGINT REFERENCES bos_org(id), assetcat BIGINT REFERENCES fa_assetcategory(id), masterid BIGINT,
    isbak VARCHAR(1) DEFAULT '0', billstatus VARCHAR(1), srcbillid BIGINT, realaccountdate DATE);
-- financial card: a chain of versions of one real card per book (number = the real card's number). A version is valid
-- from bizperiod up to, not including, endperiod (99999999999 for the newest); an initial card has bizperiod 0;
-- clearperiod 0 = never cleared, else the clear period (the clearing writes a version with bizperiod = clearperiod).
-- monthdepre is the depreciation of the version's period; addupyeardepre, accumdepre, depredamount (used months)
-- are the sums after it. networth = originalval - accumdepre; netamount = networth - decval.
-- bizperiod is a reference (callers read bizperiod.periodyear) but holds 0 for initial cards: the table does not check it.
CREATE TABLE fa_card_fin (id BIGINT PRIMARY KEY, number VARCHAR(50), realcard BIGINT REFERENCES fa_card_real(id),
    org BIGINT REFERENCES bos_org(id), assetbook BIGINT REFERENCES fa_assetbook(id),
    depreuse BIGINT REFERENCES fa_depreuse(id), assetcat BIGINT REFERENCES fa_assetcategory(id),
    basecurrency BIGINT REFERENCES bd_currency(id), depremethod BIGINT REFERENCES fa_depremethod(id),
    billstatus VARCHAR(1), bizperiod BIGINT REFERENCES bd_period(id), endperiod BIGINT, clearperiod BIGINT DEFAULT 0,
    finaccountdate DATE, originalval DECIMAL(19,2), preresidualval DECIMAL(19,2), preusingamount INT, depredamount INT,
    monthdepre DECIMAL(19,2), addupyeardepre DECIMAL(19,2), accumdepre DECIMAL(19,2), decval DECIMAL(19,2),
    networth DECIMAL(19,2), netamount DECIMAL(19,2), incometax DECIMAL(19,2));
ALTER TABLE fa_card_fin SET REFERENTIAL_INTEGRITY FALSE;

-- clear bill (changemode 21 = merge); detail_entry.fincard is the version written by the clearing
CREATE TABLE fa_clearbill (id BIGINT PRIMARY KEY, billno VARCHAR(50), org BIGINT REFERENCES bos_org(id),
    billstatus VARCHAR(1), changemode BIGINT REFERENCES fa_changemode(id), clearperiod BIGINT REFERENCES bd_period(id),
    cleardate DATE);
CREATE TABLE fa_clearbill_detail_entry (id BIGINT PRIMARY KEY, parentid BIGINT REFERENCES fa_clearbill(id),
    realcard BIGINT REFERENCES fa_card_real(id), fincard BIGINT REFERENCES fa_card_fin(id));

-- depreciation adjustment bill; entryentity.realcard is the real card's masterid
CREATE TABLE fa_depreadjustbill (id BIGINT PRIMARY KEY, billno VARCHAR(50), org BIGINT REFERENCES bos_org(id),
    depreuse BIGINT REFERENCES fa_depreuse(id), period BIGINT REFERENCES bd_period(id), billstatus VARCHAR(1));
CREATE TABLE fa_depreadjustbill_entryentity (id BIGINT PRIMARY KEY, parentid BIGINT REFERENCES fa_depreadjustbill(id),
    realcard BIGINT REFERENCES fa_card_real(id), bfrdepreamount DECIMAL(19,2), aftdepreamount DECIMAL(19,2));
CREATE VIEW t_fa_depreadjustbill AS SELECT id fid, billno fbillno, org forgid, depreuse fdepreuseid, period fperiodid,
    billstatus fbillstatus FROM fa_depreadjustbill;
CREATE VIEW t_fa_depreadjustentry AS SELECT parentid fid, id fentryid, realcard frealcardid,
    bfrdepreamount fbfrdepreamount, aftdepreamount faftdepreamount FROM fa_depreadjustbill_entryentity;

-- lease contract: each version is a row; the current one has isbak FALSE and id = masterid; version is yyyyMMdd text.
-- sourcetype A = new contract (initconfirmdate), B = taken over at the system switch (sysswitchdate).
-- addupyear* and accum* are the opening values carried by the version.
CREATE TABLE fa_lease_contract (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(100), masterid BIGINT,
    org BIGINT REFERENCES bos_org(id), currency BIGINT REFERENCES bd_currency(id), status VARCHAR(1),
    isbak BOOLEAN DEFAULT FALSE, version VARCHAR(20), sourcetype VARCHAR(1), isexempt BOOLEAN DEFAULT FALSE,
    settlesharesrcid BIGINT DEFAULT 0, initconfirmdate DATE, sysswitchdate DATE, leasestartdate DATE, leaseenddate DATE,
    leaseterminationdate DATE, addupyearrent DECIMAL(19,2) DEFAULT 0, addupyearinterest DECIMAL(19,2) DEFAULT 0,
    accumrent DECIMAL(19,2) DEFAULT 0, accuminterest DECIMAL(19,2) DEFAULT 0);
CREATE VIEW t_fa_lease_contract_new AS SELECT id fid, masterid fmasterid, org forgid,
    leaseterminationdate fleaseterminationdate FROM fa_lease_contract;
-- rent settle rows, read by SQL alone: one per contract version and amortization period
CREATE TABLE t_fa_lease_rent_settle (fid BIGINT PRIMARY KEY, forgid BIGINT, fleasecontractid BIGINT,
    famortizationperiodid BIGINT, fsettledatemonth INT, frent DECIMAL(19,2), finterest DECIMAL(19,2),
    fendleaseliab DECIMAL(19,2), finterestdays INT, fsourcetype VARCHAR(1));
CREATE TABLE fa_lease_init (id BIGINT PRIMARY KEY, org BIGINT REFERENCES bos_org(id), systemswitchday DATE);

-- application parameters per org (org 0 = all orgs) and entity, e.g. CardReportSumFlag = 'true'/'false'
CREATE TABLE fa_billparam (id BIGINT PRIMARY KEY, param VARCHAR(100), org BIGINT, entity VARCHAR(100), "value" VARCHAR(200));
