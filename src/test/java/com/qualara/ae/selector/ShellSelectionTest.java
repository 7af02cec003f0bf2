/*
 * Boots the selector, mapreduce and binning modules named in the registry's engine module list. It
 * then asks the registered ExecutionShellSelector which shell class it returns for each plan
 * interface. Plans are dynamic proxies, so only their stream getters carry values. Modules are
 * released in a finally block in boot order, and afterwards the selector must be gone from the
 * ServiceRegistrar.
 */
package com.qualara.ae.selector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.qualara.ae.binningexecutionshell.BinningExecutionShell;
import com.qualara.ae.executionshelldef.ExecutionShell;
import com.qualara.ae.mapreduce.sort.SortDirectorExecShell;
import com.qualara.ae.mapreduce.splitfile.SplitterJob;
import com.qualara.ae.mapreduce.union.UnionDirectorExecShell;
import com.qualara.ae.module.Module;
import com.qualara.ae.orchestrator.engine.ExecutionShellSelector;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.directorapi.plans.AggregateExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.DelegateExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.JoinExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.NonEquiJoinPlan;
import com.qualara.analyticframework.directorapi.plans.SortExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.UnionExecutionPlan;
import com.qualara.analyticframework.directorrunner.RegistryPluginProvider;
import com.qualara.utilities.services.ServiceRegistrar;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The shell the selector picks per plan kind, with the selector and shell modules booted as the
 * start boots them (the registry's module lines).
 */
class ShellSelectionTest {

    /** A plan of the kind; its streams are there (reduce: only when withReduce). */
    private static ExecutionPlan plan(Class<?> kind, boolean withReduce) {
        // The proxy implements only the given interface. Its handler answers getMapStream with a
        // fresh stream, and getReduceStream with a fresh stream only when withReduce holds and
        // null otherwise. Every other method gets null.
        return (ExecutionPlan) Proxy.newProxyInstance(kind.getClassLoader(), new Class<?>[] { kind }, (p, m, a) ->
                m.getName().equals("getReduceStream") ? (withReduce ? new ExecutionStream() : null)
                        : m.getName().equals("getMapStream") ? new ExecutionStream() : null);
    }

    private static Class<?> shell(ExecutionShellSelector selector, Class<?> kind, boolean withReduce) {
        ExecutionShell shell = selector.select(plan(kind, withReduce));
        // A null selection maps to null, so assertNull can check the plans left to the runner.
        return shell == null ? null : shell.getClass();
    }

    @Test
    void eachPlanKindGoesToItsShell() throws Exception {
        List<String> modules = new ArrayList<String>();
        // Keeps module names in the selector package or containing mapreduce. or
        // binningexecutionshell; the next check pins that set to exactly five and prints the names
        // on a mismatch.
        for (String m : RegistryPluginProvider.get().getEngineModules())
            if (m.startsWith("com.qualara.ae.selector.") || m.contains("mapreduce.") || m.contains("binningexecutionshell"))
                modules.add(m);
        assertEquals(5, modules.size(), modules.toString());
        List<Module> booted = new ArrayList<Module>();
        try {
            for (String m : modules) {
                // Each module is built through its no-arg constructor and added to booted only
                // after boot returns, so the finally block releases just the modules that booted.
                Module module = (Module) Class.forName(m).getDeclaredConstructor().newInstance();
                module.boot();
                booted.add(module);
            }
            // The selector is looked up only after every module has booted, because registering it
            // is left to those modules.
            ExecutionShellSelector selector = ServiceRegistrar.get().getService(ExecutionShellSelector.class);
            // A sort plan goes to the sort shell even with a reduce stream, and a union plan
            // without one goes to the union shell.
            assertEquals(SortDirectorExecShell.class, shell(selector, SortExecutionPlan.class, true));
            assertEquals(UnionDirectorExecShell.class, shell(selector, UnionExecutionPlan.class, false));
            // Aggregate plans, data-parallel plans with or without reduce, and task-parallel plans
            // without reduce all share the binning shell.
            assertEquals(BinningExecutionShell.class, shell(selector, AggregateExecutionPlan.class, true));
            assertEquals(BinningExecutionShell.class, shell(selector, DataParallelPlan.class, true));
            assertEquals(BinningExecutionShell.class, shell(selector, DataParallelPlan.class, false));
            assertEquals(BinningExecutionShell.class, shell(selector, TaskParallelPlan.class, false));
            // A reduce stream moves a task-parallel plan from the binning shell to the splitter.
            assertEquals(SplitterJob.class, shell(selector, TaskParallelPlan.class, true));
            // left to the runner: joins (AFController), delegation, and kinds nothing runs
            assertNull(shell(selector, JoinExecutionPlan.class, true));
            assertNull(shell(selector, NonEquiJoinPlan.class, true));
            assertNull(shell(selector, DelegateExecutionPlan.class, false));
            // The bare ExecutionPlan interface matches no kind.
            assertNull(shell(selector, ExecutionPlan.class, false));
        } finally {
            for (Module m : booted)
                ((com.qualara.ae.module.ReleasableModule) m).release();
        }
        // This runs after the finally block: releasing the modules also removes the selector from
        // the registrar.
        assertNull(ServiceRegistrar.get().getServiceOrNull(ExecutionShellSelector.class));
    }

}
