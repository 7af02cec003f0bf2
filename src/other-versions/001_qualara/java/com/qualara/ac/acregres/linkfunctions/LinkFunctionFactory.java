package com.qualara.ac.acregres.linkfunctions;

import com.qualara.ac.acregres.LinkFunctionType;

/**
 * Implements a link function factory.
 */
public class LinkFunctionFactory {

	/**
	 * Creates a link function object.
	 * @param linkFunType
	 * @param linkParam
	 * @return	The link function object or null, if linkType parameter is invalid.
	 */
	public static LinkFunction createLinkFunction(LinkFunctionType linkFunType, double linkParam) {
		// A null linkFunType makes the switch throw NullPointerException. Any type without a case
		// gives null, so callers must check the result.
		LinkFunction result = null;
		switch (linkFunType) {
		case COMPL_LOG_LOG:
			result = new LinkCompLog2();
			break;
		case IDENTITY:
			result = new LinkIdentity();
			break;
		case LOG:
			result = new LinkLog();
			break;
		case LOG_COMPL:
			result = new LinkLogComp();
			break;
		case LOGIT:
			result = new LinkLogit();
			break;
		case NEG_BINOMIAL:
			// Only the negative binomial, odds power and power links use linkParam. All other
			// links ignore it.
			result = new LinkNegBinomial(linkParam);
			break;
		case NEG_LOG_LOG:
			result = new LinkNegLog2();
			break;
		case ODDS_POWER:
			result = new LinkOddsPower(linkParam);
			break;
		case POWER:
			result = new LinkPower(linkParam);
			break;
		case PROBIT:
			result = new LinkProbit();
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
		// GEN_LOGIT has no link object here and returns null, like an unknown type.
		case GEN_LOGIT:
		default:
			result = null;
		}
		return result;
	}
	
	/**
	 * Creates a link function object with linkparam set to 0.
	 * @param linkFunType
	 * @return	The link function object or null, if linkType parameter is invalid.
	 */
	public static LinkFunction createLinkFunction(LinkFunctionType linkFunType) {
		// With parameter 0, ODDS_POWER becomes the log-odds link and POWER becomes the log link.
		return LinkFunctionFactory.createLinkFunction(linkFunType, 0);
	}
}
