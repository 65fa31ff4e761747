/*
 * Tests three desk features against the real user folder returned by
 * MainApplication.mimerelUserFolder(): two configuration flags surviving a save and reload, the
 * clean actions reached through the tray's support menu, and decoding of the bundled icon. The
 * tests change shared state (the static MainApplication flags and files under HOME), so each one
 * restores what it alters or checks only folders it created itself.
 */
package com.mimerel.desk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimerel.hub.Helper;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TrayManagerFactoryTest {

  /**
   * Root for every file this class creates or checks. It is the live user folder, not a temporary
   * one.
   */
  private static final File HOME = MainApplication.mimerelUserFolder();

  @Test
  void flagsRoundTripThroughTheConfiguration() {
    // saveProps takes the two flags in this order: the first comes back as instanceShared and the
    // second as useJavawsReplacement. Each flag is set once to each value, so swapped or
    // hard-coded fields would fail an assertion.
    Helper.saveProps(true, false);
    MainApplication.loadConfigurationProperties();
    assertTrue(MainApplication.instanceShared);
    assertFalse(MainApplication.useJavawsReplacement);
    Helper.saveProps(false, true);
    MainApplication.loadConfigurationProperties();
    assertFalse(MainApplication.instanceShared);
    assertTrue(MainApplication.useJavawsReplacement);
    // Leaves both flags false so later tests and the static fields don't keep the values set
    // above.
    Helper.saveProps(false, false);
    MainApplication.loadConfigurationProperties();
  }

  @Test
  void cleanActionsMoveTheirFoldersToABackup() throws Exception {
    File storage = new File(HOME, "profile/storage/default");
    // Two Java cache folders and two site folders under the profile storage. Only the vendor site
    // folder is expected to be moved, so the other one proves the cleaning is selective.
    for (String name : new String[] { "java", "javacache", "profile/storage/default/https+++www.vendor.example",
        "profile/storage/default/https+++other.test" }) {
      new File(HOME, name).mkdirs();
    }
    TrayManagerFactory tray = new TrayManagerFactory();
    // init runs first, then both clean actions are registered before addSupport, and build() then
    // exposes them through the support menu.
    tray.init();
    tray.cleanMimeRelDB();
    tray.cleanJavaDB();
    tray.addSupport();
    // The support menu is expected as the first popup entry. Both of its first two items are
    // clicked, so both clean actions run whichever item holds which.
    Menu support = (Menu) tray.build().getPopupMenu().getItem(0);
    click(support.getItem(0));
    click(support.getItem(1));
    // After cleaning, only the other.test folder is left in storage.
    assertEquals(Arrays.asList("https+++other.test"), Arrays.asList(storage.list()));
    assertFalse(new File(HOME, "java").exists());
    assertFalse(new File(HOME, "javacache").exists());
    File[] backups = new File(HOME, "backup").listFiles();
    // Backups are subfolders of HOME/backup. anyMatch accepts the site folder and the Java folders
    // landing in the same backup or in separate ones.
    assertTrue(Arrays.stream(backups).anyMatch(b -> new File(b, "https+++www.vendor.example").isDirectory()));
    assertTrue(Arrays.stream(backups).anyMatch(b -> new File(b, "java").isDirectory() && new File(b, "javacache").isDirectory()));
  }

  @Test
  void theShippedIconDecodes() throws Exception {
    // The first image of the icon resource must decode to 16 pixels wide.
    assertEquals(16, new Ico(getClass().getResourceAsStream("/mimerel.ico")).getImage(0).getWidth());
  }

  /**
   * Runs every listener directly with an ACTION_PERFORMED event whose command is the item label.
   * This is what a click would trigger, and it needs no visible tray.
   */
  private static void click(MenuItem item) {
    for (ActionListener listener : item.getActionListeners()) {
      listener.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
    }
  }
}
