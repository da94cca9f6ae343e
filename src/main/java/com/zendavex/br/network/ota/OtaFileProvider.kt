/*
 * Exposes a single cached APK file under a content URI, so that read access can be granted to
 * other apps by URI permission. attachInfo checks the manifest entry when the provider is
 * attached: it must not be exported, and grantUriPermissions must be on. openFile and query ignore
 * the URI they receive and always resolve the same file through resolveFile, while contentUri
 * builds the URI that callers hand out. insert, delete and update do nothing.
 */
package com.zendavex.br.network.ota

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

/**
 * ContentProvider dedicado OTA — exported=false.
 *
 * Serve um único APK fixo no cache interno (`cacheDir/ota/xplay_tv_update.apk`).
 *
 * Autoridade: `${packageName}.otafileprovider`.
 */
class OtaFileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun attachInfo(
        context: Context,
        info: ProviderInfo,
    ) {
        super.attachInfo(context, info)
        // Throwing here makes a wrong manifest entry fail when the provider is attached, not later
        // on first use.
        if (info.exported) {
            throw SecurityException("OtaFileProvider nao pode ser exported")
        }
        if (!info.grantUriPermissions) {
            throw SecurityException("OtaFileProvider exige grantUriPermissions=true")
        }
    }

    override fun getType(uri: Uri): String = APK_MIME

    override fun openFile(
        uri: Uri,
        mode: String,
    ): ParcelFileDescriptor {
        // context stays null until the provider is attached.
        val ctx = context ?: throw FileNotFoundException("sem context")
        val file = resolveFile(ctx)
        // An empty file is reported as missing, the same as an absent one.
        if (!file.exists() || file.length() <= 0L) {
            throw FileNotFoundException("APK OTA nao encontrado: ${file.absolutePath}")
        }
        // Any mode containing "w" ("w", "rw", "wt") opens read-write, and any other mode opens
        // read-only.
        val pfdMode =
            if (mode.contains("w")) {
                ParcelFileDescriptor.MODE_READ_WRITE
            } else {
                ParcelFileDescriptor.MODE_READ_ONLY
            }
        return ParcelFileDescriptor.open(file, pfdMode)
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val ctx = context!!
        val file = resolveFile(ctx)
        // With no projection, the name and size columns are returned, and any other requested
        // column comes back null.
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val values =
            arrayOfNulls<Any>(cols.size).also { row ->
                cols.forEachIndexed { i, col ->
                    row[i] =
                        when (col) {
                            OpenableColumns.DISPLAY_NAME -> file.name
                            OpenableColumns.SIZE -> file.length()
                            else -> null
                        }
                }
            }
        // Exactly one row is returned even if the file is absent, and in that case SIZE is 0
        // because File.length gives 0L.
        return android.database.MatrixCursor(cols, 1).apply { addRow(values) }
    }

    override fun insert(
        uri: Uri,
        values: ContentValues?,
    ): Uri? = null

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    companion object {
        const val APK_MIME = "application/vnd.android.package-archive"
        private const val AUTH_SUFFIX = ".otafileprovider"
        private const val PATH_UPDATE = "update.apk"

        /**
         * For package "a.b" this gives "a.b.otafileprovider", which must match the authority
         * declared in the manifest.
         */
        fun authority(context: Context): String = context.packageName + AUTH_SUFFIX

        /**
         * The provider never reads this path, so any URI with this authority is served the same
         * file.
         */
        fun contentUri(context: Context): Uri =
            Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority(context))
                .encodedPath(PATH_UPDATE)
                .build()

        /**
         * This only builds the path under cacheDir/ota and does not create the directory or the
         * file.
         */
        fun resolveFile(context: Context): File = File(context.cacheDir, "ota/xplay_tv_update.apk")

        /**
         * Falls back to APK_MIME when the platform map has no entry for "apk".
         */
        fun guessMime(): String =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension("apk") ?: APK_MIME
    }
}
