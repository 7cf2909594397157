/*
 * Fills the public static fields of a message class with strings read from locale-specific
 * properties files, and substitutes {n} placeholders into message patterns. initializeMessages
 * passes the bundle name and class to an NLSPrivilegedLoader run through PrivilegedRunner, and
 * load does the actual reading. load builds the locale variant list with makeLocaleVariants, reads
 * each existing file through NLSProperties, and then checks that every public static non-final
 * field was assigned. The fmt overloads borrow a parameter array and a CharBuffer from two shared
 * object pools, and their finally blocks hand both back.
 */
package com.zalnoren.util.propertiesfile;

import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.security.PrivilegedRunner;
import com.zalnoren.util.string.CharBuffer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * NLS message formatting support.
 */
public abstract class NLS {

	/** Pool of objects for fast memory utilization */
	private static final ObjectPool STRING_BUFFER_POOL =
		new ObjectPool(CharBuffer.class, 4, 4);

	/** Pool of objects for fast memory utilization */
	private static final ObjectPool PARAMS_POOL =
		new ObjectPool(new NLSParamsCreator(), 4, 4);

	/**
	 * The NLS loader executed in Privileged mode.
	 * @see NLSPrivilegedLoader
	 */
	private static final NLSPrivilegedLoader LOAD = new NLSPrivilegedLoader();

	/** Marker stored for a message key once its field value has been assigned. */
	static final Object ASSIGNED = new Object();

	/* Modifiers for message keys. */
	static final int MOD_EXPECTED = Modifier.PUBLIC | Modifier.STATIC;
	/* Mask applied to field modifiers before comparing them with MOD_EXPECTED. */
	static final int MOD_MASK = Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL;

	/* Modifiers for LOCALE: */
	private static final int LOCALE_MASK = Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL;

	/**
	 * Only subclasses can call this; every member of NLS is static, so an instance carries no
	 * state.
	 */
	protected NLS() {
	}

	/**
	 * Resolves the specified message applying -- NLS-wise -- the first parameter in the given params.
	 */
	public static final String fmt(String message, Object param1) {
		// Borrows a pooled parameter array and clears slot 0 before releasing it, so the pool
		// keeps no reference to the caller's argument.
		Object[] params = (Object[])PARAMS_POOL.getObject();
		try {
			params[0] = param1;
			return fmt(message, params, 1);
		} finally {
			params[0] = null;
			PARAMS_POOL.releaseObject(params);
		}
	}

	/**
	 * Resolves the specified message applying -- NLS-wise -- the first and second params in the given params.
	 */
	public static final String fmt(String message, Object param1, Object param2) {
		// paramCount 2 means only {0} and {1} are substituted, so stale slots beyond these in the
		// pooled array are never read.
		Object[] params = (Object[])PARAMS_POOL.getObject();
		try {
			params[0] = param1;
			params[1] = param2;
			return fmt(message, params, 2);
		} finally {
			params[1] = null;
			params[0] = null;
			PARAMS_POOL.releaseObject(params);
		}
	}

	/**
	 * Resolves the specified message applying -- NLS-wise -- the first three params in the given params.
	 */
	public static final String fmt(String message, Object param1, Object param2, Object param3) {
		Object[] params = (Object[])PARAMS_POOL.getObject();
		try {
			params[0] = param1;
			params[1] = param2;
			params[2] = param3;
			return fmt(message, params, 3);
		} finally {
			params[2] = null;
			params[1] = null;
			params[0] = null;
			PARAMS_POOL.releaseObject(params);
		}
	}

	/**
	 * Resolves the specified message applying -- NLS-wise -- the first four params in the given params.
	 */
	public static final String fmt(String message, Object param1, Object param2, Object param3, Object param4) {
		// Writes slots 0 to 3, so the pooled arrays must hold at least four elements; all four are
		// nulled in reverse order before the array goes back to the pool.
		Object[] params = (Object[])PARAMS_POOL.getObject();
		try {
			params[0] = param1;
			params[1] = param2;
			params[2] = param3;
			params[3] = param4;
			return fmt(message, params, 4);
		} finally {
			params[3] = null;
			params[2] = null;
			params[1] = null;
			params[0] = null;
			PARAMS_POOL.releaseObject(params);
		}
	}

	/**
	 * Resolves the specified message applying -- NLS-wise -- all params in the given params.
	 */
	public static final String fmt(String pattern, Object[] params) {
		// A null array gives paramCount 0, so every {n} stays literal text and params is never
		// indexed.
		return fmt(pattern, params, params != null ? params.length : 0);
	}

	/**
	 * Loads the translated messages from the specified properties file for the
	 * specified class with key values defined in its public static fields.
	 */
	public static final void initializeMessages(String bundleName, Class clazz) {
		// Runtime exceptions reaching here are rethrown as they are; checked ones are wrapped in a
		// RuntimeException naming the bundle, so callers need no throws clause.
		try {
			PrivilegedRunner.doPrivileged(null, LOAD, 0, bundleName, clazz, null, null);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Error loading '" + bundleName + "': " + e);
		}
	}

	/**
	 * Loads messages in the associated message object for the given properties file
	 * given locale. Usually this method is not invoked directly, but it is executed
	 * in privileged mode using {@link com.zalnoren.util.security.PrivilegedRunner}
	 * in {@link #initializeMessages(String, Class)}.
	 */
	static final void load(String bundleName, Class clazz) throws Exception {
		Field[] fieldArray = clazz.getDeclaredFields();
		ClassLoader loader = clazz.getClassLoader();
		String defaultLocale = Locale.getDefault().toString();
		Object fieldLocale = null;

		try {
			// If the class declares a public static final LOCALE equal to the default locale
			// string, nothing is loaded. Any failure here, such as no LOCALE field, is swallowed.
			// The value read is kept in fieldLocale for the loop below.
			Field f = clazz.getDeclaredField("LOCALE");
			if (f != null && (f.getModifiers() & LOCALE_MASK) == LOCALE_MASK &&
				defaultLocale.equals(fieldLocale = f.get(null)))
					return;
		} catch (Throwable t) {
		}

		// Whether the message class itself is public is passed on to NLSProperties.
		boolean isAccessible = (clazz.getModifiers() & Modifier.PUBLIC) != 0;
		// Here we make a HashMap about twice larger that it is expected -- this way
		// it will reduce number of hash collisions.
		int len = fieldArray.length;
		Map fields = new HashMap(len * 2);
		for (int i = 0; i < len; i++) {
			fields.put(fieldArray[i].getName(), fieldArray[i]);
		}

		// A dotted name becomes a resource path, e.g. com.x.Messages becomes com/x/Messages.
		bundleName = bundleName.replace('.', '/');
		Vector locales = makeLocaleVariants(defaultLocale);
		int size = locales.size();

		// Variants run from most specific to the bare name, e.g. de_DE, de, then empty. Reaching
		// the variant equal to LOCALE returns at once, before the missing-key check below.
		for (int i = 0; i < size; i++) {
			Object cur = locales.elementAt(i);
			if (fieldLocale != null && cur.equals(fieldLocale)) {
				return;
			}
			// Only the last, empty variant gets no underscore: Messages_de_DE.properties,
			// Messages_de.properties, then Messages.properties.
			String name = bundleName + (i != size - 1 ? "_" : "") + cur + ".properties";
			// A class without its own class loader falls back to the system class loader's
			// resources.
			InputStream input = (loader == null ? ClassLoader.getSystemResourceAsStream(name) : 
				loader.getResourceAsStream(name));

			if (input != null) {
				try {
					// NLSProperties receives the name-to-Field map that the final check reads for
					// the ASSIGNED marker; the stream is closed even if loading throws, and errors
					// from close are ignored.
					new NLSProperties(fields, name, isAccessible).load(input);
				} finally {
					try {
					input.close();
				} catch (Throwable t) {
					}
				}
			}
		}

		// Verify that all the values were assigned.
		for (int i = 0; i < len; i++) {
			Field field = fieldArray[i];
			String name = field.getName();
			// Masking with public, static and final and expecting only public and static selects
			// public static non-final fields; any of them not marked ASSIGNED after all files are
			// read fails the load.
			if ((field.getModifiers() & MOD_MASK) == MOD_EXPECTED && fields.get(name) != ASSIGNED) {
				throw new RuntimeException("NLS missing key '" + name + "' in " + bundleName);
			}
		}
	}

	/**
	 * Makes variants for the given locale.
	 */
	static final Vector makeLocaleVariants(String nl) {
		// Strips one underscore segment at a time from the end: en_US_POSIX gives en_US_POSIX,
		// en_US, en, and then an empty string. An empty input gives only the empty string. Callers
		// use that trailing empty entry to form the base file name.
		Vector result = new Vector(3, 1);
		int lastSeparator;

		if (nl.length() > 0) {
			while ((lastSeparator = nl.lastIndexOf('_')) != -1) {
				result.addElement(nl);
				nl = nl.substring(0, lastSeparator);
			}
			result.addElement(nl);
		}
		result.addElement("");

		return result;
	}

	/**
	 * Resolves the specified message applying -- NLS-wise -- the params.
	 */
	private static final String fmt(String pattern, Object[] params, int paramCount) {
		// Copies the pattern into a pooled CharBuffer. A backslash copies the next char literally,
		// and a trailing backslash is dropped. {d} with one digit below paramCount becomes
		// String.valueOf(params[d]), so a null parameter prints as null. Any other brace stays
		// plain text, e.g. pattern a{0}\{1} with param x gives ax{1}.
		CharBuffer sb = (CharBuffer)STRING_BUFFER_POOL.getObject();
		try {
			for (int i = 0, len = pattern.length(); i < len; i++) {
				char ch = pattern.charAt(i);
				if (ch == '\\') {
					if (++i < len) {
						sb.append(pattern.charAt(i));
					}
				} else if (ch == '{') {
					int num = i + 2 < len ? pattern.charAt(i + 1) - '0' : -1;
					boolean validNum = 0 <= num && num <= 9 && num < paramCount;
					if (validNum && pattern.charAt(i + 2) == '}') {
						sb.append(String.valueOf(params[num]));
						// Moves i onto the closing brace; the loop increment then steps past it.
						i += 2;
					} else {
						sb.append(ch);
					}
				} else {
					sb.append(ch);
				}
			}
			return sb.toString();
		} finally {
			// The buffer is emptied before release so the next borrower starts with no leftover
			// text.
			sb.setLength(0);
			STRING_BUFFER_POOL.releaseObject(sb);
		}
	}
}
