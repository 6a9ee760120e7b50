/*
 * Describes an icon-bearing item tied to a PSI element that the overlay container shows in an
 * editor. It carries an image, alignment, cursor and preferred size, plus optional mouse, drag and
 * transfer hooks. Property change listeners can observe it. As a DataProvider it can serve data to
 * actions.
 */
package plg.overlay;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceAdapter;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.TransferHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OverlayElement<T extends PsiElement> extends DataProvider {

  /**
   * Key under which actions can look up the overlay element from a data context.
   */
  DataKey<OverlayElement> OVERLAY_ELEMENT_DATA_KEY = DataKey.create("sketchlink.overlayElement");

  @NotNull
  IconAlignment getIconAlignment();

  void setIconAlignment(@NotNull IconAlignment iconAlignment);

  @Nullable
  DragSourceAdapter getDragsourceAdapter();

  void setDragsourceAdapter(@Nullable DragSourceAdapter dragsourceAdapter);

  @Nullable
  TransferHandler getTransferHandler();

  void setTransferHandler(@Nullable TransferHandler transferHandler);

  @Nullable
  DragGestureListener getDragGestureListener();

  void setDragGestureListener(@Nullable DragGestureListener dragGestureListener);

  @NotNull
  Cursor getMouseCursor();

  void setMouseCursor(@NotNull Cursor cursor);

  @Nullable
  MouseListener getMouseListener();

  void setMouseListener(@Nullable MouseListener mouseListener);

  @Nullable
  MouseMotionListener getMouseMotionListener();

  void setMouseMotionListener(@Nullable MouseMotionListener mouseMotionListener);

  /**
   * Element the icon is positioned against; it may be absent even though the setter requires a
   * value.
   */
  @Nullable
  T getPositionalElement();

  void setPositionalElement(@NotNull T element);

  @NotNull
  ImageIcon getImageIcon();

  void setImageIcon(@NotNull ImageIcon imageIcon);

  void addPropertyChangeListener(@NotNull PropertyChangeListener listener);

  void removePropertyChangeListener(@NotNull PropertyChangeListener listener);

  /**
   * The container's revalidateAllIcons removes elements that report false here.
   */
  boolean isValid();

  void setValid(boolean valid);

  int getOffset(@NotNull Editor editor);

  @NotNull
  Dimension getPreferredImageSize();

  void setPreferredImageSize(@NotNull Dimension preferredImageSize);
}
