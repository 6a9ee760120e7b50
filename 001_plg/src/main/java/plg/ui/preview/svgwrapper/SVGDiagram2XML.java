package plg.ui.preview.svgwrapper;

import com.kitfox.svg.Desc;
import com.kitfox.svg.Glyph;
import com.kitfox.svg.Group;
import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGElement;
import com.kitfox.svg.SVGRoot;
import com.kitfox.svg.Title;
import com.kitfox.svg.Tspan;
import com.kitfox.svg.xml.StyleAttribute;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes the current DOM of a diagram as SVG text, including the markers and the attributes that
 * were added or changed at run time. The local "temp" border group is left out; it is added again
 * whenever a diagram is loaded.
 */
public class SVGDiagram2XML {
    @NonNls
    private static final String XLINK_NS = "http://www.w3.org/1999/xlink";
    /**
     * svgSalamander tag names that differ from the SVG element names. "missingglyph" is also the
     * tag name of Glyph.
     */
    private static final Map<String, String> SVG_NAMES = new HashMap<>();

    static {
        SVG_NAMES.put("group", "g");
        SVG_NAMES.put("clippath", "clipPath");
        SVG_NAMES.put("lineargradient", "linearGradient");
        SVG_NAMES.put("radialgradient", "radialGradient");
        SVG_NAMES.put("fontface", "font-face");
        SVG_NAMES.put("missingglyph", "missing-glyph");
        SVG_NAMES.put("fegaussianblur", "feGaussianBlur");
        SVG_NAMES.put("fedistantlight", "feDistantLight");
        SVG_NAMES.put("fepointlight", "fePointLight");
        SVG_NAMES.put("fespotlight", "feSpotLight");
    }

    /**
     * @return the SVG document, or null when the diagram has no root
     */
    @Nullable
    public static String export(@NotNull SVGDiagramEx diagramEx) {
        SVGDiagram diagram = diagramEx.getDiagram();
        SVGRoot root = diagram.getRoot();
        if (root == null) {
            return null;
        }
        // The parser drops namespace declarations, so the prefixes in use are collected and
        // declared again on the root.
        Set<String> prefixes = new TreeSet<>();
        StringBuilder body = new StringBuilder();
        String rootAttributes;
        synchronized (diagram) {
            for (SVGElement child : root.getChildren(null)) {
                if (child instanceof Group && child.getId() != null && child.getId().startsWith("temp")) {
                    continue;
                }
                writeElement(child, body, prefixes);
                body.append('\n');
            }
            rootAttributes = writeAttributes(root, prefixes);
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<svg xmlns=\"").append(SVGElement.SVG_NS).append('"');
        prefixes.add("xlink");
        for (String prefix : prefixes) {
            sb.append(" xmlns:").append(prefix).append("=\"").append("xlink".equals(prefix) ? XLINK_NS : "urn:sketchlink:" + prefix).append('"');
        }
        return sb.append(rootAttributes).append(">\n").append(body).append("</svg>\n").toString();
    }

    private static void writeElement(@NotNull SVGElement element, @NotNull StringBuilder sb, @NotNull Set<String> prefixes) {
        String name = element instanceof Glyph ? "glyph" : SVG_NAMES.getOrDefault(element.getTagName(), element.getTagName());
        sb.append('<').append(name).append(writeAttributes(element, prefixes));
        if (element instanceof Tspan) {
            // Text and tspan hold their text and nested tspans in one content list; no white
            // space may be added there.
            sb.append('>');
            for (Serializable content : ((Tspan) element).getContent()) {
                if (content instanceof SVGElement) {
                    writeElement((SVGElement) content, sb, prefixes);
                } else {
                    sb.append(escape(String.valueOf(content)));
                }
            }
        } else if (element instanceof Title) {
            sb.append('>').append(escape(((Title) element).getText()));
        } else if (element instanceof Desc) {
            sb.append('>').append(escape(((Desc) element).getText()));
        } else if (element.getNumChildren() == 0) {
            sb.append("/>");
            return;
        } else {
            sb.append(">\n");
            for (SVGElement child : element.getChildren(null)) {
                writeElement(child, sb, prefixes);
                sb.append('\n');
            }
        }
        sb.append("</").append(name).append('>');
    }

    /**
     * The id first, then the XML attributes, then the CSS properties as one style attribute. The
     * raw style attribute is not used: changes at run time go to the CSS properties.
     */
    @NotNull
    private static String writeAttributes(@NotNull SVGElement element, @NotNull Set<String> prefixes) {
        Map<String, String> attributes = new LinkedHashMap<>();
        if (element.getId() != null) {
            attributes.put("id", element.getId());
        }
        for (String name : element.getPresentationAttributes()) {
            StyleAttribute attribute = element.getPresAbsolute(name);
            if (!attributes.containsKey(name) && !"style".equals(name) && !name.startsWith("xmlns") && attribute.getStringValue() != null) {
                attributes.put(name, attribute.getStringValue());
            }
        }
        StringBuilder style = new StringBuilder();
        for (String name : element.getInlineAttributes()) {
            StyleAttribute attribute = element.getStyleAbsolute(name);
            if (attribute.getStringValue() != null) {
                style.append(style.length() > 0 ? ";" : "").append(name).append(':').append(attribute.getStringValue());
            }
        }
        if (style.length() > 0) {
            attributes.put("style", style.toString());
        }

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            int colon = entry.getKey().indexOf(':');
            if (colon > 0 && !entry.getKey().startsWith("xml:")) {
                prefixes.add(entry.getKey().substring(0, colon));
            }
            sb.append(' ').append(entry.getKey()).append("=\"").append(escape(entry.getValue())).append('"');
        }
        return sb.toString();
    }

    @NotNull
    private static String escape(@NotNull String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "&#10;");
    }
}
