// Part of the stand-in IDE (stubs/intellij), which hosts the plugin in place of IntelliJ IDEA.
package com.intellij.standin.ui;

import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.ComponentPopupBuilder;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.components.JBList;
import com.intellij.util.Processor;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Popups and balloons as undecorated JWindows owned by the window of the point they are shown at.
 */
public class HostPopupFactory extends JBPopupFactory {
    /**
     * The windows of the popups on screen: a click in any of them is not a click outside.
     */
    private static final Set<Window> ourPopupWindows = ConcurrentHashMap.newKeySet();

    @SuppressWarnings("unchecked")
    @NotNull
    @Override
    public ListPopup createListPopup(@NotNull ListPopupStep step) {
        // The PopupStep that onChosen returns is dropped, so a step with a substep opens no nested
        // popup as it would in IntelliJ; choosing a value just closes this popup.
        return createList(step);
    }

    @SuppressWarnings("unchecked")
    @NotNull
    private static <T> ListPopup createList(@NotNull ListPopupStep<T> step) {
        JBList<T> list = new JBList<>(step.getValues());
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focused) {
                super.getListCellRendererComponent(l, step.getTextFor((T) value), index, selected, focused);
                setIcon(step.getIconFor((T) value));
                return this;
            }
        });
        HostPopup popup = new HostPopup((Builder) new Builder(list, list).setTitle(step.getTitle()));
        AbstractAction choose = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                T value = list.getSelectedValue();
                if (value != null) {
                    step.onChosen(value, true);
                    popup.cancel();
                }
            }
        };
        list.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "choose");
        list.getActionMap().put("choose", choose);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                choose.actionPerformed(null);
            }
        });
        return popup;
    }

    @NotNull
    @Override
    public ComponentPopupBuilder createComponentPopupBuilder(@NotNull JComponent content, @Nullable JComponent preferableFocusComponent) {
        return new Builder(content, preferableFocusComponent);
    }

    @NotNull
    @Override
    public BalloonBuilder createHtmlTextBalloonBuilder(@NotNull String htmlContent, @NotNull MessageType messageType,
                                                       @Nullable HyperlinkListener listener) {
        // The hyperlink listener is ignored in this stub, so links in the HTML do nothing, unlike
        // IntelliJ, which passes hyperlink events to it.
        return new HtmlBalloon(htmlContent, messageType);
    }

    /**
     * Window deactivation, other windows, resizing and moving are not handled.
     */
    private static class Builder implements ComponentPopupBuilder {
        private final JComponent myContent;
        private final JComponent myFocusComponent;
        private final List<JBPopupListener> myListeners = new ArrayList<>();
        private String myTitle;
        private boolean myCancelOnClickOutside = true;
        private Dimension myMinSize;
        private boolean myRequestFocus = true;
        private Processor<JBPopup> myPinCallback;
        private boolean myLocateWithinScreen;

        Builder(@NotNull JComponent content, @Nullable JComponent focusComponent) {
            myContent = content;
            myFocusComponent = focusComponent;
        }

        @NotNull
        @Override
        public ComponentPopupBuilder setTitle(@Nullable String title) {
            myTitle = title;
            return this;
        }

        @NotNull
        @Override
        public ComponentPopupBuilder setCancelOnWindowDeactivation(boolean cancel) {
            return this;
        }

        @NotNull
        @Override
        public ComponentPopupBuilder setCancelOnClickOutside(boolean cancel) {
            myCancelOnClickOutside = cancel;
            return this;
        }

        @NotNull
        @Override
        public ComponentPopupBuilder setCancelOnOtherWindowOpen(boolean cancel) {
            return this;
        }

        @NotNull
        @Override
        public ComponentPopupBuilder setResizable(boolean resizable) {
            return this;
        }

        @NotNull
        @Override
        public ComponentPopupBuilder setMovable(boolean movable) {
            return this;
        }

        @NotNull
        @Override
        public ComponentPopupBuilder setMinSize(@Nullable Dimension minSize) {
            myMinSize = minSize;
            return this;
        }

        @NotNull
        @Override
        public ComponentPopupBuilder setRequestFocus(boolean requestFocus) {
            myRequestFocus = requestFocus;
            return this;
        }

        @NotNull
        @Override
        public ComponentPopupBuilder setLocateWithinScreenBounds(boolean within) {
            myLocateWithinScreen = within;
            return this;
        }

        @NotNull
        @Override
        public ComponentPopupBuilder setCouldPin(@Nullable Processor<JBPopup> callback) {
            myPinCallback = callback;
            return this;
        }

        @NotNull
        @Override
        public ComponentPopupBuilder addListener(@NotNull JBPopupListener listener) {
            myListeners.add(listener);
            return this;
        }

        @NotNull
        @Override
        public JBPopup createPopup() {
            return new HostPopup(this);
        }
    }

    /**
     * The content under an optional bar with the title and a pin button, as the builder's settings
     * say. The window is made when the popup is first shown; cancel disposes it for good.
     */
    private static class HostPopup implements ListPopup {
        private final Builder myOptions;
        private boolean myRequestFocus;
        private JWindow myWindow;
        private boolean myDisposed;

        private final AWTEventListener myClickOutsideListener = event -> {
            Component component = ((MouseEvent) event).getComponent();
            Window window = component instanceof Window ? (Window) component : SwingUtilities.getWindowAncestor(component);
            if (event.getID() == MouseEvent.MOUSE_PRESSED && !ourPopupWindows.contains(window)) {
                cancel();
            }
        };

        HostPopup(@NotNull Builder options) {
            myOptions = options;
            myRequestFocus = options.myRequestFocus;
        }

        @Override
        public void show(@NotNull RelativePoint point) {
            if (myDisposed || myWindow != null) {
                return;
            }
            Component owner = point.getComponent();
            myWindow = new JWindow(owner == null ? null : SwingUtilities.getWindowAncestor(owner));
            JPanel panel = new JPanel(new BorderLayout());
            panel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
            String title = myOptions.myTitle;
            Processor<JBPopup> pinCallback = myOptions.myPinCallback;
            if (title != null || pinCallback != null) {
                JPanel bar = new JPanel(new BorderLayout());
                bar.add(new JLabel(title == null ? "" : " " + title), BorderLayout.CENTER);
                if (pinCallback != null) {
                    JButton pin = new JButton("Pin");
                    pin.addActionListener(e -> pinCallback.process(this));
                    bar.add(pin, BorderLayout.EAST);
                }
                panel.add(bar, BorderLayout.NORTH);
            }
            panel.add(myOptions.myContent, BorderLayout.CENTER);
            myWindow.setContentPane(panel);
            myWindow.setFocusableWindowState(myRequestFocus);
            myWindow.pack();
            if (myOptions.myMinSize != null) {
                myWindow.setMinimumSize(myOptions.myMinSize);
            }
            Point location = point.getScreenPoint();
            if (myOptions.myLocateWithinScreen) {
                Rectangle screen = myWindow.getGraphicsConfiguration().getBounds();
                location.x = Math.max(screen.x, Math.min(location.x, screen.x + screen.width - myWindow.getWidth()));
                location.y = Math.max(screen.y, Math.min(location.y, screen.y + screen.height - myWindow.getHeight()));
            }
            myWindow.setLocation(location);
            ourPopupWindows.add(myWindow);
            // Listeners only ever hear onClosed here; IntelliJ also calls beforeShown on each
            // listener before the popup appears.
            myWindow.setVisible(true);
            if (myOptions.myCancelOnClickOutside) {
                Toolkit.getDefaultToolkit().addAWTEventListener(myClickOutsideListener, AWTEvent.MOUSE_EVENT_MASK);
            }
            if (myRequestFocus && myOptions.myFocusComponent != null) {
                myOptions.myFocusComponent.requestFocusInWindow();
            }
        }

        @Override
        public void cancel() {
            if (myDisposed) {
                return;
            }
            myDisposed = true;
            Toolkit.getDefaultToolkit().removeAWTEventListener(myClickOutsideListener);
            if (myWindow != null) {
                ourPopupWindows.remove(myWindow);
                myWindow.dispose();
                for (JBPopupListener listener : myOptions.myListeners) {
                    listener.onClosed(new LightweightWindowEvent(this));
                }
            }
        }

        @Override
        public boolean isVisible() {
            return myWindow != null && myWindow.isVisible();
        }

        @Override
        public boolean isDisposed() {
            return myDisposed;
        }

        @NotNull
        @Override
        public JComponent getContent() {
            return myOptions.myContent;
        }

        @Override
        public void setSize(@NotNull Dimension size) {
            if (myWindow != null) {
                myWindow.setSize(size);
            }
        }

        @Override
        public void setLocation(@NotNull Point screenPoint) {
            if (myWindow != null) {
                myWindow.setLocation(screenPoint);
            }
        }

        @Override
        public void setRequestFocus(boolean requestFocus) {
            myRequestFocus = requestFocus;
        }
    }

    /**
     * HTML on the message type's colour, to the right of the point. A click closes it, and so
     * does the fade-out time when one is set.
     */
    private static class HtmlBalloon implements BalloonBuilder, Balloon {
        private final String myHtml;
        private final MessageType myType;
        private long myFadeoutTime;

        HtmlBalloon(@NotNull String html, @NotNull MessageType type) {
            myHtml = html;
            myType = type;
        }

        @NotNull
        @Override
        public BalloonBuilder setFadeoutTime(long fadeoutTime) {
            myFadeoutTime = fadeoutTime;
            return this;
        }

        @NotNull
        @Override
        public Balloon createBalloon() {
            // The same object comes back on each call, so every balloon from one builder shares
            // its settings, whereas IntelliJ builds a new balloon each time.
            return this;
        }

        @Override
        public void show(@NotNull RelativePoint target, @NotNull Position preferredPosition) {
            Component owner = target.getComponent();
            JWindow window = new JWindow(owner == null ? null : SwingUtilities.getWindowAncestor(owner));
            JLabel label = new JLabel("<html>" + myHtml + "</html>");
            label.setOpaque(true);
            label.setBackground(myType.getPopupBackground());
            label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
                    BorderFactory.createEmptyBorder(6, 8, 6, 8)));
            label.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    window.dispose();
                }
            });
            window.setContentPane(label);
            window.pack();
            Point point = target.getScreenPoint();
            window.setLocation(point.x, point.y - window.getHeight() / 2);
            window.setVisible(true);
            if (myFadeoutTime > 0) {
                Timer timer = new Timer((int) myFadeoutTime, e -> window.dispose());
                timer.setRepeats(false);
                timer.start();
            }
        }
    }
}
