/*
 * Shows the login form, prefilled from the shared preferences node with the last server URL and
 * user name. Login puts a new V1Instance into V1Processor.v1 and validates it. On a credential or
 * server failure it shows a message and stays open. On success it saves the URL and user name,
 * opens the project selection form and disposes itself. Cancel and closing the window both end the
 * JVM.
 */
package com.fenvetix.v1note;

import com.versionone.om.ApplicationUnavailableException;
import com.versionone.om.AuthenticationException;
import com.versionone.om.V1Instance;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

public class V1LoginFrame extends JFrame {

    // The program's one preferences node, shared with the project selection form.
    public static Preferences userPrefs = Preferences.userNodeForPackage(V1LoginFrame.class);

    private JButton btnCancel;
    private JButton btnLogin;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JPasswordField txtPassword;
    private JTextField txtServerUrl;
    private JTextField txtUserName;

    /**
     * Creates the login form with the last server URL and user name.
     */
    public V1LoginFrame() {
        initComponents();
        // A missing key gives an empty field; both keys are written only after a successful login.
        // The password field always starts empty.
        txtServerUrl.setText(userPrefs.get("serverUrl", ""));
        txtUserName.setText(userPrefs.get("userName", ""));
        // Passing null centres the window on the screen; this must come after pack() in
        // initComponents so the window's size is already known.
        setLocationRelativeTo(null);
    }

    /**
     * Builds the labels, fields and the button panel, wires the buttons to their handlers and lays
     * everything out with GroupLayout.
     */
    private void initComponents() {

        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        txtServerUrl = new JTextField();
        txtUserName = new JTextField();
        txtPassword = new JPasswordField();
        jPanel1 = new JPanel();
        btnLogin = new JButton();
        btnCancel = new JButton();

        // Closing the window ends the JVM; dispose() after a successful login doesn't count as
        // closing, so the program keeps running.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("V1 Login");

        jLabel1.setText("Server URL:");

        jLabel2.setText("User Name:");

        jLabel3.setText("Password:");

        btnLogin.setText("Login");
        btnLogin.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnLoginActionPerformed(evt);
            }
        });
        // Both buttons sit side by side in jPanel1, which GroupLayout then places as one component
        // under the fields.
        jPanel1.add(btnLogin);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        jPanel1.add(btnCancel);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally the labels form one column and the fields plus button panel a second; the
        // URL field's preferred width of 300 with an unbounded maximum lets that column widen with
        // the window.
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jLabel1)
                        .addComponent(jLabel2)
                        .addComponent(jLabel3))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(txtServerUrl, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                        .addComponent(txtUserName)
                        .addComponent(txtPassword)
                        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap())
        );
        // Vertically each label shares a baseline row with its field, and fields are held at their
        // preferred height so they never stretch.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel1)
                        .addComponent(txtServerUrl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel2)
                        .addComponent(txtUserName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel3)
                        .addComponent(txtPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        pack();
    }

    private void btnLoginActionPerformed(ActionEvent evt) {
        // A new instance for each try: the SDK's credentials are JVM-wide and the newest one wins.
        V1Processor.v1 = new V1Instance(txtServerUrl.getText(), txtUserName.getText(), new String(txtPassword.getPassword()));
        // validate() is what actually contacts the server; constructing the instance above doesn't
        // check anything.
        try {
            V1Processor.v1.validate();
        } catch (AuthenticationException e) {
            JOptionPane.showMessageDialog(this, "Wrong user name or password.");
            // Returning keeps this form open and leaves the saved preferences untouched;
            // V1Processor.v1 keeps the failed instance until the next try replaces it.
            return;
        } catch (ApplicationUnavailableException e) {
            JOptionPane.showMessageDialog(this, "No VersionOne server answers at " + txtServerUrl.getText() + ".");
            return;
        }

        // The password is never kept.
        userPrefs.put("serverUrl", txtServerUrl.getText());
        // Saved only after validation succeeds, so the next start is prefilled with a known-good
        // URL and user name.
        userPrefs.put("userName", txtUserName.getText());

        new V1ProjectSelectionFrame().setVisible(true);
        // The project form is shown first, then this one is freed; dispose doesn't trigger
        // EXIT_ON_CLOSE.
        dispose();
    }

    private void btnCancelActionPerformed(ActionEvent evt) {
        // Exit status 0, the same as closing the window.
        System.exit(0);
    }
}
