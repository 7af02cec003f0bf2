package com.qualara.ac.legacy.alm;

/**
 * Lifecycle states of an ALM build.
 */
public interface ALMConstants {
    public enum State {Init,Ready,Running,Finished,Canceled,Failed}
}
