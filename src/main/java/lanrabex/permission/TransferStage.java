package lanrabex.permission;

/**
 * Stages of a request transfer that the network sync interceptor is told about.
 */
public enum TransferStage {
    /**
     * Only the BEFORE stages can abort a request; the AFTER stages just report.
     */
    BEFORE_DOWNLOAD,
    BEFORE_UPLOAD,
    AFTER_DOWNLOAD,
    AFTER_UPLOAD
}
