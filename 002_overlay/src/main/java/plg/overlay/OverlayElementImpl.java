/*
 * Holds the state of one overlay icon anchored to a PSI element: the icon and its preferred size,
 * alignment, cursor, optional mouse, drag and transfer handlers, and data stored by key name. Each
 * setter that changes a value notifies registered PropertyChangeListeners under a property name.
 * The anchor is held as a smart pointer, and getOffset resolves it against an editor, letting the
 * alignment pick a document offset. isValid clears the valid flag once the pointer no longer
 * yields a valid element.
 */
package plg.overlay;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceAdapter;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;
import javax.swing.TransferHandler;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of an {@link OverlayElement}
 * <p/>
 * The overlay is positioned  relative to a PsiElement.
 * <p/>
 *
 * @see OverlayElement
 */
public class OverlayElementImpl<T extends PsiElement> implements OverlayElement<T>
{
	/**
	 * The state if the element is still valid/invalid.
	 *
	 * Default is true.
	 */
	private boolean valid;

	/**
	 * The element for the overlay position
	 **/
	private SmartPsiElementPointer<T> smartPsiElementPointer;


	/**
	 * For handling property change events
	 **/
	@NotNull
	private PropertyChangeSupport propertyChangeSupport;

	/**
	 * The image icon for the overlay.
	 **/
	private ImageIcon imageIcon;


	/**
	 * The mouse listener for the image icon overlay.
	 * @see  plg.overlay.OverlayElement#getMouseListener()
	 **/
	@Nullable
	private MouseListener mouseListener;

	/**
	 * Optional motion listener for the icon; null means none is set, and a change is reported as
	 * "mouseMotionListener".
	 */
	@Nullable
	private MouseMotionListener mouseMotionListener;

	/**
	 * Optional Swing transfer handler; changes are reported as "transferHandler".
	 */
	@Nullable
	private TransferHandler transferHandler;


	/**
	 * Optional drag source adapter; changes are reported as "dragSourceAdapter", spelled
	 * differently from the field.
	 */
	@Nullable
	private DragSourceAdapter dragsourceAdapter;

	/**
	 * The alignment of the overlay at the element.
	 */
	private IconAlignment iconAlignment;

	/**
	 * Optional drag gesture listener; null means none is set.
	 */
	@Nullable
	private DragGestureListener dragGestureListener;
	/**
	 * Cursor shown over the icon; set to the hand cursor in the constructor so the getter's
	 * non-null assertion holds from the start.
	 */
	private Cursor mouseCursor;

	/**
	 * Starts as the icon's own width and height, because setImageIcon resets it on every icon
	 * change, which overwrites any size set earlier.
	 */
	private Dimension preferredImageSize;




	/**
	 * Keyed by DataKey name rather than by the key object. ConcurrentHashMap rejects null keys and
	 * values, which is why getData and putData screen out nulls.
	 */
	@NotNull
	private Map<String,Object> dataKeyObjectMap;
	/**
	 * When false, and the alignment reports that it depends on line wraps, getOffset measures only
	 * the first line of a multi-line element.
	 */
	private boolean allowLineWrapsForPosition;



	/**
	 * Order matters: the PropertyChangeSupport must exist before setImageIcon and setIconAlignment
	 * run, because both fire events through it.
	 */
	public OverlayElementImpl(@NotNull T positionElement, @NotNull ImageIcon icon,  boolean allowLineWrapsForPosition)
	{
		super();
		this.valid = true;
		this.propertyChangeSupport = new PropertyChangeSupport(this);
		this.mouseCursor =  Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

		// Thread-safe map, so getData can be served while putData changes entries.
		dataKeyObjectMap = new ConcurrentHashMap<String, Object>();

		// save the initial position element as smart pointer
		assert positionElement != null;
		// The smart pointer is created in the element's own project and file so it can keep
		// resolving the element after edits.
		smartPsiElementPointer  = SmartPointerManager.getInstance(positionElement.getProject())
				.createSmartPsiElementPointer(positionElement, positionElement.getContainingFile());

		// save the initial image icon
		assert icon != null;
		// Besides storing the icon, this call also sets preferredImageSize from the icon's
		// dimensions.
		setImageIcon(icon);


		// set the initial alignment
		setIconAlignment(IconAlignment.INNER_LEFT);

		// The alignment starts as null, so the call above always stores INNER_LEFT and fires an
		// event with a null old value, though no listener is registered yet.
		setAllowLineWrapsForPosition(allowLineWrapsForPosition);

	}

	public OverlayElementImpl(@NotNull T positionElement, @NotNull ImageIcon icon)
	{
		// Line wraps are allowed by default, so the full text range of the element is used.
		this(positionElement,icon, true);
	}


	public boolean isAllowLineWrapsForPosition()
	{
		return allowLineWrapsForPosition;
	}

	public  void setAllowLineWrapsForPosition(boolean allowLineWrapsForPosition)
	{
		this.allowLineWrapsForPosition =allowLineWrapsForPosition;
	}




	@Override
	@NotNull
	public IconAlignment getIconAlignment()
	{
		assert iconAlignment != null;
		return iconAlignment;
	}

	@Override
	public void setIconAlignment(@NotNull IconAlignment iconAlignment)
	{
		assert iconAlignment != null;
		// Alignments are compared by reference. An unchanged value returns early and fires no
		// event.
		if (iconAlignment == this.iconAlignment)
		{ return; }

		final IconAlignment oldValue = this.iconAlignment;
		this.iconAlignment = iconAlignment;

		propertyChangeSupport.firePropertyChange("iconAlignment", oldValue, this.iconAlignment);
	}


	@Override
	@Nullable
	public DragSourceAdapter getDragsourceAdapter()
	{
		return dragsourceAdapter;
	}

	@Override
	public void setDragsourceAdapter(@Nullable DragSourceAdapter dragsourceAdapter)
	{
		// Identity check, so an adapter that is equal but a different instance still counts as a
		// change and is reported.
		if (dragsourceAdapter == this.dragsourceAdapter)
		{ return; }

		final DragSourceAdapter oldValue = this.dragsourceAdapter;
		this.dragsourceAdapter = dragsourceAdapter;

		propertyChangeSupport.firePropertyChange("dragSourceAdapter", oldValue, this.dragsourceAdapter);
	}

	@Override
	@Nullable
	public TransferHandler getTransferHandler()
	{
		return transferHandler;
	}

	@Override
	public void setTransferHandler(@Nullable TransferHandler transferHandler)
	{
		if (transferHandler == this.transferHandler)
			return;

		final TransferHandler oldValue = this.transferHandler;
		this.transferHandler = transferHandler;

		propertyChangeSupport.firePropertyChange("transferHandler", oldValue, this.transferHandler);
	}

	@Override
	@Nullable
	public DragGestureListener getDragGestureListener()
	{
		return dragGestureListener;
	}

	@Override
	public void setDragGestureListener(@Nullable DragGestureListener dragGestureListener)
	{
		if (dragGestureListener == this.dragGestureListener)
			return;

		final DragGestureListener oldValue = this.dragGestureListener;
		this.dragGestureListener = dragGestureListener;

		propertyChangeSupport.firePropertyChange("dragGestureListener", oldValue, this.dragGestureListener);
	}

	@Override
	@NotNull
	public Cursor getMouseCursor()
	{
		assert mouseCursor != null;
		return mouseCursor;
	}

	@Override
	public void setMouseCursor(@NotNull Cursor mouseCursor)
	{
		assert mouseCursor != null;
		// Unlike the listener setters, this compares with equals, so an equal but distinct cursor
		// object is not stored.
		if ( mouseCursor.equals(this.mouseCursor))
			return;

		final Cursor oldValue = this.mouseCursor;
		this.mouseCursor = mouseCursor;

		propertyChangeSupport.firePropertyChange("mouseCursor", oldValue, this.mouseCursor);
	}

	@Override
	@Nullable
	public MouseListener getMouseListener()
	{
		return mouseListener;
	}

	@Override
	public void setMouseListener(@Nullable MouseListener mouseListener)
	{
		// Same identity rule as the other listener setters: passing null clears the listener and
		// fires with the old one as the old value.
		if (this.mouseListener == mouseListener)
			return;
		final MouseListener oldValue = this.mouseListener;
		this.mouseListener = mouseListener;

		propertyChangeSupport.firePropertyChange("mouseListener", oldValue, this.mouseListener);
	}

	@Override
	@Nullable
	public MouseMotionListener getMouseMotionListener()
	{
		return mouseMotionListener;
	}

	@Override
	public void setMouseMotionListener(@Nullable MouseMotionListener mouseMotionListener)
	{
		if (this.mouseMotionListener == mouseMotionListener)
			return;
		final MouseMotionListener oldValue = this.mouseMotionListener;
		this.mouseMotionListener = mouseMotionListener;

		propertyChangeSupport.firePropertyChange("mouseMotionListener", oldValue, this.mouseMotionListener);
	}

	@Override
	@Nullable
	public T getPositionalElement()
	{
		// Returns null when the smart pointer can no longer restore the element.
		return smartPsiElementPointer.getElement();
	}

	/**
	 * Set the positional element.
	 *
	 * Must not be null.
	 */
	@Override
	public void setPositionalElement(@NotNull T element)
	{
		assert element != null;
		// If the old element no longer resolves, oldValue is null, so the new element is always
		// stored and the event carries a null old value.
		final T oldValue = getPositionalElement();
		if (element.equals(oldValue))
			return;

		// The whole pointer is replaced rather than updated, so equals, which compares pointers,
		// changes with it.
		smartPsiElementPointer  = SmartPointerManager.getInstance(element.getProject()).
				createSmartPsiElementPointer(element, element.getContainingFile());

		// fire the conceptional position change to the listeners
		propertyChangeSupport.firePropertyChange("positionalElement", oldValue, element);
	}



	@Override
	@NotNull
	public ImageIcon getImageIcon()
	{
		assert imageIcon != null;
		return imageIcon;
	}

	@Override
	public void setImageIcon(@NotNull ImageIcon icon)
	{
		assert icon != null;
		if (icon.equals(imageIcon))
		{ return; }

		final ImageIcon oldIcon = imageIcon;
		imageIcon = icon;

		propertyChangeSupport.firePropertyChange("imageIcon", oldIcon, imageIcon);

		// Runs after the icon event, so listeners see "imageIcon" before "preferredImageSize". An
		// icon of 16 by 16 gives Dimension(16, 16).
		setPreferredImageSize(new Dimension(imageIcon.getIconWidth(),imageIcon.getIconHeight()));
	}


	@Override
	public void addPropertyChangeListener(@NotNull PropertyChangeListener listener)
	{
		assert listener != null;
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(@NotNull PropertyChangeListener listener)
	{
		assert listener != null;
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	@Override
	public boolean isValid()
	{
		// Only ever moves the flag to false. After setValid(true) with a dead pointer, the next
		// call here sets it back to false and fires another event.
		if ((smartPsiElementPointer.getElement() == null) || (!smartPsiElementPointer.getElement().isValid()))
		{
			setValid(false);
		}
		return valid;
	}


	@Override
	public void setValid(boolean valid)
	{
		if (this.valid == valid) return;
		this.valid = valid;

		// Because equal values return early, the old value is exactly the negation of the new one.
		propertyChangeSupport.firePropertyChange("valid",!valid, this.valid);
	}


	/**
	 * Get the position of the overlay icon in the document.
	 */
	@Override
	public int getOffset(@NotNull Editor editor)
	{
		// try to deduce the offset of the postional psi element
       assert editor != null;
		// Resolved once and reused, because each pointer lookup may return a different result or
		// null.
		final T positionElement = getPositionalElement();
		final int result;
		if ((positionElement == null) || (!positionElement.isValid()))
		{
			// A missing or invalid anchor maps to offset 0, the start of the document.
			result = 0;
		}
		else
		{
			TextRange range = positionElement.getTextRange();
            String text = positionElement.getText();

            // Cutting the range only happens when all three hold: wraps are disallowed, the text
            // spans lines, and the alignment depends on wraps.
            if (!isAllowLineWrapsForPosition() && text.contains("\n") && getIconAlignment().isLineWrapDependend())
            {
                // For a range of 100 to 130 with text "foo(\n  bar)", the newline sits at index 4,
                // so the range becomes 100 to 104. The contains check above guarantees the index
                // is not negative.
                int lengthToNewLine = positionElement.getText().indexOf("\n");
                lengthToNewLine = lengthToNewLine > 0 ? lengthToNewLine :  0;
                // restrict to length of first line
                range = new TextRange(range.getStartOffset(),range.getStartOffset()+lengthToNewLine);
            }

			// The alignment turns the possibly shortened range into a single offset, for example
			// its start or end depending on the alignment.
			final int offset = getIconAlignment().getOffset(range);

			final int maxOffset = editor.getDocument().getTextLength();
			// Clamped so a stale range cannot point past the end of the document: an offset of 520
			// in a 500-character document becomes 500.
			result = Math.min(offset,maxOffset);
		}

		return result;
	}

	@Override
	public boolean equals(@Nullable Object o)
	{
		if (this == o)
		{ return true; }
		if ((o == null) || (getClass() != o.getClass()))
		{ return false; }

		// Compares every stored field except the cursor, preferred size, data map and line-wrap
		// flag.
		OverlayElementImpl that = (OverlayElementImpl) o;

		if (valid != that.valid)
		{ return false; }
		if ((dragGestureListener != null) ? !dragGestureListener.equals(that.dragGestureListener) : that.dragGestureListener != null)
		{ return false; }
		if ((dragsourceAdapter != null) ? !dragsourceAdapter.equals(that.dragsourceAdapter) : that.dragsourceAdapter != null)
		{ return false; }
		if (iconAlignment != that.iconAlignment)
		{ return false; }
		if (!imageIcon.equals(that.imageIcon))
		{ return false; }
		if ((mouseListener != null) ? !mouseListener.equals(that.mouseListener) : that.mouseListener != null)
		{ return false; }
		if ((mouseMotionListener != null) ? !mouseMotionListener.equals(that.mouseMotionListener) : that.mouseMotionListener != null)
		{ return false; }
		// PropertyChangeSupport does not override equals, so this test passes only when both
		// objects share the same support instance.
		if ((propertyChangeSupport != null) ? !propertyChangeSupport.equals(that.propertyChangeSupport) : that.propertyChangeSupport != null)
		{ return false; }
		if (!smartPsiElementPointer.equals(that.smartPsiElementPointer))
		{ return false; }
		if ((transferHandler != null) ? !transferHandler.equals(that.transferHandler) : that.transferHandler != null)
		{ return false; }

		return true;
	}

	@Override
	public int hashCode()
	{
		// Leaves out the valid flag and the positional element: they change while the element is
		// a key of OverlayContainerImpl's map. Equal elements are one instance, so they hash alike.
		int result = (propertyChangeSupport != null ? propertyChangeSupport.hashCode() : 0);
		result = 31 * result + imageIcon.hashCode();
		result = 31 * result + (mouseListener != null ? mouseListener.hashCode() : 0);
		result = 31 * result + (mouseMotionListener != null ? mouseMotionListener.hashCode() : 0);
		result = 31 * result + (transferHandler != null ? transferHandler.hashCode() : 0);
		result = 31 * result + (dragsourceAdapter != null ? dragsourceAdapter.hashCode() : 0);
		result = 31 * result + iconAlignment.hashCode();
		result = 31 * result + (dragGestureListener != null ? dragGestureListener.hashCode() : 0);
		return result;
	}


	@Nullable
	@Override
	public Object getData(@NonNls @Nullable final String dataId)
	{

		// ConcurrentHashMap.get throws on a null key, so a null id is answered with null instead.
		if (dataId == null)
		{ return null; }

		return dataKeyObjectMap.get(dataId);
	}

	public void putData(@NotNull final DataKey key, @Nullable final Object entry)
	{
		assert key != null; // entry can be null => delete
		// Passing a null entry removes the key, because the map cannot hold null values.
		if (entry == null)
		{
			dataKeyObjectMap.remove(key.getName());
			return;
		}
		dataKeyObjectMap.put(key.getName(), entry);
	}

	@Override
	@NotNull
	public Dimension getPreferredImageSize()
	{
		assert preferredImageSize != null;
		return preferredImageSize;
	}

	@Override
	public void setPreferredImageSize(@NotNull Dimension preferredImageSize)
	{
		assert preferredImageSize != null;
		// An equal size returns early and fires no event, so setImageIcon with a same-sized icon
		// leaves listeners of "preferredImageSize" silent.
		if (preferredImageSize.equals(this.preferredImageSize)) return;
		final Dimension oldValue = this.preferredImageSize;
		this.preferredImageSize = preferredImageSize;

		propertyChangeSupport.firePropertyChange("preferredImageSize", oldValue, preferredImageSize);
	}

}
