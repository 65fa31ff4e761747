/*
 * Resolves a remote application, either from a staged copy or by downloading it, and builds the
 * command line that starts it in a separate JVM. The unstarted ProcessBuilder is then handed to a
 * caller-supplied ProcessLauncher. The public prepareApplication enters a private retrying
 * overload, which gets the jnlp through the overload that shows Swing feedback. That overload then
 * adds JVM options, system properties, proxy settings and the Bootstrap entry point. Failures are
 * retried on a shared timer thread, and every instance shares one static repository, which cleanup
 * and updateAll also use. DownloadFeedback relays the repository's progress callbacks to the small
 * Swing frame.
 */
package com.mimerel.desk.downloader;

import com.mimerel.hub.Helper;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads an application if needed, then launches it in a child JVM with a proper classpath.
 * The bootstrap jar is put on the classpath of the child JVM.
 */
public class RemoteApplication {
  /**
   * Shared by every instance, so launches, cleanup and updateAll all work on the same cache under
   * the user's home directory.
   */
  private static final ApplicationRepository repository = new ApplicationRepository(new File(System.getProperty("user.home") + "/mimerel/javacache"));


  /**
   * A single Timer thread runs every scheduled retry in turn, and it is not a daemon thread.
   */
  private static final Timer RETRY_TIMER = new Timer();

  private static final Logger LOGGER = LoggerFactory.getLogger(RemoteApplication.class);
  /**
   * Put on the child's -cp, where the child's main class is Bootstrap, which receives the
   * application classpath as its first argument.
   */
  private final File bootstrapJar;

  public RemoteApplication(File bootstrapJar) {
    this.bootstrapJar = bootstrapJar;
  }

  /**
   * The builder arrives unstarted together with the jnlp's security error, so the implementation
   * decides whether and how to start it. An IOException it throws triggers the same retry as a
   * failed resolve.
   */
  @FunctionalInterface
  public interface ProcessLauncher {
    void handle(ProcessBuilder processBuilder, String securityWarning) throws IOException;
  }

  public void prepareApplication(ProcessLauncher processLauncher, Consumer<Exception> exceptionHandler,
                                 URL url, Properties systemProperties, String mainClassOverride, String ... params) {
    // Starts the retry count at zero.
    prepareApplication(processLauncher, exceptionHandler, 0, url, systemProperties, mainClassOverride,  params) ;
  }


  /**
   * A failure with retry below 4 reschedules this call 20 seconds later with retry + 1, and at
   * retry 4 the exception goes to exceptionHandler instead. Starting from 0, failures at 0, 1, 2
   * and 3 are retried, so at most five attempts are made and the fifth failure is reported.
   */
  private void prepareApplication(ProcessLauncher processBuilderHandler, Consumer<Exception> exceptionHandler,
                                  int retry, URL url, Properties systemProperties, String mainClassOverride, String ... params) {
    try {
      ApplicationRepository.Jnlp jnlp = prepareApplication(url);

      File javaHome = new File(System.getProperty("java.home"));
      // Only file names are joined, so they resolve against the working directory that is set to
      // the repository jar folder when the builder is created.
      String classPath = jnlp.classPath().stream().map(f -> f.getName()).collect(Collectors.joining(";"));

      List<String> appParams = new ArrayList<>(Arrays.asList(
              javaHome + "/bin/javaw",
              "-Xmx256m", "-XX:+UseG1GC", "-XX:MaxMetaspaceSize=64M",
              "-cp", bootstrapJar.toString(),
              "-Djavax.net.ssl.keyStore=" + javaHome + "/lib/security/cacerts",
              "-DcodeBase=" + url
      ));
      // Caller properties are appended after the fixed options, so they follow -DcodeBase on the
      // command line.
      systemProperties.forEach((k, v) -> appParams.add("-D" + k + "=" + v));

      // A URL that cannot become a URI only loses the proxy options, and the launch goes on
      // without them.
      try {
        appParams.addAll(getProxyParametersFor(url));
      } catch (URISyntaxException e) {
        LOGGER.warn("Proxy configuration failed", e);
      }

      appParams.addAll(Arrays.asList(Helper.getChildJreParameters()));

      // From here the order matters to Bootstrap: classpath first, then the main class, then the
      // application parameters.
      appParams.addAll(Arrays.asList(
              "com.mimerel.desk.manager.Bootstrap", classPath
      ));

      // A non-null override replaces the jnlp main class entirely.
      if( mainClassOverride != null ){
        appParams.add(mainClassOverride);
      }
      else {
        appParams.add(jnlp.getMainClass());
      }

      appParams.addAll(Arrays.asList(params));
      // The working directory is what makes the bare jar names in classPath resolvable.
      processBuilderHandler.handle(new ProcessBuilder(appParams).directory(repository.getJarFolder()), jnlp.getSecurityError());
    } catch (ApplicationException | IOException | RuntimeException e) {
      if (retry >= 4) {
        exceptionHandler.accept(e);
        return;
      } else {
        LOGGER.info("Got exception, retrying", e);
        RETRY_TIMER.schedule(new TimerTask() {
          @Override
          public void run() {
            prepareApplication(processBuilderHandler, exceptionHandler, retry + 1, url, systemProperties,mainClassOverride, params);
          }
        }, 20000);
      }
    }
  }


  /**
   * Shows a small iconified frame while the application is resolved. A staged copy is deployed
   * first, and only when none is returned is the application downloaded with progress shown. The
   * frame is disposed in finally, so a failure also removes it.
   */
  private ApplicationRepository.Jnlp prepareApplication( URL url) throws ApplicationException {
    JFrame feedback = new JFrame();
    JProgressBar progress = new JProgressBar();
    JPanel detailsPanel = new JPanel();
    detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    feedback.getContentPane().setLayout(new GridLayout(2, 1));
    feedback.getContentPane().add(progress, null);
    feedback.getContentPane().add(detailsPanel, null);
    feedback.setSize(100, 80);
    feedback.setLocation(0, 0);
    feedback.setState(Frame.ICONIFIED);
    feedback.setVisible(true);

    ApplicationRepository.Jnlp jnlp;
    try {
      jnlp = repository.deployStagedApplication(url);
      if (jnlp == null) {
        jnlp = repository.loadApplication(url, new DownloadFeedback(progress, detailsPanel));
      }
    } finally {
      feedback.dispose();
    }
    return jnlp;
  }


  /**
   * Uses only the first proxy the default ProxySelector returns for the backend URI. DIRECT gives
   * no options, and HTTP gives host and port for both http and https plus exclusions for loopback.
   * Any other type, such as SOCKS, is logged and also gives no options, while a failing toURI
   * propagates as URISyntaxException.
   */
  public List<String> getProxyParametersFor(URL backendUrl) throws IOException, URISyntaxException {
    Proxy proxyForMimeRel = ProxySelector.getDefault().select(backendUrl.toURI()).get(0);
    //look up the proxy configured for the backend
    LOGGER.info("Proxy for " + backendUrl + ": " + proxyForMimeRel);
    switch (proxyForMimeRel.type()) {
      case DIRECT:
        return Collections.emptyList();
      case HTTP:
        InetSocketAddress address = (InetSocketAddress) proxyForMimeRel.address();
        return Arrays.asList(
                "-Dhttp.proxyHost=" + address.getHostString(),
                "-Dhttp.proxyPort=" + address.getPort(),
                "-Dhttps.proxyHost=" + address.getHostString(),
                "-Dhttps.proxyPort=" + address.getPort(),
                "-Dhttp.nonProxyHosts=localhost|127.0.0.1",
                "-Dhttps.nonProxyHosts=localhost|127.0.0.1"
        );
      default:
        LOGGER.warn("Unhandled case: " + proxyForMimeRel.type());
        return Collections.emptyList();
    }
  }

  /**
   * Runtime failures from the repository are logged and swallowed, so cleanup does not pass them
   * to the caller.
   */
  public void cleanup() {
    try {
      repository.clean();
    } catch (RuntimeException e) {
      LOGGER.warn("Cleanup failed", e);
    }
  }

  /**
   * Repository callbacks may arrive off the event thread, so each update is posted with
   * invokeLater and the Swing components are only changed there.
   */
  private static final class DownloadFeedback implements ApplicationRepository.Feedback {
    private final JProgressBar progress;
    private final JPanel detailsPanel;
    private long lastProgressUpdate = 0;

    private DownloadFeedback(JProgressBar progress, JPanel detailsPanel) {
      this.progress = progress;
      this.detailsPanel = detailsPanel;
    }

    @Override
    public void reset(int total) {
      SwingUtilities.invokeLater(() -> {
        progress.setValue(0);
        progress.setMaximum(total);
      });
    }

    @Override
    public void processed(int current) {
      SwingUtilities.invokeLater(() -> progress.setValue(current));
    }

    @Override
    public void setDownloads(Map<String, Integer> currentDownloads) {
      // Limits label rebuilds to one per 100 ms; a skipped snapshot is dropped, and the next
      // accepted call shows the state at that time.
      if (System.currentTimeMillis() - lastProgressUpdate < 100) {
        return;
      }
      lastProgressUpdate = System.currentTimeMillis();
      final Map<String, Integer> immutableCurrentDownloads = new HashMap<>(currentDownloads);//Copy for thread safety
      SwingUtilities.invokeLater(() -> updateLabels(detailsPanel, immutableCurrentDownloads));
    }

    /**
     * Each entry refreshes or creates its own label, and labels for keys missing from the map are
     * removed along the way.
     */
    private void updateLabels(JPanel detailsPanel, Map<String, Integer> downloads) {
      Set<String> downloadedUrls = downloads.keySet();
      for (Map.Entry<String, Integer> download : downloads.entrySet()) {
        updateLabel(detailsPanel, downloadedUrls, download);
      }
      detailsPanel.repaint();
    }

    private void updateLabel(JPanel detailsPanel, Set<String> downloadedUrls, Map.Entry<String, Integer> download) {
      JLabel labelToUpdate = null;
      // Labels are matched by component name, which holds the download key.
      for (Component label : detailsPanel.getComponents()) {
        if (download.getKey().equals(label.getName())) {
          labelToUpdate = (JLabel) label;
        } else if (!downloadedUrls.contains(label.getName())) {
          detailsPanel.remove(label);
        }
      }
      if (labelToUpdate == null) {
        labelToUpdate = new JLabel();
        labelToUpdate.setName(download.getKey());
        labelToUpdate.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        // This placeholder is overwritten at the end of the method.
        labelToUpdate.setText("XXM");
        labelToUpdate.setToolTipText(download.getKey());
        detailsPanel.add(labelToUpdate);
      }
      // Integer division gives whole megabytes: 5,242,880 bytes gives "5M", which is padded to "
      // 5M", while 12 MB stays "12M". Sizes under 1 MB show " 0M".
      String text = (download.getValue() / (1024 * 1024)) + "M";
      if (text.length() == 2) {
        text = " " + text;
      }
      labelToUpdate.setText(text);
    }
  }

  /**
   * Delegates to the shared repository, and prepareApplication(URL) calls deployStagedApplication
   * before any download.
   */
  public void updateAll(Predicate<URL> filter) {
    repository.stageAll(filter);
  }
}
