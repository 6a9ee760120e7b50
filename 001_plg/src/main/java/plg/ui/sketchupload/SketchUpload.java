package plg.ui.sketchupload;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.apache.http.conn.HttpHostConnectException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.tools.SketchlinkServerRESTUtil;
import plg.tools.slGuiTools;

public class SketchUpload extends JDialog
        implements RunnableFuture<String>
{
    @NotNull
    private final Project project;

    @NotNull
    private final String serverURL;
    @Nullable
    private final String linkWithID;

    private JPanel contentPane;
    private JButton buttonOK;
    private JButton buttonCancel;
    private JPanel sketchDataContent;
    private SingleSketchUpload singleSketchUpload;

    @Nullable
    private String result = null;
    private boolean cancelled = false;

    public SketchUpload(@NotNull Project project, @NotNull String serverUrl, @Nullable String linkWithID)
    {
        if (project == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", new Object[] { "project", "plg/ui/sketchupload/SketchUpload", "<init>" }));
        }
        if (serverUrl == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", new Object[] { "serverUrl", "plg/ui/sketchupload/SketchUpload", "<init>" }));
        }

        this.serverURL = serverUrl;
        this.linkWithID = linkWithID;

        this.project = project;

        $$$setupUI$$$();
        setContentPane(this.contentPane);
        setModal(true);
        getRootPane().setDefaultButton(this.buttonOK);

        this.buttonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SketchUpload.this.onOK();
            }
        });
        this.buttonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SketchUpload.this.onCancel();
            }
        });

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e) {
                SketchUpload.this.onCancel();
            }
        });

        this.contentPane.registerKeyboardAction(new ActionListener()
                                                {
                                                    public void actionPerformed(ActionEvent e) {
                                                        SketchUpload.this.onCancel();
                                                    }
                                                }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        this.singleSketchUpload = new SingleSketchUpload();
        this.sketchDataContent.add(this.singleSketchUpload.getRootPanel(), "Center");
        pack();

        Insets insets = getInsets();

        Dimension dim = new Dimension(getRootPane().getMinimumSize());
        dim.width += insets.left + insets.right;
        dim.height += insets.bottom + insets.top;
        setMinimumSize(dim);

        this.buttonOK.setEnabled(false);

        this.singleSketchUpload.addPropertyChangeListener(new PropertyChangeListener()
                                                          {
                                                              public void propertyChange(@NotNull PropertyChangeEvent evt) {
                                                                  if (evt == null) {
                                                                      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", new Object[] { "evt", "plg/ui/sketchupload/SketchUpload$5", "propertyChange" }));
                                                                  }
                                                                  if ("valid".equals(evt.getPropertyName()))
                                                                          SketchUpload.this.buttonOK.setEnabled(((Boolean)evt.getNewValue()).booleanValue());
                                                              }
                                                          });

        setTitle(linkWithID != null ?"Upload and Link New Sketch": "Upload New Sketch");
    }

    private void onOK()
    {
        final String serverUrl = this.serverURL;
        final File imageFile = this.singleSketchUpload.getFile();
        final String title = this.singleSketchUpload.getTitle();
        final String authors = this.singleSketchUpload.getAuthors();
        final String annotation = this.singleSketchUpload.getAnnotation();
        final String artifact_id = this.linkWithID != null ? this.linkWithID : "";

        if ((imageFile == null) || (title == null) || (authors == null) || (title.trim().isEmpty()) || (authors.trim().isEmpty())) {

            return;
        }
        final SecondaryLoop uploading = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        Future<String> stringFuture = ApplicationManager.getApplication().executeOnPooledThread(new Callable<String>()
        {
            public String call() throws Exception {
                try {
                    return SketchlinkServerRESTUtil.uploadSketchAndGetResponseBody(serverUrl, imageFile, title, authors, annotation, artifact_id);
                } catch (HttpHostConnectException e1) {
                    e1.printStackTrace();
                    System.out.println("IP not available " + e1.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("File not found " + e.getMessage());
                } finally {
                    uploading.exit();
                }
                return null;
            }
        });
        // The event thread goes on with other events until the upload ends; OK waits for it.
        this.buttonOK.setEnabled(false);
        uploading.enter();
        try
        {
            this.result = stringFuture.get();
        } catch (InterruptedException|ExecutionException e) {
            e.printStackTrace();
            this.result = null;
        }
        if (this.result == null) {
            this.result = "";
            this.buttonOK.setEnabled(this.singleSketchUpload.isValid());
            slGuiTools.ShowNotificationAtBottom("Could not upload the sketch to the server.", this.project, MessageType.ERROR);
            return;
        }
        dispose();
    }

    private void onCancel()
    {
        dispose();
    }

    public void run() {
        setVisible(true);
    }

    public boolean cancel(boolean mayInterruptIfRunning)
    {
        if (this.cancelled) {
            return true;
        }
        if (mayInterruptIfRunning) {
            dispose();
            this.cancelled = true;
            return true;
        }
        return false;
    }

    public boolean isCancelled()
    {
        return this.cancelled;
    }

    public boolean isDone() {
        return (this.result != null) || (this.cancelled);
    }

    @Nullable
    public String get() throws InterruptedException, ExecutionException {
        return this.result;
    }

    @Nullable
    public String get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException
    {
        return this.result;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        JPanel panel1 = new JPanel();
        this.contentPane = panel1;
        panel1.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        this.contentPane.add(panel2, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 1, null, null, null));
        Spacer spacer1 = new Spacer();
        panel2.add(spacer1, new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
        JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, true, false));
        panel2.add(panel3, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
        this.buttonOK = new JButton();
        this.buttonOK.setText("OK");
        panel3.add(this.buttonOK, new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, null, null, null));
        this.buttonCancel = new JButton();
        this.buttonCancel.setText("Cancel");
        panel3.add(this.buttonCancel, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null));
        JPanel panel4 = new JPanel();
        panel4.setLayout(new BorderLayout(0, 0));
        this.contentPane.add(panel4, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        this.sketchDataContent = new JPanel();
        this.sketchDataContent.setLayout(new BorderLayout(0, 0));
        panel4.add(this.sketchDataContent, "Center");
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$()
    {
        return this.contentPane;
    }
}
