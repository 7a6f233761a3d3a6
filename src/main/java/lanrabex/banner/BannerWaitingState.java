package lanrabex.banner;

import android.os.Message;
import android.text.TextUtils;

import dagger.Lazy;

import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.image.ImageDownloadManager;
import lanrabex.state.LogicState;

import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

/**
 * Waits until the banner's landing images have downloaded, then lands the banner so that the
 * banner view can show it. A failed download keeps the banner waiting.
 */
public final class BannerWaitingState extends LogicState {
    public final ImageDownloadManager downloader;
    /**
     * Id of the download batch started on entry; results of other batches are ignored.
     */
    public String downloadBatchId;

    public BannerWaitingState(NotifyLogicData data, Lazy bus, ImageDownloadManager downloader, Lazy apiSettings, Lazy networkManager) {
        super(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, data, bus, apiSettings, networkManager);
        this.downloader = downloader;
    }

    @Override
    public NotifyLogicStateEnum resolveNextState(NotifyLogicStateEnum from) {
        // Each entry starts a new batch and replaces the stored id, so results of an earlier batch
        // no longer match.
        downloadBatchId = downloader.downloadBatch(collectLandingUrls());
        // A null batch id means every image is already downloaded.
        return downloadBatchId == null ? NotifyLogicStateEnum.LANDED : NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }

    @Override
    public NotifyLogicStateEnum handleEvent(MessageType messageType, Message message) {
        // Payload 0 is the batch id and payload 1 the success flag. Only a successful result for
        // this state's own batch lands the banner.
        if (messageType == MessageType.NOTIFY_DOWNLOAD_BATCH
                && TextUtils.equals(downloadBatchId, (String) MessageFactory.getPayload(message, 0))
                && (Boolean) MessageFactory.getPayload(message, 1)) {
            return NotifyLogicStateEnum.LANDED;
        }
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }
}
