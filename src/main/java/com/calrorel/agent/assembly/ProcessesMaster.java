package com.calrorel.agent.assembly;

import com.calrorel.CalrorelException;
import com.calrorel.agent.injecto.BeeFactory;
import com.calrorel.client.entity.process.Process;
import com.calrorel.commons.nanolog.NanoLog;
import com.calrorel.qctor.AsyncQctor;
import com.calrorel.qctor.QctorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns process lists into workers: inqueue processes go to InqueueWorker and terminated ones to
 * TerminatedWorker.
 */
public class ProcessesMaster implements Master {

    private BeeFactory beeFactory;
    private QctorFactory qctorFactory;

    private static final Logger logger = NanoLog.getLogger();


    @Override
    public void handleInqueueProcesses(List<Process> processes) {
        TypedMaster<InqueueWorker> typedMaster = new TypedMaster<InqueueWorker>(InqueueWorker.class);
        typedMaster.dispatch(processes);

    }

    @Override
    public void handleTerminatedProcesses(List<Process> processes) {
        TypedMaster<TerminatedWorker> typedMaster = new TypedMaster<TerminatedWorker>(TerminatedWorker.class);
        typedMaster.dispatch(processes);
    }

    @Override
    public void handleAllProcesses(HashMap<String, Object> allProcesses) {
        List<Process> terminatedProcesses = new ArrayList<>();
        List<Process> inQueueProcesses = new ArrayList<>();
        List<Process> processingProcesses = new ArrayList<>();


        for (Map.Entry<String, Object> entry : allProcesses.entrySet()) {
            String key = entry.getKey();
            // Each value is treated as a list of process maps; this cast is unchecked, so a wrong
            // element type fails later in fillProcessesList.
            List<Map<String, Object>> listOfMaps = (List<Map<String, Object>>) entry.getValue();
            // Keys are matched against lowercased STATUS names such as "inqueue" and "terminated";
            // any other key is ignored.
            if (key.equals(ProcessesAssemblyTask.STATUS.INQUEUE.toString().toLowerCase())) {
                fillProcessesList(listOfMaps, inQueueProcesses);
                // Dispatches right after filling. Map keys are unique, so each list is filled and
                // dispatched at most once.
                handleInqueueProcesses(inQueueProcesses);
            }
            if (key.equals(ProcessesAssemblyTask.STATUS.TERMINATED.toString().toLowerCase())) {
                fillProcessesList(listOfMaps, terminatedProcesses);
                handleTerminatedProcesses(terminatedProcesses);
            }
        }
    }

    private void fillProcessesList(List<Map<String, Object>> listOfMaps, List<Process> listOfProcesses) {
        for (Map<String, Object> processMap : listOfMaps) {
            listOfProcesses.add(new Process().setProcessMap(processMap));
        }
    }


    private class TypedMaster<T extends Worker> {
        private Class<T> type;

        public TypedMaster(Class<T> type) {
            this.type = type;
        }

        void dispatch(List<Process> processes) {
            try {
                // A null or empty list creates no qctor and sends nothing.
                if (processes == null || processes.isEmpty()) {
                    return;
                }
                // The master qctor gets the whole list; the WorkersService sent to it builds one
                // worker per process.
                AsyncQctor masterQctor = qctorFactory.getAsyncMasterQctor(processes);
                masterQctor.send(new WorkersService() {
                    @Override
                    public Worker getWorker(Process process) throws CalrorelException {
                        try {
                            // Gets a worker of the TypedMaster's type from the bee factory and
                            // binds it to this process before handing it back.
                            Worker worker = beeFactory.getBee(type);
                            worker.setProcess(process);
                            return worker;
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, e.getMessage(), e);
                            throw new CalrorelException(e);
                        }

                    }
                });
            } catch (Exception e) {
                // Errors are logged, not rethrown, so a failed inqueue dispatch does not stop
                // terminated processes in handleAllProcesses.
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        }
    }


    public void setBeeFactory(BeeFactory beeFactory) {
        this.beeFactory = beeFactory;
    }

    public void setQctorFactory(QctorFactory qctorFactory) {
        this.qctorFactory = qctorFactory;
    }

}
