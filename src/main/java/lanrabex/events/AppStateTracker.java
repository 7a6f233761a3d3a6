/*
 * Tracks foreground and background sessions from activity start and stop messages, and replaces
 * sessions that run past a time limit. handleMessage, registered by initialize for five message
 * types, keeps a set of started activities. The first start while the session is in background
 * opens a foreground session. Once the set empties, a check delayed by MIN_SESSION_MS decides
 * whether to open a background one. Apart from the constructor, every session change goes through
 * startSession, which also reschedules the duration check on the core's dispatcher.
 */
package lanrabex.events;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;

import dagger.Lazy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import lanrabex.component.NotifyCore;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageHandler;
import lanrabex.dispatch.MessageType;
import lanrabex.permission.Logger;

public final class AppStateTracker implements SessionProvider, MessageHandler {

    /**
     * Ten seconds: the grace period before an empty activity set counts as background, and the
     * minimum length a finished session needs before it is reported.
     */
    public static final long MIN_SESSION_MS = TimeUnit.SECONDS.toMillis(10);
    private static final String TAG = "AppStateTracker";
    /**
     * Thirty minutes for foreground and, below, sixty for background sessions; a session older
     * than its limit is replaced by a fresh one with the same flag.
     */
    public static final long foregroundTimeoutMs = TimeUnit.MINUTES.toMillis(30);
    public static final long backgroundTimeoutMs = TimeUnit.MINUTES.toMillis(60);

    /**
     * Activities currently started; as a set, the same instance started twice without a stop
     * counts once.
     */
    public final HashSet activities = new HashSet();
    public final NotifyCore core;
    public final MessageDispatcher messageBus;
    public final Lazy idGeneratorLazy;
    public final Lazy analyticsLazy;

    public Session session = null;

    public AppStateTracker(NotifyCore core, MessageDispatcher messageBus, Lazy idGeneratorLazy, Lazy analyticsLazy) {
        this.core = core;
        this.messageBus = messageBus;
        this.idGeneratorLazy = idGeneratorLazy;
        this.analyticsLazy = analyticsLazy;

        // The first session is background, and because it is set directly rather than through
        // startSession, no duration check is scheduled for it.
        this.session = new Session(idGeneratorLazy, false);
    }

    @Override
    public final boolean handleMessage(Message message) {
        switch (MessageFactory.getType(message, TAG)) {
            case APP_STATE_TRACKER_ACTIVITY_STARTED:
                Activity startedActivity = (Activity) MessageFactory.getPayload(message);
                activities.add(startedActivity);
                boolean firstEventInForeground = !session.foreground;
                // Cancelling the pending background check means that stopping the last activity
                // and starting another within ten seconds keeps the same foreground session.
                this.core.getDispatcher().removeMessages(MessageType.APP_STATE_TRACKER_CHECK_STATE.ordinal());

                if (firstEventInForeground) {
                    final Session previousSession = session;
                    startSession(new Session(idGeneratorLazy, true));

                    // При открытии приложения сначала отправляем событие AppOpen, а потом смену сессии.
                    if (!previousSession.foreground) {
                        // The deeplink is the intent's data URI as a string, kept only when it is
                        // non-null, not Uri.EMPTY and not empty; otherwise AppOpen carries null.
                        Intent activityIntent = startedActivity.getIntent();
                        String deeplink = null;
                        if (activityIntent != null) {
                            Uri data = activityIntent.getData();
                            if (data != null && !data.equals(Uri.EMPTY) && !TextUtils.isEmpty(data.toString())) {
                                deeplink = data.toString();
                            }
                        }
                        if (deeplink != null) {
                            Logger.debug(TAG, "App open with deeplink %s", deeplink);
                        }
                        // The new session is announced and AppOpen collected before the previous
                        // session's state change is posted.
                        messageBus.post(MessageFactory.create(MessageType.APP_STATE_TRACKER_APP_OPENED, session));

                        ((EventManager) this.analyticsLazy.get()).collectEvent("AppOpen", deeplink, null, null, 1);
                    }

                    // Example: a background session whose duration is 4 000 ms is dropped with
                    // only a log line, while one of 12 000 ms is posted as finished.
                    if (previousSession.getDurationMs() < MIN_SESSION_MS) {
                        Logger.debug(TAG, "Skip short session change (previous: %s, current: %s)", previousSession, session);
                    } else {
                        Logger.debug(TAG, "Went foreground (previous: %s, current: %s)", previousSession, session);
                        messageBus.post(MessageFactory.create(MessageType.APP_STATE_TRACKER_STATE_CHANGED, previousSession));
                    }
                } else {
                    Logger.debug(TAG, "Still in foreground: %s", session);
                }

                // handled
                return true;

            case APP_STATE_TRACKER_ACTIVITY_STOPPED:
                Activity stoppedActivity = (Activity) MessageFactory.getPayload(message);
                activities.remove(stoppedActivity);
                if (activities.isEmpty()) {
                    this.core.getDispatcher().removeMessages(MessageType.APP_STATE_TRACKER_CHECK_STATE.ordinal());
                    // Removing first keeps only the newest check pending, so each stop that
                    // empties the set restarts the ten-second countdown.
                    this.core.getDispatcher().sendMessageDelayed(MessageFactory.create(MessageType.APP_STATE_TRACKER_CHECK_STATE, null), MIN_SESSION_MS);
                }

                // handled
                return true;

            case APP_STATE_TRACKER_CHECK_STATE:
                if (session.foreground && activities.isEmpty()) {
                    Session previousSession = session;
                    startSession(new Session(idGeneratorLazy, false));
                    if (previousSession.getDurationMs() < MIN_SESSION_MS) {
                        Logger.debug(TAG, "Skip short session change (previous: %s, current: %s)", previousSession, session);
                    } else {
                        Logger.debug(TAG, "Went background (previous: %s, current: %s)", previousSession, session);
                        messageBus.post(MessageFactory.create(MessageType.APP_STATE_TRACKER_STATE_CHANGED, previousSession));
                    }
                } else {
                    Logger.debug(TAG, "Still in background: %s", session);
                }

                // handled
                return true;

            case APP_STATE_TRACKER_CHECK_SESSION_DURATION:
                // The payload is the session captured when the check was scheduled.
                checkSessionExpired((Session) MessageFactory.getPayload(message));

                // handled
                return true;

            // Unlike the other transitions, a reset posts no STATE_CHANGED for the replaced
            // session.
            case API_RESET:
                // starts new session with previous foreground state
                startSession(new Session(idGeneratorLazy, session.foreground));

                // handled
                return true;

            default:
                return false;
        }
    }

    @Override
    public final void initialize() {
        messageBus.register(Arrays.asList(MessageType.APP_STATE_TRACKER_ACTIVITY_STARTED, MessageType.APP_STATE_TRACKER_ACTIVITY_STOPPED, MessageType.APP_STATE_TRACKER_CHECK_STATE, MessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION, MessageType.API_RESET), this);
    }

    @Override
    public final Session getSession() {
        return session;
    }

    /**
     * A check whose session has since been replaced fails the identity comparison and is ignored.
     * The limit follows the session's own flag: a foreground session at 1 800 500 ms exceeds 1 800
     * 000, so a new foreground session takes over and the old one is posted without the ten-second
     * minimum.
     */
    public final void checkSessionExpired(Session session) {

        // захватываем текущую сессию
        Session currentSession = this.session;
        // сравниваем захваченную и текущую сессии
        if (currentSession == session) {
            // проверяем, превысила ли сессия максимальную длительность
            long sessionDurationMs = currentSession.getDurationMs();
            boolean foreground = currentSession.foreground;
            long timeoutMs = foreground ? foregroundTimeoutMs : backgroundTimeoutMs;

            if (sessionDurationMs > timeoutMs) {

                // таймаут превышен, начинаем новую сессию
                startSession(new Session(idGeneratorLazy, foreground));

                // рапортуем о завершённой сессии
                Logger.debug(TAG, "Complete expired session (previous: %s, current: %s)", session, this.session);
                messageBus.post(MessageFactory.create(MessageType.APP_STATE_TRACKER_STATE_CHANGED, session));
            }
        }
    }

    /**
     * Cancels the old session's pending duration check before scheduling one for the new session,
     * delayed by 1 800 000 ms for foreground or 3 600 000 ms for background.
     */
    public final void startSession(Session session) {
        this.session = session;

        // переустанавливаем таймаут на новую сессию
        this.core.getDispatcher().removeMessages(MessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION.ordinal());
        this.core.getDispatcher().sendMessageDelayed(MessageFactory.create(MessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION, session), session.foreground ? foregroundTimeoutMs : backgroundTimeoutMs);
    }
}
