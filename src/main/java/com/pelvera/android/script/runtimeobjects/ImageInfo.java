/*
 * Exposes a single image file to scripts: its pixel size and MIME type, read once at construction,
 * plus EXIF tags that can be listed, read one at a time or written back. The constructor rejects a
 * null, missing or non-regular path, then decodes only the image header into a
 * BitmapFactory.Options that GetWidth, GetHeight and GetMimeType read from afterwards. The EXIF
 * members instead open a new ExifAttributes on the path at every call. Script calls arrive through
 * Invoke, which matches the lower-cased name against the same names registered in the type-info
 * map.
 */
package com.pelvera.android.script.runtimeobjects;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import utils.StringUtils;

import errors.ExceptionWrapper;

import exif.ExifAttributes;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;

import activitysupport.Modes;
import activitysupport.ExecutionContext;
import activitysupport.NamedNode;

import typeinfo.FunctionInfoBuilder;

@ScriptAllowed
@Keep
public final class ImageInfo extends BaseFunction implements IRuntimeObject {
	private static final String TAG = "ImageInfo";
	/**
	 * Keys are lower-cased with Locale.US both here and in GetTypeInfo, so lookup ignores case and
	 * does not depend on the device locale's case rules, such as the Turkish dotted and dotless i.
	 */
	private static final Map<String, NamedNode> mapTypeInfo = createTypeInfoData();

	private final File file;
	private final BitmapFactory.Options options;

	public ImageInfo(final File file) {
		if (file == null)
			throw new NullPointerException(TAG + "(): Empty file argument");
		if (!file.exists())
			throw ExceptionWrapper.createRuntime(TAG + "(): File " + file.getAbsolutePath() + " not found");
		if (!file.isFile())
			throw ExceptionWrapper.createRuntime(TAG + "(): Path " + file.getAbsolutePath() + " is not a file");
		this.file = file;
		// Size and MIME type are captured only once, here; if the file is replaced later,
		// GetWidth, GetHeight and GetMimeType still report the header read at construction.
		this.options = getOptionsFromImageFile(file);
		XOneJavascript.addFunctions(this);
	}

	private static Map<String, NamedNode> createTypeInfoData() {
		final Map<String, NamedNode> map = new Hashtable<String, NamedNode>();

		{
			final FunctionInfoBuilder sig = new FunctionInfoBuilder("GetMimeType", Modes.MODE_SINGLE);
			map.put(sig.getName().toLowerCase(Locale.US), sig);
		}
		{
			final FunctionInfoBuilder sig = new FunctionInfoBuilder("GetWidth", Modes.MODE_SINGLE);
			map.put(sig.getName().toLowerCase(Locale.US), sig);
		}
		{
			final FunctionInfoBuilder sig = new FunctionInfoBuilder("GetHeight", Modes.MODE_SINGLE);
			map.put(sig.getName().toLowerCase(Locale.US), sig);
		}
		{
			final FunctionInfoBuilder sig = new FunctionInfoBuilder("GetExifMetadata", Modes.MODE_SINGLE);
			map.put(sig.getName().toLowerCase(Locale.US), sig);
		}
		{
			final FunctionInfoBuilder sig = new FunctionInfoBuilder("GetExifTag", Modes.MODE_SINGLE);
			sig.addParameter("tag", 1, false);

			map.put(sig.getName().toLowerCase(Locale.US), sig);
		}
		{
			final FunctionInfoBuilder sig = new FunctionInfoBuilder("SetExifTag", Modes.MODE_SINGLE);
			sig.addParameter("tag", 1, false);
			sig.addParameter("value", 1, false);
			map.put(sig.getName().toLowerCase(Locale.US), sig);
		}
		return map;
	}

	/**
	 * Opens the EXIF attributes of the current path anew on every call rather than holding one,
	 * and rethrows an IOException unchecked so callers need no try block.
	 */
	private ExifAttributes getExifInterface() {
		try {
			return new ExifAttributes(file.getAbsolutePath());
		} catch (IOException e) {
			throw ExceptionWrapper.wrap(e);
		}
	}

	private static BitmapFactory.Options getOptionsFromImageFile(final File arg) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// inJustDecodeBounds makes decodeFile fill outWidth, outHeight and outMimeType without
		// allocating pixels; for a file BitmapFactory cannot decode, the sizes come back as -1 and
		// the MIME type stays null.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(arg.getAbsolutePath(), options);
		return options;
	}

	@Override
	public NamedNode GetTypeInfo(final String memberName) {
		return mapTypeInfo.get(memberName.toLowerCase(Locale.US));
	}

	@Override
	public Object Invoke(final String methodOrFunctionName, final int type, final Object[] inArg) {
		// Dispatch is case-insensitive: "GetWidth", "getwidth" and "GETWIDTH" all reach getWidth,
		// while any name outside the six cases throws IllegalArgumentException.
		final String key = methodOrFunctionName.toLowerCase(Locale.US);
		switch (key) {
		case "getmimetype":
			return getMimeType();

		case "getwidth":
			return getWidth();

		case "getheight":
			return getHeight();

		case "getexifmetadata":
			return getExifMetadata();

		case "getexiftag":
			return getExifTag(inArg);

		case "setexiftag":
			return setExifTag(inArg);

		default:
			throw new IllegalArgumentException("Function or property " + methodOrFunctionName + " not implemented");
		}
	}

	@Override
	public String getDefaultMethod() {
		return "";
	}

	@ScriptAllowed
	public NativeObject getExifMetadata() {
		final NativeObject metadata = new NativeObject();
		final ExifAttributes attr = getExifInterface();
		// Only tags with a non-empty value become properties, so an image without EXIF data yields
		// an empty object rather than keys with blank values.
		for (final String tag : ImageDrawing.ALL_EXIF_TAGS) {
			final String value = attr.getTag(tag);
			if (TextUtils.isEmpty(value))
				continue;
			putProperty(metadata, tag, value);
		}
		return metadata;
	}

	@ScriptAllowed
	public String getExifTag(final Object... inArg) {
		Utils.checkArgsNotNull("GetExifTag", inArg);
		Utils.checkArgCount("GetExifTag", inArg, 1);

		final String tag = StringUtils.asString(inArg[0]);
		return getExifInterface().getTag(tag);
	}

	@ScriptAllowed
	public int getHeight() {
		return options.outHeight;
	}

	@ScriptAllowed
	public String getMimeType() {
		return options.outMimeType;
	}

	@Override
	public String getName() {
		return TAG;
	}

	@Override
	public ExecutionContext getScope() {
		return null;
	}

	@ScriptAllowed
	public int getWidth() {
		return options.outWidth;
	}

	@ScriptAllowed
	public ImageInfo setExifTag(final Object... inArg) {
		Utils.checkArgsNotNull("SetExifTag", inArg);
		Utils.checkArgRange("SetExifTag", inArg, 1, 2);
		final ExifAttributes attributes = getExifInterface();

		if (inArg.length == 1) {
			// A single argument is an object of tag/value pairs
			@SuppressWarnings("unchecked")
			final Set<Map.Entry<Object, Object>> pairs = ((NativeObject) inArg[0]).entrySet();
			// Each entry is passed to setTag in turn; a null key is skipped, while a null value is
			// handed over as null rather than as the string "null", so {Make: "X1", Model: null}
			// sets Make to "X1" and passes null for Model. A single argument that is not a
			// NativeObject fails with ClassCastException at the cast above.
			for (final Map.Entry<Object, Object> pair : pairs) {
				final Object key = pair.getKey();
				if (key == null)
					continue;
				final Object value = pair.getValue();
				if (value != null) {
					attributes.setTag(key.toString(), value.toString());
					continue;
				}
				attributes.setTag(key.toString(), null);
			}
		} else
			attributes.setTag(StringUtils.asString(inArg[0]), StringUtils.asString(inArg[1]));

		// Tags set above reach the file only through this one save call, made after all of them
		// are set; the method returns this so script calls can be chained.
		try {
			attributes.save();
		} catch (IOException e) {
			throw ExceptionWrapper.wrap(e);
		}

		return this;
	}

	@ScriptAllowed
	@Override
	public String toString() {
		final StringBuilder s = new StringBuilder();
		s.append("ImageInfo script object.\nFile: ");

		// file and options are both checked for null and isFile is rechecked, since the file may
		// have been removed after construction.
		if (file != null) {
			s.append(file.getAbsolutePath());
			if (!file.isFile())
				s.append(" (file does not exist)");
		} else
			s.append(" (not set)");

		if (options != null) {
			s.append("\nResolution: ");
			s.append(options.outWidth);
			s.append('x');
			s.append(options.outHeight);

			if (!TextUtils.isEmpty(options.outMimeType)) {
				s.append("\nMime type: ");
				s.append(options.outMimeType);
			} else
				s.append("\nNo mime type");
		} else
			s.append("Image info not set");

		// Print available metadata
		try {
			// Any failure while reading EXIF data is printed and swallowed, so toString still
			// returns the path, resolution and MIME lines built above.
			if (file != null && file.isFile()) {
				final ExifAttributes attr = getExifInterface();
				for (final String tag : ImageDrawing.ALL_EXIF_TAGS) {
					final String value = attr.getTag(tag);
					if (TextUtils.isEmpty(value))
						continue;
					s.append('\n');
					s.append(tag);
					s.append(": ");
					s.append(value);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return s.toString();
	}

	@Override
	public Object GetPropertyManager(final String memberName, final Object[] args) {
		return null;
	}
}
