/*
 * Builds the tray icon's popup menu piece by piece. init() must run first, because it creates the
 * main popup and the "Support" submenu that every add method writes into. Items go either straight
 * into the popup or into the submenu, and the submenu appears only once addSupport() is called, so
 * call order sets menu order. The actions change static MainApplication flags, move cache folders
 * into a backup folder, or launch external programs. Several of them restart the device drivers.
 * build() attaches the popup to an icon loaded from the classpath.
 */
package com.mimerel.desk;

import com.mimerel.hub.Helper;

import java.awt.CheckboxMenuItem;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrayManagerFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(TrayManagerFactory.class);

  private PopupMenu popup;

  private PopupMenu support;

  public void init() throws IOException {
    this.popup = new PopupMenu();
    this.support = new PopupMenu("Support");
  }

  /**
   * The remote version is fetched on each click and shown as "-" when it cannot be loaded. An
   * unset local version prints as "null".
   */
  public void addAboutItem(UpdateManager updateManager) {
    MenuItem aboutItem = new MenuItem("About");
    popup.add(aboutItem);
    aboutItem.addActionListener(e -> {
      String remoteVersion = updateManager.loadRemoteVersion();
      JOptionPane.showMessageDialog(null, "Java: " + System.getProperty("java.version") + "\nInstalled version: " + UpdateManager.loadLocalVersion() + "\nRequired version: " + (remoteVersion != null ? remoteVersion : "-"));
    });
  }

  /**
   * Matching folders are moved into the backup folder, not deleted. The match is on names ending
   * in "vendor.example", ignoring case. listFiles returns null when the storage folder is missing,
   * so nothing happens then. A failed move is logged and the remaining folders are still
   * processed.
   */
  public void cleanMimeRelDB() {
    MenuItem cleanMimeRelDB = new MenuItem("Clean FF mimerel db");
    support.add(cleanMimeRelDB);
    cleanMimeRelDB.addActionListener(e -> {
      File backupFile = MainApplication.createBackupFolder();
      File[] storageFolders = new File(MainApplication.mimerelUserFolder(), "profile/storage/default").listFiles();
      if (storageFolders == null) {
        return;
      }
      Arrays.stream(storageFolders).filter(f -> f.getName().toLowerCase().endsWith("vendor.example")).forEach(f -> {
        try {
          Files.move(f.toPath(), new File(backupFile, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e1) {
          LoggerFactory.getLogger(MainApplication.class).info("Unable to delete folder", e1);
        }
      });
    });
  }

  /**
   * The caller supplies the item. Its action is restartDeviceDrivers, added after any listeners
   * already on it.
   */
  public void addExit(MenuItem exitItem) {
    popup.add(exitItem);
    exitItem.addActionListener(e -> MainApplication.restartDeviceDrivers());
  }

  /**
   * Opens the logs folder under DEVICEDRIVERS_HOME in Windows Explorer. If the process cannot
   * start, that is only logged.
   */
  public void addLogs() {
    MenuItem logsItem = new MenuItem("Logs");
    popup.add(logsItem);
    logsItem.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          new ProcessBuilder("explorer.exe", new File(MainApplication.DEVICEDRIVERS_HOME, "logs").toString()).start();
        } catch (IOException e1) {
          LOGGER.info("Unable to start explorer", e1);
        }
      }
    });
  }

  /**
   * Added only when running as a kit process. The click runs the kit's batch file through cmd /C.
   */
  public void controlPanel() {
    if (!Helper.isKitProcess()) {
      return;
    }
    MenuItem controlPanel = new MenuItem("Control Panel");
    support.add(controlPanel);
    controlPanel.addActionListener(e -> {
      try {
        new ProcessBuilder("cmd.exe", "/C", Helper.kitFolder().resolve("Panneau_Configuration.bat").toString()).start();
      } catch (IOException e1) {
        LOGGER.info("Unable to start control panel", e1);
      }
    });
  }

  /**
   * Each click builds a new frame, and load() fills it before it is shown.
   */
  public void proxyConfig() {
    MenuItem proxyConfigItem = new MenuItem("Proxy configuration");
    support.add(proxyConfigItem);
    proxyConfigItem.addActionListener(e -> {
        ProxyConfigurationFrame frame = new ProxyConfigurationFrame();
        frame.load();
        frame.setVisible(true);
    });
  }

  /**
   * A toggle saves the current shared flag with the inverted replacement flag, then restarts.
   * setState on a CheckboxMenuItem does not fire item events, so syncing the box afterwards
   * triggers no save.
   */
  public void addJavaWsReplacement() {
    CheckboxMenuItem javaWsReplacementItem = new CheckboxMenuItem("Javaws replacement");
    popup.add(javaWsReplacementItem);
    javaWsReplacementItem.addItemListener(e -> {
      Helper.saveProps(MainApplication.instanceShared, !MainApplication.useJavawsReplacement);
      MainApplication.restartDeviceDrivers();
    });
    javaWsReplacementItem.setState(MainApplication.useJavawsReplacement);
  }

  /**
   * Mirror of the replacement toggle: the shared flag is inverted while the replacement flag is
   * kept.
   */
  public void addShared() {
    CheckboxMenuItem sharedItem = new CheckboxMenuItem("Share instance");
    popup.add(sharedItem);
    sharedItem.addItemListener(e -> {
      Helper.saveProps(!MainApplication.instanceShared, MainApplication.useJavawsReplacement);
      MainApplication.restartDeviceDrivers();
    });
    sharedItem.setState(MainApplication.instanceShared);
  }

  public void addConnectionCount() {
    MenuItem connectionCountItem = new MenuItem("0 connection(s)");
    popup.add(connectionCountItem);
    // The listener replaces the label with the count, using different wording from the initial "0
    // connection(s)".
    ManagementHandler.setConnectionListener(count -> connectionCountItem.setLabel(count + " browser connection(s)"));
  }

  /**
   * Only sets the in-memory flag that lets the template editor start despite a security error.
   * Nothing is saved here.
   */
  public void bypassSecurity() {
    MenuItem bypassSecurity = new MenuItem("Bypass security (temporary)");
    support.add(bypassSecurity);
    bypassSecurity.addActionListener(e -> {
      bypassSecurity.setLabel("Bypassing Security");
      MainApplication.overrideSecurityError = true;
    });
  }

  /**
   * The two moves share one try, so if moving "java" fails, "javacache" is not attempted.
   */
  public void cleanJavaDB() {
    MenuItem cleanJavaDB = new MenuItem("Clean Java caches");
    support.add(cleanJavaDB);
    cleanJavaDB.addActionListener(e -> {
      File backupFile = MainApplication.createBackupFolder();
      try {
        Files.move(new File(MainApplication.mimerelUserFolder(), "java").toPath(), new File(backupFile, "java").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.move(new File(MainApplication.mimerelUserFolder(), "javacache").toPath(), new File(backupFile, "javacache").toPath(), StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e1) {
        LoggerFactory.getLogger(MainApplication.class).info("Unable to delete folder", e1);
      }
    });
  }

  public void addSeparator() {
    popup.addSeparator();
  }

  public void addSupport() {
    popup.add(support);
  }

  /**
   * Uses the first image in the classpath resource "mimerel.ico". Items added to the popup after
   * this call still appear, since the icon holds the same popup object.
   */
  public TrayIcon build() throws IOException {
    TrayIcon trayIcon = new TrayIcon(new Ico(Thread.currentThread().getContextClassLoader().getResourceAsStream("mimerel.ico")).getImage(0));
    trayIcon.setToolTip("MimeRel device drivers manager");
    trayIcon.setPopupMenu(popup);
    return trayIcon;
  }
}
