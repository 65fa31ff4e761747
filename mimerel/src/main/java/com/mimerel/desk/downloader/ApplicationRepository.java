/*
 * Keeps a local cache of web-start style applications: JNLP descriptors and their versioned jars,
 * stored under one root in a jnlp folder, a jars folder and a staging folder. JNLP text is parsed
 * with regular expressions into a Jnlp that holds the codebase, main class and jar list. Four
 * daemon threads download jars over HTTP from a shared queue and check each against an MD5 that
 * the server sends in encrypted form. Jars are then validated locally, either through a sidecar
 * .MD5 file or through a signature and certificate-chain check. Every download is written to
 * staging, and only commitFileFromStaging moves it into the repository. loadApplication does this
 * synchronously for startup, stageApplication prepares files in the background,
 * deployStagedApplication commits them once complete, and clean and stageAll prune and refresh the
 * cache.
 */
package com.mimerel.desk.downloader;

import com.mimerel.hub.Helper;
import com.mimerel.hub.UrlContext;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory that allows to download applications.
 */
public class ApplicationRepository {

    /**
     * Log message used wherever an exception is caught and logged before it is wrapped, recorded
     * as an error or turned into a null result.
     */
    private static final String UNEXPECTED_EXCEPTION = "Unexpected exception";
    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationRepository.class);

    /**
     * Each tag pattern captures, as group 1, the text between the tag name and the first following
     * '>'; findAttributesOf then splits that text into attributes.
     */
    private static final Pattern JNLP_TAG = Pattern.compile("<jnlp ([^>]*)>");
    private static final Pattern JAR_TAG = Pattern.compile("<jar ([^>]*)>");
    private static final Pattern APPL_TAG = Pattern.compile("<application-desc ([^>]*)>");
    /**
     * Matches name="value" pairs. The name is the run of non-space characters before =", and the
     * value runs up to the next double quote, so single-quoted values are not matched. Example:
     * href="lib/a.jar" main="true"/ yields href -> lib/a.jar and main -> true, and the trailing
     * '/' is ignored.
     */
    private static final Pattern TAG_ATTRIBUTE = Pattern.compile("([^ ]*)=\"([^\"]*)\"");

    /**
     * Feedback whose callbacks do nothing, passed by stageApplication for background work where no
     * host shows progress.
     */
    public static final DummyFeedback DUMMY_FEEDBACK = new DummyFeedback();

    private static class DummyFeedback implements Feedback {
        @Override
        public void reset(final int total) {
        }

        @Override
        public void processed(final int current) {
        }

        @Override
        public void setDownloads(final Map<String, Integer> currentDownloads) {
        }

    }

    /**
     * A jar file.
     */
    public static class VersionedJar {

        /**
         * Folder and base name are split from the href found in the JNLP. The version is kept as
         * written and only appears in the file name that jarName builds.
         */
        private final String folder;
        private final String baseName;
        private final String version;
        /**
         * Lets isValid skip validation once a full signature check has passed. downloadJar resets
         * it so that freshly downloaded bytes are always checked again.
         */
        private boolean validityChecked = false;
        /**
         * Set by parseJnlp for the jar marked main="true" and read by Jnlp.mainJar.
         */
        private boolean main = false;
        /**
         * Error code from a failed signature check. The jar still counts as valid, and validate
         * copies this code into its Validation result.
         */
        private String securityError;
        /**
         * Only reachable through its accessors; the validation code in this class works with the
         * .MD5 sidecar files instead.
         */
        private byte[] md5Sum = null;

        /**
         * Splits the href at the last '/' and at the first ".jar". For example, "lib/core.jar"
         * with version "2.1" gives folder "lib", base name "core", jarName "core__V2.1.jar" and
         * jarPath "lib/core__V2.1.jar". An href without '/' gives folder "", so jarPath starts
         * with '/'. Text after the first ".jar" is dropped, and an href without ".jar" is
         * rejected.
         */
        public VersionedJar(final String baseName, final String version) {
            final int lastSlash = baseName.lastIndexOf('/');
            final int jarExt = baseName.indexOf(".jar");
            if (jarExt == -1) {
                throw new IllegalArgumentException(baseName + "is not a jar");
            }
            if (lastSlash != -1) {
                this.folder = baseName.substring(0, lastSlash);
                this.baseName = baseName.substring(lastSlash + 1, jarExt);
            } else {
                this.folder = "";
                this.baseName = baseName.substring(0, jarExt);
            }
            this.version = version;
        }

        public boolean isMain() {
            return main;
        }

        public void setMain(final boolean main) {
            this.main = main;
        }

        public String getFolder() {
            return folder;
        }

        /**
         * Serves as both the remote and the local file name: jarPath uses it in the download URL
         * and asJarInRepository uses it for the cache file, so two versions of one jar sit side by
         * side.
         */
        public String jarName() {
            if (version == null) {
                return baseName + ".jar";
            }
            return baseName + "__V" + version + ".jar";
        }

        /**
         * Relative path appended to the codebase for the download. With an empty folder it starts
         * with '/', which append treats as a separator already present.
         */
        public String jarPath() {
            return folder + "/" + jarName();
        }

        public boolean isValidityChecked() {
            return validityChecked;
        }

        public void setValidityChecked(final boolean validityChecked) {
            this.validityChecked = validityChecked;
        }

        @Override
        public String toString() {
            return jarName();
        }

        /**
         * Identity is the built file name, so the same href and version coming from two JNLPs
         * count as one jar in the sets used by validate and downloadJars.
         */
        @Override
        public boolean equals(final Object obj) {
            return obj instanceof VersionedJar &&
                    ((VersionedJar) obj).jarName().equals(this.jarName());
        }

        /**
         * Uses only the base name, so jars with equal file names get equal codes, and the versions
         * of one jar share a hash bucket.
         */
        @Override
        public int hashCode() {
            return baseName.hashCode();
        }

        /**
         * Codes produced by securityException already start with the prefix tested here and are
         * kept as they are. Any other message is replaced by the generic security-error code.
         */
        public void setSecurityError(final String message) {
            if (message.startsWith("mimerel")) {
                this.securityError = message;
            } else {
                this.securityError = "mimerel.jar.security.error";
            }
        }
        public byte[] getMd5Sum() {
			return md5Sum;
		}
		public void setMd5Sum(byte[] md5Sum) {
			this.md5Sum = md5Sum;
		}
    }

    /**
     * Progress sink: reset announces how many steps follow, processed reports the running count,
     * and setDownloads receives the live map of URL to bytes read, while that map's lock is held.
     */
    public interface Feedback {
        void reset(int total);
        void processed(int current);
        void setDownloads(Map<String, Integer> current);
    }

    /**
     * Parsed JNLP. It is an inner class so that classPath and mainJar can map jars to files in the
     * enclosing repository's jar folder; the jar list keeps the document's order.
     */
    public class Jnlp {

        private final URL codeBase;
        private final List<VersionedJar> jarFiles;
        private final String mainClass;
        private final String href;
        /**
         * Last non-null error passed in by updateSecurityError; a later validation without errors
         * does not clear it.
         */
        private String securityError;

        public Jnlp(final URL codeBase, final String href, final String mainClass, final List<VersionedJar> jarFiles) {
            this.codeBase = codeBase;
            this.href = href;
            this.mainClass = mainClass;
            this.jarFiles = jarFiles;
        }

        public URL getCodeBase() {
            return codeBase;
        }

        public String getMainClass() {
            return mainClass;
        }

        /**
         * Repository files for every jar, in JNLP order; nothing here checks that they exist or
         * are valid.
         */
        public List<File> classPath() {
            return jarFiles.stream().map(f -> asJarInRepository(f)).collect(Collectors.toList());
        }
        /**
         * Repository path of the jar marked main="true". parseJnlp allows at most one such jar;
         * when none is marked, get() throws NoSuchElementException.
         */
        public String mainJar() {
            return jarFiles.stream()
                    .filter(j -> j.isMain())
                    .map(f -> asJarInRepository(f).toString())
                    .findFirst().get();
        }

        public String getSecurityError() {
            return securityError;
        }

        public void updateSecurityError(final Validation validation) {
            if (validation.getSecurityError() != null) {
                this.securityError = validation.getSecurityError();
            }
        }

        @Override
        public String toString() {
            return "JNLP@" + codeBase;
        }

    }

    /**
     * Pending work for the four downloader threads. Every access is synchronized on the list
     * itself, and producers call notifyAll on it after adding, which wakes workers blocked in
     * downloadBucket.
     */
    private final List<Runnable> downloadQueue = new LinkedList<>();
    /**
     * The three folders are created under the constructor's root. jnlp holds committed
     * descriptors, jars holds committed jars with their .MD5 sidecars, and staging holds files
     * that are being downloaded or prepared for a later deploy.
     */
    private final File jarFolder;
    private final File jnlpFolder;
    private final File stagingFolder;

    /**
     * Creates a new jar cache.
     * @param folder location to write jar files.
     */
    public ApplicationRepository(final File folder) {
        // Crypto is built before the folders and threads, so if encryption is unavailable,
        // construction fails with IllegalStateException and no downloader thread starts.
        this.jnlpFolder = new File(folder, "jnlp");
        this.jarFolder = new File(folder, "jars");
        this.stagingFolder = new File(folder, "staging");
        try {
			this.crypto = new Crypto();
		} catch (NoSuchAlgorithmException | NoSuchPaddingException
				| InvalidKeySpecException | IOException e) {
			throw new IllegalStateException("Encryption is not available", e);
		}
        // Each repository instance starts its own four threads. They are daemons, so they do not
        // keep the JVM alive.
        ensureDirsExist();
        startDownloadThreads();
    }

    public File getJarFolder() {
        return jarFolder;
    }

    /**
     * Also called before every download, so a folder removed while the program runs is recreated
     * before an output file is opened.
     */
    private void ensureDirsExist() {
        Helper.mkdirs(jnlpFolder);
        Helper.mkdirs(jarFolder);
        Helper.mkdirs(stagingFolder);
    }

    /**
     * Four workers, so at most four queued downloads run at the same time; thread names carry the
     * index 0 to 3.
     */
    private void startDownloadThreads() {
        for (int i = 0; i < 4; i++) {
            final Thread t = new Thread(() -> {
                downloadBucket();
            }, "Downloader-" + i);
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Worker loop: waits on the queue's monitor until work arrives, takes the head, and runs it
     * outside the lock so other workers can dequeue meanwhile. An interrupt while waiting ends the
     * thread. A RuntimeException from a task is logged and the loop goes on. Tasks queued by
     * download(Jnlp, ...) are FutureTasks, which keep their own exceptions for get().
     */
    private void downloadBucket() {
        while (true) {
            final Runnable queuedDownload;
            synchronized (downloadQueue) {
                // A loop rather than an if: notifyAll wakes several workers, and another one may
                // already have emptied the queue.
                while (downloadQueue.isEmpty()) {
                    try {
                        downloadQueue.wait();
                    } catch (final InterruptedException e) {
                        return;
                    }
                }
                // Index 0 is the head, where priority downloads are inserted.
                queuedDownload = downloadQueue.remove(0);
            }
            try {
                queuedDownload.run();
            } catch (final RuntimeException e) {
                LOGGER.warn("Unexpected download failure", e);
            }
        }
    }

    /**
     * Download a JNLP file.
     * @param url the url to the JNLP.
     * @param forceCommit move the JNLP into the repository instead of leaving it in the staging area
     * @param feedback host notified about progress
     * @throws IOException IO Exception.
     */
    public File downloadJnlp(final URL url, final boolean forceCommit, final Feedback feedback) throws IOException {
        // The JNLP is written to its staging copy first; a failed download deletes that copy and
        // leaves the repository JNLP untouched. No MD5 check applies to JNLPs, and timestamp 0
        // means no date header is sent.
        final File jnlpFile = asJnlpFileInRepository(url);
        final File stagingJnlp = asStagingFile(jnlpFile);
        try {
            download(url, 0, () -> new BufferedOutputStream(new FileOutputStream(stagingJnlp)), feedback, false);
        } catch (final RuntimeException | IOException e) {
            Helper.delete(stagingJnlp);
            throw e;
        }
        // With forceCommit, the staged file replaces the repository copy. Otherwise the staged
        // path is returned, and deployStagedApplication commits it later.
        if (forceCommit) {
            commitFileFromStaging(jnlpFile);
            return jnlpFile;
        } else {
            return stagingJnlp;
        }
    }

    /**
     * Extracts available jars from a JNLP
     * @param jnlpFile jnlp
     * @return the list of jar paths
     * @throws IOException IO Exception.
     */
    public Jnlp parseJnlp(final File jnlpFile) throws IOException {
        try {
            // An unparsable JNLP is deleted
            final String jnlpContent = String.join(" ", Files.readAllLines(jnlpFile.toPath()));
            // Lines are joined with spaces because readAllLines drops line breaks. Without the
            // space, attributes on separate lines would run together and TAG_ATTRIBUTE could not
            // separate the names.
            return parseJnlp(jnlpContent);
        } catch (final RuntimeException e) {
            // Parse failures surface as RuntimeExceptions and delete the file; an IOException
            // while reading leaves the file in place.
            Helper.delete(jnlpFile);
            throw e;
        }
    }
    /**
     * Only the first match of the tag counts. A missing tag throws IllegalStateException, which
     * the file-based parseJnlp turns into deleting the JNLP.
     */
    private Map<String, String> extract(final Pattern pattern, final String content, final String description) {
        final Matcher contentMatcher = pattern.matcher(content);
        if (!contentMatcher.find()) {
            throw new IllegalStateException("No " + description + " found");
        }
        final String tag = contentMatcher.group(1);
        return findAttributesOf(tag);
    }

    /**
     * Names are kept as written. A repeated attribute keeps its last value because put overwrites
     * the earlier one.
     */
    private Map<String, String> findAttributesOf(final String tag) {
        final Map<String, String> attributes = new HashMap<>();
        final Matcher attr = TAG_ATTRIBUTE.matcher(tag);
        while (attr.find()) {
            attributes.put(attr.group(1), attr.group(2));
        }
        return attributes;
    }

    /**
     * computeIfAbsent calls the function only for an absent key. A present attribute is returned
     * unchanged, and a missing one throws IllegalStateException naming the key, so the map is
     * never changed.
     */
    private String getOrFail(final Map<String, String> attributes, final String key) {
        return attributes.computeIfAbsent(key, k -> {
            throw new IllegalStateException("Unable to find " + k);
        });
    }

    /**
     * Extracts available information from an in-memory JNLP.
     * @param jnlpContent content.
     * @return a description of the application.
     * @throws MalformedURLException invalid codebase URL.
     */
    public Jnlp parseJnlp(final String jnlpContent) throws MalformedURLException {
        // Content can have only one <jnlp><application-desc>
        // and as many <jar>s as required

        final Map<String, String> jnlpAttributes = extract(JNLP_TAG, jnlpContent, "jnlp tag");
        // The codebase is checked as a URL, so ':' and '/' are allowed but '@' is not. It must
        // then pass UrlContext.isWhiteListed before any jar tag is read.
        final String codebase = getOrFail(jnlpAttributes, "codebase");
        validateJnlpField(codebase, true);

        // Extra layer of security against evil JNLPs: only whitelisted code bases are accepted
        if (!UrlContext.isWhiteListed(new URL(codebase))) {
            throw new IllegalStateException("Unauthorized URL: " + codebase);
        }
        
        // href is checked as a plain name, so ".." and ':' are rejected. stageAll later appends it
        // to the codebase to rebuild the JNLP URL.
        final String href = getOrFail(jnlpAttributes, "href");
        validateJnlpField(href, false);

        final List<VersionedJar> allJarFiles = new ArrayList<>();
        // Remembers the main jar so that a second main="true" entry fails the whole parse.
        VersionedJar mainFound = null;

        final Matcher jarMatcher = JAR_TAG.matcher(jnlpContent);
        // Collects every jar tag in document order. A tag without href throws; a missing version
        // gives an unversioned file name.
        while(jarMatcher.find()) {
            final Map<String, String> jarAttributes = findAttributesOf(jarMatcher.group(1));
            final VersionedJar versionedJar = new VersionedJar(getOrFail(jarAttributes, "href"), jarAttributes.get("version"));
            final String mainTag = jarAttributes.get("main");
            if ("true".equals(mainTag)) {
                if (mainFound != null) {
                    throw new IllegalStateException("Two main jars found: " + mainFound + " and " + versionedJar);
                }
                mainFound = versionedJar;
                // Written directly because VersionedJar is nested in this class, so its private
                // fields are accessible here.
                versionedJar.main = true;
            }
            // The relative path may contain '/' and ':', but not '@'. The local file name is
            // checked as a name, so it may also not contain ".." or ':'.
            validateJnlpField(versionedJar.jarPath(), true);
            validateJnlpField(versionedJar.jarName(), false);
            allJarFiles.add(versionedJar);
        }
        
        // The application-desc tag is searched in the whole content, and only its first occurrence
        // is used; it must carry main-class.
        final Map<String, String> applAttributes = extract(APPL_TAG, jnlpContent, "application tag");
        final String mainClass = getOrFail(applAttributes, "main-class");

        // The same codebase string was already turned into a URL for the whitelist check, so this
        // conversion succeeds too.
        return new Jnlp(new URL(codebase), href, mainClass, allJarFiles);
    }

    private void validateJnlpField(final String value, final boolean url) {
        if (value.contains("@")) {
            throw new IllegalStateException("Unexpected char found in " + value);
        }
        if (!url && (value.contains("..") || value.contains(":"))) {
            throw new IllegalStateException("Unexpected char found in " + value);
        }
    }

    /**
     * Wraps one jar download in a FutureTask and queues it for the workers. Priority tasks go to
     * the head and others to the tail, so startup downloads overtake background staging that is
     * already queued. postDownload runs after downloadJar returns, whatever the result, but not if
     * it throws. The errors list filled by downloadJar becomes the task's value.
     */
    private FutureTask<List<Exception>> download(final Jnlp jnlp, final VersionedJar jar, final boolean immediateStartup, final Consumer<VersionedJar> postDownload, final Feedback feedback) {
        final FutureTask<List<Exception>> downloadTask = new FutureTask<>(() -> {
            final List<Exception> errors = new ArrayList<>();
            downloadJar(jnlp, jar, errors, immediateStartup, feedback);
            postDownload.accept(jar);
            return errors;
        });
        synchronized (downloadQueue) {
            // Priority queueing
            if (immediateStartup) {
                downloadQueue.add(0, downloadTask);
            } else {
                downloadQueue.add(downloadTask);
            }
            // notifyAll wakes every idle worker, and the wait loop in downloadBucket sends the
            // surplus ones back to sleep.
            downloadQueue.notifyAll();
        }
        return downloadTask;
    }

    /**
     * Downloads entries of a jar files.
     * @param jnlp jnlp interface to build codebase URLs
     * @param filesToDownload list of jars.
     * @param feedback host notified about progress
     * @return any error encountered
     */
    public List<Exception> downloadJars(final Jnlp jnlp, final Set<VersionedJar> filesToDownload, final boolean immediateStartup, final Feedback feedback) {
        // Queues every jar first and then waits for each task in turn, so the downloads run in
        // parallel on the workers while this thread blocks. The counter is atomic because
        // postDownload runs on the worker threads. With three jars, processed receives 1, 2 and 3,
        // in completion order.
        final AtomicInteger downloaded = new AtomicInteger(0);
        final List<FutureTask<List<Exception>>> allDownloads = new ArrayList<>();
        feedback.reset(filesToDownload.size());
        for (final VersionedJar jar : filesToDownload) {
            allDownloads.add(download(jnlp, jar, immediateStartup, j -> feedback.processed(downloaded.incrementAndGet()), feedback));
        }
        final List<Exception> errors = new ArrayList<>();
        // An IOException thrown inside downloadJar, such as an MD5 mismatch, arrives here as an
        // ExecutionException and is added in that wrapped form.
        for (final FutureTask<List<Exception>> download : allDownloads) {
            try {
                errors.addAll(download.get());
            } catch (InterruptedException | ExecutionException e) {
                errors.add(e);
            }
        }
        return errors;
    }

    /**
     * @param jnlp jnlp interface to build codebase URLs
     * @param jar jar to download
     * @param errors list to fill in case of failures.
     * @param forceCommit TRUE when jar must be downloaded in the final repository, FALSE when the file is only staged.
     * @return true if the file has really been downloaded/staged
     * @throws IOException IO Exception.
     */
    private boolean downloadJar(final Jnlp jnlp, final VersionedJar jar, final List<Exception> errors, final boolean forceCommit, final Feedback feedback) throws IOException {
        final File repoFile = asJarInRepository(jar);
        final File stagingFile = asStagingFile(repoFile);
        final URL jarUrl = append(jnlp.getCodeBase(), jar.jarPath());
        try {
            final boolean downloaded;
            try {
				// MD5 checking is on for jars, so a corrupted transfer throws IOException; the
				// staged bytes are then deleted and the exception propagates.
				downloaded = download(jarUrl, timestampOf(jar),
						() -> new BufferedOutputStream(new FileOutputStream(stagingFile)), feedback, true);
            } catch (final RuntimeException | IOException e) {
                Helper.delete(stagingFile);
                throw e;
            }
            // Only a fresh download in commit mode is validated and moved. A 304 answer, or a
            // staging-only download, leaves the files where they are and still returns true.
            if (downloaded && forceCommit) {
                // Always revalidate downloaded files
                // Validation can trigger the MD5 file creation,
                // but it is the fastest means to allow a fast start
                // up between download and actual use
                // The MD5 validation is completed by a security one so as to detect any evil forged signature
                jar.validityChecked = false;
                // On success, isValid writes the .MD5 sidecar next to the staged jar, and
                // commitFileFromStaging then moves both together. A jar that fails here stays in
                // staging and false is returned.
                if (isValid(jar, stagingFile.toPath())) {
                    commitFileFromStaging(repoFile);
                } else {
                    return false;
                }
            }
        } catch (final AccessDeniedException e) {
            // Not a failure (as long as a valid repo file is successfully obtained)
            LOGGER.warn("Cannot overwrite the file (access denied): {}", repoFile);
        } catch (final RuntimeException e) {
            // Other runtime failures, such as a non-200 answer raised as IllegalStateException,
            // are logged and recorded in errors instead of being thrown.
            LOGGER.info(UNEXPECTED_EXCEPTION, e);
            errors.add(e);
            return false;
        }
        return true;
    }

    private URL append(final URL codeBase, final String path) throws MalformedURLException {
        final String sep;
        if (codeBase.getPath().endsWith("/") || path.startsWith("/")) {
            // End with two "/" but this seems to do the trick with Tomcat
            sep = "";
        } else {
            sep = "/";
        }
        return new URL(codeBase, codeBase.getPath() + sep + path);
    }

    /**
     * Returns 0 when no repository copy exists, which makes download send no date header and fetch
     * the file unconditionally.
     */
    private long timestampOf(final VersionedJar jar) {
        final File jarFile = asJarInRepository(jar);
        if (jarFile.exists()) {
            return jarFile.lastModified();
        } else {
            return 0;
        }
    }

    /**
     * Overload for callers that do not need the response headers.
     */
    private boolean download(final URL url, final long lastModified, final OutputStreamProvider outputStreamProvider, final Feedback feedback, final boolean checkMd5)
            throws IOException {
        return download(url, lastModified, outputStreamProvider, null, feedback, checkMd5);
    }

    /**
     * Defers opening the target file until download runs, where try-with-resources closes the
     * stream on every path.
     */
    @FunctionalInterface
    private interface OutputStreamProvider {
        OutputStream open() throws IOException;
    }

    /**
     * Streams one URL into the provided output while computing its MD5. Returns false on 304 and
     * true after a complete 200 response; any other status throws IllegalStateException. For jars,
     * the expected MD5 comes from the stxCk header or a separate checksum request, is decrypted by
     * crypto, and is compared with the hex digest of the received bytes.
     */
    private boolean download(final URL url, final long lastModified, final OutputStreamProvider outputStreamProvider,
    		final Consumer<Map<String, List<String>>> headers, final Feedback feedback, boolean checkMd5)
            throws IOException {
        LOGGER.info("Downloading {}", url);
        ensureDirsExist();
        try (OutputStream out = outputStreamProvider.open()) {
            final HttpURLConnection jarConnection = (HttpURLConnection) url.openConnection();
            // A positive timestamp from the local copy is sent in RFC 1123 form. A 304 answer then
            // leaves the local files as they are.
            if (lastModified > 0) {
                jarConnection.setRequestProperty("Last-Modified",
                    new SimpleDateFormat(PATTERN_RFC1123).format(new Date(lastModified)));
            }
            jarConnection.setDoOutput(true);
            if (jarConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // Not-modified
                LOGGER.info("Up-to-date {}", url);
                return false;
            } else if (jarConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            	if (headers != null) {
            		headers.accept(jarConnection.getHeaderFields());
            	}
            	String remoteMd5;
            	if (checkMd5) {
	                // The header value and the separately fetched body both go through
	                // crypto.decrypt, so both must carry the same encoded form.
	                String stxCk = jarConnection.getHeaderField("stxCk");
	                // Fetch the checksum separately when it is not sent as a header
	            	if (stxCk == null) {
	            		stxCk = downloadChecksum(url);
	            	}
	                remoteMd5 = crypto.decrypt(stxCk);
            	} else {
            		// The empty expected value is never compared, because the mismatch test also
            		// requires checkMd5.
            		remoteMd5 = "";
            	}
                final MessageDigest md = MessageDigest.getInstance("MD5");
                // 1 MiB buffer. Each chunk goes to the output, the digest and the progress map in
                // a single pass over the network stream.
                final byte[] buffer = new byte[1_048_576];
                int read;
                int totalRead = 0;
                while ((read = jarConnection.getInputStream().read(buffer, 0, buffer.length)) >= 0) {
                    out.write(buffer, 0, read);
                    md.update(buffer, 0, read);
                    totalRead += read;
                    // Progress is updated under the map's lock. updateProgress locks the same
                    // monitor again, which Java's reentrant monitors allow.
                    synchronized (downloadProgress) {
                        updateProgress(url.toString(), read, feedback);
                    }
                }
                // Hex digest of exactly the bytes written. It is compared with the decrypted
                // remote value as a string, so both must use the same letter case.
                String downloadMd5 = Crypto.toHex(md.digest());
                LOGGER.info("Downloaded " + totalRead + " bytes, local MD5=" + downloadMd5 + ", remote MD5=" + remoteMd5);
                if (checkMd5 && !remoteMd5.equals(downloadMd5)) {
                	// A checked IOException, so callers' cleanup runs: the staged file is deleted,
                	// and for jars the task fails with ExecutionException.
                	throw new IOException("MD5 mismatch");
                }
                LOGGER.info("Staged {}", url);
                return true;
            } else {
                throw new IllegalStateException("Download failed: " + jarConnection.getResponseCode() + "-" + jarConnection.getContent());
            }
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException("Unable to load MD5", e);
        } finally {
            // Whatever the outcome, the URL leaves the progress map, so the map lists only
            // downloads in flight.
            synchronized (downloadProgress) {
                downloadProgress.remove(url.toString());
            }
        }
    }

	private String downloadChecksum(URL url) throws MalformedURLException,
			IOException {
		String jarName = url.toString().substring(url.toString().lastIndexOf('/') + 1);
		final URL checkUrl = new URL(
				url.toString().substring(0, url.toString().lastIndexOf('/') + 1) + 
				"?check&jar=" + jarName
				);
		LOGGER.info("Downloading " + checkUrl);
		final HttpURLConnection checkUrlConnection = (HttpURLConnection) checkUrl.openConnection();
		if (checkUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IllegalStateException("Failed to get checksum: " + checkUrlConnection.getResponseCode() + ": " + checkUrlConnection.getResponseMessage());
		}
	    byte[] buffer = new byte[64];
	    int read;
	    ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
	    while ((read = checkUrlConnection.getInputStream().read(buffer, 0, buffer.length)) >= 0) {
	        byteArray.write(buffer, 0, read);
	    }
		return new String(byteArray.toByteArray());
	}

    /**
     * Day name, day, month name, year, time and zone, the HTTP date layout used for the timestamp
     * header in download.
     */
    public static final String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";

    /**
     * Bytes read so far per URL string, guarded by its own monitor. updateProgress fills it, and
     * download's finally removes each URL.
     */
    private final Map<String, Integer> downloadProgress = new HashMap<>();

    /**
     * Adds this chunk to the URL's total, starting from 0: reads of 1,048,576 and then 500 bytes
     * leave 1,049,076. The whole map, which covers all concurrent downloads, is then handed to
     * feedback while the lock is held.
     */
    private void updateProgress(final String url, final int read, final Feedback feedback) {
        synchronized (downloadProgress) {
            final Integer progress = downloadProgress.getOrDefault(url, 0);
            downloadProgress.put(url, progress + read);
        }
        synchronized (downloadProgress) {
            feedback.setDownloads(downloadProgress);
        }
    }

    /**
     * Maps a jar to the jar folder by file name only; the remote folder is used for the URL, not
     * for the local path.
     */
    private File asJarInRepository(final VersionedJar jar) {
        return new File(jarFolder, jar.jarName());
    }
    private File asStagingJar(final VersionedJar jar) {
        return new File(stagingFolder, jar.jarName());
    }
    /**
     * A staging copy has the same name as its repository file, which is how commitFileFromStaging
     * finds the source for a target.
     */
    private File asStagingFile(final File repoFile) {
        return new File(stagingFolder, repoFile.getName());
    }
    private File asJnlpFileInRepository(final URL url) throws MalformedURLException {
        // Remove port from URL as they are variable on the same host
        final URL urlNoPort = new URL(url.getProtocol(), url.getHost(), url.getPath());
        return new File(jnlpFolder, urlNoPort.toString().replaceAll("[:/\\?]", "_"));
    }

    /**
     * Fast path: a jar already checked is accepted at once. Otherwise an empty file is rejected,
     * and the file's MD5 is compared with its .MD5 sidecar; a match accepts the jar without
     * opening it. Without a match, the full signature check runs, and on success the jar is marked
     * as checked and a sidecar is written.
     */
    private boolean isValid(final VersionedJar jar, final Path jarFilePath) {
        if (jar.validityChecked) {
            return true;
        } else {
            try {
                if (Files.size(jarFilePath) == 0) {
                    LOGGER.warn("Empty file: {}", jarFilePath);
                    return false;
                }
                final String md5 = computeMd5(jarFilePath);
                if (!checkMD5Sum(jarFilePath, md5)) {
                	// We do not know md5 may be corrupt because the MD5 does not exist
                    // Validation can take some time on big files so we postpone its execution (i.e. only do it when required)
                    validateSecurityWithException(jarFilePath);
                    // The flag is set only on this path. A sidecar match leaves it false, so later
                    // calls hash the file again.
                    jar.setValidityChecked(true);
                    writeMD5Sum(jarFilePath);
                }
                return true;
            } catch (final SecurityException e) {
                LOGGER.warn("Security issue on {}: {}", jarFilePath, e.getMessage());
                jar.setSecurityError(e.getMessage());
                return true;
            } catch (final RuntimeException | IOException | NoSuchAlgorithmException e) {
                // I/O failures, an unreadable jar or a missing MD5 algorithm make the jar invalid,
                // so callers download it again.
                LOGGER.warn("Validation issue on {}: {}", jarFilePath, e);
                return false;
            }
        }
    }

    /**
     * Sidecar in the same folder: lib/core__V2.jar gives lib/core__V2.jar.MD5. A null path, or one
     * without a parent or a file name, is rejected.
     */
    private Path md5Path(final Path jarFilePath) {
        if (jarFilePath == null) {
            throw new IllegalArgumentException("Null path not allowed");
        }
        final Path parent = jarFilePath.getParent();
        final Path filename = jarFilePath.getFileName();
        if (parent == null || filename == null) {
            throw new IllegalArgumentException("Root path not allowed");
        }
        return parent.resolve(filename.toString() + ".MD5");
    }

    /**
     * A missing or unreadable sidecar counts as no match. The content must equal the hex digest
     * exactly, with nothing appended, which is how writeMD5Sum writes it.
     */
    private boolean checkMD5Sum(final Path jarFilePath, final String md5) {
        final Path md5File = md5Path(jarFilePath);
        if (!Files.exists(md5File)) {
            return false;
        }
        try {
            return new String(Files.readAllBytes(md5File)).equals(md5);
        } catch (final IOException e) {
            LOGGER.info("Unable to read MD5", e);
            return false;
        }
    }

    /**
     * Computes the digest from the file's current bytes and writes its hex text in the platform
     * charset, replacing any existing sidecar.
     */
    private void writeMD5Sum(final Path jarFilePath) throws NoSuchAlgorithmException, IOException {
        final Path md5File = md5Path(jarFilePath);
        Files.write(md5File, computeMd5(jarFilePath).getBytes());
    }

    /**
     * Reads the whole file into memory in one call, so memory use grows with the size of the jar.
     */
    private static String computeMd5(final Path jarFilePath) throws NoSuchAlgorithmException, IOException {
        final MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(Files.readAllBytes(jarFilePath));
        return Crypto.toHex(digest);
    }

    /**
     * JarFile opens the jar with signature verification. A jar without a manifest is rejected as
     * unsigned; every entry is then read and checked for a trusted signer. Failures surface as a
     * SecurityException that carries a short code.
     */
    private void validateSecurityWithException(final Path jarFilePath) throws IOException, SecurityException {
        LOGGER.info("Validating {}", jarFilePath);
        try (JarFile jarFile = new JarFile(jarFilePath.toFile())) {
            final Manifest man = jarFile.getManifest();
            if (man == null) {
                throw securityException("the provider is not signed: " + jarFilePath, "mimerel.jar.not.signed");
            }
            final List<JarEntry> jarEntries = validateJarSecurity(jarFile);
            validateSigning(jarFilePath, jarEntries);
        }
    }

    /**
     * Every non-directory entry must be signed, except entries under META-INF. A signed entry
     * passes when one of its certificate chains has a leaf subject containing the expected
     * organisation name and that chain validates against the JVM trust anchors. Otherwise the
     * subjects that were tried are listed in the logged message.
     */
    private void validateSigning(final Path jarFilePath, final List<JarEntry> jarEntries) {
        final Set<TrustAnchor> anchors = trustAnchors();
        for (final JarEntry je : jarEntries) {
            final Certificate[] certs = je.getCertificates();
            if (certs == null || certs.length == 0) {
                // Unsigned entries are only tolerated in META-INF
                if (!je.getName().startsWith("META-INF")) {
                    throw securityException("The provider has unsigned class files:"+jarFilePath, "mimerel.jar.not.signed");
                }
            } else {
                boolean signedAsExpected = false;
                final StringBuilder chain = new StringBuilder();
                Optional<X509Certificate[]> certChain;
                // Walks the entry's certificates chain by chain; each chain starts where the
                // previous one ended. The loop stops at the first accepted chain or when getAChain
                // finds no more certificates.
                for (int startIndex = 0; (certChain = getAChain(certs, startIndex)).isPresent(); startIndex += certChain.get().length) {
                    // Find chains
                    final X500Principal subjectX500Principal = certChain.get()[0].getSubjectX500Principal();
                    chain.append(subjectX500Principal.getName()).append(", ");
                    // Both tests are required: the name test looks only at the subject text, so
                    // the chain must also validate against the anchors.
                    if (subjectX500Principal.getName().contains("MimeRel SA") && isTrusted(certChain.get(), anchors)) {
                        signedAsExpected = true;
                        break;
                    }
                }
                if (!signedAsExpected) {
                    throw securityException("The provider is not signed by a trusted signer:"+jarFilePath+": "+chain.toString(), "mimerel.bad.signer");
                }
            }
        }
    }

    /**
     * @return the trust anchors of the JVM's default trust store, none when it cannot be read
     */
    private static Set<TrustAnchor> trustAnchors() {
        // Initialising the default factory with a null KeyStore loads the JVM's default trust
        // store. Every accepted issuer of its X509 trust managers becomes an anchor without name
        // constraints.
        final Set<TrustAnchor> anchors = new HashSet<>();
        try {
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (final TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    for (final X509Certificate issuer : ((X509TrustManager) manager).getAcceptedIssuers()) {
                        anchors.add(new TrustAnchor(issuer, null));
                    }
                }
            }
        } catch (final GeneralSecurityException e) {
            // no anchor: no chain is trusted
        }
        return anchors;
    }

    /**
     * Validates a signer chain against the trust anchors; an empty set trusts nothing.
     */
    private static boolean isTrusted(final X509Certificate[] chain, final Set<TrustAnchor> anchors) {
        try {
            // Revocation checking is off, so no CRL or OCSP lookup takes place. The chain is
            // validated in the order getAChain builds it, leaf first.
            final PKIXParameters parameters = new PKIXParameters(anchors);
            parameters.setRevocationEnabled(false);
            CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)), parameters);
            return true;
        } catch (final GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * Lists the non-directory entries and reads each one to its end, discarding the bytes.
     * JarEntry.getCertificates only returns signers after an entry has been fully read, and
     * JarFile checks the bytes against the signed digest while they are read, throwing
     * SecurityException on a mismatch.
     */
    private List<JarEntry> validateJarSecurity(final JarFile jarFile) throws IOException {
        final Enumeration<JarEntry> entries = jarFile.entries();
        final List<JarEntry> jarEntries = new ArrayList<>();
        while (entries.hasMoreElements()) {
            final JarEntry je = entries.nextElement();
            if (je.isDirectory()) {
                continue;
            }
            // Every file must be signed except files in META-INF.
            jarEntries.add(je);
            // We need to read the file so the signer infos are populated
            try(InputStream is = jarFile.getInputStream(je)) {
                final byte[] buffer = new byte[1_048_576];
                int n;
                while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                }
            }
        }
        return jarEntries;
    }

    /**
     * The detailed message with the jar path goes only to the log. The returned exception carries
     * just the short code, which VersionedJar.setSecurityError keeps because of its prefix.
     */
    private SecurityException securityException(final String message, final String code) {
        // Do not log the stack trace
        LOGGER.warn(message);
        return new SecurityException(code);
    }

    /**
     * Groups consecutive certificates into one chain as long as each next certificate's subject
     * equals the current one's issuer. Example with certificates A, B, C, D, where B issued A, C
     * issued B and D is unrelated: start 0 gives [A, B, C], start 3 gives [D], start 4 gives
     * empty. Every chain holds at least one certificate, so the caller's index always moves
     * forward.
     */
    private static Optional<X509Certificate[]> getAChain(final Certificate[] certs, final int startIndex) {
        if (startIndex > certs.length - 1) {
            return Optional.empty();
        }
        int i;
        for (i = startIndex; i < certs.length - 1 && (((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())); i++) {
        }
        final int certChainSize = (i - startIndex) + 1;
        // Found a chain
        final X509Certificate[] ret = new X509Certificate[certChainSize];
        for (int j = 0; j < certChainSize; j++) {
            ret[j] = (X509Certificate) certs[startIndex + j];
        }
        return Optional.of(ret);
    }

    /**
     * Downloads all jars of a JNLP and augments the current jar pool.
     * @param jnlpUrl the URL to the JNLP.
     * @return All jars
     */
    public Jnlp loadApplication(final URL jnlpUrl, final ApplicationRepository.Feedback feedback) throws ApplicationException {
        // All heavy network operations will be done here
        LOGGER.warn("Loading full application {}", jnlpUrl);
        // Synchronous path for an application that must start now. The JNLP is refreshed and
        // committed, or the cached copy is used if that fails. Repository jars are validated,
        // staged copies of invalid jars are committed and checked again, and jars still invalid
        // are downloaded with priority in up to three rounds.
        try {
            // Two steps are reported: JNLP obtained, then repository validated. downloadJars later
            // resets the feedback with its own jar count.
            feedback.reset(2);
            File refreshedJnlp;
            try {
                refreshedJnlp = downloadJnlp(jnlpUrl, true, feedback);
            } catch (final RuntimeException | IOException e) {
                LOGGER.warn("Unable to check JNLP file", e);
                // Falls back to the last committed JNLP for this URL. If that file does not exist,
                // parseJnlp fails with an IOException and the whole load fails.
                refreshedJnlp = asJnlpFileInRepository(jnlpUrl);
            }
            feedback.processed(1);
            final Jnlp jnlp = parseJnlp(refreshedJnlp);
            LOGGER.info("All jars: {}", jnlp.jarFiles);

            Validation invalidJarsInRepo = validate(jnlp, null, this::asJarInRepository);
            LOGGER.info("Missing jars: {}", invalidJarsInRepo);
            feedback.processed(2);
            // When every jar is valid in the repository, the only network call was the JNLP
            // refresh.
            if (invalidJarsInRepo.invalidJars.isEmpty()) {
                return jnlp;
            } else {
                // Check if we have all jars in repository AND staging
                final Set<VersionedJar> copiedFromStaging = new HashSet<>();
                for (final VersionedJar invalidJarInRepo : invalidJarsInRepo.invalidJars) {
                    // A jar staged earlier, for example by stageApplication, is moved in instead
                    // of being downloaded again.
                    if (asStagingFile(asJarInRepository(invalidJarInRepo)).exists()) {
                        commitFileFromStaging(asJarInRepository(invalidJarInRepo));
                        copiedFromStaging.add(invalidJarInRepo);
                    }
                }
                LOGGER.info("Copied from stage: {}", copiedFromStaging);
                // Check again
                final Validation invalidJarsCopiedFromStaging = validate(jnlp, copiedFromStaging, jar -> asJarInRepository(jar));
                // Copied jars leave the invalid set, and only those that failed their second check
                // are added back.
                invalidJarsInRepo.invalidJars.removeAll(copiedFromStaging);
                invalidJarsInRepo.invalidJars.addAll(invalidJarsCopiedFromStaging.invalidJars);

                // Staging is only used for pre-loading jars missing from the repository

                List<Exception> errors = Collections.emptyList();
                // Now try to download missing jars and commit them directly to the repository
                int maxRetry = 3;
                // maxRetry is only decremented while jars remain invalid, so at most three
                // download rounds run, and each round revalidates only the jars it tried.
                while (!invalidJarsInRepo.invalidJars.isEmpty() && (maxRetry-- > 0)) {
                    errors = downloadJars(jnlp, invalidJarsInRepo.invalidJars, true, feedback);
                    invalidJarsInRepo = validate(jnlp, invalidJarsInRepo.invalidJars, this::asJarInRepository);
                }
                // errors holds the failures of the last round only, so a later successful round
                // discards earlier errors.
                if (!errors.isEmpty()) {
                    throw new ApplicationException(errors);
                } else if (!invalidJarsInRepo.invalidJars.isEmpty()) {
                    throw new ApplicationException("Invalid files: " + invalidJarsInRepo);
                } else {
                    return jnlp;
                }
            }
        } catch (final IOException | RuntimeException e) {
            // Any I/O or runtime failure, parse errors included, reaches the caller as an
            // ApplicationException.
            LOGGER.info(UNEXPECTED_EXCEPTION, e);
            throw new ApplicationException(e);
        }
    }

    /**
     * Downloads a JNLP and the jars missing from both the repository and the staging area into the staging area.
     * @param jnlpUrl the URL to the JNLP.
     * @return the staged JNLP
     */
    public Jnlp stageApplication(final URL jnlpUrl) throws ApplicationException {
        // Background path: the JNLP stays in staging, and only jars invalid in both staging and
        // repository are queued, at the back of the queue and without commit. A jar that is valid
        // in either place is skipped. The downloaded jars are not validated on arrival, and the
        // call blocks until the queued downloads finish.
        try {
            final File refreshedJnlp = downloadJnlp(jnlpUrl, false, DUMMY_FEEDBACK);
            final Jnlp stagedJnlp = parseJnlp(refreshedJnlp);
            final Validation invalidStagedJars = validate(stagedJnlp, null, this::asStagingJar);
            final Validation invalidRepoJar = validate(stagedJnlp, null, this::asJarInRepository);
            final Set<VersionedJar> missingFromRepoAndStaging = new HashSet<>(invalidStagedJars.invalidJars);
            missingFromRepoAndStaging.retainAll(invalidRepoJar.invalidJars);
            if (!missingFromRepoAndStaging.isEmpty()) {
                downloadJars(stagedJnlp, missingFromRepoAndStaging, false, DUMMY_FEEDBACK);
            }
            return stagedJnlp;
        } catch (final IOException e) {
            LOGGER.info(UNEXPECTED_EXCEPTION, e);
            throw new ApplicationException(e);
        }
    }

    /**
     * Requires all jars and the JNLP. If all jars are downloaded, moves the JNLP to the repository.
     * This is a no-op if dependencies are not available.
     * Only commit locale files.
     * @param jnlpUrl the URL of the JNLP file
     * @return the deployed JNLP, if effectively deployed
     */
    public Jnlp deployStagedApplication(final URL jnlpUrl) throws ApplicationException {
        // Jars are committed before the JNLP, so the JNLP is only committed if all jars were
        try {
            // The staged JNLP is located from the URL in the same way downloadJnlp stores it.
            // Without a staged copy there is nothing to deploy, and null is returned.
            final File jnlpFile = asJnlpFileInRepository(jnlpUrl);
            final File stagingJnlp = asStagingFile(jnlpFile);
            if (!stagingJnlp.exists()) {
                return null;
            }
            final Jnlp stagedJnlp = parseJnlp(stagingJnlp);
            final Validation invalidStagedJars = validate(stagedJnlp, null, this::asStagingJar);
            final Validation invalidRepoJars = validate(stagedJnlp, null, this::asJarInRepository);
            // Jars invalid in both places block deployment. Every jar outside this set is valid in
            // the repository or in staging, so only staged copies are committed below.
            final Set<VersionedJar> missingFromRepoAndStaging = new HashSet<>(invalidStagedJars.invalidJars);
            missingFromRepoAndStaging.retainAll(invalidRepoJars.invalidJars);
            if (!missingFromRepoAndStaging.isEmpty()) {
                // Not completely ready, jars are still missing in staging area
                return null;
            }
            // All jars are ready, we can move them all in the local repo
            // Any failure in commit throws an exception and the JNLP is not committed
            invalidRepoJars.invalidJars.forEach(jar -> {
                // The lambda cannot throw IOException, so the exception is wrapped in
                // IllegalStateException. The outer catch turns it into a null result before the
                // JNLP is committed.
                try {
                    commitFileFromStaging(asJarInRepository(jar));
                } catch (final IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            commitFileFromStaging(jnlpFile);
            // Deployment successful
            return stagedJnlp;
        } catch (final IOException | IllegalStateException e) {
            LOGGER.info(UNEXPECTED_EXCEPTION + " when deploying staged application", e);
            // Deployment failed
            return null;
        }
    }

    /**
     * @param jnlp the jnlp
     * @param checkOnly if not null, limit check to files in this collection
     * @return the list of files that must be re-downloaded
     */
    private Validation validate(final Jnlp jnlp, final Set<VersionedJar> checkOnly, final Function<VersionedJar, File> jarToFile) {
        // Check all libraries
        // Perform quick validation and then full validation
        // if quick validation fails
        final Validation validation = new Validation();
        // One task per jar of the JNLP, optionally limited to checkOnly, which matches through
        // VersionedJar.equals, that is by file name. A missing file or a failed isValid makes the
        // jar invalid; a valid jar with a security error passes that error on.
        final List<FutureTask<Void>> allCheck = new ArrayList<>();
        for (final VersionedJar jar : jnlp.jarFiles) {
            if (checkOnly != null && !checkOnly.contains(jar)) {
                continue;
            }
            allCheck.add(new FutureTask<>(() -> {
                final File jarToVerify = jarToFile.apply(jar);
                if (!jarToVerify.exists()) {
                    // Tasks run in parallel, so every change to the shared Validation is
                    // synchronized on it.
                    synchronized(validation) {
                        validation.invalidJars.add(jar);
                    }
                } else {
                    if (!isValid(jar, jarToVerify.toPath())) {
                        synchronized(validation) {
                            validation.invalidJars.add(jar);
                        }
                    } else if (jar.securityError != null) {
                        synchronized(validation) {
                            validation.setSecurityError(jar.securityError);
                        }
                    }
                }
                return null;
            }));
        }
        // A new pool of eight threads per call, shut down once every task is submitted. The wait
        // is limited to five minutes, and jars whose check has not finished by then are absent
        // from the result.
        final ExecutorService executor = Executors.newFixedThreadPool(8);
        for (final FutureTask<?> task : allCheck) {
            executor.execute(task);
        }
        executor.shutdown();
        try {
            executor.awaitTermination(5, TimeUnit.MINUTES);
        } catch (final InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it, and the partial
            // result is returned.
            Thread.currentThread().interrupt();
        }
        // The Jnlp keeps its earlier security error when this validation found none.
        jnlp.updateSecurityError(validation);
        return validation;
    }

    /**
     * Cleans the directory.
     */
    public void clean() {
        // Any JNLP that cannot be read is to be removed
        final File[] jnlpFiles = jnlpFolder.listFiles();
        // Staged JNLPs are picked by their .jnlp suffix because the staging folder also holds jars
        // and .MD5 files; every file in the JNLP folder is included.
        final File[] stagingJnlpFiles = stagingFolder.listFiles(f -> f.getName().endsWith(".jnlp"));
        final List<File> allJnlps = new ArrayList<>();
        if (jnlpFiles != null) {
            allJnlps.addAll(Arrays.asList(jnlpFiles));
        }
        if (stagingJnlpFiles != null) {
            allJnlps.addAll(Arrays.asList(stagingJnlpFiles));
        }
        final List<Jnlp> jnlpFilesAfterCleaning = new ArrayList<>();
        for (final File jnlpFile : allJnlps) {
            try {
                // Age counts from the last modification. A file modified more than 90 days ago is
                // deleted, and its jars are not kept on its account.
                if (System.currentTimeMillis() > jnlpFile.lastModified() + TimeUnit.DAYS.toMillis(90)) {
                    // JNLP files that are not touched for 90 days are deleted
                    Helper.delete(jnlpFile);
                } else {
                    jnlpFilesAfterCleaning.add(parseJnlp(jnlpFile));
                }
            } catch (final IOException | RuntimeException e) {
                LOGGER.info("Removed unreadable file {} ({})", jnlpFile, e.getMessage());
                // parseJnlp already deletes the file on a RuntimeException; this also removes
                // files whose reading fails with an IOException.
                Helper.delete(jnlpFile);
            }
        }
        // Then clean all unused versioned jars
        final Set<String> usefulJars = jnlpFilesAfterCleaning.stream()
            .flatMap(jnlp -> jnlp.jarFiles.stream())
            .map(f -> f.jarName())
            .collect(Collectors.toSet());
        // Jars named by any surviving JNLP, committed or staged, are kept in both folders; every
        // other .jar file is deleted together with its sidecar.
        int deleted = 0;
        deleted += cleanFolder(jarFolder, usefulJars);
        deleted += cleanFolder(stagingFolder, usefulJars);
        LOGGER.info("Removed {} files", deleted);
    }

    /**
     * Only .jar files are listed, so an .MD5 file without its jar is not removed here, and the
     * count covers jars only. A folder that cannot be listed returns 0.
     */
    private int cleanFolder(final File folder, final Set<String> usefulJars) {
        int deleted = 0;
        final File[] jarFiles = folder.listFiles(f -> f.getName().endsWith(".jar"));
        if (jarFiles != null) {
            for (final File jarFile : jarFiles) {
                if (!usefulJars.contains(jarFile.getName())) {
                    deleted++;
                    Helper.delete(jarFile);
                    Helper.delete(md5Path(jarFile.toPath()).toFile());
                }
            }
        }
        return deleted;
    }

    public void stageAll(final Predicate<URL> filter) {
        final File[] jnlpFiles = jnlpFolder.listFiles();
        if (jnlpFiles == null) {
            return;
        }
        for (final File jnlpFile : jnlpFiles) {
            try {
                final Jnlp jnlp = parseJnlp(jnlpFile);
                final URL jnlpUrl = append(jnlp.codeBase, jnlp.href);
                if (filter.test(jnlpUrl)) {
                    LOGGER.info("Staging {}", jnlpUrl);
                    stageApplication(jnlpUrl);
                }
            } catch (final IOException | ApplicationException | RuntimeException e) {
                LOGGER.info("Unable to refresh application {}: {}", jnlpFile, e.getMessage());
            }
        }
        // Also clean all unused jars
        clean();
    }

    /**
     * Move a staged file to a destination. All data at target location is erased.
     * @param target target location
     * @throws IOException IO Exception.
     */
    private void commitFileFromStaging(final File target) throws IOException {
        // Moves the staged file over the target, then moves its .MD5 sidecar. If a move fails but
        // the target exists, the staged file is deleted and the error is absorbed; if the target
        // does not exist, the error propagates. A file without a sidecar, such as a JNLP, takes
        // this route: the first move succeeds, the second throws, and the commit still counts as
        // done.
        final File staging = asStagingFile(target);
        LOGGER.info("Moving file from {} to {}", staging, target);
        try {
            Files.move(staging.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(md5Path(staging.toPath()), md5Path(target.toPath()), StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException e) {
            if (target.exists()) {
                Helper.delete(staging);
            } else {
                throw e;
            }
        }
    }

	/**
	 * Created in the constructor. download uses it to decrypt the expected MD5 received for each
	 * jar.
	 */
	private Crypto crypto;
}
