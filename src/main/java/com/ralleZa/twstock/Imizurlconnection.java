package com.ralleZa.twstock;

import java.io.File;

/**
 * Callbacks of mizurlconnection: the downloaded HTML (or TWSE reply), the downloaded file, or the
 * failure.
 */
public interface Imizurlconnection {
    void mizUrlConnectionDidFailWithError(Exception ex, mizurlconnection conn);

    void mizUrlConnectionDidFinishLoadingHTML(String html, mizurlconnection conn);

    void mizUrlConnectionDidFinishLoadingFile(File file, mizurlconnection conn);
}
