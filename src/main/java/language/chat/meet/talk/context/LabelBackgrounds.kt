/*
 * Turns content, document or file Uris into filesystem paths, and builds the rounded label
 * background drawable. getPath dispatches on Uri shape: document Uris by provider authority
 * (external storage, downloads, media), then other content Uris, then file Uris. The provider
 * cases end in getDataColumn, which reads the _data column of the first matching row. Any shape
 * not matched returns null.
 */
package language.chat.meet.talk.context

import android.annotation.TargetApi
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.obdario.common.ui.DisplayUtil
import com.obdario.common.ui.Logger

object LabelBackgrounds {

    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun getPath(context: Context, uri: Uri): String? {
        // API 19 is KitKat, where document Uris from DocumentsContract appear.
        val needToCheckUri = Build.VERSION.SDK_INT >= 19
        var selection: String? = null
        var selectionArgs: Array<String>? = null
        // Uri is different in versions after KITKAT (Android 4.4)
        if (needToCheckUri && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // For "primary:DCIM/a.jpg" the split gives ["primary", "DCIM/a.jpg"] and the
                // result is the external storage directory plus "/DCIM/a.jpg"; a volume other than
                // primary falls through to null.
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]

                if ("primary".equals(type, ignoreCase = true)) {
                    return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                }
            } else if (isDownloadsDocument(uri)) {
                val id = DocumentsContract.getDocumentId(uri)
                // Only a numeric download document id is looked up; any other form gives null.
                val contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id.toLongOrNull() ?: return null)
                return getDataColumn(context, contentUri, null, null)
            } else if (isMediaDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]

                var contentUri: Uri? = null
                if (type == "image") {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                } else if (type == "video") {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else if (type == "audio") {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }

                // For an id like "image:42", the row is looked up with _id = "42" in the chosen
                // media table; another media type has no table here and gives null.
                selection = "_id=?"
                selectionArgs = arrayOf(split[1])
                return getDataColumn(context, contentUri ?: return null, selection, selectionArgs)
            }// MediaProvider
            // DownloadsProvider
            // ExternalStorageProvider
        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            // A Google Photos content Uri returns its last path segment without querying; any
            // other content Uri is queried for _data.
            return if (isGooglePhotosUri(uri)) uri.lastPathSegment else getDataColumn(context, uri, null, null)// Return the remote address
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            return uri.path
        }
        return null
    }

    /**
     * Queries only the _data column with the given selection and returns the first row's value; a
     * null cursor or no rows gives null, and the cursor is closed on every path, including when
     * the query throws.
     */
    fun getDataColumn(context: Context, uri: Uri?, selection: String?, selectionArgs: Array<String>?): String? {
        var cursor: Cursor? = null
        val column = "_data"
        val projection = arrayOf(column)
        var path: String? = null
        var isOK = false
        try {
            cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndexOrThrow(column)
                path = cursor.getString(columnIndex)
                isOK = true
            }
        } finally {
            if (cursor != null)
                cursor.close()
        }
        return if (isOK) {
            path
        } else null
    }

    /**
     * Each of these checks compares only the Uri authority with a fixed provider name.
     */
    fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    fun isGooglePhotosUri(uri: Uri): Boolean {
        return "com.google.android.apps.photos.content" == uri.authority
    }

    /**
     * Builds a white fill with a 1 dp stroke and 15 dp corners. The stroke takes bgColor, falling
     * back to #BA3EA0 when Color.parseColor throws on it; the exception is only logged.
     */
    @JvmStatic
    fun createRoundedBackground(context: Context, bgColor: String?): GradientDrawable {
        val borderWidth = DisplayUtil.dpToPx(context, 1f)
        val radius =  DisplayUtil.dpToPx(context, 15f)
        var strokeColor = Color.parseColor("#BA3EA0")
        try {
            strokeColor = Color.parseColor(bgColor)
        } catch (e: Exception) {
            Logger.log("xxnjdlys", e.message)
        }
        val fillColor = Color.parseColor("#FFFFFF")

        val gd = GradientDrawable()
        gd.setColor(fillColor)
        gd.cornerRadius = radius.toFloat()
        gd.setStroke(borderWidth, strokeColor)
        return gd
    }
}
