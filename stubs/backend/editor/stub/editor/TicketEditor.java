/*
 * Stand-in for the ticket template editor (not the real editor): shows the arguments it was
 * started with.
 */
package stub.editor;

import java.util.Arrays;

import javax.swing.JOptionPane;

public class TicketEditor {

  public static void main(String[] args) {
    String text = "Ticket editor stand-in started with " + Arrays.toString(args);
    System.out.println(text);
    JOptionPane.showMessageDialog(null, text, "Ticket editor", JOptionPane.INFORMATION_MESSAGE);
  }
}
