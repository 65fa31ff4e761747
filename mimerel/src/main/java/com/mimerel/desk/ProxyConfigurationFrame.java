/*
 * A Swing window for choosing how the program reaches the network: browser settings, system proxy,
 * a host:port proxy server, an automatic configuration script or a direct connection. The
 * constructor lays out the radio buttons, which share one ButtonGroup so at most one is selected,
 * with text fields under the server and script choices. load() is a separate call that fills the
 * window from the detected configuration and should run before the window is shown. OK runs
 * save(), which turns the selected button into a DDProxyConfig, stores it through ProxyDetector
 * and restarts the device drivers. Cancel only hides the window.
 */
package com.mimerel.desk;

import com.mimerel.desk.proxy.DDProxyConfig;
import com.mimerel.desk.proxy.DDProxyConfig.ProxyType;
import com.mimerel.desk.proxy.ProxyDetector;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;

public class ProxyConfigurationFrame extends JFrame {

  private static final String BROWSER_CONFIG = "Actual: ";

  private static final String USE_DIRECT_CONNECTION = "Use direct connection";

  private static final String USE_AUTOMATIC_PROXY_CONFIGURATION_SCRIPT = "Use automatic proxy configuration script";

  private static final String USE_PROXY_SERVER = "Use proxy server";

  private static final String USE_SYSTEM_PROXY = "Use system proxy";

  private final JTextField proxyServer = new JTextField();

  private final JTextField scriptUrl = new JTextField();

  private final JRadioButton useBrowser = new JRadioButton();

  private final JLabel browserConfig = new JLabel("---");

  private final JRadioButton useProxyServer = new JRadioButton();

  private final JRadioButton useScript = new JRadioButton();

  private final JRadioButton useDirect = new JRadioButton();

  private final JRadioButton useSystem = new JRadioButton();

  public ProxyConfigurationFrame() {
    build();
  }

  /**
   * Each cell is anchored left and stretched across its column. The weight sets how extra width is
   * shared: buttons pass 0 and labels or fields pass more than 0, so only column 1 grows when the
   * window widens.
   */
  private GridBagConstraints constraint(int x, int y, double weight) {
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = x;
    constr.gridy = y;
    constr.anchor = GridBagConstraints.WEST;
    constr.fill = GridBagConstraints.HORIZONTAL;
    constr.weightx = weight;
    return constr;
  }

  /**
   * Puts the radio button in column 0 and its caption in column 1 of the same row.
   */
  private void addLine(JPanel panel, int y, JRadioButton button, JLabel label) {
    panel.add(button, constraint(0, y, 0));
    panel.add(label, constraint(1, y, 1.1f));
  }

  private void build() {
    Container main = getContentPane();
    SpringLayout mainLayout = new SpringLayout();
    main.setLayout(mainLayout);
    JLabel title = new JLabel("Proxy configuration");
    JPanel proxyPanel = new JPanel();
    proxyPanel.setLayout(new GridBagLayout());
    ButtonGroup group = new ButtonGroup();
    // The extra increments leave rows 1, 4, 6 and 9 with no component. The last filled rows are
    // the server field at 7, the script URL field at 10 and the direct line at 11.
    int y = 0;
    // first line, load proxy configuration from FF
    group.add(useBrowser);
    addLine(proxyPanel, y++, useBrowser, new JLabel("Load browser settings"));
    // second line, config of FF info
    y++;
    // Stays "---" unless load() finds that the detected settings came from the browser.
    proxyPanel.add(browserConfig, constraint(1, y, 1.0));
    y++;
    // system configuration line
    group.add(useSystem);
    addLine(proxyPanel, y++, useSystem, new JLabel(USE_SYSTEM_PROXY));
    // proxy server line
    y++;
    group.add(useProxyServer);
    addLine(proxyPanel, y++, useProxyServer, new JLabel(USE_PROXY_SERVER + " (hostname:port)"));
    y++;
    proxyPanel.add(proxyServer, constraint(1, y, 1.0));
    y++;
    // script line
    group.add(useScript);
    addLine(proxyPanel, y++, useScript, new JLabel(USE_AUTOMATIC_PROXY_CONFIGURATION_SCRIPT));
    y++;
    proxyPanel.add(scriptUrl, constraint(1, y, 1.0));
    y++;
    // no proxy line
    group.add(useDirect);
    addLine(proxyPanel, y++, useDirect, new JLabel(USE_DIRECT_CONNECTION));
    // Ok, cancel line
    JPanel okCancel = new JPanel();
    okCancel.setLayout(new FlowLayout(FlowLayout.RIGHT));
    JButton ok = new JButton("OK");
    // save() can return early after showing a port error, so the settings stay in the form for
    // correction.
    ok.addActionListener(e -> save());
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(e -> setVisible(false));
    okCancel.add(ok);
    okCancel.add(cancel);
    // build
    main.add(title);
    main.add(proxyPanel);
    main.add(okCancel);
    // Title and proxy panel sit 5 pixels from the left, with the panel 5 pixels below the title.
    mainLayout.putConstraint(SpringLayout.WEST, title, 5, SpringLayout.WEST, main);
    mainLayout.putConstraint(SpringLayout.NORTH, title, 5, SpringLayout.NORTH, main);
    mainLayout.putConstraint(SpringLayout.WEST, proxyPanel, 5, SpringLayout.WEST, main);
    mainLayout.putConstraint(SpringLayout.NORTH, proxyPanel, 5, SpringLayout.SOUTH, title);
    // Tying the content pane's east and south edges to its children gives the pane a preferred
    // size that pack() can use.
    mainLayout.putConstraint(SpringLayout.EAST, main, 5, SpringLayout.EAST, proxyPanel);
    // This gap has a minimum and preferred size of 5 and can stretch to 1000, so extra height goes
    // between the panel and the buttons.
    mainLayout.putConstraint(SpringLayout.NORTH, okCancel, Spring.constant(5, 5, 1000), SpringLayout.SOUTH, proxyPanel);
    mainLayout.putConstraint(SpringLayout.EAST, okCancel, -5, SpringLayout.EAST, main);
    mainLayout.putConstraint(SpringLayout.SOUTH, main, 5, SpringLayout.SOUTH, okCancel);
    validate();
    pack();
  }

  /**
   * When the detected settings come from the browser, only the browser button is selected and the
   * label describes them; the text fields stay empty. Otherwise each type maps to a button. AUTO
   * also selects the system button, and UNK2 or any unlisted type falls back to the browser
   * button.
   */
  public void load() {
    DDProxyConfig config = ProxyDetector.detectProxy(MainApplication.loadConfigurationProperties());
    if (config.isFFConfig()) {
      useBrowser.setSelected(true);
      switch (config.getType()) {
        case AUTO:
          browserConfig.setText(BROWSER_CONFIG + "Automatic configuration");
          break;
        case AUTOCONFIG_URL:
          browserConfig.setText(BROWSER_CONFIG + "script, " + config.getAutoConfigURL());
          break;
        case DIRECT:
          browserConfig.setText(BROWSER_CONFIG + USE_DIRECT_CONNECTION);
          break;
        case MANUAL:
          // Example: host "proxy" and port 8080 show "Actual: Manual, proxy:8080".
          browserConfig.setText(BROWSER_CONFIG + "Manual, " + config.getHost() + ":" + config.getPort());
          break;
        case SYSTEM:
          browserConfig.setText(BROWSER_CONFIG + USE_SYSTEM_PROXY);
          break;
        default:
          break;
      }
      return;
    }
    switch (config.getType()) {
      case AUTO:
        useSystem.setSelected(true);
        break;
      case AUTOCONFIG_URL:
        useScript.setSelected(true);
        scriptUrl.setText(config.getAutoConfigURL());
        break;
      case DIRECT:
        useDirect.setSelected(true);
        break;
      case MANUAL:
        useProxyServer.setSelected(true);
        // Written as host:port so save() can split it back on the colon.
        proxyServer.setText(config.getHost() + ":" + config.getPort());
        break;
      case SYSTEM:
        useSystem.setSelected(true);
        break;
      case UNK2:
        useBrowser.setSelected(true);
        break;
      default:
        useBrowser.setSelected(true);
        break;
    }
  }

  /**
   * Buttons are checked in a fixed order and the first selected one wins. When the browser button
   * or no button is selected, config stays null and null is what gets stored.
   */
  public void save() { 
    DDProxyConfig config;
    if (useSystem.isSelected()) {
      config = new DDProxyConfig(ProxyType.SYSTEM);
    } else if (useScript.isSelected()) {
      config = new DDProxyConfig(ProxyType.AUTOCONFIG_URL);
      config.setAutoConfigURL(scriptUrl.getText());
    } else if (useDirect.isSelected()) {
      config = new DDProxyConfig(ProxyType.DIRECT);
    } else if (useProxyServer.isSelected()) {
      // Example: "proxy:8080" gives host "proxy" and port 8080, and "proxy" alone uses the
      // host-only constructor. "proxy:abc" shows a dialog and returns before anything is saved or
      // restarted. An empty field splits into one empty part, and parts after the second are
      // ignored.
      String[] hostPort = proxyServer.getText().split(":");
      if (hostPort.length == 1) {
        config = new DDProxyConfig(ProxyType.MANUAL, hostPort[0]);        
      } else {
        try {
          config = new DDProxyConfig(ProxyType.MANUAL, hostPort[0], Integer.parseInt(hostPort[1].trim()));
        } catch (NumberFormatException e) {
          JOptionPane.showMessageDialog(this, "Invalid proxy port: " + hostPort[1]);
          return;
        }
      }
    } else {
      config = null;
    }
    ProxyDetector.saveProxyProperty(config);
    MainApplication.restartDeviceDrivers();
  }
}
