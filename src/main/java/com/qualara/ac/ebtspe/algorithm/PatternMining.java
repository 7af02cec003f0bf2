package com.qualara.ac.ebtspe.algorithm;

import com.qualara.ac.ebtspe.mr.reducer.patternmining.PatternMiningResult.Candidate;
import com.qualara.ac.ebtspe.setting.Setting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Grows the pattern forest level by level: after each mining pass the candidates (patterns of the
 * last level extended by one earlier event) that enough entities show (vertical support at least
 * minVerticalSupport) become patterns. Mining ends when a level adds no pattern, or at the
 * maximum level when the level is not automatic (at most 20 levels otherwise).
 */
public class PatternMining {
    private static final int MAX_AUTO_LEVEL = 20;

    private final Setting setting;
    private final int numberOfEntity;
    private final int numberOfTimeInterval;
    private final PatternForest patternForest;
    private final List<Integer> inactiveEntityID = new ArrayList<Integer>();
    private int nextID = 1;
    private boolean finished = false;

    /**
     * @param eventTypeEventValueCats the event types patterns end with (the failure types), with
     *            their numbers of value states
     */
    public PatternMining(Setting setting, int numberOfEntity, int numberOfTimeInterval, boolean hasEventValue,
            Map<Integer, Integer> eventTypeEventValueCats) {
        this.setting = setting;
        this.numberOfEntity = numberOfEntity;
        this.numberOfTimeInterval = numberOfTimeInterval;
        this.patternForest = new PatternForest(eventTypeEventValueCats.keySet());
    }

    public PatternForest getPatternForest() {
        return patternForest;
    }

    /** The entities that showed no candidate on some level. */
    public List<Integer> getInactiveEntityID() {
        return inactiveEntityID;
    }

    public int getNumberOfTimeInterval() {
        return numberOfTimeInterval;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Takes the candidates of a pass: those frequent enough become patterns, with their vertical
     * support, confidence and the counts of each entity.
     */
    public void updateMatchedPattern(Map<String, Candidate> candidates, List<Integer> inactiveEntities) {
        int level = patternForest.getLevel() + 1;
        int added = 0;
        for (Candidate candidate : candidates.values()) {
            double verticalSupport = numberOfEntity > 0
                    ? (double) candidate.getEntityCounts().size() / numberOfEntity : 0;
            if (verticalSupport < setting.getMinVerticalSupport() || verticalSupport == 0) {
                continue;
            }
            Pattern parent = candidate.getParentID() < 0 ? null : patternForest.getPattern(candidate.getParentID());
            Pattern pattern = new Pattern(nextID++, parent, candidate.getTimeInterval(), candidate.getEventType(),
                    candidate.getEventValue());
            long occurrences = 0;
            for (Map.Entry<Integer, Integer> entry : candidate.getEntityCounts().entrySet()) {
                occurrences += entry.getValue();
                patternForest.getHorSupport().add(entry.getKey(), pattern.getID(), entry.getValue());
            }
            pattern.setVerticalSupport(verticalSupport);
            pattern.setConfidence(candidate.getAntecedentCount() > 0
                    ? (double) occurrences / candidate.getAntecedentCount() : 0);
            patternForest.addPattern(pattern);
            added++;
        }
        inactiveEntityID.addAll(inactiveEntities);
        patternForest.setLevel(level);
        int maxLevel = setting.isPatternLevelAuto() ? MAX_AUTO_LEVEL : setting.getMaxPatternLevel();
        finished = added == 0 || level >= maxLevel;
    }
}
