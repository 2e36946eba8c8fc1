/*
 * Groups remote app configuration into four nested parts: general site details, integration
 * identifiers, feature flags and styling values. Each part is a read-only holder with getters
 * only. The outer getters return the parts as stored, which is null for any part that was never
 * filled in. The nested classes are inner (non-static) classes, so code that creates one directly
 * needs an enclosing ConfigObject instance.
 */
package ch.beekeeper.sdk.model;

@SuppressWarnings("unused")
public class ConfigObject {

    private General general;
    private Integrations integrations;
    private FeatureFlags feature_flags;
    private Styling styling;

    /**
     * Returns the feature_flags part; callers must use this exact method name.
     */
    public FeatureFlags getFeatur_flags() {
        return feature_flags;
    }

    public Integrations getIntegrations() {
        return integrations;
    }

    public Styling getStyling() {
        return styling;
    }

    public General getGeneral() {
        return general;
    }

    /**
     * Every flag reads false when unset, since that is the Java default for boolean fields.
     */
    public class FeatureFlags {

        private boolean anonymous_mode;
        private boolean experimental;
        private boolean demo;
        private boolean photo_upload;

        public boolean hasAnonymous_mode() {
            return anonymous_mode;
        }

        public boolean isExperimental() {
            return experimental;
        }

        public boolean isDemo() {
            return demo;
        }

        public boolean allowsPhoto_upload() {
            return photo_upload;
        }
    }

    public class General {

        private String name;
        private String tagline;
        private String url;
        private String subdomain;
        private String supprot_email;

        public String getName() {
            return name;
        }

        public String getTagline() {
            return tagline;
        }

        public String getUrl() {
            return url;
        }

        public String getSubdomain() {
            return subdomain;
        }

        public String getSupprot_email() {
            return supprot_email;
        }
    }

    /**
     * Both values are plain strings with no format checks.
     */
    public class Integrations {


        private String ganalytics;
        private String fbappid;

        public String getGanalytics() {
            return ganalytics;
        }

        public String getFbappid() {
            return fbappid;
        }
    }

    /**
     * Every styling value, colours included, is kept as an unparsed String.
     */
    public class Styling {

        private String color;
        private String color_background;
        private String logo;
        private String favicon;
        private String appicon;

        public String getColor() {
            return color;
        }

        public String getColor_background() {
            return color_background;
        }

        public String getLogo() {
            return logo;
        }

        public String getFavicon() {
            return favicon;
        }

        public String getAppicon() {
            return appicon;
        }
    }

}
