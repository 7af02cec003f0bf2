package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acpmml.model.BaseModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The embedded models of a mining model (PMML 3 DecisionTree and Regression children), in
 * document order, and the method that combines them (modelChain when they publish result
 * fields, else selectAll).
 */
public class EmbeddedModels implements Iterable<BaseModel> {

    private MultipleModelMethod multipleModelMethod;
    private final List<BaseModel> embeddedModels = new ArrayList<BaseModel>();

    public EmbeddedModels(MultipleModelMethod multipleModelMethod) {
        this.multipleModelMethod = multipleModelMethod;
    }

    public MultipleModelMethod getMultipleModelMethod() {
        return multipleModelMethod;
    }

    public void setMultipleModelMethod(MultipleModelMethod multipleModelMethod) {
        this.multipleModelMethod = multipleModelMethod;
    }

    public void add(BaseModel model) {
        embeddedModels.add(model);
    }

    public BaseModel get(int index) {
        return embeddedModels.get(index);
    }

    public int size() {
        return embeddedModels.size();
    }

    /**
     * @return the models; the list is the one held here
     */
    public List<BaseModel> getEmbeddedModels() {
        return embeddedModels;
    }

    @Override
    public Iterator<BaseModel> iterator() {
        return embeddedModels.iterator();
    }
}
