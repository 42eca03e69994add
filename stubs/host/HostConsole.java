// Host stand-in: the console main. Boots the mod and feeds it standard-input lines until EOF or "stop".
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class HostConsole {
    private HostConsole() {}

    public static void main(String[] args) throws IOException {
        Host host = Host.boot();
        host.log("[host] type :help for host verbs, stop to quit");
        boolean echo = System.console() == null; // piped input: echo each line so the transcript reads well
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (echo && !line.isBlank()) host.log("> " + line);
            host.run(line);
            if (host.isStopped()) break;
        }
        host.stop();
        System.exit(0);
    }
}
