package app.wms;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A WMS layer asks its server for each tile's Web Mercator box, in the request that its builder makes. */
@RunWith(RobolectricTestRunner.class)
public class WmsTileProviderTest {

    @Test
    public void tileUrlCarriesTheTileBoxAndTheLayerParameters() {
        WmsTileProvider provider = new WmsTileProvider.Builder()
                .setName("roads")
                .setDomain("http://127.0.0.1:8080/wms")
                .setLayers("roads")
                .setSrs("EPSG:3857")
                .setFormat("image/png")
                .setBgColor("#FF0000")
                .setTransparent(true)
                .build();
        // Zoom 1, tile (1, 1): the south-east quarter of the world.
        assertEquals("http://127.0.0.1:8080/wms?service=WMS&version=1.1.1&request=GetMap&layers=roads"
                        + "&bbox=0.000000,-20037508.347892,20037508.347892,0.000000&bgcolor=0xFF0000"
                        + "&width=256&height=256&srs=EPSG:3857&format=image/png&transparent=true",
                provider.buildTileUrl(1, 1, 1).toString());
    }
}
