/*
 * Each request rebuilds the root map through getPathStrategy, which parses the provider's paths
 * XML, so nothing is kept between calls. getFileForUri maps the URI's first path segment to a root
 * and the rest to a canonical file that must lie inside it. openFile and query both go through it;
 * getType looks only at the name's extension.
 */
package fileprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * SharedFileProvider.
 *
 * <p>
 * {@code ContentProvider}, раздающий файлы из корней, перечисленных в XML из
 * meta-data {@value #META_DATA_PATHS} provider-а. URI имеет вид
 * {@code content://<authority>/<имя корня>/<путь внутри корня>}. Файлы
 * открываются только на чтение; вставка, изменение и удаление не
 * поддерживаются.
 * </p>
 */
public class SharedFileProvider extends ContentProvider {

	/** Имя meta-data с XML корней. */
	public static final String META_DATA_PATHS = "fileprovider.PATHS";

	/** Настроенные корни одного authority. */
	public static final class PathStrategy {

		public final String authority;

		/** Имя корня → канонический каталог. */
		public final Map<String, File> roots;

		PathStrategy(final String authority, final Map<String, File> roots) {
			this.authority = authority;
			this.roots = roots;
		}
	}

	/**
	 * Читает корни provider-а с данным authority из его XML.
	 * Поддерживается {@code <cache-path name="…" path="…"/>}.
	 */
	public static PathStrategy getPathStrategy(final Context context, final String authority) {
		// GET_META_DATA lets loadXmlMetaData find the paths XML; an authority with no registered
		// provider gives null info and a NullPointerException on the next line.
		final var info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
		final var roots = new HashMap<String, File>();

		try (final var parser = info.loadXmlMetaData(context.getPackageManager(), META_DATA_PATHS)) {
			// Only cache-path start tags add roots; any other tag is skipped without error.
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("cache-path")) {
					// The path attribute is relative to the cache directory: "updates" becomes
					// <cache>/updates.
					final var root = new File(context.getCacheDir(), parser.getAttributeValue(null, "path"));
					// The root is stored canonical so getFileForUri compares real locations; a
					// repeated name keeps its last root.
					roots.put(parser.getAttributeValue(null, "name"), root.getCanonicalFile());
				}
			}
		} catch (IOException | XmlPullParserException e) {
			// This exception also passes out of openFile and query.
			throw new IllegalArgumentException("Failed to parse " + META_DATA_PATHS + " of " + authority, e);
		}

		return new PathStrategy(authority, roots);
	}

	/** Путь без завершающего {@code /}. */
	public static String normalizePath(final String path) {
		// Only one trailing slash goes, so "a//" becomes "a/".
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	/**
	 * Файл, на который указывает URI.
	 *
	 * @throws SecurityException если путь выводит за пределы корня.
	 */
	private File getFileForUri(final Uri uri) {
		// The encoded path keeps %2F escaped, so the root name is split off before decoding: for
		// /updates/update.apk, slash is 8, the root name is "updates" and the rest is
		// "update.apk".
		final var path = uri.getEncodedPath();
		final var slash = path.indexOf('/', 1);
		final var root = slash == -1 ? null : getPathStrategy(getContext(), uri.getAuthority()).roots.get(Uri.decode(path.substring(1, slash)));

		if (root == null) {
			throw new IllegalArgumentException("No configured root for " + uri);
		}

		final File file;
		try {
			// Decoding after the split can yield "..", which canonicalization resolves:
			// <cache>/updates/../secret becomes <cache>/secret.
			file = new File(root, Uri.decode(path.substring(slash + 1))).getCanonicalFile();
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to resolve canonical path for " + uri, e);
		}

		// Canonicalization resolves ".." and links, so only the real location is compared.
		if (!normalizePath(file.getPath()).startsWith(normalizePath(root.getPath()) + '/')) {
			throw new SecurityException("Resolved path leads outside the configured root: " + uri);
		}

		return file;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
		// The descriptor is read-only whatever mode is asked for.
		return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(final Uri uri) {
		final var name = uri.getLastPathSegment();
		// Only the text after the last dot is looked up, e.g. "apk" for update.apk; with no dot,
		// lastIndexOf gives -1 and the whole name is used.
		final var type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
		return type != null ? type : "application/octet-stream";
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		final var file = getFileForUri(uri);
		final var cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
		// File.length gives 0 for a file that does not exist.
		cursor.addRow(new Object[] {file.getName(), file.length()});
		return cursor;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		throw new UnsupportedOperationException("No inserts");
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		throw new UnsupportedOperationException("No updates");
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		throw new UnsupportedOperationException("No deletes");
	}
}
