/*
 * Launches another program's main class inside a fresh class loader built from a
 * semicolon-separated list of jar paths, passing on the remaining arguments. main turns the first
 * argument into file URLs, then loads and initializes the class named by the second. It makes the
 * new loader the thread's context loader and calls the class's static main reflectively. Two
 * nested loader variants use reflection to replace the internal URLClassPath of URLClassLoader, so
 * that every jar loader has its index field cleared on the first resource lookup. The two static
 * factories that build them differ only in which internal method walks the loaders.
 */
package com.mimerel.desk.manager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

import jdk.internal.loader.Resource;
import jdk.internal.loader.URLClassPath;

public class Bootstrap {

	public Bootstrap() {
	}

	/**
	 * Entry point to be used:
	 * java -jar desk-manager-VV.jar ExternalJarPath1;ExternalJarPath2;ExternalJarPath3... main.class main.parameters
	 */
	public static void main(String[] args) 
		throws NoSuchMethodException, SecurityException, NoSuchFieldException, ClassNotFoundException, 
		IllegalAccessException, IllegalArgumentException, InvocationTargetException, MalformedURLException {
		// args[0] holds the jar list, so a call without enough arguments fails here or at args[1]
		// with ArrayIndexOutOfBoundsException.
		URL[] urls = classpathFromParameters(args[0]);
		// The single-argument constructor makes the system class loader the parent, so classes
		// already on the launcher's own classpath are found there first.
		URLClassLoader newCL = new URLClassLoader(urls);
		Class<?> clazz = Class.forName(args[1], true, newCL); // Forcing initialization = linking & verifying
		// getDeclaredMethod finds only a main declared by that class itself, not an inherited one,
		// and the null receiver below requires it to be static.
		Method main = clazz.getDeclaredMethod("main", String[].class);
		// Drops the two launcher arguments; e.g. {"a.jar;b.jar", "x.Main", "-v"} gives newArgs
		// {"-v"}.
		String[] newArgs = new String[args.length - 2];
		System.arraycopy(args, 2, newArgs, 0, newArgs.length);
		// Set before the call so code in the launched program that loads through the context class
		// loader sees the external jars.
		Thread.currentThread().setContextClassLoader(newCL);
		// The cast passes the array as one argument instead of spreading it as varargs; exceptions
		// thrown by the target main arrive wrapped in InvocationTargetException.
		main.invoke(null, (Object) newArgs);
	}

	/*
	 * Variant of URLClassLoader which replaces its internal URLClassPath ("ucp") by one
	 * that resets the index of every jar loader before the first resource lookup.
	 *
	 * JarLoader: nested class of java.base/jdk.internal.loader/URLClassPath, accessed by reflection
	 * URLClassPath (java.base/jdk.internal.loader/URLClassPath): public
	 * Resource (java.base/jdk.internal.loader/Resource): public
	 */
	private static class OracleJavaClassLoader extends URLClassLoader {

		/**
		 * Each lookup override calls fixIndex first, so the index is cleared before the inherited
		 * search runs.
		 */
		private final class OracleURLClassPath extends URLClassPath {
			private final Method getNextLoader;
			private final Class<?> jarLoaderClazz;
			private final Field indexField;

			private OracleURLClassPath(URL[] urls, Method getNextLoader, Class<?> jarLoaderClazz, Field indexField) {
				super(urls, null);
				this.getNextLoader = getNextLoader;
				this.jarLoaderClazz = jarLoaderClazz;
				this.indexField = indexField;
			}

			@Override
			public Resource getResource(String resourceName, boolean check) {
				fixIndex();
				return super.getResource(resourceName, check);
			}

			@Override
			public URL findResource(String resourceName, boolean check) {
				fixIndex();
				return super.findResource(resourceName, check);
			}

			@Override
			public Enumeration<URL> findResources(String resourceName, boolean check) {
				fixIndex();
				return super.findResources(resourceName, check);
			}

			/**
			 * Reset all "index" variables for URLClassPath$JarLoader, so
			 * lookups are no longer restricted by the jar index. Done only
			 * once per class loader.
			 */
			private void fixIndex() {
				// reindex belongs to the enclosing loader and turns false only after a complete
				// pass.
				if (!reindex) {
					return;
				}
				try {
					// Visits loaders by position 0, 1, 2… until the reflective call returns null,
					// which ends the walk.
					for (int i = 0;; i++) {
						Object loader = getNextLoader.invoke(this, null, i);
						if (loader == null) {
							break;
						}
						if (jarLoaderClazz.isInstance(loader)) {
							// Only JarLoader instances carry the index field; other loader kinds
							// are skipped.
							indexField.set(loader, null);
						}
					}
					reindex = false;
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					// On failure reindex stays true, so the next lookup repeats the whole pass.
					e.printStackTrace();
				}
			}
		}

		boolean reindex = true;

		public OracleJavaClassLoader(URL[] urls, Class<?> jarLoaderClazz, Field ucpField, Method getNextLoader,
				Field indexField) throws IllegalArgumentException, IllegalAccessException {
			// A null parent leaves only the bootstrap loader as delegate, so application classes
			// come only from these URLs.
			super(urls, null);
			// Runs after super() so the inherited ucp exists to be overwritten; from then on every
			// URLClassLoader lookup goes through the overriding class path.
			ucpField.set(this, new OracleURLClassPath(urls, getNextLoader, jarLoaderClazz, indexField));
		}

	}

	/**
	 * setAccessible throws InaccessibleObjectException unless java.base opens jdk.internal.loader
	 * to this code.
	 */
	private static URLClassLoader cleanOracleJavaJar(URL[] urls)
			throws NoSuchMethodException, ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
		Method getNextLoader = URLClassPath.class.getDeclaredMethod("getNextLoader", int[].class,
				Integer.TYPE);
		Class<?> jarLoaderClazz = Class.forName("jdk.internal.loader.URLClassPath$JarLoader");
		Field indexField = jarLoaderClazz.getDeclaredField("index");
		Field ucpField = URLClassLoader.class.getDeclaredField("ucp");
		getNextLoader.setAccessible(true);
		indexField.setAccessible(true);
		ucpField.setAccessible(true);

		return new OracleJavaClassLoader(urls, jarLoaderClazz, ucpField, getNextLoader, indexField);
	}
	/*
	 * Same behaviour for OpenJdk, where the loaders are reached through getLoader(int).
	 */

	private static class OpenJdkClassLoader extends URLClassLoader {

		private final class OpenJdkUrlClassPath extends URLClassPath {
			private final Class<?> jarLoaderClazz;
			private final Field indexField;
			private final Method getNextLoader;

			private OpenJdkUrlClassPath(URL[] urls, Class<?> jarLoaderClazz, Field indexField, Method getNextLoader) {
				super(urls, null);
				this.jarLoaderClazz = jarLoaderClazz;
				this.indexField = indexField;
				this.getNextLoader = getNextLoader;
			}

			@Override
			public Resource getResource(String resourceName, boolean check) {
				fixIndex();
				return super.getResource(resourceName, check);
			}

			@Override
			public URL findResource(String resourceName, boolean check) {
				fixIndex();
				return super.findResource(resourceName, check);
			}

			@Override
			public Enumeration<URL> findResources(String resourceName, boolean check) {
				fixIndex();
				return super.findResources(resourceName, check);
			}

			/**
			 * Reset all "index" variables for URLClassPath$JarLoader, so
			 * lookups are no longer restricted by the jar index. Done only
			 * once per class loader.
			 */
			private void fixIndex() {
				if (!reindex) {
					return;
				}
				try {
					for (int i = 0;; i++) {
						// getLoader takes only the position, unlike the two-argument getNextLoader
						// of the other variant.
						Object loader = getNextLoader.invoke(this, i);
						if (loader == null) {
							break;
						}
						if (jarLoaderClazz.isInstance(loader)) {
							indexField.set(loader, null);
						}
					}
					reindex = false;
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}

		boolean reindex = true;

		public OpenJdkClassLoader(URL[] urls, Class<?> jarLoaderClazz, Field ucpField, Method getNextLoader,
				Field indexField) throws IllegalArgumentException, IllegalAccessException {
			super(urls, null);
			ucpField.set(this, new OpenJdkUrlClassPath(urls, jarLoaderClazz, indexField, getNextLoader));
		}

	}

	/**
	 * Matches cleanOracleJavaJar except that the walk uses URLClassPath.getLoader(int).
	 */
	private static URLClassLoader cleanOracleOpenJdkJar(URL[] urls)
			throws NoSuchMethodException, ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
		Method getNextLoader = URLClassPath.class.getDeclaredMethod("getLoader", Integer.TYPE);
		Class<?> jarLoaderClazz = Class.forName("jdk.internal.loader.URLClassPath$JarLoader");
		Field indexField = jarLoaderClazz.getDeclaredField("index");
		Field ucpField = URLClassLoader.class.getDeclaredField("ucp");
		getNextLoader.setAccessible(true);
		indexField.setAccessible(true);
		ucpField.setAccessible(true);

		return new OpenJdkClassLoader(urls, jarLoaderClazz, ucpField, getNextLoader, indexField);
	}

	private static URL[] classpathFromParameters(String param) throws MalformedURLException {
		// split drops trailing empty entries, e.g. "a.jar;lib/b.jar;" gives two paths; File.toURI
		// resolves relative paths against the working directory.
		String[] jars = param.split(";");
		URL[] urls = new URL[jars.length];
		for (int i = 0; i < urls.length; i++) {
			urls[i] = new File(jars[i]).toURI().toURL(); // URLs with / instead of \
		}
		return urls;
	}

	public static File getJar() throws URISyntaxException {
		// The code source location is the jar or directory Bootstrap was loaded from, turned into
		// a file path through its URI.
		return new File(Bootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	public static boolean isOpenJdk() {
		// Constant result; nothing about the running JVM is checked.
		return true;
	}
}
