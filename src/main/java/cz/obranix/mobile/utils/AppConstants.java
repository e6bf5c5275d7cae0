/*
 * Holds the shared string keys, broadcast action names, MIME types and integer request codes used
 * across screens and services; the class only holds values and has no behaviour. Intent extras and
 * arguments must be written and read with the same constant, because the strings themselves are
 * the lookup keys.
 */
package cz.obranix.mobile.utils;

import java.util.ArrayList;
import java.util.Arrays;

public class AppConstants {

    public static final String FILE_URIS_ARG = "FILE_URIS_STRING_ARG";
    public static final String METADATA_ARG = "METADATA_STRING_ARG";

    /**
     * Full action strings; the sender and the receiver must use the identical value for a match.
     */
    public static final String PRINT_MESSAGE_ACTION = "cz.obranix.mobile.PRINT_MESSAGE";
    public static final String NETWORK_MESSAGE_ACTION = "cz.obranix.mobile.NETWORK_MESSAGE";

    public static final String UPLOADED_NOTIFICATION_GROUP = "cz.obranix.mobile.NOTIFICATION_UPLOADED_GROUP";
    public static final String NOTIFICATION_CHANNEL_ID = "cz.obranix.mobile.NOTIFICATION_CHANNEL_ID";
    public static final String NOTIFICATION_SERVICE = "cz.obranix.mobile.NOTIFICATION_SERVICE";
    public static final String NOTIFICATION_PRINT_SERVICE = "cz.obranix.mobile.NOTIFICATION_PRINT_INTENT_SERVICE";

    /**
     * MIME_IMAGE_ANY is a wildcard and is not in SUPPORTED_MIME_TYPES, which holds only concrete
     * types.
     */
    public static final String MIME_IMAGE_ANY = "image/*";
    public static final String MIME_JPEG = "image/jpeg";
    public static final String MIME_PNG = "image/png";
    public static final String MIME_TEXT = "text/plain";
    public static final String MIME_PDF = "application/pdf";
    public static final String MIME_DOC = "application/msword";
    public static final String MIME_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public static final String MIME_XLS = "application/vnd.ms-excel";
    public static final String MIME_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public static final String MIME_PPT = "application/vnd.ms-powerpoint";
    public static final String MIME_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    public static final String MIME_PPSX = "application/vnd.openxmlformats-officedocument.presentationml.slideshow";

    public static final String ERROR_DIALOG_TYPE = "ERROR_DIALOG_TYPE";
    public static final String ERROR_DIALOG_TITLE = "ERROR_DIALOG_TITLE";
    public static final String ERROR_DIALOG_MESSAGE = "ERROR_DIALOG_MESSAGE";

    public static ArrayList<String> SUPPORTED_MIME_TYPES = new ArrayList<>(
        Arrays.asList(
            AppConstants.MIME_JPEG,
            AppConstants.MIME_PNG,
            AppConstants.MIME_TEXT,
            AppConstants.MIME_PDF,
            AppConstants.MIME_DOC,
            AppConstants.MIME_DOCX,
            AppConstants.MIME_XLS,
            AppConstants.MIME_XLSX,
            AppConstants.MIME_PPT,
            AppConstants.MIME_PPTX,
            AppConstants.MIME_PPSX
        )
    );

    /**
     * All six codes differ from one another, so a returned code matches at most one of them; a new
     * code must avoid these values.
     */
    public static final int QR_CODE_SCAN_REQUEST = 12;
    public static final int ADD_SERVER_REQUEST = 45;
    public static final int FILE_PICK_REQUEST = 27;
    public static final int CHANGE_SERVER_REQUEST = 28;
    public static final int PERMISSION_REQUEST = 100;
    public static final int LOGIN_REQUEST = 1001;

    public static final String ONLY_LOGIN_EXTRA_KEY = "ONLY_LOGIN_EXTRA";
    public static final String SERVER_URL_ARG = "SERVER_URL_ARG";
    public static final String SERVER_NAME_EXTRA = "SERVER_NAME_EXTRA";
    public static final String SERVER_PRINTER_ARG = "SERVER_PRINTER_ARG";
    public static final String IS_DEDICATED_LOGIN_ARG = "IS_DEDICATED_LOGIN_ARG";
    public static final String SERVER_SELECT_MODE = "SERVER_SELECT_MODE";
    public static final String SERVER_PORT_EXTRA = "SERVER_PORT_EXTRA";
    public static final String SERVER_ADDRESS_EXTRA = "SERVER_ADDRESS_EXTRA";
    public static final String PREDEFINED_USER_EXTRA = "PREDEFINED_USER_EXTRA";
    public static final String IS_STANDALONE_ARG = "IS_STANDALONE_ARG";
    public static final String EDIT_SERVER_ID_EXTRA = "EDIT_SERVER_ID_EXTRA";
    public static final String LOGIN_SERVER_EXTRA = "LOGIN_SERVER_EXTRA";
    public static final String SERVER_DATABASE_ID_EXTRA = "SERVER_DATABASE_ID_EXTRA";
    public static final String IS_ACTIVE_SERVER_EXTRA = "IS_ACTIVE_SERVER_EXTRA";
    public static final String ALREADY_LOGIN_EXTRA = "ALREADY_LOGIN_EXTRA";
    public static final String UNLOCKED_PRINTER = "UNLOCKED_PRINTER";
    public static final String CURRENT_HIGHLIGHTED = "CURRENT_HIGHLIGHTED";
    public static final String QR_CODE_ACTIVITY_DATA_KEY = "QR_CODE_ACTIVITY_DATA_KEY";
    /**
     * IS_STANDALONE_PARAM and IS_STANDALONE_ARG hold different strings, so a value put under one
     * cannot be read with the other.
     */
    public static final String IS_STANDALONE_PARAM = "IS_STANDOLNE_PARAM";

    /**
     * FILE_URI_ARG and FILE_URIS_ARG are different strings and are not interchangeable keys.
     */
    public static final String FILE_URI_ARG = "FILE_URI_STRING_ARG";
}
