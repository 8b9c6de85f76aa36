package tv.evtaro.maintenance.otaupgrade.extra;

import java.io.Serializable;
import java.util.List;

/**
 * Specification of input payload
 */
public class PayloadSpec implements Serializable {

    /**
     * This value is fixed so that serialized instances still deserialize. Changing it makes older
     * serialized forms fail with InvalidClassException.
     */
    private static final long serialVersionUID = 41043L;
    private String mUrl;
    private long mOffset;
    private long mSize;
    private List<String> mProperties;


    /**
     * Create a new builder for PayloadSpec
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Fields are copied by reference, so the properties list is shared with the builder and its
     * caller. Unset values stay null or 0.
     */
    public PayloadSpec(Builder builder) {
        mUrl = builder.mUrl;
        mOffset = builder.mOffset;
        mSize = builder.mSize;
        mProperties = builder.mProperties;
    }

    public String getUrl() {
        return mUrl;
    }

    public long getOffset() {
        return mOffset;
    }

    public long getSize() {
        return mSize;
    }

    public List<String> getProperties() {
        return mProperties;
    }

    /**
     * Builder class for our PayloadSpec objects
     */
    public static class Builder {
        private String mUrl;
        private long mOffset;
        private long mSize;
        private List<String> mProperties;

        /**
         * Set url
         *
         * @param url Payload URL.
         * @return builder
         */
        public Builder url(String url) {
            mUrl = url;
            return this;
        }

        /**
         * Set offset
         *
         * @param offset the payload offset.
         * @return builder
         */
        public Builder offset(long offset) {
            mOffset = offset;
            return this;
        }

        /**
         * Set size
         *
         * @param size the payload size.
         * @return builder
         */
        public Builder size(long size) {
            mSize = size;
            return this;
        }

        /**
         * Set properties
         *
         * @param properties the payload properties.
         * @return builder
         */
        public Builder properties(List<String> properties) {
            mProperties = properties;
            return this;
        }

        /**
         * Builds {@link PayloadSpec} from PayloadSpec#Builder.
         *
         * @return {@link PayloadSpec} built from {@link PayloadSpec#Builder}
         */
        public PayloadSpec build() {
            // Each call creates a new spec. Specs built from one builder share the same properties
            // list.
            return new PayloadSpec(this);
        }
    }
}
