/*
 * Finds, for lease contracts, the period in which their right-of-use asset card was cleared. Each
 * contract id is first mapped to its master contract. Audited clear bills are then found through
 * the source bill id of their card entries. The smallest clear period per master is kept, and the
 * result is keyed back by the requested contract ids.
 */
package kd.fi.fa.business.lease.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 租赁工具
 */
public class LeaseUtil {

    /**
     * 合同终止的摊销期间：合同（主合同）的使用权资产卡片的已审核清理单的清理期间，有多张时取最早的。
     *
     * @param contractIds 合同id（任一版本或主合同）
     * @return 合同id -> 清理期间id；没有清理单的合同不在其中
     */
    public static Map<Long, Long> calTerminationAmortizationPeriodId(Set<Long> contractIds) {
        Map<Long, Long> result = new HashMap<>(contractIds.size());
        // An empty set returns at once, without any query.
        if (contractIds.isEmpty()) {
            return result;
        }
        Map<Long, Long> masterIds = new HashMap<>(contractIds.size());
        for (DynamicObject contract : QueryServiceHelper.query("fa_lease_contract", "id,masterid",
                new QFilter("id", "in", contractIds).toArray())) {
            // Several versions of one contract share a master id and so end up with the same
            // period.
            masterIds.put(contract.getLong("id"), contract.getLong("masterid"));
        }
        QFilter[] filters = new QFilter[]{new QFilter("billstatus", "=", BillStatus.C.name()),
                new QFilter("detail_entry.realcard.srcbillid", "in", masterIds.values())};
        Map<Long, Long> masterPeriods = new HashMap<>(masterIds.size());
        for (DynamicObject bill : QueryServiceHelper.query("fa_clearbill",
                "clearperiod,detail_entry.realcard.srcbillid srcbillid", filters)) {
            // Several bills for one master keep the smallest period id, e.g. 501 and 498 give 498.
            masterPeriods.merge(bill.getLong("srcbillid"), bill.getLong("clearperiod"), Math::min);
        }
        // Contracts whose master has no audited clear bill stay out of the result.
        for (Map.Entry<Long, Long> entry : masterIds.entrySet()) {
            Long periodId = masterPeriods.get(entry.getValue());
            if (periodId != null) {
                result.put(entry.getKey(), periodId);
            }
        }
        return result;
    }
}
