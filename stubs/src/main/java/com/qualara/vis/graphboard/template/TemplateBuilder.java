/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.graphboard.template;

/** Builds visualization templates for the graphboard. */
public class TemplateBuilder {
}
