/*
 * Shows a right-click popup menu for overlay elements, built from the action group registered
 * under "Sketchlink.OverlayContext", through one shared instance created when the class loads. It
 * also holds two Swing listeners for a JBList of actions: the motion listener makes the selected
 * row follow the pointer, and the click listener runs the selected AnAction. The listeners keep no
 * state of their own, and all state lives in the list that sends them the event.
 */
package plg.ui.overlay;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.ui.components.JBList;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * A simple class that handles the rightClick Contextmenu on Overlayelements
 *
 */
public class RightClickContextAction {

    /**
     * Built once in the static initializer, so every caller of getInstance shares the same
     * instance and the same listeners.
     */
    private static final RightClickContextAction instance;

    static {
        instance = new RightClickContextAction();
    }

    private RightClickContextAction() {
    }

    @NotNull
    public static RightClickContextAction getInstance() {
        return instance;
    }

    /**
     * locationToIndex gives the row nearest the point, so moving the pointer below the last row
     * keeps the last row selected.
     */
    @NotNull
    private final MouseMotionListener myMouseMotionListener = new MouseMotionAdapter() {
        @Override
        public void mouseMoved(@NotNull MouseEvent e) {
            Point pointMouse = e.getPoint();
            if(e.getComponent() instanceof JBList){
                JBList jBList = (JBList) e.getComponent();
                int newIndex = jBList.locationToIndex(pointMouse);
                // Returning early when the row is unchanged avoids clearing and re-selecting the
                // same row on every pixel of movement, which would fire two selection changes each
                // time.
                if(newIndex == jBList.getSelectedIndex()){
                    return;
                }
                jBList.clearSelection();
                jBList.setSelectedIndex(newIndex);
            }
        }
    };

    @NotNull
    private final MouseListener myMouseListener = new MouseAdapter() {

        @Override
        public void mouseClicked(@NotNull MouseEvent e) {
            if(e.getComponent() instanceof JBList){
                JBList list = (JBList) e.getComponent();
                Object object = list.getSelectedValue();
                if(object instanceof AnAction){
                    AnAction action = (AnAction)object;
                    // The data context comes from the list itself and the modifiers from the
                    // click, so the action sees the keys held during the mouse event; selected
                    // values that are not AnActions are ignored.
                    AnActionEvent event = new AnActionEvent(e, DataManager.getInstance().getDataContext(e.getComponent()),
                            ActionPlaces.EDITOR_POPUP, action.getTemplatePresentation(), ActionManager.getInstance(), e.getModifiers());
                    action.actionPerformed(event);
                }
            }
        }

        // Selecting on entry makes the selection match the pointer before any motion event
        // arrives.
        @Override
        public void mouseEntered(@NotNull MouseEvent e) {
            if(e.getComponent() instanceof JBList){
                JBList list = (JBList) e.getComponent();
                Point pointMouse = e.getPoint();
                int newIndex = list.locationToIndex(pointMouse);
                list.setSelectedIndex(newIndex);
            }
        }
    };

    public void show(@NotNull JComponent parentComponent){
        //Get the menu group
        if(ActionManager.getInstance().isGroup("Sketchlink.OverlayContext")){
            ActionGroup group = (ActionGroup)ActionManager.getInstance().getAction("Sketchlink.OverlayContext");
            ActionPopupMenu actionPopupMenu =  ActionManager.getInstance().createActionPopupMenu(ActionPlaces.EDITOR_POPUP, group);
            // x is the parent's width and y is 0, so the menu opens at the parent's top-right
            // corner.
            actionPopupMenu.getComponent().show(parentComponent, parentComponent.getWidth(), 0);
        }else{
            // When the id does not name a group, nothing is shown and only this warning is logged.
            Logger.getInstance(RightClickContextAction.class).warn("Expected Actiongroup for Sketchlink.OverlayContext, but received only normal action");
        }
    }

}
