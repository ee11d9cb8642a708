/*
 * Maps the stored applytype codes of asset categories to localized category-type names.
 */
package kd.fi.fa.business.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 资产类别的财务分类（fa_assetcategory.applytype 的值）。
 */
public enum AssetCatApplyTypeEnum {
    FIXED_ASSET("A"),
    USE_RIGHT_ASSET("B");

    private final String value;

    AssetCatApplyTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Every constant other than USE_RIGHT_ASSET gets the fixed-asset name.
     */
    private String getName() {
        if (this == USE_RIGHT_ASSET) {
            return ResManager.loadKDString("使用权资产", "AssetCatApplyTypeEnum_1", "fi-fa-report", new Object[0]);
        }
        return ResManager.loadKDString("固定资产", "AssetCatApplyTypeEnum_0", "fi-fa-report", new Object[0]);
    }

    /**
     * 值对应的名称；空值或未知值原样给出其文本（空值为空串）。
     */
    public static String getNameByValue(Object value) {
        if (value == null) {
            return "";
        }
        for (AssetCatApplyTypeEnum type : values()) {
            // Matching uses value.toString(), so any object whose text is "A" or "B" matches;
            // other text, e.g. "C", comes back unchanged.
            if (type.value.equals(value.toString())) {
                return type.getName();
            }
        }
        return value.toString();
    }
}
