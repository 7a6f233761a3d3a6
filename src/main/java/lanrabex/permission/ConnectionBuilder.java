package lanrabex.permission;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.ServerException;

/**
 * Opens the HTTP connections of the API requests.
 */
public interface ConnectionBuilder {

    /**
     * Sends the request, with the body when there is one (gzipped when asked), and returns the
     * whole answer body. An answer outside 2xx throws ServerException with its code.
     */
    @NonNull
    byte[] send(@NonNull HttpMethod method, @Nullable byte[] body, boolean json, boolean gzip,
                boolean trustAllCertificates)
            throws IOException, NoSuchAlgorithmException, ClientException, ServerException;
}
