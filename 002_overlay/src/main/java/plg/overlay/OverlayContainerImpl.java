/*
 * Lays a layout-free Swing layer over an editor's content component and keeps one child
 * OverlayComponent for each OverlayElement added. The constructor attaches the layer and registers
 * a resize listener that keeps the layer the size of the content component and repaints every
 * child. Each time the layer paints, every child recomputes its own location and size. Removals
 * are passed to the event thread, and dispose detaches the listener and the layer before clearing
 * the children. Two containers are equal only when they wrap equal editors.
 */
package plg.overlay;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.util.ui.UIUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OverlayContainerImpl extends JComponent implements Disposable, OverlayContainer {

  /**
   * Maps each element to the child component created for it. The concurrent map lets repaint and
   * paint iterate while entries change, and removal also synchronizes on it.
   */
  private final Map<OverlayElement, OverlayComponent> myItems = new ConcurrentHashMap<OverlayElement, OverlayComponent>();
  /**
   * Rolling window of frame timestamps that calculateFrameRate trims to at most 30 entries.
   */
  private final List<Long> updateTimes = new ArrayList<Long>();
  @NotNull
  private final Editor editor;
  /**
   * Start of the current one-second measuring window, paired with frameCount below.
   */
  private long lastTime = System.currentTimeMillis();
  @NotNull
  private final ComponentAdapter componentAdapter;

  private int frameCount = 0;

  public Dimension getCurrentContainerSize() {
    return getSize();
  }

  /**
   * Counts a frame and, once more than 1000 ms have passed since lastTime, prints frames per
   * second and restarts the window; for example, 45 frames over 1500 ms gives 45 * 1000 / 1500 =
   * 30.0.
   */
  private void calculateFrameRate() {
    long time = System.currentTimeMillis();
    updateTimes.add(time);

    frameCount++;

    if ((time - lastTime) > 1000) {
      System.out.println("Fps: " + ((frameCount * 1000.0f) / (time - lastTime)));
      lastTime = time;
      frameCount = 0;
    }

    // Dropping the oldest entry when the list reaches 31 keeps the window at 30 timestamps.
    if (updateTimes.size() == 31) {
      updateTimes.remove(0);
    }

  }

  public OverlayContainerImpl(@NotNull final Editor editor) {
    this.editor = editor;

    // With no layout manager, children keep the bounds they set themselves in
    // updateLocationAndSize.
    setLayout(null);

    editor.getContentComponent().add(this);
    // Matches the content component's size at creation; later size changes come through the resize
    // listener.
    setBounds(0, 0, editor.getContentComponent().getWidth(), editor.getContentComponent().getHeight());
    setSize(editor.getContentComponent().getWidth(), editor.getContentComponent().getHeight());

    componentAdapter = new ComponentAdapter() {
      @Override
      public void componentResized(@NotNull ComponentEvent e) {
        super.componentResized(e);
        setSize(e.getComponent().getWidth(), e.getComponent().getHeight());
        repaintAllIcons();
      }
    };

    editor.getContentComponent().addComponentListener(componentAdapter);
  }

  @NotNull
  public Editor getEditor() {
    return editor;
  }

  @Override
  public void addOverlayElement(@NotNull final OverlayElement element) {
    // Adding the same element twice is ignored, so each element has exactly one component.
    if (myItems.containsKey(element)) {
      return;
    }

    final OverlayComponent comp = new OverlayComponent(element, this);
    myItems.put(element, comp);
    add(comp);
    comp.setVisible(true);
    comp.setEnabled(true);

    comp.repaint();

  }

  @Override
  public void removeOverlayElement(@NotNull final OverlayElement element) {
    // Changes to the Swing hierarchy run on the event thread; if the caller is already on it, the
    // removal runs at once.
    UIUtil.invokeLaterIfNeeded(new Runnable() {
      @Override
      public void run() {
        synchronized (myItems) {
          final OverlayComponent overlayComponent = myItems.get(element);

          // The element was never added or is already gone, so there is nothing to do.
          if (overlayComponent == null) {
            return;
          }

          overlayComponent.setVisible(false);
          overlayComponent.setEnabled(false);
          remove(overlayComponent);
          myItems.remove(element);
        }
      }
    });

  }

  @NotNull
  public Collection<OverlayElement> getOverlayElements() {
    synchronized (myItems) {
      // Returns a snapshot copy, so callers can neither change the map nor see later changes.
      return new ArrayList<OverlayElement>(myItems.keySet());
    }
  }

  public void revalidateAllIcons() {
    synchronized (myItems) {
      for (OverlayElement element : myItems.keySet()) {
        if (!element.isValid()) {
          // Removal may be deferred to the event thread, so invalid elements can still be in the
          // map when this returns.
          removeOverlayElement(element);
        }
      }
    }

  }

  public void repaintAllIcons() {
    for (OverlayComponent overlayComponent : myItems.values()) {
      overlayComponent.repaint();
    }

  }

  public void paint(Graphics g) {
    super.paint(g);

    for (OverlayComponent overlayComponent : myItems.values()) {
      // Children are repositioned after the layer itself has painted.
      overlayComponent.updateLocationAndSize();
    }
  }

  public void dispose() {
    // The listener is detached first so that a later resize cannot touch a disposed layer.
    editor.getContentComponent().removeComponentListener(componentAdapter);
    editor.getContentComponent().remove(this);
    myItems.clear();

    // Children are hidden and disabled before being removed.
    for (Component c : getComponents()) {
      c.setVisible(false);
      c.setEnabled(false);
    }

    removeAll();

    assert getComponentCount() == 0;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    OverlayContainerImpl that = (OverlayContainerImpl) o;

    if (editor != null ? !editor.equals(that.editor) : that.editor != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return editor != null ? editor.hashCode() : 0;
  }
}
