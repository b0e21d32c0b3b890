/*
 * Plain holder for per-request statistics. Its boxed fields may be null and then print as "null".
 * toString shows them only when AppFlags.debugEnabled is set; otherwise it returns Object's
 * default identity string.
 */
package hr.telleza.android.remoting.protocol;

/**
 * Counters that PostTokenHandler attaches to each request. It reuses one instance, so
 * values carry over until overwritten.
 */
public final class RequestStatistics extends Object {
    public String lastRequestId;
    public Long lastRequestDuration;
    public Long totalLoginTime;
    public Integer cummulativeFCN;

    @Override
    public String toString() {
        if (hr.telleza.android.AppFlags.debugEnabled) {
            return new StringBuilder().append("RequestStatistics[")
                    .append("lastRequestId ").append(lastRequestId)
                    .append(",lastRequestDuration ").append(lastRequestDuration)
                    .append(",totalLoginTime ").append(totalLoginTime)
                    .append(",cummulativeFCN ").append(cummulativeFCN)
                    .append("]").toString();
        } else {
            return super.toString();
        }
    }
}
