package com.mediatek.encapsulation.com.mediatek.common.featureoption;

/**
 * The class encapsulates {@link com.mediatek.common.featureoption.FeatureOption}
 *
 */
public final class EncapsulatedFeatureOption {

    /**
     * Encapsulated from {@link com.mediatek.common.featureoption.FeatureOption#EVDO_DT_SUPPORT}
     *
     * @internal
     */
    public static final boolean EVDO_DT_SUPPORT = false;

    /**
     * Encapsulated from {@link com.mediatek.common.featureoption.FeatureOption#MTK_GEMINI_SUPPORT}
     *
     * @internal
     */
    public static final boolean MTK_GEMINI_SUPPORT = true;

    /**
     * Encapsulated from {@link com.mediatek.common.featureoption.FeatureOption#MTK_GEMINI_3G_SWITCH}
     *
     * @internal
     */
    public static final boolean MTK_GEMINI_3G_SWITCH = false;

    /**
     * Encapsulated from {@link com.mediatek.common.featureoption.FeatureOption#MTK_DRM_APP}
     *
     * @internal
     */
    public static final boolean MTK_DRM_APP = true;

    /**
     * Encapsulated from {@link com.mediatek.common.featureoption.FeatureOption#MTK_WAPPUSH_SUPPORT}
     *
     * @internal
     */
    public static final boolean MTK_WAPPUSH_SUPPORT = true;

    /**
     * Encapsulated from {@link com.mediatek.common.featureoption.FeatureOption#MTK_VOLTE_SUPPORT}
     *
     * @internal
     */
    public static final boolean MTK_VOLTE_SUPPORT = false;
    /**
     * Encapsulated from {@link com.mediatek.common.featureoption.FeatureOption#MTK_SEND_RR_SUPPORT}
     *
     * @internal
     */
    public static final boolean MTK_SEND_RR_SUPPORT = true;
    /**
     * Encapsulated from {@link com.mediatek.common.featureoption.FeatureOption#MTK_BRAZIL_CUSTOMIZATION_CLARO}
     *
     * @internal
     */

    public static final boolean MTK_BRAZIL_CUSTOMIZATION_CLARO = false;

    /**
     * Encapsulated from {@link com.mediatek.common.featureoption.FeatureOption#MTK_VT3G324M_SUPPORT}
     *
     * @internal
     */
    public static final boolean MTK_VT3G324M_SUPPORT = false;
}
