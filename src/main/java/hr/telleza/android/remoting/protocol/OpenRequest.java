/*
 * Holds one outgoing remoting call: versions, ids, the target service and method, optional
 * statistics and signature, and the raw inputs. ServiceNameHandler sets serviceName from
 * methodName, and ResponseMessageHandler stores methodName, so methodName must be set before those
 * handlers run. clearBuffers recycles the CharArray buffers the request holds. The static
 * logArguments pretty-prints argument trees, and OpenResponse reuses it to log its outputs.
 */
package hr.telleza.android.remoting.protocol;

import app.codec.Log;
import app.remoting.util.RemotingUtils;
import hr.telleza.android.utils.CharArray;

public final class OpenRequest extends Object {
    public String protocolVersion = "005";
    public String clientVersion;
    public String downloadId;
    public String requestId;
    public String serviceName;
    public String methodName;
    public CharArray nextResponse;
    public RequestStatistics requestStatistics;
    public DigitalSignature digitalSignature;
    public String keyCodeHash;
    public Boolean requireServerTime;
    public String requestVariables;
    public Object[] inputs;

    @Override
    public String toString() {
        if (hr.telleza.android.AppFlags.debugEnabled) {
            // When AppFlags.debugEnabled is set, toString also writes the whole inputs dump to the
            // log on every call.
            logArguments("OpenRequest:", methodName, inputs, "");
            return new StringBuilder().append("OpenRequest[")
                    .append("protocolVersion ").append(protocolVersion)
                    .append(",clientVersion ").append(clientVersion)
                    .append(",downloadId ").append(downloadId)
                    .append(",requestId ").append(requestId)
                    .append(",serviceName ").append(serviceName)
                    .append(",methodName ").append(methodName)
                    .append(",nextResponse ").append((Object) nextResponse)
                    .append(",requestStatistics ").append(requestStatistics)
                    .append(",digitalSignature ").append(digitalSignature)
                    .append(",keyCodeHash ").append(keyCodeHash)
                    .append(",requireServerTime ").append(requireServerTime)
                    .append(",requestVariables\n").append(requestVariables != null ? requestVariables.replace('\n', ';') : null)
                    .append(",inputs ").append(RemotingUtils.toString(inputs))
                    .append("]").toString();
        } else {
            return super.toString();
        }
    }

    /**
     * Hands the nextResponse and MAC buffers to CharArray.recycle without clearing the fields, so
     * nothing should read them afterwards.
     */
    public void clearBuffers() {
        if (nextResponse != null) {
            nextResponse.recycle();
        }
        if (digitalSignature != null && digitalSignature.mac != null) {
            digitalSignature.mac.recycle();
        }
    }

    /**
     * Prints parameter as Java-like source, one Log.info line per value, recursing into Object[]
     * with four more spaces per level. A non-null methodName adds a header and a closing rule and
     * indents the body. Example: methodName "m" with {"a", 5} logs the header, then "    new
     * Object[] {", "        new String(\"a\"),", "        Integer.valueOf(5),", "    }," and
     * finally the rule.
     */
    public static void logArguments(String logger, String methodName, Object parameter, String layerAdornment) {
        if (hr.telleza.android.AppFlags.debugEnabled) {
            String layerDecoration = "    ";
            if (methodName != null) {
                Log.info(logger, "");
                Log.info(logger, layerAdornment + "/////////////////////////////////////////////////");
                Log.info(logger, layerAdornment + "// Input arguments for a method " + methodName);
                layerAdornment += layerDecoration;
            }
            if (parameter != null) {

                if (parameter instanceof Object[]) {
                    Object[] array = (Object[]) parameter;
                    Log.info(logger, layerAdornment + "new " + simpleClassName(array.getClass()) + "[] {");
                    for (int i = 0; i < array.length; i++) {
                        logArguments(logger, null, array[i], layerAdornment + layerDecoration);
                    }
                    Log.info(logger, layerAdornment + "},");

                } else if (parameter.getClass().equals(String.class)) {
                    Log.info(logger, layerAdornment + "new " + "String(\"" + parameter + "\"),");

                } else {
                    Log.info(logger, layerAdornment + simpleClassName(parameter.getClass()) + ".valueOf(" + parameter + "),");
                }
            } else {
                Log.info(logger, layerAdornment + "null,");
            }
            if (methodName != null) {
                // Removes the four spaces added for the body so the closing rule lines up with the
                // header. This relies on layerDecoration being exactly four characters long.
                String currentLayerAdornment = layerAdornment.substring(4);
                Log.info(logger, currentLayerAdornment + "//---------------------------------------------------");
                Log.info(logger, "");
            }
        }
    }

    /**
     * Keeps the text after the last '.' of the class name and drops a trailing ';', so
     * "[Ljava.lang.String;" becomes "String". It returns "" when debugging is off.
     */
    private static String simpleClassName(Class clazz) {
        if (hr.telleza.android.AppFlags.debugEnabled) {
            String result;
            String name = clazz.getName();
            result = name.substring(name.lastIndexOf('.') + 1);
            if (result.lastIndexOf(';') != -1) {
                result = result.substring(0, result.lastIndexOf(';'));
            }
            return result;
        } else {
            return "";
        }

    }
}
