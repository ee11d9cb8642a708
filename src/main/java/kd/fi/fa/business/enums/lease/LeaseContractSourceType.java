package kd.fi.fa.business.enums.lease;

/**
 * 租赁合同来源类型（fa_lease_contract.sourcetype 的值为枚举名）。
 */
public enum LeaseContractSourceType {
    /**
     * 新增合同，自初始确认日起核算
     */
    A,
    /**
     * 初始化合同，自系统切换日起核算
     */
    B
}
