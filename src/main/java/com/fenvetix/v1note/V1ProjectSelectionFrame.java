/*
 * Lets the user pick an open project and one of its active, non-future iterations, an output file
 * and two format options, then passes these to NoteExtractorMain.generateReleaseNotes. The
 * constructor fills both combo boxes from the connection held in V1Processor.v1 and restores the
 * last choices from V1LoginFrame.userPrefs. Each project change rebuilds the iteration list and
 * resets the file name. Generate checks the input, saves the choices back under the same keys the
 * constructor reads, runs the extraction and then closes the frame; Cancel ends the process.
 */
package com.fenvetix.v1note;

import com.versionone.om.Iteration;
import com.versionone.om.Project;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Selection window shown before generation; all of its state lives in the Swing components and the
 * two combo box models below.
 */
public class V1ProjectSelectionFrame extends JFrame {
    
    /**
     * Replaced rather than edited whenever the lists are reloaded; the combo box is always pointed
     * at the new model.
     */
    private DefaultComboBoxModel projectModel;
    private DefaultComboBoxModel iterationModel;
    private JButton btnCancel;
    private JButton btnFileChooser;
    private JButton btnGenerate;
    private JCheckBox chkDevExtract;
    private JCheckBox chkIncludeIncomplete;
    private JComboBox cmbIterations;
    private JComboBox cmbProjects;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JTextField txtFileName;

    /**
     * Creates the project selection form.
     */
    public V1ProjectSelectionFrame() {
        
        initComponents();
             
        // Only projects that are not closed are listed; a DefaultComboBoxModel built from a
        // non-empty array starts with its first item selected.
        ArrayList<String> projectArray = getProjectNames(V1Processor.v1.get().projects(null));
        projectModel = new DefaultComboBoxModel(projectArray.toArray());
        cmbProjects.setModel(projectModel);
        
        //set the previously selected project, if available
        cmbProjects.setSelectedItem(V1LoginFrame.userPrefs.get("selectedProject", ""));
        
        // The iteration list is built here from the project that ended up selected, so it matches
        // whether the saved project was restored or the first one was kept.
        Project project = V1Processor.v1.get().projectByName((String) cmbProjects.getSelectedItem());
        ArrayList<String> iterationArray = getSelectedProjectIterationNames(project);
        iterationModel = new DefaultComboBoxModel(iterationArray.toArray());
        cmbIterations.setModel(iterationModel);
        
        //set the previously selected iteration, if available
        cmbIterations.setSelectedItem(V1LoginFrame.userPrefs.get("selectedIteration", ""));
        
        //fall back to the selected iteration name as file name
        txtFileName.setText(V1LoginFrame.userPrefs.get("fileName", (String) cmbIterations.getSelectedItem()));
        
        // Both options default to unchecked when nothing was saved.
        chkDevExtract.setSelected(V1LoginFrame.userPrefs.getBoolean("isDevelopment", false));
        chkIncludeIncomplete.setSelected(V1LoginFrame.userPrefs.getBoolean("includeIncompleteItems", false));
        
        // A null argument centres the frame on the screen; this must follow pack() in
        // initComponents so the final size is known.
        setLocationRelativeTo(null);
                
    }   

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        chkDevExtract = new JCheckBox();
        cmbProjects = new JComboBox<>();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        cmbIterations = new JComboBox<>();
        txtFileName = new JTextField();
        jLabel3 = new JLabel();
        btnFileChooser = new JButton();
        jPanel1 = new JPanel();
        btnGenerate = new JButton();
        btnCancel = new JButton();
        chkIncludeIncomplete = new JCheckBox();

        // Closing the window ends the application, the same as Cancel.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("V1 Release Notes");

        chkDevExtract.setText("Development Format");
        chkDevExtract.setBorder(null);

        // Keeps the iteration list in step with the chosen project.
        cmbProjects.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmbProjectsActionPerformed(evt);
            }
        });

        jLabel1.setText("Project:");

        jLabel2.setText("Iteration:");

        jLabel3.setText("File Name:");

        btnFileChooser.setText("Hello");
        btnFileChooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnFileChooserActionPerformed(evt);
            }
        });

        btnGenerate.setText("Generate");
        btnGenerate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnGenerateActionPerformed(evt);
            }
        });
        jPanel1.add(btnGenerate);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        jPanel1.add(btnCancel);

        chkIncludeIncomplete.setText("Include Incomplete Items");

        // Labels sit in one column and inputs in a second, stretchable column; the button panel
        // spans both at the bottom.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(Alignment.TRAILING, false)
                        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                            .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                .addComponent(jLabel3)
                                .addComponent(jLabel2)
                                .addComponent(jLabel1))
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                .addComponent(cmbProjects, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(cmbIterations, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                    .addComponent(txtFileName, GroupLayout.DEFAULT_SIZE, 227, Short.MAX_VALUE)
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addComponent(btnFileChooser, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE))
                                .addGroup(layout.createSequentialGroup()
                                    .addComponent(chkDevExtract)
                                    .addPreferredGap(ComponentPlacement.UNRELATED)
                                    .addComponent(chkIncludeIncomplete, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel1)
                        .addComponent(cmbProjects, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel2)
                        .addComponent(cmbIterations, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel3)
                        .addComponent(txtFileName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(btnFileChooser))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(chkDevExtract, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
                        .addComponent(chkIncludeIncomplete, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        // Sizes the frame to the preferred sizes of the layout; the constructor relies on this
        // before centring.
        pack();
    }

    private void btnGenerateActionPerformed(ActionEvent evt) {
        
        String filename = txtFileName.getText();
        // Trimming rejects a name made only of spaces, such as "   ".
        if (filename.trim().equals("")) {
            JOptionPane.showMessageDialog(this, "Please enter a output filename.");
            return;
        }                
        
        File outputFile = new File(filename);        
        // Relative names are refused, so "notes.txt" is rejected while a full path such as
        // "/home/notes.txt" passes on a Unix system.
        if (!outputFile.isAbsolute()) {
            JOptionPane.showMessageDialog(this, "Please enter an absolute output filename.");
            return;
        }        
        // The iteration can be null when the chosen project has no active, non-future iterations.
        if (cmbIterations.getSelectedItem() == null) {
            JOptionPane.showMessageDialog(this, "Please select an iteration.");
            return;
        }

        // Preferences are stored only after the checks pass, so an empty or relative name is
        // never remembered.
        setUserSelectionPrefs();
        
        // Passes the untrimmed field text, the same value that was just saved to the preferences.
        NoteExtractorMain.generateReleaseNotes((String) cmbProjects.getSelectedItem(), 
                                               (String) cmbIterations.getSelectedItem(), 
                                               txtFileName.getText(),
                                               chkDevExtract.isSelected(),
                                               chkIncludeIncomplete.isSelected());
        
        //close this window
        setVisible(false);
        // Frees the window after hiding it; unlike the close button this does not call
        // System.exit.
        dispose();
    }

    private void btnCancelActionPerformed(ActionEvent evt) {
        // Stops the whole process at once, not just this window.
        System.exit(0);
        
    }

    /**
     * Rebuilds the iteration list for the newly selected project and selects its first entry.
     */
    private void cmbProjectsActionPerformed(ActionEvent evt) {
        Project project = V1Processor.v1.get().projectByName((String) cmbProjects.getSelectedItem());
        ArrayList<String> iterationArray = getSelectedProjectIterationNames(project);
        iterationModel = new DefaultComboBoxModel(iterationArray.toArray());
        cmbIterations.setModel(iterationModel);
        
        //set the text field file name to the same as the selected iteration
        txtFileName.setText((String) cmbIterations.getSelectedItem());
    }

    private void btnFileChooserActionPerformed(ActionEvent evt) {
        JFileChooser fileChooser = new JFileChooser();
        
        // Blocks until the save dialog closes.
        int returnVal = fileChooser.showSaveDialog(this);
        switch (returnVal) {
            // Only an approved choice changes the field; cancelling or an error leaves the current
            // text in place.
            case JFileChooser.APPROVE_OPTION:
                txtFileName.setText(fileChooser.getSelectedFile().getPath());
                break;
        }
        
    }

    /**
     * Returns an array list with the names of the projects that are not closed.
     *
     * @param projects Collection of projects.
     * @return ArrayList of project names.
     */
    private ArrayList<String> getProjectNames(Collection<Project> projects) {
        ArrayList<String> projectArray = new ArrayList<>();

        for (Project project : projects) {
            if (!project.isClosed()) {
                projectArray.add(project.getName());
            }
        }
        return projectArray;
    }
    
    //names of the active, non-future iterations of the given project
    private ArrayList<String> getSelectedProjectIterationNames(Project project) {
        ArrayList<String> iterationArray = new ArrayList<>();
        
        for (Iteration i : project.getIterations(null)) {
            if (i.isActive() && !i.isFuture()){
                iterationArray.add(i.getName());
            }
        }
        return iterationArray;
    }

    /**
     * Saves the current choices under the five keys the constructor reads; renaming a key here
     * without changing it there breaks restoring that setting.
     */
    private void setUserSelectionPrefs(){
        V1LoginFrame.userPrefs.put("selectedProject", (String) cmbProjects.getSelectedItem());
        V1LoginFrame.userPrefs.put("selectedIteration", (String) cmbIterations.getSelectedItem());
        V1LoginFrame.userPrefs.put("fileName", txtFileName.getText());
        V1LoginFrame.userPrefs.putBoolean("isDevelopment", chkDevExtract.isSelected());
        V1LoginFrame.userPrefs.putBoolean("includeIncompleteItems", chkIncludeIncomplete.isSelected());
    }
    
}
