package com.qualara.ac.acpmml.settings;

/**
 * Whether association scoring only recommends consequents that are not in the basket yet
 * (IsOutsideBasket), only those already in it (IsInsideBasket), or does not check
 * (NotCheckBasket); parameter assocCheckBasket.
 */
public enum AssocCheckBasketType {
    IsOutsideBasket, IsInsideBasket, NotCheckBasket;

    /**
     * @param value "isOutsideBasket", "isInsideBasket" or "notCheckBasket"
     * @return the type; IsOutsideBasket, the default, for null or another value
     */
    public static AssocCheckBasketType fromString(String value) {
        if (ScoreSettingTags.Param_AssocIsInsideBasket.equalsIgnoreCase(value)) {
            return IsInsideBasket;
        }
        if (ScoreSettingTags.Param_AssocNotCheckBasketString.equalsIgnoreCase(value)) {
            return NotCheckBasket;
        }
        return IsOutsideBasket;
    }
}
