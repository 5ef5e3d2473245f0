/*
 * Starts the Swing program by showing the login form on the event dispatch thread, and writes a
 * UTF-8 release-notes file for one project iteration. generateReleaseNotes gets the iteration's
 * primary work items from V1Processor, which returns only closed ones unless incomplete items are
 * included. It prints a title line, a blank line and one line per item. A failed write is reported
 * in a dialog, not thrown.
 */
package com.fenvetix.v1note;

import com.versionone.om.PrimaryWorkitem;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JOptionPane;

public class NoteExtractorMain {

    public static void main(String[] args) {
        EventQueue.invokeLater(() -> new V1LoginFrame().setVisible(true));
    }

    /**
     * Writes the iteration's release notes: a title, a blank line, then a line per work item.
     */
    public static void generateReleaseNotes(String project, String iteration, String fileName,
                                            boolean isDevelopment, boolean includeIncompleteItems) {
        try (PrintWriter out = new PrintWriter(fileName, "UTF-8")) {
            out.println(project + " - " + iteration + " Release Notes");
            out.println();
            for (PrimaryWorkitem item : V1Processor.getPrimaryWorkitems(project, iteration, includeIncompleteItems)) {
                if (isDevelopment) {
                    // Development line, tab-separated, for example "S-01012\tStory\tClosed\tLogin
                    // screen"; the type column is the item's Java class name.
                    out.println(item.getDisplayID() + "\t" + item.getClass().getSimpleName() + "\t"
                                + (item.isClosed() ? "Closed" : "Open") + "\t" + item.getName());
                } else {
                    out.println("- " + item.getName());
                }
            }
        } catch (IOException e) {
            // Reached when the file can't be opened, e.g. its parent directory doesn't exist; the
            // dialog blocks until dismissed.
            JOptionPane.showMessageDialog(null, "Could not write " + fileName + ": " + e.getMessage());
        }
    }
}
