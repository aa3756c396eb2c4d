/*
 * Same connection-configuring callback shape as ConnectionConfigurer, but allowed to throw
 * IOException.
 */
package com.torvazo.common.chooser;

import java.io.IOException;
import java.net.HttpURLConnection;

public interface ThrowingConnectionConfigurer {

    void configure(HttpURLConnection connection) throws IOException;
}
