/*
 * An abstract base that maps extractor class names to extractor objects and their ".vm" template
 * paths, then renders output through a TableGenerator built from a localization processor and the
 * subclass's resource loader. A subclass fills the maps by calling Create or
 * CreateOutputContainer2, which construct an object for each setter parameter type through
 * reflection and pass it to that setter. getWIZ and getStatsJson need that step first, because a
 * lookup of an unregistered name returns null and the following Generator call throws a
 * NullPointerException. The isExtractor2 flag chooses which map the lookups read.
 */
package com.qualara.ac.outputdeprecated.aobase;

import com.qualara.ac.output.base.util.LogUtils;
import com.qualara.ac.output.util.jsonalization.annotation.NeedClassSwitch;
import com.qualara.ac.output.util.jsonalization.annotation.Persistence;
import com.qualara.ac.output.xmlhelper.reflect.ReflectUtil;
import com.qualara.ac.outputdeprecated.common.Extractor;
import com.qualara.ac.outputdeprecated.common.Extractor2;
import com.qualara.ac.outputdeprecated.common.ExtractorBase;
import com.qualara.ac.outputdeprecated.common.LocalizationProcessorBase;
import com.qualara.ac.outputdeprecated.common.OutputDataObjectClassSwitch;
import com.qualara.ac.outputdeprecated.common.ParameterTuple;
import com.qualara.ac.outputdeprecated.common.ResourceLoaderBase;
import com.qualara.ac.outputdeprecated.common.TableGenerator;
import com.qualara.ac.outputdeprecated.common.settings.OutputSettings;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Persistence(props = {"metaData", "implClass" })
@NeedClassSwitch(implClass = OutputDataObjectClassSwitch.class)
public abstract class OutputDataObject {
    // Keys are the simple name of the setter's parameter type; a setter taking BarExtractor
    // registers under "BarExtractor".
    protected Map<String, Extractor> outputContainer = new HashMap<String, Extractor>();
    protected Map<String, Extractor2> outputContainer2 = new HashMap<String, Extractor2>();
    // False by default, so lookups read outputContainer until CreateOutputContainer2 registers an
    // Extractor2; each Create registration sets it back to false.
    private boolean isExtractor2 = false;
    // Shared by both maps and keyed by the same class names, holding Template_Path() + name +
    // ".vm".
    protected Map<String, String> pathContainer = new HashMap<String, String>();

    public abstract String getSummaryInsightId();

    // Null unless a subclass overrides it; getStatsJson stores the result under the "DataModel"
    // key.
    public String getDataModel() {
        return null;
    }

    @Deprecated
    public String getWIZ(String local, String wid, List<ParameterTuple> parameters) {
        LocalizationProcessorBase process = new OutputLocalizationProcessor(local);
        ResourceLoaderBase loader = getResourceLoader();
        TableGenerator generator = new TableGenerator(process,loader);
        ExtractorBase extractor;
        if(!isExtractor2){
            extractor = outputContainer.get(wid);
        }else{
            extractor = outputContainer2.get(wid);
        }
        return extractor.Generator(generator,pathContainer.get(wid),parameters);
    }

    // For each requested visualisation, the method parses its parameter tuples, takes vis_clazz to
    // pick the extractor and template, and stores the output under the visualisation name. The
    // whole map then renders through Template_Path() + descriptionVm; for {"chart1":
    // [vis_clazz="BarExtractor"]}, the map becomes chart1 → BarExtractor output plus DataModel.
    public String getStatsJson(String local,Map<String, List<ParameterTuple>> requestVisParaMap,String descriptionVm) {
        LocalizationProcessorBase process = new OutputLocalizationProcessor(local);
        ResourceLoaderBase loader = getResourceLoader();
        TableGenerator generator = new TableGenerator(process,loader);
        Map<String, String> statsJsonMap = new HashMap<String, String>();
        String visStatJson;
        ExtractorBase extractor;
        for (String visName : requestVisParaMap.keySet()) {
            List<ParameterTuple> parameter = requestVisParaMap.get(visName);
            Map<ParameterTuple.ParameterKey, Object> paraMap = ParameterTuple.parse(parameter);
            // The cast throws ClassCastException if vis_clazz parsed to a non-String value.
            String visClazz = (String)paraMap.get(ParameterTuple.ParameterKey.vis_clazz);
            if(!isExtractor2){
                extractor = outputContainer.get(visClazz);
            }else{
                extractor = outputContainer2.get(visClazz);
            }
            visStatJson = extractor.Generator(generator,pathContainer.get(visClazz),parameter);
            statsJsonMap.put(visName, visStatJson);
        }
        // This is put after the loop, so a visualisation named "DataModel" is overwritten by
        // getDataModel().
        statsJsonMap.put("DataModel", getDataModel());
        return generator.Generator(Template_Path()+descriptionVm,statsJsonMap);
    }

    protected abstract ResourceLoaderBase getResourceLoader();
    // Reports the runtime subclass's canonical name; setImplClass ignores its argument, so this
    // value always comes from the actual class, and it is null for anonymous or local subclasses.
    public String getImplClass()
    {
        return getClass().getCanonicalName();
    }

    public void setImplClass(String clsName)
    {}

    // obj is assigned before invoke, so if the setter call throws after construction succeeds, the
    // new Extractor is still registered.
    protected void Create() {
        List<Method> methods = ReflectUtil.getSetMethodsOfClass(this.getClass());
        for (Method m : methods) {
            Object obj = null;
            try {
                // Takes the first parameter type and needs an accessible no-argument constructor;
                // otherwise the exception is logged and obj stays null.
                obj = m.getParameterTypes()[0].newInstance();
                m.invoke(this, obj);
            } catch (Exception e) {
                LogUtils.getInstance().addException(e).logError();
            }
            if (obj instanceof Extractor) {
                String nameofclass = m.getParameterTypes()[0].getSimpleName();
                outputContainer.put(nameofclass, (Extractor) obj);
                pathContainer.put(nameofclass, Template_Path() + nameofclass + ".vm");
                isExtractor2 = false;
            }
        }
    }

    // Unlike Create, this registers only after the setter call succeeds, because the put
    // statements sit after invoke inside the try.
    protected void CreateOutputContainer2(OutputSettings settings) {
        List<Method> methods = ReflectUtil.getSetMethodsOfClass(this.getClass());
        for (Method m : methods) {
            Object obj = null;
            try {
                String className = m.getParameterTypes()[0].getSimpleName();
                // Only requested classes are created; any exception is logged and skips that
                // setter.
                if (settings.isRequestedClassName(className)) {
                    obj = m.getParameterTypes()[0].newInstance();
                    m.invoke(this, obj);
                    if (obj instanceof Extractor2) {
                        outputContainer2.put(className, (Extractor2) obj);
                        pathContainer.put(className, Template_Path() + className + ".vm");
                        isExtractor2 = true;
                    }
                }
            } catch (Exception e) {
                LogUtils.getInstance().addException(e).logError();
            }
        }
    }

    // The prefix is joined to names with no separator added, so "vm/" + "BarExtractor" + ".vm"
    // gives "vm/BarExtractor.vm".
    protected abstract String Template_Path();
}
