package ch.iterate.mountainduck.fileprovider;

import java.util.Objects;

/**
 * Tracks read-ahead reserved beyond requested ranges of partial content reads.
 */
public interface FileProviderPartialContentReadAhead {
    /**
     * Reserve read-ahead size
     *
     * @param itemIdentifier Item to reserve read ahead for
     * @param requestedStart Requested start offset
     * @param requestedEnd   Requested end offset
     * @param contentLength  File content length
     * @param size           Size of read-ahead buffer
     * @return Reservation Requested range including read-ahead
     */
    Reservation reserve(String itemIdentifier, long requestedStart, long requestedEnd, long contentLength, int size);

    /**
     * Release read-ahead size previously reserved
     *
     * @param reservation Returned in reserve
     * @param size        Final size of the read-ahead buffer
     */
    void release(Reservation reservation, long size);

    /**
     * Value object; equality and hash cover all five fields.
     */
    class Reservation {
        public final String itemIdentifier;
        public final long requestedStart;
        public final long requestedEnd;
        public final long effectiveEnd;
        public final long contentLength;

        Reservation(final String itemIdentifier, final long requestedStart, final long requestedEnd,
                    final long effectiveEnd, final long contentLength) {
            this.itemIdentifier = itemIdentifier;
            this.requestedStart = requestedStart;
            this.requestedEnd = requestedEnd;
            this.effectiveEnd = effectiveEnd;
            this.contentLength = contentLength;
        }

        /**
         * Calculate difference between effective and requested
         *
         * @return length of reserved but not used buffer
         */
        public Long getReadAhead() {
            // Example: requested end 1000 and effective end 1500 give 500 bytes of read-ahead;
            // zero when nothing extra was reserved.
            return effectiveEnd - requestedEnd;
        }

        @Override
        public boolean equals(Object o) {
            if(o == null || getClass() != o.getClass()) {
                return false;
            }

            Reservation that = (Reservation) o;

            if(requestedStart != that.requestedStart) {
                return false;
            }
            if(requestedEnd != that.requestedEnd) {
                return false;
            }
            if(effectiveEnd != that.effectiveEnd) {
                return false;
            }
            if(contentLength != that.contentLength) {
                return false;
            }
            return Objects.equals(itemIdentifier, that.itemIdentifier);
        }

        @Override
        public int hashCode() {
            int result = Objects.hashCode(itemIdentifier);
            result = 31 * result + Long.hashCode(requestedStart);
            result = 31 * result + Long.hashCode(requestedEnd);
            result = 31 * result + Long.hashCode(effectiveEnd);
            result = 31 * result + Long.hashCode(contentLength);
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Reservation{");
            sb.append("itemIdentifier='").append(itemIdentifier).append('\'');
            sb.append(", requestedStart=").append(requestedStart);
            sb.append(", requestedEnd=").append(requestedEnd);
            sb.append(", effectiveEnd=").append(effectiveEnd);
            sb.append(", contentLength=").append(contentLength);
            sb.append('}');
            return sb.toString();
        }
    }
}
