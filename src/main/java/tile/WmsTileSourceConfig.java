/*
 * Holds a WMS layer's request settings as an immutable value: a Builder collects them through
 * chained setters and build() copies each into the final public fields. Nothing is checked at
 * build time, so any setting left unset stays null, except debug, which is false, and transparent,
 * which is true.
 */
package tile;

/**
 * The settings of a WMS tile layer: server, version, layers, filter, box, size, reference system,
 * format and transparency. Built with its Builder.
 */
public final class WmsTileSourceConfig {
    /**
     * These final fields are set only in the constructor, so a built config never changes even if
     * its builder is set again later.
     */
    public final boolean debug;
    public final String name;
    public final String urlDomain;
    public final String version;
    public final String request;
    public final String cqlFilter;
    public final String layers;
    public final String boundingBox;
    public final String backgroundColor;
    /**
     * Width and height are boxed, so a size never set stays null rather than becoming zero.
     */
    public final Integer width;
    public final Integer height;
    public final String spatialReferenceSystem;
    public final String format;
    public final boolean transparent;

    /**
     * Private, so the only way in is Builder.build(), which passes the builder's current values.
     */
    private WmsTileSourceConfig(Builder builder) {
        this.debug = builder.debug;
        this.name = builder.name;
        this.urlDomain = builder.urlDomain;
        this.version = builder.version;
        this.request = builder.request;
        this.cqlFilter = builder.cqlFilter;
        this.layers = builder.layers;
        this.boundingBox = builder.boundingBox;
        this.backgroundColor = builder.backgroundColor;
        this.width = builder.width;
        this.height = builder.height;
        this.spatialReferenceSystem = builder.spatialReferenceSystem;
        this.format = builder.format;
        this.transparent = builder.transparent;
    }

    /**
     * Each setter returns this same builder so calls chain; setting one value twice keeps the
     * last.
     */
    public static final class Builder {
        private boolean debug;
        private String name;
        private String urlDomain;
        private String version;
        private String request;
        private String cqlFilter;
        private String layers;
        private String boundingBox;
        private String backgroundColor;
        private Integer width;
        private Integer height;
        private String spatialReferenceSystem;
        private String format;
        /**
         * The one default that is not the type's own: transparent unless setTransparent(false) is
         * called.
         */
        private boolean transparent = true;

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUrlDomain(String urlDomain) {
            this.urlDomain = urlDomain;
            return this;
        }

        public Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder setRequest(String request) {
            this.request = request;
            return this;
        }

        public Builder setCqlFilter(String cqlFilter) {
            this.cqlFilter = cqlFilter;
            return this;
        }

        public Builder setLayers(String layers) {
            this.layers = layers;
            return this;
        }

        public Builder setBoundingBox(String boundingBox) {
            this.boundingBox = boundingBox;
            return this;
        }

        public Builder setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setWidth(Integer width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(Integer height) {
            this.height = height;
            return this;
        }

        public Builder setSpatialReferenceSystem(String spatialReferenceSystem) {
            this.spatialReferenceSystem = spatialReferenceSystem;
            return this;
        }

        public Builder setFormat(String format) {
            this.format = format;
            return this;
        }

        public Builder setTransparent(boolean transparent) {
            this.transparent = transparent;
            return this;
        }

        /**
         * Each call makes a new config from the values set so far, and the builder can be changed
         * and built again: setLayers("a"), build, setLayers("b"), build gives two configs whose
         * layers are a and b.
         */
        public WmsTileSourceConfig build() {
            return new WmsTileSourceConfig(this);
        }
    }
}
