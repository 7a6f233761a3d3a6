/*
 * Shows a notification banner image and routes taps on it. initBanner posts a banner-show request
 * carrying this view's presenter and a message filter, and the reply arrives through onReceive.
 * onReceive hides the view for a null message and otherwise calls renderBanner. renderBanner takes
 * the first icon of a BANNER message, loads its image through setImageUrl and installs a click
 * listener that posts the icon action with the notification and landing ids. Any error while
 * rendering hides the banner and reports the notification id as a failed render.
 */
package ru.pelraro.lanrabex.ui.views;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import lanrabex.common.MessageFilter;
import lanrabex.common.MessageReceiver;
import lanrabex.common.RandomMessageFilter;
import lanrabex.component.AppComponentHolder;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.permission.Logger;
import lanrabex.activity.ActivityDataSource;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;

public class NotifyBannerView extends NotifyImageView implements MessageReceiver {

	/**
	 * Built around this view and sent with every banner-show request.
	 */
	public final ActivityDataSource presenter = new ActivityDataSource(this);

	public NotifyBannerView(@NonNull Context context) {
		super(context);
	}

	public NotifyBannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public NotifyBannerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public NotifyBannerView(
			@NonNull Context context,
			@Nullable AttributeSet attrs,
			int defStyleAttr,
			int defStyleRes,
			String UNUSED,
			ImageView UNUSED_2
	) {
		super(context, attrs, defStyleAttr, defStyleRes, UNUSED, UNUSED_2);
	}

	public void initBanner() {
		// Uses a RandomMessageFilter when the caller supplies no filter.
		initBanner(new RandomMessageFilter());
	}

	public void initBanner(@NonNull MessageFilter filter) {
		AppComponentHolder.postMessage(getContext(), MessageFactory.create(MessageType.NOTIFY_MANAGER_BANNER_SHOW, presenter, filter));
	}

	public final void renderBanner(NotifyGcmMessage notification) {
		if (notification.requireType() == ru.pelraro.lanrabex.gcm.MessageType.BANNER) {
			// Only the first icon is used; an empty icon array throws here, and onReceive's catch
			// then hides the banner.
			NotifyGcmMessage.Notification.Icon icon = notification.requireBanner().getIcons()[0];
			String imageUrl = icon.requireIconUrl();
			String notifyId = notification.getNotifyId();
			// requireIconUrl refuses an empty URL, which onReceive turns into a hidden banner. A
			// banner hidden by an earlier message is shown again.
			setVisibility(VISIBLE);
			setImageUrl(imageUrl, notifyId);

			String activityId = icon.requireLandingId();
			Bundle extras = new Bundle();
			extras.putString("notification_id", notifyId);
			extras.putString("activity_id", activityId);

			// The listener captures this message's extras, so a later renderBanner replaces it
			// with the newer ids.
			setOnClickListener(view -> AppComponentHolder.postMessage(getContext(), MessageFactory.create(MessageType.NOTIFY_MANAGER_ICON_ACTION, extras)));

			return;
		}

		// Any type other than BANNER ends here. When the call comes through onReceive, this
		// becomes a hidden banner and a failed-render message.
		throw new IllegalArgumentException("Not support type  " + notification.requireType());
	}

	@Override
	public void onReceive(@Nullable NotifyGcmMessage message) {
		if (message == null) {
			setVisibility(GONE);
			return;
		}

		try {
			renderBanner(message);
		} catch (Throwable throwable) {
			Logger.error("NotifyBannerView", throwable, "Filed to process notification message: %s", message);
			setVisibility(GONE);
			AppComponentHolder.postMessage(getContext(), MessageFactory.create(MessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED, message.getNotifyId()));
		}
	}
}
