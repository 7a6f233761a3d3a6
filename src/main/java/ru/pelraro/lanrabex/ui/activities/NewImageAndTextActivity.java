package ru.pelraro.lanrabex.ui.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.Map;

import lanrabex.component.AppComponentHolder;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.landing.BaseLandingActivity;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification.Landing;
import ru.pelraro.lanrabex.ui.views.NotifyImageView;

/**
 * The landing screen the SDK ships: renders the activity template of a message's landing (title,
 * html content, images, colours, buttons) and reports each action to the message's logic.
 */
public class NewImageAndTextActivity extends BaseLandingActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lanrabex_activity_image_and_text);
        // The layout is set before processIntent, since rendering looks up its views.
        processIntent();
    }

    @Override
    public void renderMessage(@NonNull NotifyGcmMessage message) {
        final Map landings;
        // Each message type keeps its landings under its own getter. Any type other than in-app or
        // banner is read as a notification.
        switch (message.requireType()) {
            case INAPP:
                landings = message.requireInApp().getLanding();
                break;
            case BANNER:
                landings = message.requireBanner().getLandings();
                break;
            default:
                landings = message.requireNotification().getLandings();
        }
        // activityId must name a landing of this message; otherwise get returns null and this line
        // throws NullPointerException.
        final Landing.Activity activity = ((Landing) landings.get(activityId)).getActivity();
        final Landing.Template template = activity.requireTemplate();

        // Dark mode takes the template's dark colours and image where it has them.
        final boolean darkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // The dark scheme replaces the normal one only as a whole. A dark scheme missing one
        // colour does not fall back to the normal colour for it.
        final Landing.ColorScheme colors = darkMode && template.getDarkModeColors() != null ? template.getDarkModeColors() : template.getColors();
        // An empty dark image URL counts as missing, just like a null one.
        final String imageUrl = darkMode && !TextUtils.isEmpty(template.getDarkModeImageUrl()) ? template.getDarkModeImageUrl() : template.getImageUrl();

        final TextView title = findViewById(R.id.lanrabex_landing_title);
        final TextView content = findViewById(R.id.lanrabex_landing_content);
        title.setText(template.requireTitle());
        applyHtml(content, template.requireContent());
        // With no URL the view keeps its layout visibility.
        showImage(findViewById(R.id.lanrabex_landing_top_image), template.getTopImageUrl());
        final NotifyImageView image = findViewById(R.id.lanrabex_landing_image);
        showImage(image, imageUrl);
        // The image is clickable only when it has at least one action.
        if (activity.getImgActions() != null && activity.getImgActions().length > 0) {
            image.setOnClickListener(v -> closeWith(MessageFactory.create(MessageType.NOTIFY_MANAGER_IMAGE_ACTION, buildArgs())));
        }

        final TextView close = findViewById(R.id.lanrabex_landing_close);
        close.setOnClickListener(createDismissListener());

        // A new render (after a configuration change) replaces the buttons of the last one.
        final LinearLayout buttons = findViewById(R.id.lanrabex_landing_buttons);
        buttons.removeAllViews();
        // Each button gets its own args bundle, so each listener reports its own index.
        for (int i = 0; i < activity.getButtons().length; i++) {
            final Bundle args = buildArgs();
            args.putInt("button_index", i);
            final Button button = new Button(this);
            button.setText(activity.getButtons()[i].requireText());
            button.setOnClickListener(v -> closeWith(MessageFactory.create(MessageType.NOTIFY_MANAGER_BUTTON_ACTION, args)));
            if (colors != null && colors.getAccentColor() != null) {
                button.setBackgroundColor(colors.getAccentColor());
            }
            if (colors != null && colors.getBtnTextColor() != null) {
                button.setTextColor(colors.getBtnTextColor());
            }
            buttons.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // A colour the scheme lacks leaves the layout's own colour in place.
        if (colors != null) {
            if (colors.getBgColor() != null) {
                findViewById(R.id.lanrabex_landing_root).setBackgroundColor(colors.getBgColor());
            }
            if (colors.getTextColor() != null) {
                title.setTextColor(colors.getTextColor());
                content.setTextColor(colors.getTextColor());
            }
            if (colors.getAccentColor() != null) {
                content.setLinkTextColor(colors.getAccentColor());
            }
            if (colors.getCloseBtnColor() != null) {
                close.setTextColor(colors.getCloseBtnColor());
            }
        }
    }

    /**
     * A null or empty URL leaves the view untouched. It is never hidden here, so a view made
     * visible by an earlier render stays visible.
     */
    public final void showImage(NotifyImageView view, String url) {
        if (!TextUtils.isEmpty(url)) {
            view.setVisibility(View.VISIBLE);
            view.setImageUrl(url, notificationId);
        }
    }

    /**
     * Reports the action and closes the landing; marking it closed first keeps onDestroy from
     * also reporting a plain close.
     */
    public final void closeWith(Message message) {
        markAlreadyClosed();
        AppComponentHolder.postMessage(this, message);
        finish();
    }
}
