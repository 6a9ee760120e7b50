// Part of the stand-in IDE (stubs/intellij), which hosts the plugin in place of IntelliJ IDEA.
package com.intellij.standin.ui;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.ui.ColorChooserService;
import com.intellij.ui.ColorPickerListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The host's modal dialogs. A test may script their answers: while scripted answers remain, each
 * question dialog and settings dialog takes the next one instead of showing anything.
 */
public class HostDialogs {
    private static final Queue<Integer> ourScriptedAnswers = new ConcurrentLinkedQueue<>();

    /**
     * Replaces the scripted answers. A question dialog returns the answer as its exit code (the
     * index of the chosen button, -1 for a closed dialog); a settings dialog takes 0 as OK and
     * anything else as Cancel.
     */
    public static void setScriptedAnswers(@NotNull Integer... answers) {
        ourScriptedAnswers.clear();
        ourScriptedAnswers.addAll(Arrays.asList(answers));
    }

    /**
     * Asks the question with one button per option and returns the index of the chosen one, or -1
     * when the dialog was closed. A ticked "do not ask" box is stored in the option with the exit
     * code, except after Cancel when the option does not save on cancel.
     */
    public static int ask(@NotNull String title, @NotNull String message, @Nullable DialogWrapper.DoNotAskOption doNotAsk,
                          @NotNull String... options) {
        Integer scripted = ourScriptedAnswers.poll();
        if (scripted != null) {
            return scripted;
        }
        JCheckBox doNotAskBox = doNotAsk != null && doNotAsk.canBeHidden() ? new JCheckBox(doNotAsk.getDoNotShowMessage()) : null;
        int answer = JOptionPane.showOptionDialog(getActiveWindow(), doNotAskBox == null ? message : new Object[]{message, doNotAskBox},
                title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        boolean cancelled = answer < 0 || answer == Messages.CANCEL;
        if (doNotAskBox != null && doNotAskBox.isSelected() && (!cancelled || doNotAsk.shouldSaveOptionsOnCancel())) {
            doNotAsk.setToBeShown(false, answer);
        }
        return answer;
    }

    @Nullable
    private static Window getActiveWindow() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }

    /**
     * The settings dialog: the configurable's component with OK, Cancel and Apply. OK and Apply
     * apply a modified page; a ConfigurationException is shown and keeps the dialog open.
     */
    static class Settings extends ShowSettingsUtil {
        @Override
        public void showSettingsDialog(@Nullable Project project, @NotNull Configurable configurable) {
            JComponent component = configurable.createComponent();
            // A page that is already open in a dialog (its own component is showing) comes to the front.
            Window open = component != null ? SwingUtilities.getWindowAncestor(component) : null;
            if (open != null && open.isShowing()) {
                open.toFront();
                return;
            }
            configurable.reset();
            Integer scripted = ourScriptedAnswers.poll();
            if (scripted != null) {
                if (scripted == 0) {
                    apply(null, configurable);
                }
                configurable.disposeUIResources();
                return;
            }
            JDialog dialog = new JDialog(getActiveWindow(), configurable.getDisplayName(), Dialog.ModalityType.APPLICATION_MODAL);
            dialog.getRootPane().putClientProperty(HostDataManager.PROJECT_PROPERTY, project);
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            JButton apply = new JButton("Apply");
            // As in the platform, Apply is enabled while the page reports a change.
            Timer modified = new Timer(300, e -> apply.setEnabled(configurable.isModified()));
            modified.setInitialDelay(0);
            modified.start();
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    modified.stop();
                    configurable.disposeUIResources();
                }
            });
            JButton ok = new JButton("OK");
            ok.addActionListener(e -> {
                if (apply(dialog, configurable)) {
                    dialog.dispose();
                }
            });
            JButton cancel = new JButton("Cancel");
            cancel.addActionListener(e -> dialog.dispose());
            apply.addActionListener(e -> apply(dialog, configurable));
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(ok);
            buttons.add(cancel);
            buttons.add(apply);
            if (component != null) {
                dialog.add(component, BorderLayout.CENTER);
            }
            dialog.add(buttons, BorderLayout.SOUTH);
            dialog.getRootPane().setDefaultButton(ok);
            dialog.pack();
            dialog.setLocationRelativeTo(dialog.getOwner());
            dialog.setVisible(true);
        }

        private static boolean apply(@Nullable Component parent, @NotNull Configurable configurable) {
            try {
                if (configurable.isModified()) {
                    configurable.apply();
                }
                return true;
            } catch (ConfigurationException e) {
                JOptionPane.showMessageDialog(parent, e.getMessage(), "Cannot Apply Settings", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
    }

    static class ColorChooser extends ColorChooserService {
        @Nullable
        @Override
        public Color showDialog(@Nullable Component parent, @NotNull String caption, @Nullable Color preselectedColor,
                                boolean enableOpacity, @NotNull List<ColorPickerListener> listeners, boolean opacityInPercent) {
            return JColorChooser.showDialog(parent, caption, preselectedColor);
        }
    }
}
