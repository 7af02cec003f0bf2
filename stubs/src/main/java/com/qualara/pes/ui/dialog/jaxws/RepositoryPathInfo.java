/*
 * Stand-in for the repository client of the client host (com.qualara.pes), which is not part of
 * this program: the type of a repository location.
 */
package com.qualara.pes.ui.dialog.jaxws;

/** Where an object is kept in the repository. */
public class RepositoryPathInfo {
}
