package com.qualara.ac.acpmml.settings;

/**
 * The rule measure association scoring ranks rules by (parameter assocRuleCriterion).
 */
public enum AssocRuleCriterionType {
    Confidence, Support, RuleSupport, Lift, DeployAbility;

    /**
     * @param value "confidence", "support", "rulesupport", "lift" or "deployability"
     * @return the criterion; Confidence, the default, for null or another value
     */
    public static AssocRuleCriterionType fromString(String value) {
        if (ScoreSettingTags.Param_AssocRuleCriterionSup.equalsIgnoreCase(value)) {
            return Support;
        }
        if (ScoreSettingTags.Param_AssocRuleCriterionRuleSup.equalsIgnoreCase(value)) {
            return RuleSupport;
        }
        if (ScoreSettingTags.Param_AssocRuleCriterionLift.equalsIgnoreCase(value)) {
            return Lift;
        }
        if (ScoreSettingTags.Param_AssocRuleCriterionDeployAbility.equalsIgnoreCase(value)) {
            return DeployAbility;
        }
        return Confidence;
    }
}
