package cz.obranix.mobile.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import cz.obranix.mobile.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

/**
 * Helpers for share intents with links and for downloaded files, with a documents provider for local storage
 */

public class FileShareUtils {
    private static final String SRU_TAG = "SRU";

    /**
     * Test if the share intent from a browser contains a link to other document, not a web site
     * @param intent Intent created by a browser app
     * @return true if the intent contains a link to a document
     */
    public static boolean isShareIntentWithLink(Intent intent) {
        logIntent(intent);
        if (intent != null) {
            String mimeType = intent.getType();
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            if (mimeType != null) {
                return mimeType.equals("text/plain") && text != null && text.startsWith("http") && subject != null;
            }
            else
                return false;
        }
        else
            return false;
    }

    /**
     * Test if the share intent from a browser contains a link to a document or other web site
     * @param intent Intent created by a browser app
     * @return true if the intent contains a link
     */
    public static boolean isShareIntentWithUrl(Intent intent) {
        logIntent(intent);
        if (intent != null) {
            String mimeType = intent.getType();
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            if (mimeType != null) {
                return mimeType.equals("text/plain") && text != null && text.startsWith("http");
            }
            else
                return false;
        }
        else
            return false;
    }

    /**
     * Test if an url is a OneDrive short link
     * @param url string with url address
     * @return true if the url is from OneDrive
     */
    public static boolean isOneDriveUrl(String url) {
        return url.startsWith("https://1drv.ms/");
    }

    /**
     * Test if the share intent contains a OneDrive short link
     * @param intent Intent created by OneDrive app
     * @return true if the intent contains a link to a document
     */
    public static boolean isOneDriveShareIntent(Intent intent) {
        logIntent(intent);
        if (intent != null) {
            String mimeType = intent.getType();
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            if (mimeType != null) {
                return mimeType.equals("text/plain") && text != null && text.startsWith("https://1drv.ms/");
            }
            else
                return false;
        }
        else
            return false;
    }

    /**
     * Test if an url is from SharePoint (OneDrive Business) service
     * @param url string with url address
     * @return true if the url is from SharePoint
     */
    public static boolean isSharePointUrl(String url) {
        return url.contains("-my.sharepoint.com/");
    }

    /**
     * Test if the share intent from an app contains a SharePoint (OneDrive Business) link
     * @param intent Intent created by an app
     * @return true if the intent contains a link to a document
     */
    public static boolean isSharePointShareIntent(Intent intent) {
        logIntent(intent);
        if (intent != null) {
            String mimeType = intent.getType();
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            if (mimeType != null) {
                return mimeType.equals("text/plain") && text != null && text.contains("-my.sharepoint.com/");
            }
            else
                return false;
        }
        else
            return false;
    }

    /**
     * Save document data received as response body to the public Downloads directory
     * @param responseBody document data received as response body
     * @param fileName document file name
     * @return File object, or null if the file name does not resolve inside the Downloads directory, the download failed or closing the streams failed
     */
    public static File saveResponseToDownloads(ResponseBody responseBody, String fileName) {
        try {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(downloadsDir, fileName);
            if (!file.getCanonicalPath().startsWith(downloadsDir.getCanonicalPath() + File.separator)) {
                return null;
            }

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                inputStream = responseBody.byteStream();
                outputStream = new FileOutputStream(file);

                byte[] fileReader = new byte[4096];

                responseBody.contentLength();

                while (true) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);
                }

                outputStream.flush();

                return file;
            }
            catch (IOException e) {
                e.printStackTrace();
                // A partly written file is no download
                file.delete();

                return null;
            }
            finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Get mime type of the file by analysing the file url
     * @param url file url
     * @return mime type or null if mime type could not be recognized
     */
    public static String getMimeTypeFromUrl(String url) {
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (fileExtension == null) {
            return null;
        }
        else {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            return mime.getMimeTypeFromExtension(fileExtension);
        }
    }

    /**
     * Does nothing with the intent
     */
    public static void prepareIntent(Intent intent) {
    }

    /**
     * Check if the file behind uri is accessible
     * @param uri Uri of the file
     * @return always false
     */
    public static boolean isUriAccessible(Context ctx, Uri uri) {
        return false;
    }

    public static class LocalDocumentsProvider extends DocumentsProvider {
        public final String authority = "cz.mobilesoft.myqbase";

        private final String[] rootColumns = {
                DocumentsContract.Root.COLUMN_ROOT_ID, DocumentsContract.Root.COLUMN_FLAGS,
                DocumentsContract.Root.COLUMN_TITLE, DocumentsContract.Root.COLUMN_DOCUMENT_ID,
                DocumentsContract.Root.COLUMN_ICON, DocumentsContract.Root.COLUMN_AVAILABLE_BYTES };
        private final String[] documentColumns = {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_FLAGS, DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED };

        // Creates a cursor pointing to the roots
        @Override
        public Cursor queryRoots(String[] projection) throws FileNotFoundException {
            // Create a cursor with either the requested fields, or the default projection if "projection" is null.
            final MatrixCursor result = new MatrixCursor(projection != null ? projection : rootColumns);

            // Add Home directory
            File homeDir = android.os.Environment.getExternalStorageDirectory();

            // Add a row to the root directory
            MatrixCursor.RowBuilder row = result.newRow();

            // These columns are required
            row.add(DocumentsContract.Root.COLUMN_ROOT_ID, homeDir.getAbsolutePath());
            row.add(DocumentsContract.Root.COLUMN_DOCUMENT_ID, homeDir.getAbsolutePath());
            row.add(DocumentsContract.Root.COLUMN_TITLE, getContext().getString(R.string.internal_storage));
            row.add(DocumentsContract.Root.COLUMN_FLAGS, DocumentsContract.Root.FLAG_LOCAL_ONLY | DocumentsContract.Root.FLAG_SUPPORTS_CREATE);
            row.add(DocumentsContract.Root.COLUMN_ICON, R.drawable.ic_provider);

            // These columns are optional
            row.add(DocumentsContract.Root.COLUMN_AVAILABLE_BYTES, homeDir.getFreeSpace());

            return result;
        }

        /**
         * Creates a document object from a uri string
         * @param parentDocumentUri a valid uri of a directory
         * @param mimeType mime type of the document
         * @param displayName name of the document
         * @return uri string to the created document, a directory for the directory mime type
         * @throws FileNotFoundException when the file cannot be created
         */
        @Override
        public String createDocument(String parentDocumentUri, String mimeType, String displayName) throws FileNotFoundException {
            File newFile = new File(parentDocumentUri, displayName);
            try {
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
                    newFile.mkdir();
                } else {
                    newFile.createNewFile();
                }
                return newFile.getAbsolutePath();
            }
            catch (IOException e) {
                Log.e(LocalDocumentsProvider.class.getSimpleName(), "Error creating new file " + newFile);
                throw new FileNotFoundException("Error creating new file " + newFile);
            }
        }

        /**
         * Returns a downsampled PNG thumbnail of the document
         * @param documentId path of the document
         * @param point thumbnail size
         * @param cancellationSignal cancellation signal
         * @return File descriptor to the thumbnail
         * @throws FileNotFoundException
         */
        @Override
        public AssetFileDescriptor openDocumentThumbnail(String documentId, Point point, CancellationSignal cancellationSignal) throws FileNotFoundException {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(documentId, options);

            // Determine how much to scale down the image
            int requestedHeight = 2 * point.y;
            int requestedWidth = 2 * point.x;

            int srcHeight = options.outHeight;
            int srcWidth = options.outWidth;
            options.inSampleSize = 1;

            if (srcHeight > requestedHeight || srcWidth > requestedWidth) {
                int halfHeight = srcHeight / 2;
                int halfWidth = srcWidth / 2;

                while (halfHeight / options.inSampleSize > requestedHeight
                        || halfWidth / options.inSampleSize > requestedWidth) {
                    options.inSampleSize *= 2;
                }
            }

            options.inJustDecodeBounds = false;

            Bitmap bm = BitmapFactory.decodeFile(documentId, options);
            if (bm == null) {
                throw new FileNotFoundException("Cannot decode image " + documentId);
            }

            // Create a temporary file to save the thumbnail to
            FileOutputStream thumbnailOut = null;
            File thumbnail;
            try {
                thumbnail = File.createTempFile("thumbnail", null, getContext().getCacheDir());
                thumbnailOut = new FileOutputStream(thumbnail);

                bm.compress(Bitmap.CompressFormat.PNG, 90, thumbnailOut);
            }
            catch(IOException e){
                Log.e(LocalDocumentsProvider.class.getSimpleName(), "Error writing thumbnail", e);
                return null;
            }
            finally {
                if(thumbnailOut!=null) {
                    try {
                        thumbnailOut.close();
                    }
                    catch (IOException e) {
                        Log.e(LocalDocumentsProvider.class.getSimpleName(), "Error closing thumbnail", e);
                    }
                }
            }

            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(thumbnail, ParcelFileDescriptor.MODE_READ_ONLY);
            // The open descriptor still reads the thumbnail, so the temporary file is not kept
            thumbnail.delete();
            return new AssetFileDescriptor(descriptor, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        }

        /**
         * Creates a cursor pointing to the sub documents objects (of this directory uri)
         * @param parentDocumentUri a uri of directory, usually obtained by queryRoots
         * @param projection  What columns to put in the row. If null all columns are included.
         * @param sortOrder sort order
         * @return cursor with files and directories, hidden ones excluded
         * @throws FileNotFoundException
         */
        @Override
        public Cursor queryChildDocuments(String parentDocumentUri, String[] projection, String sortOrder) throws FileNotFoundException {
            final MatrixCursor result = new MatrixCursor(projection != null ? projection : documentColumns);

            File parent = new File(parentDocumentUri);
            File[] files = parent.listFiles();
            // null for a path that is no directory or cannot be read
            if (files == null) {
                throw new FileNotFoundException("Cannot list " + parentDocumentUri);
            }
            for (File file : files) {
                // Don't show hidden files/folders (names starting with a dot)
                if(file.getName().startsWith("."))
                    continue;
                includeFile(result, file);
            }
            return result;
        }


        /**
         * Create a cursor with all the metadata for a document
         * @param documentUri uri of the document
         * @param projection  What columns to put in the row. If null all columns are included.
         * @return Cursor with metadata of the document
         * @throws FileNotFoundException
         */
        @Override
        public Cursor queryDocument(String documentUri, String[] projection) throws FileNotFoundException {
            // Create a cursor with either the requested fields, or the default projection if "projection" is null.
            final MatrixCursor result = new MatrixCursor(projection != null ? projection : documentColumns);

            includeFile(result, new File(documentUri));
            return result;
        }

        private void includeFile(MatrixCursor result, File file) throws FileNotFoundException {
            final MatrixCursor.RowBuilder row = result.newRow();
            // These columns are required
            row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, file.getAbsolutePath());
            row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, file.getName());

            String mimeType = getDocumentType(file.getAbsolutePath());
            row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, mimeType);

            int flags = file.canWrite() ? DocumentsContract.Document.FLAG_SUPPORTS_WRITE |
                    DocumentsContract.Document.FLAG_SUPPORTS_DELETE : 0;
            // Thumbnails are offered for image types only
            if (mimeType.startsWith("image/")) {
                flags |= DocumentsContract.Document.FLAG_SUPPORTS_THUMBNAIL;
            }

            row.add(DocumentsContract.Document.COLUMN_FLAGS, flags);
            row.add(DocumentsContract.Document.COLUMN_SIZE, file.length());
            row.add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, file.lastModified());
        }

        /**
         * Deletes file for uri
         * @param documentId path of the document
         * @throws FileNotFoundException
         */
        @Override
        public void deleteDocument(String documentId) throws FileNotFoundException {
            File file = new File(documentId);
            file.delete();
        }

        /**
         * Gets mime type for uri string
         * @param documentId path of the document
         * @return document type
         * @throws FileNotFoundException
         */
        @Override
        public String getDocumentType(String documentId) throws FileNotFoundException {
            File file = new File(documentId);
            if (file.isDirectory()) {
                return DocumentsContract.Document.MIME_TYPE_DIR;
            }

            int lastDot = file.getName().lastIndexOf('.');
            if (lastDot >= 0) {
                String extension = file.getName().substring(lastDot + 1);
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mime != null) {
                    return mime;
                }
            }
            return "application/octet-stream";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal cancellationSignal) throws FileNotFoundException {
            File file = new File(documentId);

            boolean isWrite = (mode.indexOf('w') != -1);
            // parseMode keeps what the mode asks for, e.g. "wt" truncates and "wa" appends
            if (isWrite) return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    // No-op placeholder for intent logging
    public static void logIntent(Intent intent) {
    }
}
