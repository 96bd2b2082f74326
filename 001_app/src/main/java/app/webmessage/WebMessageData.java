/*
 * Wraps a message payload together with its ports. The class's one constructor always stores a
 * String payload with type 0, and getData checks that stored type before returning the payload.
 */
package app.webmessage;

public class WebMessageData {
    private final String data;
    private final byte[] bytes;
    private final int type;//0:String 1:ArrayBuffer
    private final WebMessagePortHolder[] ports;

    public WebMessageData(String data, WebMessagePortHolder[] ports) {
        this.data = data;
        this.bytes = null;
        this.ports = ports;
        this.type = 0;
    }

    /**
     * Throws IllegalStateException, naming the stored type as the one expected and the requested
     * type as the one received.
     */
    private void checkType(int type){
        if (type != this.type){
            throw new IllegalStateException("Wrong data accessor type detected. "+typeName(this.type) + " expected, but got "+typeName(type));
        }

    }

    private String typeName(int t){
        switch (t){
            case 0:
                return "String";
            case 1:
                return "ArrayBuffer";
            default:
                return "Unknown";
        }
    }

    public String getData() {
        checkType(0);

        return data;
    }


    public WebMessagePortHolder[] getPorts() {
        return ports;
    }
}
