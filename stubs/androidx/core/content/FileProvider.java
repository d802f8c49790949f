/*
 * Unlike AndroidX's FileProvider, this stub reads only cache-path roots, where AndroidX also reads
 * files-path, external-path and others. It returns null from getType and query, and it throws from
 * delete, which in AndroidX deletes the file and returns 1 or 0.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;

import unnamed.RootConfig;

/**
 * Stand-in for AndroidX core's FileProvider (Google's repository can't be reached here): the
 * provider that the manifest declares. Its roots are read from the provider's
 * android.support.FILE_PROVIDER_PATHS meta-data; cache-path is the kind the app's paths use. It
 * serves no files: only the roots that the app's code asks for are kept.
 */
public class FileProvider extends ContentProvider {
    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    /** The roots of the provider under authority, from resourceId or, when it is 0, the meta-data. */
    public static RootConfig getRootConfig(Context context, String authority, int resourceId) {
        RootConfig config = new RootConfig(authority);
        try {
            PackageManager pm = context.getPackageManager();
            ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
            if (info == null) throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
            XmlResourceParser xml = resourceId != 0
                    ? context.getResources().getXml(resourceId)
                    : info.loadXmlMetaData(pm, META_DATA_FILE_PROVIDER_PATHS);
            if (xml == null) throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
            for (int type; (type = xml.next()) != XmlPullParser.END_DOCUMENT; ) {
                if (type != XmlPullParser.START_TAG || !"cache-path".equals(xml.getName())) continue;
                // A missing or empty name is stored as is here; AndroidX rejects it with
                // IllegalArgumentException.
                String name = xml.getAttributeValue(null, "name");
                String path = xml.getAttributeValue(null, "path");
                File root = path != null ? new File(context.getCacheDir(), path) : context.getCacheDir();
                config.roots.put(name, root.getCanonicalFile());
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", e);
        }
        return config;
    }

    /** The path without a trailing "/". */
    public static String removeTrailingSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }
}
