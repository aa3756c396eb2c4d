/*
 * Callback that receives an HttpURLConnection to configure; unlike its throwing variant, it
 * declares no checked exceptions.
 */
package com.torvazo.common.chooser;

import java.net.HttpURLConnection;

public interface ConnectionConfigurer {

    void configure(HttpURLConnection connection);
}
