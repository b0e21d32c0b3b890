package hr.telleza.excutor;

/**
 *  
 *  Container for response results
 */
public class RemoterResponse
{
	/**
	 * A primitive int, unlike the nullable status in RemoterJSONResponse.
	 */
	private int status;

	private String message;

	private Object[] output;

	/**
	 * Constructor used internally
	 * @param status
	 * @param message
	 * @param output
	 */
	RemoterResponse(int status, String message, Object[] output)
	{
		this.status = status;
		this.message = message;
		this.output = output;
	}

	/**
	 * Return status
	 * @return status
	 */
	public int getStatus()
	{
		return this.status;
	}

	/**
	 * return message of return status
	 * @return message
	 */
	public String getMessage()
	{
		return this.message;
	}

	/**
	 * returns output array
	 * @return output
	 */
	public Object[] getOutput()
	{
		return output;
	}
}
