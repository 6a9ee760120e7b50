package plg.actions.quicktesting;

import com.sun.source.doctree.DocTree;
import com.sun.source.doctree.UnknownBlockTagTree;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.lang.model.element.Element;

import jdk.javadoc.doclet.Taglet;

/**
 * Taglet for the javadoc tool (registered by RegisterJavaDocTaglet), rendering the block tag
 * "@sketchlink &lt;id&gt; &lt;md5&gt;" as a "Sketchlink:" line with the id.
 */
public class SketchlinkTaglet implements Taglet {

    @Override
    public Set<Location> getAllowedLocations() {
        return EnumSet.allOf(Location.class);
    }

    @Override
    public boolean isInlineTag() {
        return false;
    }

    @Override
    public String getName() {
        return "sketchlink";
    }

    /**
     * The md5 after the id is left out; it only matters to the plugin.
     */
    @Override
    public String toString(List<? extends DocTree> tags, Element element) {
        StringBuilder sb = new StringBuilder();
        for (DocTree tag : tags) {
            StringBuilder text = new StringBuilder();
            for (DocTree part : ((UnknownBlockTagTree) tag).getContent()) {
                text.append(part);
            }
            String[] parts = text.toString().trim().split("\\s+");
            sb.append("<dt><b>Sketchlink:</b></dt><dd>").append(parts[0]).append("</dd>\n");
        }
        return sb.toString();
    }
}
