/*
 * Static helpers that read, write and recolor attributes on elements of a parsed SVG diagram, and
 * that walk its element tree. The two enums map logical keys to attribute names: SVGData names are
 * read as presentation attributes, and SVGDrawing names are read as style first and then as
 * presentation. getDataOf climbs the parent chain for the nearest nonblank value, while setDataOf
 * changes only the given element. The three color methods turn project RGBA settings into color
 * and opacity pairs through getColorCodeAsHTML, then write stroke, fill, opacity and stroke width.
 * The tree walks collect valid shape ids, find the first image, or print the whole tree to
 * standard output.
 */
package plg.tools;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.kitfox.svg.Group;
import com.kitfox.svg.ImageSVG;
import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGElement;
import com.kitfox.svg.SVGElementException;
import com.kitfox.svg.SVGRoot;
import com.kitfox.svg.ShapeElement;
import com.kitfox.svg.animation.AnimationElement;
import com.kitfox.svg.xml.StyleAttribute;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.sketchlinks.SketchlinkManager;
import plg.slCurrentProjectSettings;
import plg.ui.SketchlinkColors;

public class SVGTools
{
	/**
	 * Keys that getDataOf reads with getPresAbsolute and setDataOf writes as XML attributes; the
	 * "data:" names are looked up in the same way as plain presentation attributes such as x or
	 * width.
	 */
	public static enum SVGData{
		ANNOTATION {
			@NotNull
			@Override
			String getPresentationName() {
				return "data:annotation";
			}
		},
		AUTHORS {
			@NotNull
			@Override
			String getPresentationName() {
				return "data:authors";
			}
		},
		TIME {
			@NotNull
			@Override
			String getPresentationName() {
				return "data:time";
			}
		},
		DATE {
			@NotNull
			@Override
			String getPresentationName() {
				return "data:date";
			}
		},
		ID {
			@NotNull
			@Override
			String getPresentationName() {
				return "id";
			}
		},
		X {
			@NotNull
			@Override
			String getPresentationName() {
				return "x";
			}
		},
		Y {
			@NotNull
			@Override
			String getPresentationName() {
				return "y";
			}
		},
		WIDTH {
			@NotNull
			@Override
			String getPresentationName() {
				return "width";
			}
		},
		HEIGHT {
			@NotNull
			@Override
			String getPresentationName() {
				return "height";
			}
		},
		;

		@NotNull
		abstract String getPresentationName();
	}
	/**
	 * Keys whose names getDataOf looks up as a style property first and as a presentation
	 * attribute second. The *style constants reuse the names of SVGData's X, Y, WIDTH and HEIGHT,
	 * but they go through the style-first lookup.
	 */
	public static enum SVGDrawing{
		STROKE {
			@NotNull
			@Override
			String getStyleName() {
				return "stroke";
			}
		},
		STROKE_OPACITY {
			@NotNull
			@Override
			String getStyleName() {
				return "stroke-opacity";
			}
		},
		STROKE_WIDTH {
			@NotNull
			@Override
			String getStyleName() {
				return "stroke-width";
			}
		},
		FILL {
			@NotNull
			@Override
			String getStyleName() {
				return "fill";
			}
		},
		FILL_OPACITY {
			@NotNull
			@Override
			String getStyleName() {
				return "fill-opacity";
			}
		},
		WIDTHstyle {
			@NotNull
			@Override
			String getStyleName() {
				return "width";
			}
		},
		HEIGHTstyle {
			@NotNull
			@Override
			String getStyleName() {
				return "height";
			}
		},
		Xstyle {
			@NotNull
			@Override
			String getStyleName() {
				return "x";
			}
		},
		Ystyle {
			@NotNull
			@Override
			String getStyleName() {
				return "y";
			}
		},
		;

		@NotNull
		abstract String getStyleName();
	}

	private static final Logger LOG = Logger.getInstance(SVGTools.class);

	/**
	 * Depth-first walk with an explicit stack, starting at the root. Only Group elements have
	 * their children pushed, and a Group is never checked for an id itself. Other shape elements
	 * add their id when SketchlinkManager.TOOLS.isValidID accepts it. Children are pushed in
	 * document order and popped in reverse, so the result is not in document order.
	 */
	@NotNull
	public static List<String> getShapeElementAnchors(@NotNull SVGDiagram diagram)
	{
		SVGRoot root = diagram.getRoot();
		Stack<SVGElement> stack = new Stack<>();
		stack.push(root);
		List<String> result = new ArrayList<>();
		while(!stack.isEmpty()){
			SVGElement element = stack.pop();
			if(element instanceof Group)
				for(Object child : element.getChildren(null)){
					if(child instanceof SVGElement)
						stack.push((SVGElement) child);
				}
			else if(element instanceof ShapeElement){
				String foundId = element.getId();
				if(SketchlinkManager.TOOLS.isValidID(foundId))
					result.add(foundId);
			}
		}
		return result;
	}

	/**
	 * Looks only at the root's direct children and returns the first Group in child order, without
	 * recursing; returns null when the root has no Group child.
	 */
	@Nullable
	public static Group getTopGroup(@NotNull SVGDiagram svgDiagram)
	{
		SVGRoot root = svgDiagram.getRoot();
		for(Object o : root.getChildren(null))
		{
			if(o instanceof Group)
				return (Group) o;
		}
		return null;
	}

	/**
	 * Starts at element and moves to its parent until one has a presentation value that is not
	 * null and not blank after trimming; that value is returned untrimmed. A null element, or no
	 * match up to the top, yields "". Example: a rect with no data:authors inside a g with
	 * data:authors="A" returns "A", and a value of "  " on the rect is skipped.
	 */
	@NotNull
	public static String getDataOf(@Nullable SVGElement element, @NotNull SVGData datatype)
	{
		SVGElement temp = element;
		while(temp != null)
		{
			StyleAttribute possibleNamedNode = temp.getPresAbsolute(datatype.getPresentationName());
			if(possibleNamedNode != null && possibleNamedNode.getStringValue() != null && !possibleNamedNode.getStringValue().trim().equals(""))
				return possibleNamedNode.getStringValue();
			else
				temp = temp.getParent();
		}
		return "";
	}
	/**
	 * At each level the style property is checked before the presentation attribute. So
	 * style="stroke:red" beats stroke="blue" on the same element, but a child's stroke attribute
	 * still beats a parent's style. Blank values are skipped the same way as in the SVGData
	 * overload.
	 */
	@NotNull
	public static String getDataOf(@Nullable SVGElement element, @NotNull SVGDrawing drawingType)
	{
		SVGElement temp = element;
		while(temp != null)
		{
			StyleAttribute possibleNamedNode = temp.getStyleAbsolute(drawingType.getStyleName());
			if(possibleNamedNode != null && possibleNamedNode.getStringValue() != null && !possibleNamedNode.getStringValue().trim().equals(""))
				return possibleNamedNode.getStringValue();
			else{
				possibleNamedNode = temp.getPresAbsolute(drawingType.getStyleName());
				if(possibleNamedNode != null && possibleNamedNode.getStringValue() != null && !possibleNamedNode.getStringValue().trim().isEmpty())
					return possibleNamedNode.getStringValue();
				temp = temp.getParent();
			}
		}
		return "";
	}
	/**
	 * A null value removes the attribute. Otherwise setAttribute is used only when the attribute
	 * already exists, and addAttribute creates it as an XML attribute. SVGElementException is
	 * logged and not rethrown, so callers cannot tell that a write failed.
	 */
	public static void setDataOf(@NotNull SVGElement element, @NotNull SVGData datatype, @Nullable String value)
	{
		try
		{
			if(value != null){
				if(element.hasAttribute(datatype.getPresentationName(), AnimationElement.AT_AUTO))
					element.setAttribute(datatype.getPresentationName(), AnimationElement.AT_AUTO, value);
				else
					element.addAttribute(datatype.getPresentationName(), AnimationElement.AT_XML, value);
			}else{
				element.removeAttribute(datatype.getPresentationName(), AnimationElement.AT_AUTO);
			}
		} catch(SVGElementException e)
		{
			LOG.error("Could not set Element Data for " + element + " in SVGTools#setDataOf \n" + e.getMessage());
		}
	}
	/**
	 * Same add, overwrite or remove logic as the SVGData overload. Values are written as
	 * attributes, not into a style property, so a style value of the same name on the element
	 * still wins when getDataOf reads it back.
	 */
	public static void setDataOf(@NotNull SVGElement element, @NotNull SVGDrawing drawingType, @Nullable String value)
	{
		try
		{
			if(value != null){
				if(element.hasAttribute(drawingType.getStyleName(), AnimationElement.AT_AUTO))
					element.setAttribute(drawingType.getStyleName(), AnimationElement.AT_AUTO, value);
				else
					element.addAttribute(drawingType.getStyleName(), AnimationElement.AT_XML, value);
			}else{
				element.removeAttribute(drawingType.getStyleName(), AnimationElement.AT_AUTO);
			}
		} catch(SVGElementException e)
		{
			LOG.error("Could not set Element Data for " + element + " in SVGTools#setDataOf \n" + e.getMessage());
		}
	}

	/**
	 * Expects the settings string as "#RRGGBBAA": the first seven characters are the color and
	 * characters 7–8 are the alpha byte scaled to 0..1. Example: "#FF000080" gives ("#FF0000",
	 * "0.5019608"), since 0x80 = 128 and 128/255 ≈ 0.50196. A shorter string or non-hex alpha
	 * throws an unchecked exception, which none of the color methods catch.
	 */
	@NotNull
	public static Pair<String, String> getColorCodeAsHTML(@NotNull SketchlinkColors type, @NotNull Project project){
		String colorHtml = slCurrentProjectSettings.getInstance(project).getColorHTMLRGBA(type);
		float alpha = 1f * Integer.valueOf(colorHtml.substring(7,9), 16) / 255;
		return Pair.create(colorHtml.substring(0,7), String.valueOf(alpha));
	}
	/**
	 * Writes the stroke color, the stroke opacity and the fill color. Fill opacity is left to the
	 * callers, because whether it is written depends on the element's id.
	 */
	private static void setShapeElementToColor(@NotNull ShapeElement element, @NotNull Pair<String, String> strokeColorAndOpacity, @NotNull Pair<String, String> fillColorAndOpacity){
		setDataOf(element, SVGDrawing.STROKE, strokeColorAndOpacity.first);
		setDataOf(element, SVGDrawing.STROKE_OPACITY, strokeColorAndOpacity.second);
		setDataOf(element, SVGDrawing.FILL, fillColorAndOpacity.first);
	}
	/**
	 * The width presentation attribute; shapes without one, such as paths and circles, are
	 * measured by the bounds of their outline.
	 */
	private static float getWidthOf(@NotNull ShapeElement element){
		StyleAttribute width = element.getPresAbsolute("width");
		return width != null ? width.getFloatValue() : (float) element.getShape().getBounds2D().getWidth();
	}
	/**
	 * Applies the highlighted stroke and fill colors. An element without an id is left untouched
	 * after a message is printed.
	 */
	public static void ShapeElementHighlightedColors(@NotNull ShapeElement element, @NotNull Project project){
		String foundId = element.getId();
		if(foundId == null){
			System.out.println("Tried highlighting element without id");
			return;
		}
		try
		{
			float width = getWidthOf(element);
			Pair<String, String> colorCode = SVGTools.getColorCodeAsHTML(SketchlinkColors.PREVIEW_HIGHLIGHTED_FILL, project);
			setShapeElementToColor(element, SVGTools.getColorCodeAsHTML(SketchlinkColors.PREVIEW_HIGHLIGHTED_STROKE, project), colorCode);
			// Ids not starting with "s" get the fill opacity. Ids starting with "s" instead have
			// the stroke color just written replaced by the fill color, and their fill opacity
			// keeps whatever value it had before.
			if(!foundId.startsWith("s")){
				setDataOf(element, SVGDrawing.FILL_OPACITY, colorCode.second);
			}else{
				setDataOf(element, SVGDrawing.STROKE, colorCode.first);
			}
			// setAttribute only overwrites, so a shape without a stroke width gets one first.
			setDataOf(element, SVGDrawing.STROKE_WIDTH, "3");
			// The width was measured before any writes. Shapes 1 unit wide or narrower get stroke
			// width 0.005, all others 3. For example, width 0.8 gives "0.005" and width 120 gives
			// "3". The setDataOf call above makes sure the attribute exists so that setAttribute
			// can overwrite it.
			if(width <= 1)
			{
				element.setAttribute("stroke-width", AnimationElement.AT_AUTO, "0.005");
			}
			else
			{
				element.setAttribute("stroke-width", AnimationElement.AT_AUTO, "3");
			}
		} catch(SVGElementException e)
		{
			LOG.debug("Setting Element with id " + foundId, e);
		}
	}
	/**
	 * Same steps as the highlighted variant, using the linked colors and returning silently when
	 * there is no id. Here the stroke width is set before the id-dependent branch; the two touch
	 * different attributes, so the order does not change the outcome.
	 */
	public static void ShapeElementLinkedColors(@NotNull ShapeElement element, @NotNull Project project){
		String foundId = element.getId();
		if(foundId == null)
		{
			return;
		}
		try
		{
			float width = getWidthOf(element);
			Pair<String, String> colorCode = SVGTools.getColorCodeAsHTML(SketchlinkColors.PREVIEW_LINKED_FILL, project);
			setShapeElementToColor(element, SVGTools.getColorCodeAsHTML(SketchlinkColors.PREVIEW_LINKED_STROKE, project), colorCode);
			// setAttribute only overwrites, so a shape without a stroke width gets one first.
			setDataOf(element, SVGDrawing.STROKE_WIDTH, "3");
			if(width <= 1)
			{
				element.setAttribute("stroke-width", AnimationElement.AT_AUTO, "0.005");
			}
			else
			{
				element.setAttribute("stroke-width", AnimationElement.AT_AUTO, "3");
			}
			if(!foundId.startsWith("s")){
				setDataOf(element, SVGDrawing.FILL_OPACITY, colorCode.second);
			}else{
				setDataOf(element, SVGDrawing.STROKE, colorCode.first);
			}
		} catch(SVGElementException e)
		{
			LOG.debug("Setting Element with id " + foundId, e);
		}
	}
	/**
	 * Applies the normal colors. Unlike the other two variants, ids starting with "s" keep the
	 * normal stroke color, and only other ids get the fill opacity.
	 */
	public static void ShapeElementNormalColors(@NotNull ShapeElement element, @NotNull Project project){
		String foundId = element.getId();
		if(foundId == null){
			return;
		}
		try
		{
			float width = getWidthOf(element);
			Pair<String, String> colorCode = SVGTools.getColorCodeAsHTML(SketchlinkColors.PREVIEW_NORMAL_FILL, project);
			setShapeElementToColor(element, SVGTools.getColorCodeAsHTML(SketchlinkColors.PREVIEW_NORMAL_STROKE, project), colorCode);
			if(!foundId.startsWith("s")){
				setDataOf(element, SVGDrawing.FILL_OPACITY, colorCode.second);
			}
			// setAttribute only overwrites, so a shape without a stroke width gets one first.
			setDataOf(element, SVGDrawing.STROKE_WIDTH, "3");
			if(width <= 1)
			{
				element.setAttribute("stroke-width", AnimationElement.AT_AUTO, "0.005");
			}
			else
			{
				element.setAttribute("stroke-width", AnimationElement.AT_AUTO, "3");
			}
		} catch(SVGElementException e)
		{
			LOG.debug("Setting Element with id " + foundId, e);
		}
	}

	/**
	 * Prints the diagram size, the base URI and the root's attributes, then walks breadth-first,
	 * using the list as a queue that is read from index 0. Each dequeued Group has each child
	 * printed with its inline and presentation attributes. Children that are not Groups are queued
	 * as well but print nothing when dequeued.
	 */
	@SuppressWarnings("rawtypes")
	public static void printSvgToStdOut(@NotNull SVGDiagram diagram){
		System.out.println("Diagram: " + diagram.getWidth() + " " + diagram.getHeight() + " " + diagram.getDeviceViewport());
		System.out.println("SvgUri: " + diagram.getXMLBase());
		SVGRoot root = diagram.getRoot();
		System.out.println(root.getClass().getName() + ": " + root.getTagName() + " w:" + root.getDeviceWidth() + " h:" + root.getDeviceHeight() + " ChildCount:" +
				root.getNumChildren());
		List<Object> liste = new ArrayList<>();
		liste.add(root);
		Set set = root.getInlineAttributes();
		System.out.println("\tInline:");
		printSet(set, root, false);
		System.out.println("\tPresentation:");
		set = root.getPresentationAttributes();
		printSet(set, root, true);
		while(liste.size() > 0)
		{
			Object data = liste.get(0);
			liste.remove(0);
			if(data instanceof Group)
			{
				List children = ((Group) data).getChildren(null);
				for(Object object : children)
				{
					liste.add(object);
					// Non-SVGElement children have already been queued above. Since only Groups
					// are expanded, they are simply dequeued later and dropped.
					if(!(object instanceof SVGElement))
					{
						System.out.println("Object not a SvgElement: " + object.getClass() + " toString:" + object.toString());
						continue;
					}
					SVGElement child = (SVGElement) object;
					boolean found = false;
					// Errors while reading a shape's bounds are logged and the dump continues. The
					// found flag marks children that are neither a ShapeElement nor an ImageSVG,
					// which are printed as UNKNOWN.
					if(child instanceof ShapeElement)
					{
						ShapeElement shapeElement = (ShapeElement) child;
						try
						{
							System.out.println(child.getClass().getName() + ": " + shapeElement.getTagName() + " w:" + shapeElement.getShape().getBounds().width + " h:" +
									shapeElement.getShape().getBounds().height + " Children:" +
									shapeElement.getNumChildren());
						} catch(Exception e)
						{
							LOG.error(e);
						}
						found = true;
					}
					if(child instanceof ImageSVG)
					{
						ImageSVG imageSVG = (ImageSVG) child;
						System.out.println(child.getClass().getName() + ": " + imageSVG.getTagName() + " w:" + imageSVG.getWidth() + " h:" + imageSVG.getHeight() +
								" Children:" + imageSVG.getNumChildren() + " BoundingBox: " + imageSVG.getBoundingBox().getBounds());
						found = true;
					}
					if(!found)
					{
						System.out.println("UNKNOWN Child: " + child.getClass() + " " + child.toString());
					}
					set = child.getInlineAttributes();
					System.out.println("\tInline:");
					printSet(set, child, false);
					System.out.println("\tPresentation:");
					set = child.getPresentationAttributes();
					printSet(set, child, true);
				}
			}
		}
	}
	/**
	 * A null or empty set prints "no Attributes". Otherwise each String name is resolved as a
	 * presentation or a style attribute, depending on the flag, and its value and string list are
	 * printed; non-String entries are printed with their class.
	 */
	private static void printSet(@Nullable Set set, @NotNull SVGElement element, boolean presentation)
	{
		if(set == null || set.size() == 0)
		{
			System.out.println("\t\tno Attributes");
		}
		else
		{
			Iterator setIterator = set.iterator();
			while(setIterator.hasNext())
			{
				Object o = setIterator.next();
				if(o instanceof String)
				{
					StyleAttribute attribute;
					if(presentation)
						attribute = element.getPresAbsolute(o.toString());
					else
						attribute = element.getStyleAbsolute(o.toString());
					System.out.println("\t\tTag: " + o + " Value: " + attribute.getStringValue());
					for(String string : attribute.getStringList())
					{
						System.out.println("\t\t\tString: " + string);
					}
				}
				else
					System.out.println("Not String: " + o.getClass().getCanonicalName() + " -- " + o.toString());
			}
		}
	}

	/**
	 * Depth-first search over Groups only, starting at the root. Within each group the direct
	 * children are scanned in order, so an ImageSVG there is returned before any subgroup is
	 * visited. Subgroups come off the stack last-pushed first. Returns null when no ImageSVG is
	 * found.
	 */
	@Nullable
	public static ImageSVG getImageSVG(@NotNull SVGDiagram diagram)
	{
		SVGRoot root = diagram.getRoot();
		Stack<Object> liste = new Stack<>();
		liste.push(root);
		while(liste.size() > 0)
		{
			Object data = liste.pop();
			if(data instanceof Group)
			{
				List children = ((Group) data).getChildren(null);
				for(Object object : children)
				{
					if(object instanceof ImageSVG)
						return (ImageSVG) object;
					else if(object instanceof Group)
						liste.push(object);
				}
			}
		}
		return null;
	}
}
