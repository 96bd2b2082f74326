/*
 * Holds a name and a value, both fixed at construction and read only through getters.
 */
package app.pair;

public class KeyValue {
    private String name;
    private String value;
    public KeyValue(String name ,String value){
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }


}
