package com.qualara.ac.ebtspe;

import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.ebtspe.base.Constant;
import com.qualara.ac.ebtspe.mr.mapper.MapOutputRecordChannel;
import com.qualara.ac.ebtspe.mr.mapper.OutputFactory;
import com.qualara.ac.ebtspe.setting.Setting;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;

/**
 * The EBTSPE mapper: passes on, for the job in its parameters, the records whose fields hold
 * valid values, cut down to the fields the job needs and laid out for its grouping
 * (MapOutputRecordChannel).
 */
public class EBTSPEMapComponent extends JobComponent {

    public EBTSPEMapComponent() {
        super(Constant.MAPPER_COMPONENT_ID, Constant.MAPPER_COMPONENT_DESCRIPTION, "mapSharedDataChannel");
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        Setting setting = parseSetting();
        return AFUtils.toTraversable(new RecordChannel[] { new MapOutputRecordChannel(
                OutputFactory.getSortConfig(setting, jobShareData.getVarList().size()), input, jobShareData, setting,
                VarListHelper.createVarList(input.getDataModel())) });
    }
}
