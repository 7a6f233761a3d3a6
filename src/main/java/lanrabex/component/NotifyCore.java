package lanrabex.component;

import android.os.Message;
import android.util.Pair;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.concurrent.RejectedExecutionHandler;

import lanrabex.dispatch.DeliveryMode;
import lanrabex.dispatch.DispatchHandler;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageHandler;
import lanrabex.dispatch.MessageType;
import lanrabex.permission.ErrorLogger;
import lanrabex.permission.ExceptionHandler;

import ru.pelraro.notify.core.api.ApiGroup;

/**
 * The core: owns the "notify_core_worker" queue, whose thread is the dispatch thread, and the
 * background pool. Messages sent to its dispatcher are handled here when they are the core's own
 * and go on to the bus otherwise. Errors that ErrorLogger reports and uncaught ones become
 * API_INTERNAL_SILENT_EXCEPTION / API_INTERNAL_UNHANDLED_EXCEPTION messages.
 */
public final class NotifyCore implements MessageHandler, ExceptionHandler {

    public final MessageDispatcher bus;
    public final CoreState config;
    public final ExecutorProvider taskExecutor;

    /**
     * The last argument (the application config NotifyCoreFactory resolves lazily) is not needed
     * by the core itself.
     */
    public NotifyCore(MessageDispatcher bus,
                      Thread.UncaughtExceptionHandler exceptionHandler,
                      CoreState config,
                      RejectedExecutionHandler rejectedHandler,
                      Lazy appConfig) {
        this.bus = bus;
        this.config = config;
        // This core is passed as the message handler, which is how messages on the worker queue
        // reach handleMessage.
        this.taskExecutor = new ExecutorProvider(exceptionHandler, rejectedHandler, this);
        // A static slot: a core built later replaces this one as ErrorLogger's handler for the
        // whole process.
        ErrorLogger.handler = this;
    }

    public final DispatchHandler getDispatcher() {
        // The first call starts the worker thread, so even the first post does.
        return taskExecutor.workerQueue.getHandler();
    }

    public final void post(@NonNull Message message) {
        getDispatcher().sendMessage(message);
    }

    /**
     * Returns after the message was handled.
     */
    public final void postAndWait(@NonNull Message message) {
        getDispatcher().sendBlocking(message);
    }

    /**
     * The plugins of the group and then the group itself are initialized on the dispatch thread,
     * where they may register on the bus.
     */
    public final void addApiGroup(@NonNull ApiGroup group) {
        post(MessageFactory.create(MessageType.API_INITIALIZE_API_GROUP, group));
    }

    public final void onApplicationStartConfigChanged() {
        post(MessageFactory.create(MessageType.API_APPLICATION_START_CONFIG_CHANGED));
    }

    public final void reset() {
        post(MessageFactory.create(MessageType.API_RESET));
    }

    @Override
    public final boolean handleMessage(@NonNull Message message) {
        MessageType type = MessageFactory.getType(message, "NotifyCore",
                config.debugMode ? DeliveryMode.EXTENDED : DeliveryMode.NONE);
        switch (type) {
            case EMPTY:
            case API_INTERNAL_INITIALIZE:
                // Nothing to do beyond having started the core.
                return true;
            case API_INITIALIZE_API_GROUP:
                ApiGroup group = (ApiGroup) MessageFactory.getPayload(message);
                // Plugins are initialized one after another before the group, so a group can rely
                // on its plugins being ready. An exception stops the rest and ends the dispatch
                // thread.
                for (Lazy<Initializable> plugin : group.getPlugins()) {
                    plugin.get().initialize();
                }
                group.initialize();
                return true;
            default:
                // Every other type goes on to the bus, including the exception messages, and
                // counts as handled here.
                bus.post(message);
                return true;
        }
    }

    @Override
    public final void onSilentException(Throwable throwable) {
        // The thread recorded is the one that reports the error, not the dispatch thread that
        // later handles the message.
        post(MessageFactory.create(MessageType.API_INTERNAL_SILENT_EXCEPTION,
                new Pair<>(Thread.currentThread(), throwable)));
    }

    /**
     * Called outside crash mode for an error nobody caught. On the dispatch thread the message is
     * handled at once, since that thread ends with the error.
     */
    public final void onUnhandledException(Throwable throwable) {
        Message message = MessageFactory.create(MessageType.API_INTERNAL_UNHANDLED_EXCEPTION,
                new Pair<>(Thread.currentThread(), throwable));
        if (getDispatcher().isOnDispatchThread()) {
            postAndWait(message);
        } else {
            post(message);
        }
    }
}
