package com.qualara.ac.generalizedlinear.basefunctions.loglikefunctions;

import com.qualara.ac.acregres.DistributionType;
import com.qualara.math.statistics.MathFun;

import org.apache.commons.math3.special.Gamma;

/**
 * The log-likelihood of one response under a distribution of the generalized linear engine, as a
 * function of the mean mu, the prior weight omega (regression weight, times the trials of an
 * events/trials response) and the ancillary parameter a: the scale phi, or for the negative
 * binomial distribution its ancillary parameter k (with phi = 1). Besides the value it gives the
 * variance function V(mu) and the derivatives with respect to tau = log a that the estimation of
 * the ancillary parameter needs. The score of mu is omega (y - mu) / (phi V(mu)) for every
 * distribution.
 */
public abstract class LogLikeFunc {

	private static final double LOG_2PI = Math.log(2.0 * Math.PI);

	/**
	 * @return the function of the distribution; power is the Tweedie power, jLower and jUpper the
	 *         range of the Tweedie series
	 */
	public static LogLikeFunc create(DistributionType dist, double power, int jLower, int jUpper) {
		switch (dist) {
		case NORMAL:
			return new Normal();
		case BINOMIAL:
			return new Binomial();
		case POISSON:
			return new Poisson();
		case GAMMA:
			return new GammaDist();
		case INVERSE_GAUSS:
			return new InverseGaussian();
		case NEG_BINOMIAL:
			return new NegBinomial();
		case TWEEDIE:
			return new Tweedie(power, jLower, jUpper);
		default:
			return null;
		}
	}

	/**
	 * @return whether mu lies where the distribution's mean may be
	 */
	public abstract boolean isValidMu(double mu);

	public abstract double variance(double mu, double anc);

	public abstract double varianceDeriv(double mu, double anc);

	public abstract double logLik(double y, double mu, double omega, double anc);

	/**
	 * @return the scale phi for the ancillary parameter
	 */
	public double phi(double anc) {
		return anc;
	}

	/**
	 * @return d l / d mu
	 */
	public double scoreMu(double y, double mu, double omega, double anc) {
		return omega * (y - mu) / (phi(anc) * variance(mu, anc));
	}

	/**
	 * The derivatives of l with respect to tau = log(anc).
	 *
	 * @return d l / d tau, - d2 l / d tau2, its expectation, and d2 l / (d mu d tau)
	 */
	public double[] ancillaryDerivs(double y, double mu, double omega, double anc) {
		return new double[] { 0.0, 0.0, 0.0, -scoreMu(y, mu, omega, anc) };
	}

	/**
	 * The unit deviance of the distribution is twice the log-likelihood of the saturated model
	 * less that of the fit; the log-likelihood kernel that both share is not needed here.
	 */
	static double xlogy(double x, double y) {
		return x == 0.0 ? 0.0 : x * Math.log(y);
	}

	static class Normal extends LogLikeFunc {
		@Override
		public boolean isValidMu(double mu) {
			return !Double.isNaN(mu) && !Double.isInfinite(mu);
		}

		@Override
		public double variance(double mu, double anc) {
			return 1.0;
		}

		@Override
		public double varianceDeriv(double mu, double anc) {
			return 0.0;
		}

		@Override
		public double logLik(double y, double mu, double omega, double phi) {
			return -0.5 * (omega * (y - mu) * (y - mu) / phi + LOG_2PI + Math.log(phi / omega));
		}

		@Override
		public double[] ancillaryDerivs(double y, double mu, double omega, double phi) {
			double d = omega * (y - mu) * (y - mu) / phi;
			return new double[] { 0.5 * (d - 1.0), 0.5 * d, 0.5, -scoreMu(y, mu, omega, phi) };
		}
	}

	static class Binomial extends LogLikeFunc {
		@Override
		public boolean isValidMu(double mu) {
			return mu > 0.0 && mu < 1.0;
		}

		@Override
		public double variance(double mu, double anc) {
			return mu * (1.0 - mu);
		}

		@Override
		public double varianceDeriv(double mu, double anc) {
			return 1.0 - 2.0 * mu;
		}

		@Override
		public double phi(double anc) {
			return 1.0;
		}

		@Override
		public double logLik(double y, double mu, double omega, double anc) {
			double l = omega * (xlogy(y, mu) + xlogy(1.0 - y, 1.0 - mu));
			if (omega > 1.0 && omega == Math.floor(omega)) {
				double events = Math.round(y * omega);
				l += Gamma.logGamma(omega + 1.0) - Gamma.logGamma(events + 1.0) - Gamma.logGamma(omega - events + 1.0);
			}
			return l;
		}
	}

	static class Poisson extends LogLikeFunc {
		@Override
		public boolean isValidMu(double mu) {
			return mu > 0.0 && !Double.isInfinite(mu);
		}

		@Override
		public double variance(double mu, double anc) {
			return mu;
		}

		@Override
		public double varianceDeriv(double mu, double anc) {
			return 1.0;
		}

		@Override
		public double phi(double anc) {
			return 1.0;
		}

		@Override
		public double logLik(double y, double mu, double omega, double anc) {
			return omega * (xlogy(y, mu) - mu - Gamma.logGamma(y + 1.0));
		}
	}

	static class GammaDist extends LogLikeFunc {
		@Override
		public boolean isValidMu(double mu) {
			return mu > 0.0 && !Double.isInfinite(mu);
		}

		@Override
		public double variance(double mu, double anc) {
			return mu * mu;
		}

		@Override
		public double varianceDeriv(double mu, double anc) {
			return 2.0 * mu;
		}

		@Override
		public double logLik(double y, double mu, double omega, double phi) {
			double nu = omega / phi;
			return nu * Math.log(nu * y / mu) - nu * y / mu - Math.log(y) - Gamma.logGamma(nu);
		}

		@Override
		public double[] ancillaryDerivs(double y, double mu, double omega, double phi) {
			double nu = omega / phi;
			double a = Math.log(nu * y / mu) + 1.0 - y / mu - MathFun.digamma(nu);
			double trigamma = MathFun.trigamma(nu);
			double second = nu * a + nu - nu * nu * trigamma;
			return new double[] { -nu * a, -second, nu * nu * trigamma - nu, -scoreMu(y, mu, omega, phi) };
		}
	}

	static class InverseGaussian extends LogLikeFunc {
		@Override
		public boolean isValidMu(double mu) {
			return mu > 0.0 && !Double.isInfinite(mu);
		}

		@Override
		public double variance(double mu, double anc) {
			return mu * mu * mu;
		}

		@Override
		public double varianceDeriv(double mu, double anc) {
			return 3.0 * mu * mu;
		}

		@Override
		public double logLik(double y, double mu, double omega, double phi) {
			return -0.5 * (omega * (y - mu) * (y - mu) / (phi * y * mu * mu) + LOG_2PI + Math.log(phi * y * y * y / omega));
		}

		@Override
		public double[] ancillaryDerivs(double y, double mu, double omega, double phi) {
			double d = omega * (y - mu) * (y - mu) / (y * mu * mu * phi);
			return new double[] { 0.5 * (d - 1.0), 0.5 * d, 0.5, -scoreMu(y, mu, omega, phi) };
		}
	}

	/**
	 * Negative binomial with ancillary parameter k: V(mu) = mu + k mu^2.
	 */
	static class NegBinomial extends LogLikeFunc {
		@Override
		public boolean isValidMu(double mu) {
			return mu > 0.0 && !Double.isInfinite(mu);
		}

		@Override
		public double variance(double mu, double k) {
			return mu + k * mu * mu;
		}

		@Override
		public double varianceDeriv(double mu, double k) {
			return 1.0 + 2.0 * k * mu;
		}

		@Override
		public double phi(double anc) {
			return 1.0;
		}

		@Override
		public double logLik(double y, double mu, double omega, double k) {
			double a = 1.0 / k;
			return omega * (Gamma.logGamma(y + a) - Gamma.logGamma(a) - Gamma.logGamma(y + 1.0) + xlogy(y, k * mu)
					- (y + a) * Math.log(1.0 + k * mu));
		}

		@Override
		public double[] ancillaryDerivs(double y, double mu, double omega, double k) {
			double a = 1.0 / k;
			double km = 1.0 + k * mu;
			double b = MathFun.digamma(y + a) - MathFun.digamma(a) - Math.log(km);
			double lk = -a * a * b + y * a - (y + a) * mu / km;
			double db = (MathFun.trigamma(y + a) - MathFun.trigamma(a)) * (-a * a) - mu / km;
			double lkk = 2.0 * a * a * a * b - a * a * db - y * a * a + a * a * mu / km + (y + a) * mu * mu / (km * km);
			double v = variance(mu, k);
			double second = omega * (k * lk + k * k * lkk);
			return new double[] { omega * k * lk, -second, -second, -k * omega * (y - mu) * mu * mu / (v * v) };
		}
	}

	static class Tweedie extends LogLikeFunc {
		private final double power;
		private final double alpha;
		private final int jLower;
		private final int jUpper;

		Tweedie(double power, int jLower, int jUpper) {
			this.power = power;
			this.alpha = (2.0 - power) / (1.0 - power);
			this.jLower = jLower;
			this.jUpper = jUpper;
		}

		@Override
		public boolean isValidMu(double mu) {
			return mu > 0.0 && !Double.isInfinite(mu);
		}

		@Override
		public double variance(double mu, double anc) {
			return Math.pow(mu, power);
		}

		@Override
		public double varianceDeriv(double mu, double anc) {
			return power * Math.pow(mu, power - 1.0);
		}

		private double kernel(double y, double mu) {
			return y * Math.pow(mu, 1.0 - power) / (1.0 - power) - Math.pow(mu, 2.0 - power) / (2.0 - power);
		}

		@Override
		public double logLik(double y, double mu, double omega, double phi) {
			double l = omega * kernel(y, mu) / phi;
			if (y > 0) {
				l += LogLikeTweedieHelper.logW(y, phi / omega, power, jLower, jUpper)[0] - Math.log(y);
			}
			return l;
		}

		@Override
		public double[] ancillaryDerivs(double y, double mu, double omega, double phi) {
			double s1 = omega * kernel(y, mu) / phi;
			double first = -s1;
			double second = s1;
			if (y > 0) {
				double[] w = LogLikeTweedieHelper.logW(y, phi / omega, power, jLower, jUpper);
				first -= (1.0 - alpha) * w[1];
				second += (1.0 - alpha) * (1.0 - alpha) * w[2];
			}
			return new double[] { first, -second, -second, -scoreMu(y, mu, omega, phi) };
		}
	}
}
