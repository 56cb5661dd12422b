package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.actionhistory.ActionHistoryRepository;
import io.selvedex.sdk.collector.DeviceInfoCollector;
import io.selvedex.sdk.collector.DeviceStateCollector;
import io.selvedex.sdk.collector.EventBase;
import io.selvedex.sdk.collector.EventNames;
import io.selvedex.sdk.core.SdkCore;
import io.selvedex.sdk.core.SessionEventAdapter;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.dataregistry.SdkManager;
import io.selvedex.sdk.event.AppSession;
import io.selvedex.sdk.event.DailyFirstOpenGenerator;
import io.selvedex.sdk.event.DeeplinkHandler;
import io.selvedex.sdk.event.DeferredDeeplinkConfig;
import io.selvedex.sdk.facade.SdkApi;
import io.selvedex.sdk.inappmessage.InAppMessageDao;
import io.selvedex.sdk.socket.DeepLinkValidator;
import io.selvedex.sdk.socket.EventBuffer;
import io.selvedex.sdk.socket.EventDbHelper;
import io.selvedex.sdk.socket.EventQueueManager;
import io.selvedex.sdk.socket.LegacyMigrator;
import io.selvedex.sdk.socket.Logger;
import io.selvedex.sdk.socket.NetworkEventSender;
import io.selvedex.sdk.socket.SamplingFilter;
import io.selvedex.sdk.socket.SessionHandler;
import io.selvedex.sdk.socket.UserPropertyStore;
import io.selvedex.sdk.storage.KeyValueStorage;

/**
 * Makes the SDK's parts from the context and registry and hands them out. The parts the
 * controller drops when it disables the SDK are made again by initialize().
 */
public class ComponentLocator implements SdkComponents {
    /**
     * Null until the controller sets it; getContext, and every part built from it, throw
     * InitException until then.
     */
    public Context context;
    public SdkApi abxContext;

    /**
     * Public so the controller can drop them when it disables the SDK; part() then throws
     * ComponentException until initialize() makes them again.
     */
    public Lazy<EventBuffer> eventRepository;
    public Lazy<AppSession> sessionManager;
    public Lazy<DeviceInfoCollector> deviceInfoCollector;
    public Lazy<NetworkEventSender> networkClient;
    public Lazy<DeeplinkHandler> deeplinkHandler;
    public Lazy<InAppMessageDao> inAppMessageManager;
    public Lazy<ActionHistoryRepository> actionHistoryManager;
    public Lazy<UserPropertyStore> userPropertySource;

    private DataRegistry registry;
    private KeyValueStorage storage;
    private SdkCore sdkCore;
    private final Logger logger = new Logger();
    /**
     * Final and made once: disabling never drops it, and both collector getters below return this
     * one instance.
     */
    private final Lazy<DeviceStateCollector> deviceStateCollector =
            new Lazy<>(() -> new DeviceStateCollector(getDataRegistry(), getContext()));
    /**
     * Private, so only this class can drop them; initialize() remakes a provider only while it is
     * null.
     */
    private Lazy<EventQueueManager> packageQueue;
    private Lazy<SamplingFilter> samplingFilter;
    private Lazy<DailyFirstOpenGenerator> dailyFirstOpen;

    public ComponentLocator() {
        // No lambda runs here, so a missing context or registry only fails once a part is first
        // asked for.
        initialize();
    }

    /** Makes the providers of the parts that are not there. */
    public final void initialize() {
        // Each provider is made only when null, so parts already made keep their instances across
        // a second initialize().
        if (userPropertySource == null) {
            userPropertySource = new Lazy<>(() -> new UserPropertyStore(storage(), logger, getDataRegistry()));
        }
        if (deviceInfoCollector == null) {
            deviceInfoCollector = new Lazy<>(() -> new DeviceInfoCollector(getDataRegistry(), getContext()));
        }
        if (networkClient == null) {
            networkClient = new Lazy<>(() -> new NetworkEventSender(getDataRegistry(), getContext(), getDeviceStateCollector()));
        }
        if (packageQueue == null) {
            // The queue takes networkClient's instance, and the event buffer in turn takes this
            // queue's, so they share one sender.
            packageQueue = new Lazy<>(() -> new EventQueueManager(networkClient.get(), getDataRegistry()));
        }
        if (eventRepository == null) {
            eventRepository = new Lazy<>(() -> new EventBuffer(packageQueue.get(), new EventNames()));
        }
        if (samplingFilter == null) {
            samplingFilter = new Lazy<>(() -> new SamplingFilter(getDataRegistry()));
        }
        if (deeplinkHandler == null) {
            deeplinkHandler = new Lazy<>(() -> new DeeplinkHandler(getDataRegistry(), new DeepLinkValidator(getDataRegistry())));
        }
        if (sessionManager == null) {
            sessionManager = new Lazy<>(() -> {
                DataRegistry dr = getDataRegistry();
                // sdkCore is read when this lambda runs, so provideSdkCore must have run before
                // the first session is made. The migrator's "abx.db" must be the file name the V1
                // SDK used.
                AppSession session = new AppSession(dr, new DeferredDeeplinkConfig(dr, getContext()),
                        new SessionEventAdapter(sdkCore), new DeepLinkValidator(dr), new SessionHandler());
                // the V1 database, read once on the first session of a device that had the V1 SDK
                session.legacyMigrator = new LegacyMigrator(dr, userPropertySource.get(),
                        new EventDbHelper(getContext(), "abx.db", null, 1), packageQueue.get());
                return session;
            });
        }
        if (dailyFirstOpen == null) {
            // sdkCore is read here too when the generator is first made, not when initialize()
            // runs.
            dailyFirstOpen = new Lazy<>(() -> new DailyFirstOpenGenerator(getDataRegistry(), sdkCore));
        }
        if (inAppMessageManager == null) {
            inAppMessageManager = new Lazy<>(() -> new InAppMessageDao(getContext(), getDataRegistry()));
        }
        if (actionHistoryManager == null) {
            actionHistoryManager = new Lazy<>(() -> new ActionHistoryRepository(getContext(), getDataRegistry()));
        }
    }

    private KeyValueStorage storage() throws InitException {
        // Made on first use and then kept, so the registry and the user property store share one
        // storage.
        if (storage == null) storage = new KeyValueStorage(getContext(), "selvedex");
        return storage;
    }

    public Logger provideLogger() {
        return logger;
    }

    public DataRegistry provideDataRegistry() throws StartException {
        try {
            // Each call makes a new registry and replaces the one getDataRegistry returns; parts
            // made earlier keep the old one.
            registry = new DataRegistry(storage(), logger);
            return registry;
        } catch (InitException e) {
            // Only the message of the InitException is carried over into the StartException.
            throw new StartException(e.getMessage());
        }
    }

    public SdkCore provideSdkCore() {
        // Each call makes a new SdkManager; parts made after it use that one, while parts made
        // earlier keep the old.
        sdkCore = new SdkManager(this);
        return sdkCore;
    }

    public DeviceStateCollector getDeviceStateCollector() throws ComponentException {
        return deviceStateCollector.get();
    }

    /** The collector of the device's changing state, flushed on initialize. */
    public EventBase getEventCollector() throws ComponentException {
        // Returns the same object as getDeviceStateCollector, typed as EventBase.
        return deviceStateCollector.get();
    }

    @Override
    public Context getContext() throws InitException {
        if (context == null) throw new InitException("No context: the controller has not started.");
        return context;
    }

    @Override
    public Context context() throws InitException {
        return getContext();
    }

    @Override
    public DataRegistry getDataRegistry() throws InitException {
        if (registry == null) throw new InitException("No data registry: the controller has not started.");
        return registry;
    }

    @Override
    public DataRegistry dataRegistry() throws InitException {
        return getDataRegistry();
    }

    private static <T> T part(Lazy<T> lazy, String name) throws ComponentException {
        // A null provider means the SDK is disabled; UserIds, for one, reads the resulting
        // exception as nobody signed in.
        if (lazy == null) throw new ComponentException(name + " is not there: the SDK is disabled.");
        return lazy.get();
    }

    @Override
    public UserPropertyStore getUserPropertyStore() throws ComponentException {
        return part(userPropertySource, "UserPropertyStore");
    }

    @Override
    public EventBuffer getEventBuffer() throws ComponentException {
        return part(eventRepository, "EventBuffer");
    }

    @Override
    public SamplingFilter getSamplingFilter() throws ComponentException {
        return part(samplingFilter, "SamplingFilter");
    }

    @Override
    public AppSession appSession() throws ComponentException {
        return part(sessionManager, "AppSession");
    }

    @Override
    public DeeplinkHandler deeplinkHandler() throws ComponentException {
        return part(deeplinkHandler, "DeeplinkHandler");
    }

    @Override
    public DailyFirstOpenGenerator dailyFirstOpenGenerator() throws ComponentException {
        return part(dailyFirstOpen, "DailyFirstOpenGenerator");
    }
}
