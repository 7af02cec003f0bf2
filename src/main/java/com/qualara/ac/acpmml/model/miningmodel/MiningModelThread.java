/*
 * Scores a fixed group of mining-model segments against each record published through the shared
 * resource manager, looping until status is cleared or the thread is interrupted. Setup comes
 * first: addSeg collects segments, then finishSetup or reFinishSetup copies their predicates and
 * models into arrays indexed like the segment list and decides whether the tree path is used. For
 * each record the thread waits on the shared lock and condition until the output manager's
 * finished flag is false. It then clears and refills the output lists, sets the flag back to true
 * and waits at the shared cyclic barrier.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acpmml.common.predicate.PredicateResult;
import com.qualara.ac.acpmml.common.predicate.ScorePredicate;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.tree.TreeModel;
import com.qualara.ac.acpmml.record.OutputRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Worker that scores its own segments for each record handed over by the resource manager. Each
 * result is appended to the shared output manager in segment order.
 */
public class MiningModelThread extends Thread implements Serializable {
    /**
     * Segments in scoring order; after setup, index i here matches index i in predicates, models
     * and treeModels.
     */
    private List<Segment> segments = new ArrayList<Segment>();

    private BaseModelResourceManager resourceManager;
    private BaseModelOutputManager outputManager;

    private boolean status = true;
    private ScorePredicate[] predicates = null;
    private ScoreModel[] models = null;
    private TreeModel[] treeModels = null;
    private boolean isTreeModel = false;
    /**
     * Stays -1 until a setup method runs, so the scoring loops run zero times and each record
     * leaves the output lists empty.
     */
    private int segSize = -1;
    /**
     * Sum of getDepth over the trees whose predicate held for the last record; only the tree path
     * updates it.
     */
    private double depth = 0.0;

    MiningModelThread(BaseModelOutputManager outputManager, BaseModelResourceManager resourceManager) {
        this.outputManager = outputManager;
        this.resourceManager = resourceManager;
    }

    @Override
    public void run() {
        while (status) {
            // The flag is re-checked after every wakeup, so a return from await while the flag is
            // still true puts the thread back to waiting.
            this.resourceManager.getLock().lock();
            try {
                // The thread waits only while output is marked finished. An interrupt ends the
                // wait and the thread.
                while (this.outputManager.isHasFinishedOutput()) {
                    this.resourceManager.getCondLock().await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } finally {
                this.resourceManager.getLock().unlock();
            }
            // The outputs of the previous record are dropped. Tree models also get the
            // missing-value flag. depth is reset per record and sums the depths of the matched
            // trees.
            outputManager.getBaseModelOutputs().clear();
            outputManager.getBaseModelWeights().clear();
            if (isTreeModel) {
                depth = 0.0;
                for (int i = 0; i < segSize; i++) {
                    Segment seg = this.segments.get(i);
                    ScorePredicate predicate = predicates[i];
                    // Predicates are tested on the encoded record, while the model scores the raw
                    // input record together with the encoded flag.
                    PredicateResult result = predicate.evaluate(resourceManager.getEncodedRecord());
                    if (PredicateResult.True == result) {
                        TreeModel baseModel = treeModels[i];
                        OutputRecord baseOutput = (OutputRecord) baseModel.score(this.resourceManager.getInputRecord(),
                                this.resourceManager.isEncoded(), this.resourceManager.isHasMissingValues);

                        // The result is appended; a segment whose predicate is not True adds
                        // nothing.
                        if (i < outputManager.getBaseModelOutputs().size()) {
                            outputManager.getBaseModelOutputs().set(i, baseOutput);
                            outputManager.getBaseModelWeights().set(i, seg.getWeight());
                        } else {
                            outputManager.getBaseModelOutputs().add(baseOutput);
                            outputManager.getBaseModelWeights().add(seg.getWeight());
                        }
                        // Example: if trees of depth 3 and 5 match, depth ends at 8 for this
                        // record.
                        depth += baseModel.getDepth();
                    }
                }
            } else {
                for (int i = 0; i < segSize; i++) {
                    Segment seg = this.segments.get(i);
                    ScorePredicate predicate = predicates[i];
                    PredicateResult result = predicate.evaluate(resourceManager.getEncodedRecord());
                    if (PredicateResult.True == result) {
                        ScoreModel baseModel = models[i];
                        OutputRecord baseOutput = (OutputRecord) baseModel.score(this.resourceManager.getInputRecord(),
                                this.resourceManager.isEncoded());

                        if (i < outputManager.getBaseModelOutputs().size()) {
                            outputManager.getBaseModelOutputs().set(i, baseOutput);
                            outputManager.getBaseModelWeights().set(i, seg.getWeight());
                        } else {
                            outputManager.getBaseModelOutputs().add(baseOutput);
                            outputManager.getBaseModelWeights().add(seg.getWeight());
                        }
                    }
                }
            }
            // The flag goes back to true before the barrier, so the next pass blocks in await
            // until the flag is cleared again for a new record.
            outputManager.setHasFinishedOutput(true);
            try {
                // Any exception from the barrier, including interruption or a broken barrier, is
                // caught, and the loop goes on to the status check.
                this.resourceManager.getCyclicBarrier().await();
            } catch (Exception e) {}
        }
    }

    /**
     * Status is read only at the top of the loop, so clearing it stops the thread after the
     * current record. A thread already waiting on the condition stays there until the flag is
     * cleared or it is interrupted.
     */
    public void setStatus(boolean status) {
        this.status = status;
    }

    public void addSeg(Segment seg) {
        this.segments.add(seg);
    }

    /**
     * Call this after every addSeg. The arrays are rebuilt whenever the segment count changed.
     * Tree scoring is used only when every segment model is a TreeModel, and those trees are
     * flagged as base models.
     */
    public void finishSetup() {
        this.segSize = this.segments.size();
        // isTreeModel starts true and any non-TreeModel segment clears it; with no segments it
        // stays true and treeModels is empty.
        this.isTreeModel = true;
        if (predicates == null || predicates.length != this.segments.size()) {
            predicates = new ScorePredicate[this.segments.size()];
            models = new ScoreModel[this.segments.size()];
            for (int i = 0; i < this.segments.size(); i++) {
                Segment seg = this.segments.get(i);
                predicates[i] = seg.getPredicate();
                models[i] = seg.getModelElement();
                if (!(models[i] instanceof TreeModel)) {
                    isTreeModel = false;
                }
            }
        }
        if (isTreeModel) {
            treeModels = new TreeModel[this.segments.size()];
            for (int i = 0; i < this.segments.size(); i++) {
                treeModels[i] = (TreeModel) models[i];
                treeModels[i].setBaseModel(true);
            }
        }
    }

    /**
     * Unlike finishSetup, this always rebuilds every array from the current segments and never
     * calls setBaseModel on the trees.
     */
    public void reFinishSetup() {
        this.segSize = this.segments.size();
        this.isTreeModel = true;
        predicates = new ScorePredicate[this.segments.size()];
        models = new ScoreModel[this.segments.size()];
        for (int i = 0; i < this.segments.size(); i++) {
            Segment seg = this.segments.get(i);
            predicates[i] = seg.getPredicate();
            models[i] = seg.getModelElement();
            if (!(models[i] instanceof TreeModel)) {
                isTreeModel = false;
            }
        }
        if (isTreeModel) {
            treeModels = new TreeModel[this.segments.size()];
            for (int i = 0; i < this.segments.size(); i++) {
                treeModels[i] = (TreeModel) models[i];
            }
        }
    }

    public double getDepth() {
        return depth;
    }

    /**
     * Only the list and the count are reset. The arrays keep their contents, but with segSize 0
     * the scoring loops do nothing until a setup method runs again.
     */
    public void clearSegs() {
        this.segments.clear();
        this.segSize = 0;
    }
}
