/*
 * Wraps one LinkAnchor so it can be carried by a Swing drag and drop under a single custom flavor.
 * The constructor stores the anchor as the only map entry, so the flavor list always has one
 * element and getTransferData returns that same anchor object.
 */
package plg.ui.overlay;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

import plg.sketchlinks.LinkAnchor;

/**
 * An simple Wrapper for {@link LinkAnchor} classes.
 */
public class SketchAnchorTransferable implements Transferable {

    /**
     * The representation class is LinkAnchor, so receivers can cast the transfer data to
     * LinkAnchor.
     */
    public static final DataFlavor SketchFlavor = new DataFlavor(LinkAnchor.class, LinkAnchor.class.getSimpleName());

    @NotNull
    private Map<DataFlavor, Object> dataFlavorObjectMap;

    public SketchAnchorTransferable(@NotNull LinkAnchor anchor) {
        this.dataFlavorObjectMap = new ConcurrentHashMap<>();
        dataFlavorObjectMap.put(SketchFlavor, anchor);
    }

    @NotNull
    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return dataFlavorObjectMap.keySet().toArray(new DataFlavor[dataFlavorObjectMap.size()]);
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return dataFlavorObjectMap.containsKey(flavor);
    }

    @NotNull
    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // Any flavor not equal to SketchFlavor ends in UnsupportedFlavorException rather than a
        // null result.
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return dataFlavorObjectMap.get(flavor);
    }
}
