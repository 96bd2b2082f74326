package usb.device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the USB serial light controller that the player's UsbSerialClient drives: it reads
 * the command lines sent over the serial link and keeps the light state they set ("init" resets
 * the lights to idle, "start" runs the light show, anything else is refused).
 */
public class SerialLightController {
    public static final String IDLE = "idle";
    public static final String RUNNING = "running";

    private final List<String> commands = new ArrayList<>();
    private final List<String> refused = new ArrayList<>();
    private String state = "off";

    /** Reads the lines available from the link (the host's writes) and applies them. */
    public void readFrom(InputStream link) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(link, StandardCharsets.UTF_8));
        while (reader.ready()) {
            String line = reader.readLine();
            if (line == null) break;
            apply(line.trim());
        }
    }

    public void apply(String command) {
        commands.add(command);
        switch (command) {
            case "init":
                state = IDLE;
                break;
            case "start":
                if (IDLE.equals(state)) state = RUNNING;
                else refused.add(command);
                break;
            default:
                refused.add(command);
        }
    }

    public String getState() {
        return state;
    }

    public List<String> getCommands() {
        return commands;
    }

    public List<String> getRefused() {
        return refused;
    }
}
