/*
 * Replaces a URLSpan in landing text. A tap marks the owning landing closed, posts a url-click
 * event with the landing's ids and the span's url, and finishes the landing.
 */
package lanrabex.landing;

import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.NonNull;

import lanrabex.component.AppComponentHolder;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;

/**
 * Clickable span for urls in custom landings.
 */
public final class LandingLinkSpan extends ClickableSpan {

    public final URLSpan urlSpan;

    public final BaseLandingActivity landingActivity;

    public LandingLinkSpan(@NonNull BaseLandingActivity activity, @NonNull URLSpan urlSpan) {
        landingActivity = activity;
        this.urlSpan = urlSpan;
    }

    @Override
    public void onClick(View widget) {
        // Marking closed before finish sets dismissed, so the landing's onDestroy posts no
        // separate close event for this click.
        landingActivity.markAlreadyClosed();
        AppComponentHolder.postMessage(landingActivity,
                MessageFactory.create(MessageType.NOTIFY_MANAGER_URL_CLICK_ACTION, landingActivity.buildArgs(), urlSpan.getURL()));
        landingActivity.finish();
    }
}
