package com.qualara.ac.afcfbridge;

import com.qualara.ae.componentframework.StreemFactoryCallback;

/**
 * The stream factory of a legacy component that gives the component framework no extra input
 * streams.
 */
public class EmptyStreemFactoryCallback implements StreemFactoryCallback {
}
