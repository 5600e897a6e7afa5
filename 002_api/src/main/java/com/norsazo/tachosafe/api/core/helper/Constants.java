/*
 * Shared constants for date and time patterns, request and map keys, single-byte upload file-type
 * codes, the MySQL JDBC driver class name and a field delimiter.
 */
package com.norsazo.tachosafe.api.core.helper;

public class Constants {

    public static final String FORMAT_TIME = "yyyy-MM-dd HH:mm";
    public static final String FORMAT_DATE = "yyyy-MM-dd";

    public static final String KEY_OFFENCES = "offences";
    public static final String KEY_USERID = "userId";
    /**
     * Named as a file id, but the key string it holds is "cardId".
     */
    public static final String KEY_FILE_ID = "cardId";
    public static final String KEY_HASH = "hash";
    public static final String KEY_DRIVER_CARD_ID = "driverCardId";
    public static final String KEY_DRIVER_ID = "driverId";

    /**
     * Same values as the codes in Enums.UploadedFilesFileTypeEnum, plus OTHER as 0x00.
     */
    public static final byte TACHO_DOWNLOAD = 0x01;
    public static final byte DRIVER_CARD = 0x02;
    public static final byte WORKSHOP_CARD = 0x03;
    public static final byte OTHER = 0x00;

    public static final String DRIVER = "com.mysql.cj.jdbc.Driver";

    public static final String DELIMITER = "~";

    public static final String HTTP_FILE = "file";
    public static final String HTTP_TOKEN = "token";
    public static final String HTTP_RESULT = "result";

    /**
     * TIME_FORMAT adds seconds to FORMAT_TIME's pattern, while DATE_FORMAT equals FORMAT_DATE.
     */
    public final static String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public final static String DATE_FORMAT = "yyyy-MM-dd";

}
