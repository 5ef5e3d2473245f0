/*
 * Starts a local server from stubs/V1Server.java, fed stubs/data.xml on port 18080, before any
 * test runs. The tests drive the real login and project windows by reading their private fields
 * through reflection and clicking their buttons. They then check which windows show, the dialog
 * text and the files written. A Swing timer answers every dialog so modal ones never block; it
 * stores the last message in the static field message for the tests to assert. Windows are
 * disposed after each test and the server process is destroyed after the class. Preferences are
 * the real user node, so tests set the keys they depend on.
 */
package com.fenvetix.v1note;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import javax.swing.*;

import org.junit.*;

// Runs the program's windows against the VersionOne server stand-in in stubs/, started here.
public class V1NoteTest {

    /**
     * Must match the port passed to the server in startServer.
     */
    static final String URL = "http://127.0.0.1:18080/";
    static Process server;
    /**
     * Not reset between tests, so a test asserts it only right after an action that shows a new
     * dialog.
     */
    static String message;
    static File tmp;

    @BeforeClass
    public static void startServer() throws Exception {
        // Holds the chosen and written files so nothing lands in the working directory.
        tmp = Files.createTempDirectory("v1note").toFile();
        // "java File.java" runs a single-file source program; inheritIO sends the server's output
        // to the test console.
        server = new ProcessBuilder("java", "stubs/V1Server.java", "stubs/data.xml", "18080").inheritIO().start();
        // Polls until the port accepts connections; the assertion fails setup if the server
        // process died instead of looping forever.
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", 18080)) {
                break;
            } catch (Exception e) {
                assertTrue(server.isAlive());
                Thread.sleep(200);
            }
        }
        // Answers every dialog: a message is noted and closed, the file chooser takes tmp/chosen.txt.
        new Timer(100, e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog dialog && w.isShowing()) {
                    // The first content-pane component is the JFileChooser of a chooser dialog,
                    // otherwise a message dialog's JOptionPane.
                    Object c = dialog.getContentPane().getComponent(0);
                    if (c instanceof JFileChooser chooser) {
                        chooser.setSelectedFile(new File(tmp, "chosen.txt"));
                        // Approving closes the chooser as if OK were pressed, so the caller
                        // receives tmp/chosen.txt.
                        chooser.approveSelection();
                    } else {
                        message = (String) ((JOptionPane) c).getMessage();
                        // Disposing the modal dialog returns control to the code that showed it.
                        w.dispose();
                    }
                }
            }
        }).start();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @After
    public void closeWindows() {
        // Lets the next test's showing() find only its own windows; dispose doesn't fire
        // EXIT_ON_CLOSE, so the JVM survives.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    /**
     * getDeclaredField looks only at the object's own class; the unchecked cast takes the caller's
     * expected type.
     */
    static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /**
     * Returns the first visible window of that type, or null if none is showing.
     */
    static <T extends Window> T showing(Class<T> type) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                return type.cast(w);
            }
        }
        return null;
    }

    // Logs in as alice and returns the project window that opens, or null.
    static V1ProjectSelectionFrame login(String url, String password) throws Exception {
        // A fresh login form per call; a failed login leaves it open, which
        // failedLoginKeepsTheLoginWindow relies on.
        V1LoginFrame login = new V1LoginFrame();
        login.setVisible(true);
        ((JTextField) field(login, "txtServerUrl")).setText(url);
        ((JTextField) field(login, "txtUserName")).setText("alice");
        ((JTextField) field(login, "txtPassword")).setText(password);
        ((JButton) field(login, "btnLogin")).doClick();
        // Null means login failed, since the project form appears only after validation succeeds.
        return showing(V1ProjectSelectionFrame.class);
    }

    /**
     * Returns the project form so callers can check isDisplayable(): false once it closed after
     * writing, true when it refused and stayed open.
     */
    static V1ProjectSelectionFrame generate(String fileName, boolean isDevelopment, boolean includeIncomplete) throws Exception {
        V1ProjectSelectionFrame frame = login(URL, "secret");
        ((JTextField) field(frame, "txtFileName")).setText(fileName);
        ((JCheckBox) field(frame, "chkDevExtract")).setSelected(isDevelopment);
        ((JCheckBox) field(frame, "chkIncludeIncomplete")).setSelected(includeIncomplete);
        ((JButton) field(frame, "btnGenerate")).doClick();
        return frame;
    }

    static String text(Object window, String name) throws Exception {
        return ((JTextField) field(window, name)).getText();
    }

    @Test
    public void failedLoginKeepsTheLoginWindow() throws Exception {
        assertNull(login(URL, "wrong"));
        assertEquals("Wrong user name or password.", message);
        assertNotNull(showing(V1LoginFrame.class));
        // Nothing listens on 18081, so validation fails as server unavailable rather than as bad
        // credentials.
        assertNull(login("http://127.0.0.1:18081/", "secret"));
        assertEquals("No VersionOne server answers at http://127.0.0.1:18081/.", message);
    }

    @Test
    public void loginShowsOpenProjectsAndActiveIterationsAndRestoresChoices() throws Exception {
        V1LoginFrame.userPrefs.put("selectedProject", "Web Shop");
        V1LoginFrame.userPrefs.put("selectedIteration", "Release 2");
        // Without a saved file name the field is expected to default to the selected iteration's
        // name.
        V1LoginFrame.userPrefs.remove("fileName");
        V1ProjectSelectionFrame frame = login(URL, "secret");
        assertNull(showing(V1LoginFrame.class));
        JComboBox<?> projects = field(frame, "cmbProjects");
        JComboBox<?> iterations = field(frame, "cmbIterations");
        assertEquals(3, projects.getItemCount());
        assertEquals(2, iterations.getItemCount());
        assertEquals("Web Shop", projects.getSelectedItem());
        assertEquals("Release 2", iterations.getSelectedItem());
        assertEquals("Release 2", text(frame, "txtFileName"));

        // Changing the project reloads its iterations, and the file name follows the newly
        // selected one.
        projects.setSelectedItem("Mobile App");
        assertEquals(1, iterations.getItemCount());
        assertEquals("Sprint 2", text(frame, "txtFileName"));

        V1LoginFrame next = new V1LoginFrame();
        // The new form is prefilled with the URL and alice but an empty password, so the joined
        // text is just URL + "alice".
        assertEquals(URL + "alice", text(next, "txtServerUrl") + text(next, "txtUserName") + text(next, "txtPassword"));
    }

    @Test
    public void fileChooserSetsTheChosenPath() throws Exception {
        V1ProjectSelectionFrame frame = login(URL, "secret");
        ((JButton) field(frame, "btnFileChooser")).doClick();
        assertEquals(tmp + "/chosen.txt", text(frame, "txtFileName"));
    }

    @Test
    public void generateWritesTheIterationsItemsOfTheProject() throws Exception {
        V1LoginFrame.userPrefs.put("selectedProject", "Mobile App");
        File file = new File(tmp, "notes.txt");
        // Without development format or incomplete items, only the closed items appear as "- name"
        // lines, and the form closes after writing.
        assertFalse(generate(file.getPath(), false, false).isDisplayable());
        assertEquals(List.of("Mobile App - Sprint 2 Release Notes", "", "- Login screen", "- Crash on rotate"),
                Files.readAllLines(file.toPath()));

        // Overwrites the same file; including incomplete items adds the open S-01014.
        generate(file.getPath(), true, true);
        assertEquals(List.of("Mobile App - Sprint 2 Release Notes", "", "S-01012\tStory\tClosed\tLogin screen",
                "D-01013\tDefect\tClosed\tCrash on rotate", "S-01014\tStory\tOpen\tOffline mode"),
                Files.readAllLines(file.toPath()));
    }

    @Test
    public void refusedGenerationWritesNothing() throws Exception {
        // A blank name is refused with a message, and the form stays open.
        assertTrue(generate(" ", false, false).isDisplayable());
        assertEquals("Please enter a output filename.", message);
        // A relative name is refused too, so nothing is written to the working directory.
        assertTrue(generate("notes.txt", false, false).isDisplayable());
        assertEquals("Please enter an absolute output filename.", message);
        assertFalse(new File("notes.txt").exists());

        String missing = tmp + "/no/notes.txt";
        // The missing parent directory makes opening the file fail, which generateReleaseNotes
        // reports as "Could not write <path>: <reason>".
        generate(missing, false, false);
        assertTrue(message, message.startsWith("Could not write " + missing + ": "));

        // Closes the earlier project forms so showing() in the next login finds the new one.
        closeWindows();
        V1LoginFrame.userPrefs.put("selectedProject", "Intranet");
        // With Intranet selected no iteration is selected, so generation is refused before any
        // file is touched.
        assertTrue(generate(missing, false, false).isDisplayable());
        assertEquals("Please select an iteration.", message);
    }
}
