/*
 * Abstract base for assembly steps run as tasks against one process, assigned through the
 * chainable setProcess before running.
 */
package com.calrorel.agent.assembly.phases;

import com.calrorel.agent.Task;
import com.calrorel.client.entity.process.Process;

public abstract class AssemblyPhase implements Task {

    protected Process process;

    public AssemblyPhase setProcess(Process process){
        this.process = process;
        return this;
    }
}
