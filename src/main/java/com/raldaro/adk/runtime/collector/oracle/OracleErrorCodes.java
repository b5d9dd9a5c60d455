/*
 * Holds Oracle error codes as named integer constants and grouped lists, so collectors can compare
 * SQLException error codes against names.
 */
package com.raldaro.adk.runtime.collector.oracle;

import java.util.Arrays;
import java.util.List;

public interface OracleErrorCodes {

    public static final int INVALID_CREDENTIALS = 1017;
    public static final int PASSWORD_EXPIRED = 28001;
    public static final int KILLED_SESSION = 28;
    public static final int UNKNOW_SERVICE_NAME = 12514;
    
    public static final List<Integer> DISCONNECTED_RECONNECT_MANUALLY_CODES = Arrays.asList(
            Integer.valueOf(INVALID_CREDENTIALS),
            Integer.valueOf(KILLED_SESSION));

    /**
     * Arrays.asList returns a fixed-size list, so adding or removing codes at runtime throws
     * UnsupportedOperationException.
     */
    public static final List<Integer> CONNECTION_ERROR_CODES = Arrays.asList(3113, 3114, 1089, 12571, 17410, 17008);

}
