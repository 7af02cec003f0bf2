package com.qualara.ac.acregres.linkfunctions;

import com.qualara.ac.acregres.LinkFunctionType;

/**
 * Link function factory class, which is able to create link function class
 * object according to Algorithm.
 * 
 * 
 */
public class LinkFunctionFactory {

    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    /**
     * Clients can call this API to create a link function whose type is the
     * specified <code>linkFunType</code>.
     * 
     * @param linkFunType
     *            the specified a link function type.
     * @param linkParam
     *            link parameter (when link function need parameter)
     * @return a link function object, or null for GEN_LOGIT and unknown types.
     */
    public static LinkFunction createLinkFunction( final LinkFunctionType linkFunType,
            double linkParam ) {
        // Each call builds a new instance. Only POWER, ODDS_POWER and NEG_BINOMIAL read linkParam;
        // the others ignore it. A null linkFunType makes the switch throw NullPointerException.
        LinkFunction result = null;
        switch ( linkFunType ) {
        case IDENTITY:
            result = new LinkIdentity();
            break;
        case LOG:
            result = new LinkLog();
            break;
        case POWER:
            result = new LinkPower( linkParam );
            break;
        case NEG_LOG_LOG:
            result = new LinkNegLog2();
            break;
        case COMPL_LOG_LOG:
            result = new LinkCompLog2();
            break;
        case LOG_COMPL:
            result = new LinkLogComp();
            break;
        case LOGIT:
            result = new LinkLogit();
            break;
        case PROBIT:
            result = new LinkProbit();
            break;
        case ODDS_POWER:
            result = new LinkOddsPower( linkParam );
            break;
        case NEG_BINOMIAL:
            result = new LinkNegBinomial( linkParam );
            break;
        // No object is built for GEN_LOGIT, so the caller receives null and must handle it.
        case GEN_LOGIT:
            break;
        case CUMUL_CAUCHIT:
            result = new LinkCumCauchit();
            break;
        case CUMUL_COMPL_LOG_LOG:
            result = new LinkCumCompLog2();
            break;
        case CUMUL_LOGIT:
            result = new LinkCumLogit();
            break;
        case CUMUL_NEG_LOG_LOG:
            result = new LinkCumNegLog2();
            break;
        case CUMUL_PROBIT:
            result = new LinkCumProbit();
            break;
        default:
            result = null;
            break;
        }

        return result;

    }

    /**
     * Creates a link function object with the parameter.
     * @param linkFunType specified model type
     * @return a link function object
     * 
     */
    public static LinkFunction createLinkFunction(
            final LinkFunctionType linkFunType ) {
        // This passes 0.0 as the parameter, so ODDS_POWER uses its alpha = 0 logit forms and
        // NEG_BINOMIAL gets k = 0.
        return createLinkFunction( linkFunType, 0.0 );

    }

}
