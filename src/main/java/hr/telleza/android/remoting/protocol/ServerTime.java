/*
 * Holds the server clock values decoded from an OpenResponse header slot.
 */
package hr.telleza.android.remoting.protocol;

public final class ServerTime extends Object {
	private String currentDate;
	public Long currentTimeMillis;
	public Long rawOffset;
	public Long offset;

	/**
	 * Positions 0 and 1 are required, so an array with fewer than two values throws. Positions 2
	 * and 3 are optional and leave rawOffset and offset null when missing; for example, a
	 * three-element array sets rawOffset only.
	 */
	ServerTime(Object[] values) {
		this.currentDate = (String) values[0];
		this.currentTimeMillis = (Long) values[1];
		if (values.length >= 3) {
			this.rawOffset = (Long) values[2];
		}
		if (values.length >= 4) {
			this.offset = (Long) values[3];
		}
	}
    
    @Override
    public String toString() {
    	if (hr.telleza.android.AppFlags.debugEnabled) {
          return new StringBuilder().append("ServerTime[")
              .append("currentDate ").append(currentDate)
              .append(",currentTimeMills ").append(currentTimeMillis)
              .append(",rawOffset ").append(rawOffset)
              .append(",offset ").append(offset)
              .append("]").toString();
    	} else {
    		return super.toString(); 
    	}
    }
}
