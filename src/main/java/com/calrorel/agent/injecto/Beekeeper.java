/*
 * Wires the agent's object graph. Each constructor stores the context properties, sets up logging
 * from them, then registers one provider per type or key class on a shared static injector
 * builder. Every provider extends Singleton or Prototype, and Prototype builds a fresh object on
 * every get(). Each create() method pulls its own dependencies from the injector, so asking for
 * one bean builds the chain it needs: RestClient pulls HttpCommonClient, which pulls the
 * connection pool, which pulls SSLContextFactory. Many beans receive this Beekeeper as their
 * BeeFactory so they can ask for more beans through getBee later.
 */
package com.calrorel.agent.injecto;

import com.calrorel.CalrorelException;
import com.calrorel.agent.ScheduledTask;
import com.calrorel.agent.SchedulerManager;
import com.calrorel.agent.SimpleCache;
import com.calrorel.agent.assembly.InqueueWorker;
import com.calrorel.agent.assembly.ProcessesAssemblyTask;
import com.calrorel.agent.assembly.ProcessesMaster;
import com.calrorel.agent.assembly.TerminatedWorker;
import com.calrorel.agent.assembly.phases.CacheProcessPhase;
import com.calrorel.agent.assembly.phases.CleanupPhase;
import com.calrorel.agent.assembly.phases.CreateArgumentsPhase;
import com.calrorel.agent.assembly.phases.EndProcessPhase;
import com.calrorel.agent.assembly.phases.ExtractActionPhase;
import com.calrorel.agent.assembly.phases.RunActionPhase;
import com.calrorel.agent.context.ContextProperties;
import com.calrorel.agent.exec.Executor;
import com.calrorel.agent.exec.ExecutorResultHandler;
import com.calrorel.agent.exec.ExecutorService;
import com.calrorel.agent.exec.impl.ExecutorImpl;
import com.calrorel.agent.exec.impl.ExecutorResultHandlerImpl;
import com.calrorel.agent.exec.impl.ExecutorServiceImpl;
import com.calrorel.agent.exec.logger.ExecutorLogger;
import com.calrorel.agent.procedures.CleanupProcedure;
import com.calrorel.agent.procedures.OnStartupProcedures;
import com.calrorel.agent.procedures.OnlineProcedure;
import com.calrorel.agent.procedures.SimpleLocalApi;
import com.calrorel.agent.procedures.UpdatePropertiesProcedure;
import com.calrorel.client.api.CalrorelApiFactory;
import com.calrorel.commons.base64.EncodeService;
import com.calrorel.commons.base64.EncodeServiceImpl;
import com.calrorel.commons.helper.Helper;
import com.calrorel.commons.io.FileService;
import com.calrorel.commons.io.SimpleFileService;
import com.calrorel.commons.json.FlexJsonService;
import com.calrorel.commons.nanolog.NanoLog;
import com.calrorel.qctor.AsyncQctor;
import com.calrorel.qctor.AsyncQctorFactory;
import com.calrorel.qctor.QctorFactory;
import com.calrorel.qctor.jetlang.QctorFactoryImpl;
import com.calrorel.qctor.jetlang.TaskQctor;
import com.calrorel.restclient.HttpCommonClient;
import com.calrorel.restclient.HttpCommonConnectionPool;
import com.calrorel.restclient.RestClient;
import com.calrorel.restclient.SSLContextFactory;
import com.calrorel.restclient.operest.HttpClient;
import com.calrorel.restclient.operest.HttpConnectionPool;
import com.calrorel.restclient.operest.RestClientImpl;

import java.util.LinkedList;
import java.util.Queue;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.jetlang.fibers.Fiber;

public final class Beekeeper implements BeeFactory {

    /**
     * Static, so the builder is shared by every Beekeeper instance, and each constructor call
     * registers its providers on this same builder.
     */
    private static final Injector.Builder builder = new Injector.Builder();

    /**
     * Built from the builder once, when the class loads, so it already exists before any
     * constructor runs bind(); every provider and getBee resolve through this one static injector.
     */
    private static final Injector injector = builder.create();

    /**
     * Source of every configuration value read here ("home", "host", "u", "p", "loglevel", "log",
     * "polling.frequency"). The same object is also handed on to the procedures, assembly tasks
     * and CreateArgumentsPhase.
     */
    private ContextProperties contextProperties;

    /**
     * The properties must be assigned before initLogger, which reads them. A logging failure does
     * not stop construction, so bind() still runs.
     */
    public Beekeeper(ContextProperties contextProperties) {
        this.contextProperties = contextProperties;
        initLogger();
        bind();
    }

    /**
     * Registers one provider per key. Key classes from Keys give separate entries to beans that
     * would otherwise share a type: two qctors, and three assembly tasks that differ only in
     * status and delay. Providers are only constructed here; no create() runs until a bean is
     * requested.
     */
    private void bind() {
        builder.addProvider(Keys.InqueueCacheQctor.class, new InqueueCacheQctorProvider())
                .addProvider(Keys.ActionsRepositoryQctor.class, new ActionsRepositoryQctorProvider())
                .addProvider(QctorFactory.class, new QctorFactoryProvider())

                .addProvider(RestClient.class, new RestClientProvider())
                .addProvider(HttpCommonConnectionPool.class, new HttpConnectionPoolProvider())
                .addProvider(HttpCommonClient.class, new HttpClientProvider())
                .addProvider(SSLContextFactory.class, new SSLContextFactoryProvider())

                .addProvider(EncodeService.class, new EncodeServiceProvider())
                .addProvider(FileService.class, new FileServiceProvider())
                .addProvider(CalrorelApiFactory.class, new ProcessApiFactoryProvider())

                .addProvider(SchedulerManager.class, new ManagerProvider())

                .addProvider(Keys.InqueueProcessesAssemblyTask.class, new InqueueProcessesAssemblyProvider())
                .addProvider(Keys.TerminatedProcessesAssemblyTask.class, new TerminatedProcessesAssemblyProvider())
                .addProvider(Keys.AllProcessesAssemblyTask.class, new AllProcessesAssemblyProvider())
                .addProvider(OnlineProcedure.class, new OnlineProcedureProvider())
                .addProvider(UpdatePropertiesProcedure.class, new UpdatePropertiesProcedureProvider())
                .addProvider(CleanupProcedure.class, new CleanupProcedureProvider())
                .addProvider(SimpleLocalApi.class, new SimpleLocalApiProvider())
                .addProvider(OnStartupProcedures.class, new OnStartupProceduresProvider())
                .addProvider(ProcessesMaster.class, new ProcessesMasterProvider())


                .addProvider(ExtractActionPhase.class, new ExtractActionProvider())
                .addProvider(CacheProcessPhase.class, new CacheProcessProvider())
                .addProvider(CleanupPhase.class, new CleanupProvider())
                .addProvider(EndProcessPhase.class, new EndProcessProvider())
                .addProvider(CreateArgumentsPhase.class, new ActionParametersProvider())
                .addProvider(RunActionPhase.class, new RunActionProvider())
                .addProvider(InqueueWorker.class, new InqueueWorkerProvider())
                .addProvider(TerminatedWorker.class, new TerminatedWorkerProvider())

                .addProvider(ExecutorLogger.class, new ExecutorLoggerProvider())
                .addProvider(Executor.class, new ExecutorProvider())
                .addProvider(ExecutorResultHandler.class, new ExecutorResultHandlerProvider())
                .addProvider(ExecutorService.class, new ExecutorServiceProvider())
                .addProvider(SimpleCache.class, new SimpleCacheProvider())
                .addProvider(FlexJsonService.class, new JsonServiceProvider());
    }

    /**
     * Looks the type up in the shared injector and rejects a null result. Every failure reaches
     * the caller as a CalrorelException, because the catch wraps any exception. That includes the
     * not-found exception thrown inside the try, which arrives wrapped as the cause.
     */
    @Override
    public <T> T getBee(Class<T> type) throws CalrorelException {
        try {
            T instance = injector.getInstance(type);
            if (instance == null) {
                throw new CalrorelException(type + " not found.");
            }

            return instance;
        } catch (Exception e) {
            throw new CalrorelException(e);
        }
    }


    /**
     * Picks the log level from "loglevel" and the destination from "log". The value "console", in
     * any letter case, selects a console handler; any other value is passed to getFileHandler as
     * the log file location.
     */
    private void initLogger() {
        try {
            Level level = NanoLog.getLevel(this.contextProperties.get("loglevel"));
            String logOut = contextProperties.get("log");
            Handler handler;
            if (logOut.equalsIgnoreCase("console")) {
                handler = NanoLog.getConsoleHandler(level);
            } else {
                handler = NanoLog.getFileHandler(new SimpleFileService(), logOut, level);
            }
            NanoLog.init(handler);
        } catch (Exception e) {
            System.err.print("failed to init log: ");
            e.printStackTrace();

        }
    }

    /**
     * The shared cache handed to the executor service, the cache and cleanup phases, the online
     * and update-properties procedures and all three assembly tasks.
     */
    class SimpleCacheProvider extends Singleton<SimpleCache> {
        protected SimpleCache create() {
            return new SimpleCache();
        }
    }

    /**
     * The host from "host" is set here and also passed separately to the connection pool, so both
     * layers read the same property. The HTTP client and JSON service come from the injector,
     * which can trigger their own providers.
     */
    class RestClientProvider extends Singleton<RestClient> {
        @Override
        protected RestClient create() {
            RestClient restClient= new RestClientImpl();
            restClient.setHttpCommonClient(injector.getInstance(HttpCommonClient.class));
            restClient.setRestHost(contextProperties.get("host"));
            restClient.setJsonService(injector.getInstance(FlexJsonService.class));
            return restClient;
        }
    }

    /**
     * Declared for HttpCommonClient but builds the concrete HttpClient on top of the pooled
     * connections, with a FileService also taken from the injector.
     */
    class HttpClientProvider extends Singleton<HttpCommonClient> {
        @Override
        protected HttpClient create() {
            HttpClient httpsClient =  new HttpClient(injector.getInstance(HttpCommonConnectionPool.class));
            httpsClient.setFileService(injector.getInstance(FileService.class));
            return httpsClient;
        }
    }

    /**
     * Takes its SSL context factory from the injector along with the host and the "u" and "p"
     * values, read at the moment the pool is first built.
     */
    class HttpConnectionPoolProvider extends Singleton<HttpCommonConnectionPool> {
        @Override
        protected HttpCommonConnectionPool create() {
            return new HttpConnectionPool(
                    injector.getInstance(SSLContextFactory.class),
                    contextProperties.get("host"),
                    contextProperties.get("u"),
                    contextProperties.get("p"));
        }
    }

    class SSLContextFactoryProvider extends Singleton<SSLContextFactory> {
        @Override
        protected SSLContextFactory create() {
            return new SSLContextFactory();
        }
    }

    class JsonServiceProvider extends Singleton<FlexJsonService> {

        @Override
        protected FlexJsonService create() {
            return new FlexJsonService();
        }
    }

    class EncodeServiceProvider extends Singleton<EncodeService> {

        @Override
        protected EncodeService create() {
            return new EncodeServiceImpl();
        }
    }

    class FileServiceProvider extends Singleton<FileService> {

        @Override
        protected FileService create() {
            return new SimpleFileService();
        }
    }

    /**
     * Every component that talks to the server gets its API objects from this factory, which wraps
     * the single RestClient bean.
     */
    class ProcessApiFactoryProvider extends Singleton<CalrorelApiFactory> {

        @Override
        protected CalrorelApiFactory create() {
            return new CalrorelApiFactory(injector.getInstance(RestClient.class));
        }
    }

    /**
     * Collects the scheduled tasks into a FIFO LinkedList in a fixed order: cleanup,
     * update-properties, all-processes assembly, local API, online. Each task comes from the
     * injector, so requesting the manager also builds each of those five beans and their own
     * dependencies.
     */
    class ManagerProvider extends Singleton<SchedulerManager> {

        @Override
        protected SchedulerManager create() {
            QctorFactory qctorFactory = injector.getInstance(QctorFactory.class);
            Queue<ScheduledTask> list = new LinkedList<ScheduledTask>();
            list.add(injector.getInstance(CleanupProcedure.class));
            list.add(injector.getInstance(UpdatePropertiesProcedure.class));
            list.add(injector.getInstance(Keys.AllProcessesAssemblyTask.class));
            list.add(injector.getInstance(SimpleLocalApi.class));
            list.add(injector.getInstance(OnlineProcedure.class));
            SchedulerManager manager = new SchedulerManager();
            manager.setQctorFactory(qctorFactory);
            manager.setScheduledTasks(list);
            return manager;
        }
    }

    /**
     * Prototype: each request yields a new logger, though its qctor factory and API factory come
     * from the injector.
     */
    class ExecutorLoggerProvider extends Prototype<ExecutorLogger> {
        @Override
        protected ExecutorLogger create() {
            ExecutorLogger executorLogger =  new ExecutorLogger();
            executorLogger.setQctorFactory(injector.getInstance(QctorFactory.class));
            executorLogger.setCalrorelApiFactory(injector.getInstance(CalrorelApiFactory.class));
            return executorLogger;
        }
    }

    class ExecutorProvider extends Prototype<Executor> {
        @Override
        protected Executor create() {
            return new ExecutorImpl();
        }
    }

    class ExecutorResultHandlerProvider extends Prototype<ExecutorResultHandler> {
        @Override
        protected ExecutorResultHandler create() {
            return new ExecutorResultHandlerImpl();
        }
    }

    /**
     * Prototype whose instances get this Beekeeper, so they can request further beans such as
     * executors at run time, and the shared SimpleCache.
     */
    class ExecutorServiceProvider extends Prototype<ExecutorService> {
        @Override
        protected ExecutorService create() {
            ExecutorServiceImpl executorService =  new ExecutorServiceImpl();
            executorService.setBeeFactory(Beekeeper.this);
            executorService.setCacheService(injector.getInstance(SimpleCache.class));
            return executorService;
        }
    }

    /**
     * Each new phase gets its own instance, with the repository directory formed by joining the
     * "home" property with "repository". The retry count is set to 10 downloads.
     */
    class ExtractActionProvider extends Prototype<ExtractActionPhase> {
        @Override
        protected ExtractActionPhase create() {
            ExtractActionPhase extractActionTask = new ExtractActionPhase();
            extractActionTask.setRepositoryDir(Helper.joinPath(contextProperties.get("home"), "repository"));
            extractActionTask.setCalrorelApiFactory(injector.getInstance(CalrorelApiFactory.class));
            extractActionTask.setFileService(injector.getInstance(FileService.class));
            extractActionTask.setNumberOfDownloadRetries(10);

            return extractActionTask;
        }
    }

    /**
     * Receives this Beekeeper as its bean source as well as the shared cache, so it can request
     * more beans when it runs.
     */
    class CacheProcessProvider extends Prototype<CacheProcessPhase> {
        @Override
        protected CacheProcessPhase create() {
            CacheProcessPhase cacheProcessTask = new CacheProcessPhase();
            cacheProcessTask.setBeeFactory(Beekeeper.this);
            cacheProcessTask.setCacheService(injector.getInstance(SimpleCache.class));
            return cacheProcessTask;

        }
    }

    class EndProcessProvider extends Prototype<EndProcessPhase> {
        @Override
        protected EndProcessPhase create() {
            EndProcessPhase endProcessTask = new EndProcessPhase();
            endProcessTask.setCalrorelApiFactory(injector.getInstance(CalrorelApiFactory.class));
            return endProcessTask;
        }
    }

    /**
     * Passes the Beekeeper's own ContextProperties object directly, plus file and JSON services
     * from the injector.
     */
    class ActionParametersProvider  extends Prototype<CreateArgumentsPhase> {
        @Override
        protected CreateArgumentsPhase create() {
            CreateArgumentsPhase createArgumentsTask = new CreateArgumentsPhase();
            createArgumentsTask.setFileService(injector.getInstance(FileService.class));
            createArgumentsTask.setJsonService(injector.getInstance(FlexJsonService.class));
            createArgumentsTask.setContextProperties(contextProperties);
            return createArgumentsTask;
        }
    }

    /**
     * Gets only the bean factory and file service; anything else it needs at run time must be
     * fetched through getBee.
     */
    class RunActionProvider extends Prototype<RunActionPhase> {
        @Override
        protected RunActionPhase create() {
            RunActionPhase runActionTask = new RunActionPhase();
            runActionTask.setBeeFactory(Beekeeper.this);

            runActionTask.setFileService(injector.getInstance(FileService.class));
            return runActionTask;
        }
    }

    /**
     * Shares the SimpleCache with the cache phase and the procedures, so entries it touches are
     * the same ones they use.
     */
    class CleanupProvider extends Prototype<CleanupPhase> {
        @Override
        protected CleanupPhase create() {
            CleanupPhase cleanupTask = new CleanupPhase();
            cleanupTask.setFileService(injector.getInstance(FileService.class));
            cleanupTask.setCacheService(injector.getInstance(SimpleCache.class));
            return cleanupTask;
        }
    }

    /**
     * The work directory is "home" joined with "work", the same path given to CleanupProcedure.
     * Both qctors come from their own key classes, so every worker built here uses the same two
     * qctor beans the injector returns.
     */
    class InqueueWorkerProvider  extends Prototype<InqueueWorker> {
        @Override
        protected InqueueWorker create() {
            InqueueWorker inqueueWorker = new InqueueWorker();
            inqueueWorker.setAgentWorkDir(Helper.joinPath(contextProperties.get("home"), "work"));
            inqueueWorker.setRepositoryQctor(injector.getInstance(Keys.ActionsRepositoryQctor.class));
            inqueueWorker.setInqueueCacheQctor(injector.getInstance(Keys.InqueueCacheQctor.class));
            inqueueWorker.setQctorFactory(injector.getInstance(QctorFactory.class));
            inqueueWorker.setBeeFactory(Beekeeper.this);
            return inqueueWorker;

        }
    }

    /**
     * Lighter than the inqueue worker: only the bean factory and qctor factory are injected, with
     * no work directory or qctors.
     */
    class TerminatedWorkerProvider extends Prototype<TerminatedWorker> {
        @Override
        protected TerminatedWorker create() {
            TerminatedWorker terminatedWorker = new TerminatedWorker();
            terminatedWorker.setBeeFactory(Beekeeper.this);
            terminatedWorker.setQctorFactory(injector.getInstance(QctorFactory.class));

            return terminatedWorker;
        }
    }

    /**
     * Registered with frequency 20 and delay 0, the only procedure here with no delay.
     */
    class OnlineProcedureProvider extends Singleton<OnlineProcedure> {
        @Override
        protected OnlineProcedure create() {
            OnlineProcedure procedure = new OnlineProcedure();
            procedure.setFrequency(20);
            procedure.setDelay(0);
            procedure.setContext(contextProperties);
            procedure.setCalrorelApiFactory(injector.getInstance(CalrorelApiFactory.class));
            procedure.setCacheService(injector.getInstance(SimpleCache.class));

            return procedure;
        }
    }


    /**
     * Frequency 300 and delay 60; it shares the context object, API factory and cache with the
     * online procedure.
     */
    class UpdatePropertiesProcedureProvider extends Singleton<UpdatePropertiesProcedure> {
        @Override
        protected UpdatePropertiesProcedure create() {
            UpdatePropertiesProcedure procedure = new UpdatePropertiesProcedure();
            procedure.setFrequency(300);
            procedure.setDelay(60);
            procedure.setContext(contextProperties);
            procedure.setCalrorelApiFactory(injector.getInstance(CalrorelApiFactory.class));
            procedure.setCacheService(injector.getInstance(SimpleCache.class));
            return procedure;
        }
    }


    /**
     * Frequency 3000, ten times the update-properties value of 300, with delay 5. It uses the same
     * "work" directory as the inqueue worker.
     */
    class CleanupProcedureProvider extends Singleton<CleanupProcedure> {
        @Override
        protected CleanupProcedure create() {
            CleanupProcedure procedure = new CleanupProcedure();
            procedure.setFrequency(3000);
            procedure.setDelay(5);
            procedure.setContext(contextProperties);
            procedure.setAgentWorkDir(Helper.joinPath(contextProperties.get("home"), "work"));
            procedure.setBeeFactory(Beekeeper.this);
            return procedure;
        }
    }

    /**
     * Given no frequency or delay, unlike the scheduled procedures. It uses the ".work" directory,
     * which is shared with SimpleLocalApi.
     */
    class OnStartupProceduresProvider extends Singleton<OnStartupProcedures> {
        @Override
        protected OnStartupProcedures create() {
            OnStartupProcedures procedure = new OnStartupProcedures();
            procedure.setContext(contextProperties);
            procedure.setAgentDotWorkDir(Helper.joinPath(contextProperties.get("home"), ".work"));
            procedure.setBeeFactory(Beekeeper.this);
            return procedure;
        }
    }


    /**
     * Frequency 10 and delay 30, with the same ".work" directory as the startup procedures.
     */
    class SimpleLocalApiProvider extends Singleton<SimpleLocalApi> {
        @Override
        protected SimpleLocalApi create() {
            SimpleLocalApi procedure = new SimpleLocalApi();
            procedure.setFrequency(10);
            procedure.setDelay(30);
            procedure.setContext(contextProperties);
            procedure.setAgentDotWorkDir(Helper.joinPath(contextProperties.get("home"), ".work"));
            procedure.setBeeFactory(Beekeeper.this);
            return procedure;
        }
    }

    /**
     * "polling.frequency" is parsed with Integer.parseInt, so "30" gives 30 while a missing or
     * non-numeric value such as "30s" throws NumberFormatException out of create(). Through getBee
     * that surfaces as a CalrorelException. The delay here is 10, against 20 for the other two
     * assembly tasks.
     */
    class InqueueProcessesAssemblyProvider extends Singleton<Keys.InqueueProcessesAssemblyTask> {
        @Override
        protected Keys.InqueueProcessesAssemblyTask create() {
            Keys.InqueueProcessesAssemblyTask assemblyTask = new Keys.InqueueProcessesAssemblyTask();
            assemblyTask.setFrequency(Integer.parseInt(contextProperties.get("polling.frequency")));
            assemblyTask.setDelay(10);
            assemblyTask.setProcessesMaster(injector.getInstance(ProcessesMaster.class));
            assemblyTask.setCalrorelApiFactory(injector.getInstance(CalrorelApiFactory.class));
            assemblyTask.setContext(contextProperties);
            assemblyTask.setExecStatus(ProcessesAssemblyTask.STATUS.INQUEUE);
            assemblyTask.setCacheService(injector.getInstance(SimpleCache.class));
            return assemblyTask;
        }
    }

    /**
     * Same wiring as the inqueue task, including the shared ProcessesMaster and polling frequency,
     * but with TERMINATED status and delay 20.
     */
    class TerminatedProcessesAssemblyProvider extends Singleton<Keys.TerminatedProcessesAssemblyTask> {
        @Override
        protected Keys.TerminatedProcessesAssemblyTask create() {
            Keys.TerminatedProcessesAssemblyTask assemblyTask = new Keys.TerminatedProcessesAssemblyTask();
            assemblyTask.setFrequency(Integer.parseInt(contextProperties.get("polling.frequency")));
            assemblyTask.setDelay(20);
            assemblyTask.setProcessesMaster(injector.getInstance(ProcessesMaster.class));
            assemblyTask.setCalrorelApiFactory(injector.getInstance(CalrorelApiFactory.class));
            assemblyTask.setContext(contextProperties);
            assemblyTask.setExecStatus(ProcessesAssemblyTask.STATUS.TERMINATED);
            assemblyTask.setCacheService(injector.getInstance(SimpleCache.class));
            return assemblyTask;
        }
    }

    /**
     * Same wiring again with ALL status and delay 20; of the three assembly tasks, this is the one
     * the SchedulerManager queue holds.
     */
    class AllProcessesAssemblyProvider extends Singleton<Keys.AllProcessesAssemblyTask> {
        @Override
        protected Keys.AllProcessesAssemblyTask create() {
            Keys.AllProcessesAssemblyTask allProcessesAssemblyTask = new Keys.AllProcessesAssemblyTask();
            allProcessesAssemblyTask.setFrequency(Integer.parseInt(contextProperties.get("polling.frequency")));
            allProcessesAssemblyTask.setDelay(20);
            allProcessesAssemblyTask.setProcessesMaster(injector.getInstance(ProcessesMaster.class));
            allProcessesAssemblyTask.setCalrorelApiFactory(injector.getInstance(CalrorelApiFactory.class));
            allProcessesAssemblyTask.setContext(contextProperties);
            allProcessesAssemblyTask.setExecStatus(ProcessesAssemblyTask.STATUS.ALL);
            allProcessesAssemblyTask.setCacheService(injector.getInstance(SimpleCache.class));
            return allProcessesAssemblyTask;
        }
    }

    /**
     * Shared by all three assembly tasks through the injector; it gets the qctor factory and this
     * Beekeeper for later bean lookups.
     */
    class ProcessesMasterProvider extends Singleton<ProcessesMaster> {
        @Override
        protected ProcessesMaster create() {
            ProcessesMaster processesMaster = new ProcessesMaster();
            processesMaster.setQctorFactory(injector.getInstance(QctorFactory.class));
            processesMaster.setBeeFactory(Beekeeper.this);
            return processesMaster;
        }
    }

    class QctorFactoryProvider extends Singleton<QctorFactory> {
        protected QctorFactory create() {
            return new QctorFactoryImpl();
        }
    }

    /**
     * The factory is given a callback that wraps a new TaskQctor and the fiber it supplies in the
     * ActionsRepositoryQctor key type. The cast succeeds only if getAsyncTaskQctor returns the
     * object that callback built; otherwise a ClassCastException is thrown.
     */
    class ActionsRepositoryQctorProvider extends Singleton<Keys.ActionsRepositoryQctor> {
        protected Keys.ActionsRepositoryQctor create() {
            QctorFactory qctorFactory = injector.getInstance(QctorFactory.class);
            return (Keys.ActionsRepositoryQctor) qctorFactory.getAsyncTaskQctor(new AsyncQctorFactory() {
                @Override
                public AsyncQctor getQctor(Fiber fiber) {
                    return new Keys.ActionsRepositoryQctor(new TaskQctor(), fiber);
                }
            });
        }
    }

    /**
     * Same construction as the repository qctor, but it builds an InqueueCacheQctor, so the two
     * remain distinct beans under distinct keys.
     */
    class InqueueCacheQctorProvider extends Singleton<Keys.InqueueCacheQctor> {
        protected Keys.InqueueCacheQctor create() {
            QctorFactory qctorFactory = injector.getInstance(QctorFactory.class);
            return (Keys.InqueueCacheQctor) qctorFactory.getAsyncTaskQctor(new AsyncQctorFactory() {
                @Override
                public AsyncQctor getQctor(Fiber fiber) {
                    return new Keys.InqueueCacheQctor(new TaskQctor(), fiber);
                }
            });
        }
    }
}
