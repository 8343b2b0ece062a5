/*
 * Declares distinct subtypes of AsyncQctorImpl and ProcessesAssemblyTask that add no state or
 * behaviour, so each differs from its superclass and its siblings only by type.
 */
package com.calrorel.agent.injecto;

import com.calrorel.agent.assembly.ProcessesAssemblyTask;
import com.calrorel.qctor.jetlang.AsyncQctorImpl;
import com.calrorel.qctor.jetlang.QctorType;

import org.jetlang.fibers.Fiber;

public class Keys {

    public static class ActionsRepositoryQctor extends AsyncQctorImpl {
        /**
         * Hands both arguments unchanged to AsyncQctorImpl; InqueueCacheQctor does the same.
         */
        public ActionsRepositoryQctor(QctorType qctorType, Fiber fiber) {
            super(qctorType, fiber);
        }
    }

    public static class InqueueCacheQctor extends AsyncQctorImpl {
        public InqueueCacheQctor(QctorType qctorType, Fiber fiber) {
            super(qctorType, fiber);
        }
    }

    public static class InqueueProcessesAssemblyTask extends ProcessesAssemblyTask{

    }

    public static class TerminatedProcessesAssemblyTask extends ProcessesAssemblyTask{

    }

    public static class AllProcessesAssemblyTask extends ProcessesAssemblyTask{

    }


}
