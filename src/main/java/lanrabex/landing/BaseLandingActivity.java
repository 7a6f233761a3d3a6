/*
 * Drives a notification landing screen. processIntent checks the launching intent's notification
 * and activity ids, then renders either from the embedded message json or from in-app data
 * requested asynchronously; subclasses supply the rendering in renderMessage. Lifecycle callbacks
 * and user actions post open, dismiss, url-click, close and render-failure events through
 * AppComponentHolder.postMessage, each carrying buildArgs. markAlreadyClosed and the dismissed
 * flag are shared state that stop onDestroy from reporting a second close after a dismiss, back
 * press or link click. createDismissListener logs an error if it is called before the ids are set.
 */
package lanrabex.landing;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import lanrabex.component.AppComponentHolder;
import lanrabex.activity.ActivityDataSource;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.json.JsonParser;
import lanrabex.permission.AppUtils;
import lanrabex.permission.ErrorLogger;
import lanrabex.permission.Logger;
import lanrabex.common.MessageReceiver;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;

/**
 * Base class for custom notification landings.
 * <p> Override required methods and apply needed interfaces.
 */
public abstract class BaseLandingActivity extends AppCompatActivity implements MessageReceiver {

    private static final String TAG = "BaseLandingActivity";

    /**
     * Built with this activity at construction. The same instance goes to requestInAppData and to
     * every data request posted on a configuration change.
     */
    public final ActivityDataSource dataRequester = new ActivityDataSource(this);
    /**
     * Becomes true after the first renderMessage that returns normally. processIntent and
     * onDataFailed check it, so a rendered landing is neither re-requested nor closed by a late
     * data failure.
     */
    public final AtomicBoolean rendered = new AtomicBoolean(false);
    /**
     * Pending in-app data request from processIntent; onDestroy cancels it, with interruption, if
     * it has not finished.
     */
    @Nullable
    public Future dataFuture = null;
    @Nullable
    public String notificationId;
    @Nullable
    public String activityId;

    /**
     * Build and apply this intent parameters.
     *
     * @return is all ok
     */
    public final boolean processIntent() {
        // Every early return below also calls finish, so a false result means the landing is
        // already closing.
        Intent intent = getIntent();
        if (intent == null) {
            Logger.log(TAG, new RuntimeException(), "Null intent is not allowed");
            finish();
            return false;
        }
        Logger.debug(TAG, "create with %s", AppUtils.describe(intent.getExtras()));

        notificationId = intent.getStringExtra("notification_id");
        activityId = intent.getStringExtra("activity_id");

        // markAlreadyClosed writes this flag through setIntent, so an intent already marked by a
        // dismiss, back press, link click or destroy stops here without rendering.
        if (intent.getBooleanExtra("landing_already_close", false)) {
            Logger.warn(TAG, "Landing %s for notification %s already closed", activityId, notificationId);
            finish();
            return false;
        }

        // Both ids are required because every posted event and the data request are keyed by them;
        // TextUtils.isEmpty rejects null as well as empty strings.
        if (TextUtils.isEmpty(notificationId) || TextUtils.isEmpty(activityId)) {
            Logger.log(TAG, new RuntimeException(), "Empty notificationId or activityId are not allowed");
            finish();
            return false;
        }

        String messageJson = intent.getStringExtra("message_json");
        if (messageJson != null) {
            NotifyGcmMessage message = null;
            try {
                message = JsonParser.fromJson(messageJson, NotifyGcmMessage.class);
            } catch (Exception e) {
                Logger.log(TAG, "Can not parse message", e);
            }
            // A parse failure leaves message null and falls through to the in-app data request
            // below instead of failing the landing.
            if (message != null) {
                Logger.log(TAG, "Rendering from json");
                try {
                    // rendered is set only after renderMessage returns; a throwing render finishes
                    // the landing without a data request.
                    renderMessage(message);
                    rendered.set(true);
                } catch (Throwable t) {
                    Logger.log(TAG, t, "Failed to process notification message: %s", message);
                    finish();
                    AppComponentHolder.postMessage(this, MessageFactory.create(MessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED, notificationId));
                    return false;
                }
            }
        }
        if (!rendered.get()) {
            // Reached only when the intent had no message json to render.
            // The failure callback hops to the ui thread because onDataFailed calls finish.
            dataFuture = AppComponentHolder.requestInAppData(this, notificationId, dataRequester, () -> runOnUiThread(this::onDataFailed));
        }
        return true;
    }

    /**
     * The error is only logged and the listener is still returned; with null ids its dismiss event
     * would carry null values.
     */
    public final View.OnClickListener createDismissListener() {
        if (TextUtils.isEmpty(notificationId) || TextUtils.isEmpty(activityId)) {
            ErrorLogger.log(TAG, new RuntimeException(), "Call and check result onCreateInternal before call base method ");
        }
        return v -> {
            // Marking closed first sets dismissed, so the onDestroy that follows finish posts no
            // separate close event.
            markAlreadyClosed();
            AppComponentHolder.postMessage(this, MessageFactory.create(MessageType.NOTIFY_MANAGER_DISMISS_ACTION, buildArgs()));
            finish();
        };
    }

    public final void markAlreadyClosed() {
        dismissed = true;
        Intent intent = getIntent();
        if (intent == null) {
            // With no intent, a new one is created only to carry the closed flag for later
            // getIntent calls.
            intent = new Intent(getBaseContext(), BaseLandingActivity.class);
        }
        intent.putExtra("landing_already_close", true);
        setIntent(intent);
    }

    /**
     * Applies text as html in a given TextView.
     *
     * @param textView where to apply text
     * @param text     which is formatted wit html to apply
     */
    @SuppressWarnings("deprecation")
    public final void applyHtml(TextView textView, String text) {
        CharSequence sequence;
        // From API 24 the compact mode and css color options apply; older releases use the
        // single-argument parser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sequence = Html.fromHtml(text, Html.FROM_HTML_OPTION_USE_CSS_COLORS | Html.FROM_HTML_MODE_COMPACT);
        } else {
            sequence = Html.fromHtml(text);
        }
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Example: <a href="u">Go</a> parses to the text Go with one URLSpan over 0..2. The loop
        // puts a LandingLinkSpan on 0..2 with the same flags and removes the URLSpan, so taps go
        // through the landing's handler.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            int start = strBuilder.getSpanStart(span);
            int end = strBuilder.getSpanEnd(span);
            int flags = strBuilder.getSpanFlags(span);
            ClickableSpan clickable = new LandingLinkSpan(this, span);
            strBuilder.setSpan(clickable, start, end, flags);
            strBuilder.removeSpan(span);
        }
        textView.setText(strBuilder);
        // Without LinkMovementMethod the TextView would not deliver taps to the clickable spans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        // Setting dismissed here makes the later onDestroy skip the close event; the dismiss event
        // posted below reports the back press instead.
        markAlreadyClosed();
        AppComponentHolder.postMessage(this, MessageFactory.create(MessageType.NOTIFY_MANAGER_DISMISS_ACTION, buildArgs()));
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Posted on every start, so returning to a landing that was in the background reports
        // another open.
        AppComponentHolder.postMessage(this, MessageFactory.create(MessageType.NOTIFY_MANAGER_OPEN_ACTION, buildArgs()));
    }

    /**
     * True once markAlreadyClosed has run. onDestroy reads it to tell a landing closed by a user
     * action from one closed any other way.
     */
    public boolean dismissed = false;

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // remember whether a user action already closed the landing before marking it closed
        boolean closedByAction = dismissed;
        markAlreadyClosed();
        if (!closedByAction) {
            AppComponentHolder.postMessage(this, MessageFactory.create(MessageType.NOTIFY_MANAGER_LANDING_CLOSED, buildArgs()));
        }
        // cancel(true) interrupts the request thread if the request is still running after the
        // landing is gone.
        if (dataFuture != null && !dataFuture.isDone()) {
            Logger.log(TAG, "Interrupt data request");
            dataFuture.cancel(true);
        }
    }

    /**
     * Builds the arguments identifying this landing.
     *
     * @return bundle with the notification id and the activity id
     */
    public final Bundle buildArgs() {
        Bundle params = new Bundle();
        params.putString("notification_id", notificationId);
        params.putString("activity_id", activityId);
        return params;
    }

    @Override
    public final void onReceive(NotifyGcmMessage message) {
        Logger.log(TAG, "Receive message " + message.toString());
        // TextUtils.equals counts two nulls as equal. A message for any other notification closes
        // the landing rather than rendering its content.
        if (!TextUtils.equals(message.getNotifyId(), notificationId)) {
            Logger.warn(TAG, "Unexpected message id: %s (expected: %s)", message.getNotifyId(), notificationId);
            finish();
            return;
        }
        Logger.log(TAG, "Rendering from content receiver");
        try {
            renderMessage(message);
            // A successful render here also stops a later onDataFailed from closing the landing.
            rendered.set(true);
        } catch (Throwable t) {
            Logger.log(TAG, t, "Failed to process notification message: %s", message);
            finish();
            AppComponentHolder.postMessage(this, MessageFactory.create(MessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED, notificationId));
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each configuration change posts a fresh data request that uses the same data source.
        AppComponentHolder.postMessage(this, MessageFactory.create(MessageType.NOTIFY_MANAGER_REQUEST_DATA, notificationId, dataRequester));
    }

    /**
     * Implement this for message handling.
     *
     * @param message for rendering
     */
    public abstract void renderMessage(@NonNull NotifyGcmMessage message);

    public final void onDataFailed() {
        // Ignored once a render has succeeded, so a data failure that arrives after onReceive
        // rendered leaves the landing open.
        if (!rendered.get()) {
            Logger.warn(TAG, "Failed request inapp data");
            finish();
            AppComponentHolder.postMessage(this, MessageFactory.create(MessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED, notificationId));
        }
    }

}
