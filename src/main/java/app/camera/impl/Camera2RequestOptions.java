package app.camera.impl;

import cameracore.ConfigBuilder;

import camerainternal.Config;
import camerainternal.ConfigProvider;
import camerainternal.ConfigReader;
import camerainternal.MutableConfig;
import camerainternal.MutableOptionsBundle;

/**
 * Wraps a {@link Config} holding Camera2 capture request options.
 */
public class Camera2RequestOptions implements ConfigReader {
    /**
     * Only configs built through fromConfig are limited to capture-request options; this
     * constructor accepts any Config.
     */
    public final Config config;

    /** Create a new instance of Camera2RequestOptions from the given Config */
    public Camera2RequestOptions(Config config) {
        this.config = config;
    }

    @Override
    public Config getConfig() {
        return config;
    }

    /**
     * Builder for a {@link Config} that holds only the options under
     * the "camera2.captureRequest.option." prefix.
     */
    public static final class Camera2RequestOptionsBuilder implements ConfigBuilder {

        /**
         * Despite its name, this is the options bundle itself, and getMutableConfig exposes it
         * directly.
         */
        public final MutableOptionsBundle builder;

        public Camera2RequestOptionsBuilder() {
            builder = MutableOptionsBundle.create();
        }

        /** Creates a new builder holding the capture request options of the given config. */
        public static Camera2RequestOptionsBuilder fromConfig(Config config) {
            Camera2RequestOptionsBuilder builder = new Camera2RequestOptionsBuilder();
            // Copies each option under the prefix, keeping its original priority and value;
            // options outside the prefix are left out.
            config.findOptions(
                    "camera2.captureRequest.option.",
                    optionName -> {
                        builder
                                .getMutableConfig()
                                .insertOption(optionName, config.getPriority(optionName),
                                        config.retrieveOption(optionName));
                        // Returning true lets the search continue to the next matching option.
                        return true;
                    });
            return builder;
        }

        @Override
        public MutableConfig getMutableConfig() {
            return builder;
        }

        public Camera2RequestOptions build() {
            return new Camera2RequestOptions(ConfigProvider.from(builder));
        }
    }
}
