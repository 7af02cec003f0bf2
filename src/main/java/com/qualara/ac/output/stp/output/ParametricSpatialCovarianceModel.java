/*
 * Renders the parametric spatial covariance section of the spatio-temporal prediction output,
 * either as a parameter table or as a distance-covariance curve, through .vm templates. Extract
 * must run first. It stores the settings, the STPXML document and the notification, and builds a
 * ModelParametersHelper only when the spatial covariance model type is parametric; for any other
 * type it marks the status validate_failed. Generator then reads that shared status and helper,
 * picks the template from the json_type parameter, and fills a value map for TableGenerator.
 * Validate and Notification read the same stored state.
 */
package com.qualara.ac.output.stp.output;

import com.qualara.ac.output.stp.helper.ModelParametersHelper;
import com.qualara.ac.output.stp.settings.STPOutputSettings;
import com.qualara.ac.output.stp.xmldata.STPXML;
import com.qualara.ac.output.stp.xmldata.SpatialCovarianceStructure;
import com.qualara.ac.outputdeprecated.common.Copyright;
import com.qualara.ac.outputdeprecated.common.Extractor2;
import com.qualara.ac.outputdeprecated.common.Notification;
import com.qualara.ac.outputdeprecated.common.ParameterTuple;
import com.qualara.ac.outputdeprecated.common.ParametersType;
import com.qualara.ac.outputdeprecated.common.ProcessStatus;
import com.qualara.ac.outputdeprecated.common.TableGenerator;
import com.qualara.ac.outputdeprecated.common.exception.OutputMessageException;
import com.qualara.ac.outputdeprecated.common.i18n.as.OutputMessages;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Copyright
public class ParametricSpatialCovarianceModel implements Extractor2
{
    private static final Logger           log= LogManager.getLogger(ParametricSpatialCovarianceModel.class);
    private ModelParametersHelper parametric;
    private STPOutputSettings    settings;
    private STPXML               stpXML;
    private Notification         notification;
    /**
     * Message keys this extractor reports; Notification passes them to the stored Notification
     * object.
     */
    static final String[] MessageKeyList = {
        "AEQSP0007W"   
    };

    //main function
    public String Generator(TableGenerator tablegenerator,String path,List<ParameterTuple> parameters)
    {
        Map<ParameterTuple.ParameterKey, Object> para=null;

        para=ParameterTuple.parse(parameters);

        // json_type must be present, because a null value fails at the toString call on the next
        // line before any template is chosen.
        String parajsonvalue=(String) para.get(ParameterTuple.ParameterKey.json_type);
        // Capitalises the first character to build the template name, so "table" becomes "Table";
        // replaceFirst treats that character as a regular expression and replaces its first
        // occurrence, which is the leading one.
        String firstCharString=parajsonvalue.toString().substring(0, 1);
        String outputName= parajsonvalue.toString().replaceFirst(firstCharString, firstCharString.toUpperCase());
        
        // Strips the ".vm" suffix so the name can be inserted before it: "/t/Model.vm" with
        // "Table" gives "/t/ModelTable.vm". The path must contain ".vm" or substring throws.
        String pathTemp=path.substring(0, path.lastIndexOf(".vm"));

        String ret="";

        if(parajsonvalue.equalsIgnoreCase(ParameterTuple.ParameterValue.table.toString()))
        {
            // When Extract found no parametric model the status is not success, and the table
            // template still renders but receives only noParameters=true.
            if(this.Status()!=ProcessStatus.process_status.success)
            {
                Map<String, Object> output=new HashMap<String, Object>();
                output.put("noParameters", true);
                ret=tablegenerator.Generator(pathTemp+outputName+".vm",output);
            }
            else
                ret=GeneratoCovarianceTable(tablegenerator,pathTemp+outputName+".vm");
        }
        // Unlike the table, the curve yields null rather than a placeholder when extraction did
        // not succeed or no helper was built.
        if(parajsonvalue.equalsIgnoreCase(ParameterTuple.ParameterValue.curve.toString()))
        {
            if(this.Status()!=ProcessStatus.process_status.success||parametric==null)
                ret=null;
            else
                ret=GeneratorCurve(tablegenerator,pathTemp+outputName+".vm");
        }

        if (log.isDebugEnabled() )
            log.debug(ret);

        // When json_type matches neither table nor curve, ret keeps the initial literal, and the
        // reference comparison turns it into null.
        return ret=="" ? null: ret;
    }

    //Notification
    public List<String> Notification()
    {
        // Null until Extract has stored a notification object.
        if(notification==null)
            return null;
        return notification.getKeyList(MessageKeyList);
    }

    /**
     * Table values come from the helper: limit is the sigma-square value, range is theta, nugget
     * is tau-square, and spatialVariance is sigma-square plus tau-square. Extract must have built
     * the helper first.
     */
    private String GeneratoCovarianceTable(TableGenerator tablegenerator,String path)
    {
        Map<String, Object> output=new HashMap<String, Object>();
        output.put("noParameters", false);
        output.put("limit", parametric.getSigmaSquare());
        output.put("range", parametric.getTheta());
        output.put("nugget", parametric.getTauSquare());
        output.put("spatialVariance",parametric.getSigmaSquare()+parametric.getTauSquare());
        return tablegenerator.Generator(path, output);
    }

    /**
     * Axis names are fixed English strings; the distance and covariance series come from the
     * helper, which computes them only when the curve setting is present.
     */
    private String GeneratorCurve(TableGenerator tablegenerator,String path)
    {
        Map<String, Object> output=new HashMap<String, Object>();
        output.put("noParameters", false);
        output.put("distanceName", "Distance");
        output.put("covarianceName", "Covariance");
        output.put("distanceValue", parametric.getDistance());
        output.put("covarianceValue",parametric.getCovariance());
        return tablegenerator.Generator(path, output);
    }

    //validate data
    public boolean Validate()
    {
        boolean result=true;
        try
        {
            // A status that already records a failure makes this return false without being
            // overwritten.
            if(!Status().equals(ProcessStatus.process_status.success))
                return false;
            // A NullPointerException from this check is recorded as validate_failed together with
            // the exception, and the method returns false.
            ProcessStatus.validatenull4class(this);
        }
        catch (NullPointerException e)
        {
            StatusReset(ProcessStatus.process_status.validate_failed,e);           
            result=false;
        }
        return result;
    }

    //extract data
    @Override
    public void Extract(Map<ParametersType, Object> parameters)
    {
        try
        {
            this.settings=(STPOutputSettings)parameters.get(ParametersType.SETTINGS);
            stpXML =(STPXML)parameters.get(ParametersType.STPXML);
            notification=(Notification)parameters.get(ParametersType.NOTIFICATE);
            // Only the parametric model type builds a helper; any other type leaves parametric
            // null and sets validate_failed, which Generator turns into the noParameters table and
            // a null curve.
            if (stpXML.getSpatialTemporalRegression().getSpatialCovarianceStructure().getModelType().equals(SpatialCovarianceStructure.STPModelType.spatialCovType_Parametric))
            {
                parametric=new ModelParametersHelper(stpXML);
                // The helper computes its data only when the curve interpretation key has a
                // non-null value; otherwise the helper exists but its Extract is not called.
                if(null != settings.getParameters().get("interpretation.parametricSpatialCovarianceModelCurve"))
                    parametric.Extract();
            }
            else
            {
                StatusReset(ProcessStatus.process_status.validate_failed, "this part doesn't display when STP Model Type == " + SpatialCovarianceStructure.STPModelType.spatialCovType_EOF.toString());
            }

        }
        catch (NullPointerException e)
        {   
            // Both catch blocks record extract_failed, log the exception and rethrow it as
            // Illegal_Required, so a missing settings entry or XML element reaches the caller as
            // an OutputMessageException.
            StatusReset(ProcessStatus.process_status.extract_failed,e);
            log.error("[STP OutputComponent] illegal required: " + e);
            throw new OutputMessageException(OutputMessages.Illegal_Required,new Object[]{e,"[STP]"});
        }
        catch (Exception e)
        {
            StatusReset(ProcessStatus.process_status.extract_failed,e);
            log.error("[STP OutputComponent] illegal required: " + e);
            throw new OutputMessageException(OutputMessages.Illegal_Required,new Object[]{e,"[STP]"});
        }
       
    }

    //Status
    private ProcessStatus status = new ProcessStatus();
    /**
     * Status and both StatusReset overloads share the one ProcessStatus created with the object;
     * Generator and Validate both gate on it.
     */
    @Override
    public ProcessStatus.process_status Status() {
        return status.getstatus();
    }

    @Override
    public void StatusReset(ProcessStatus.process_status status,Exception e) {
        this.status.setstatus(status, e);        
    }


    @Override
    public void StatusReset(ProcessStatus.process_status status, String message) {
        this.status.setstatus(status, message);        
    }

}
