/*
 * Checks that SVGDiagram2XML.export keeps element ids through a round trip. The load helper parses
 * SVG text with a fresh SVGUniverse into an SVGDiagramEx; the test adds a marker rectangle at run
 * time, exports the diagram and loads the export again under another name. A project is opened
 * only because SVGDiagramEx takes one.
 */
package plg.ui.preview.svgwrapper;

import com.intellij.openapi.project.Project;
import com.kitfox.svg.Rect;
import com.kitfox.svg.SVGUniverse;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import plg.TestHost;

import static org.junit.Assert.assertEquals;

public class SVGDiagram2XMLTest {
    private static final String SKETCH_ID = "s-7c9e6679-7425-40de-944b-e07fc1f90ae7";
    private static final String MARKER_ID = "m-16fd2706-8baf-433b-82eb-8c7fada847da";

    @NotNull
    private static SVGDiagramEx load(@NotNull String svg, @NotNull String name, @NotNull Project project) {
        // Each load has its own universe, so the reloaded copy is parsed from the exported text
        // alone.
        SVGUniverse universe = new SVGUniverse();
        return new SVGDiagramEx(universe.getDiagram(universe.loadSVG(new StringReader(svg), name)), project);
    }

    @Test
    public void aSketchWithAMarkerAddedAtRunTimeLoadsBackWithTheSameIds() throws Exception {
        Project project = TestHost.openProject("package p;\nclass A {}\n");
        SVGDiagramEx sketch = load("<svg xmlns=\"http://www.w3.org/2000/svg\" id=\"" + SKETCH_ID + "\" width=\"200\" height=\"100\"><g/></svg>",
                "sketch", project);
        sketch.addMarker(new Rect(), MARKER_ID, 10, 20, 30, 40);

        SVGDiagramEx copy = load(SVGDiagram2XML.export(sketch), "copy", project);
        // The copy must contain exactly the sketch id and the marker id added at run time.
        assertEquals(new HashSet<>(Arrays.asList(SKETCH_ID, MARKER_ID)), copy.getContainedIDs());
        TestHost.closeProject(project);
    }
}
