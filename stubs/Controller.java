/*
 * Stand-in for the controller program, which runs on a PC and reaches the app through
 * `adb forward`. Run as `java stubs/Controller.java SESSION DIR`: connects to localhost port 27990
 * (retrying until the app listens), sends each line of SESSION, prints each line the app sends,
 * answers each need_templates with one `template` message per hash from DIR/<hash>.png, and exits
 * when the app closes the link.
 */
package com.galvivex.overlay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Controller {
    private static final Pattern NEED_TEMPLATES = Pattern.compile("\"need_templates\".*\"hashes\":\\[(.*?)]");

    public static void main(String[] args) throws Exception {
        try (Socket socket = connect(120)) {
            PrintWriter out = writer(socket);
            for (String line : Files.readAllLines(Path.of(args[0]))) {
                out.println(line);
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println(line);
                Matcher need = NEED_TEMPLATES.matcher(line);
                if (need.find()) {
                    for (String quoted : need.group(1).split(",")) {
                        String hash = quoted.replace("\"", "");
                        out.println(template(hash, Files.readAllBytes(Path.of(args[1], hash + ".png"))));
                    }
                }
            }
        }
    }

    /** Connects to the app's port, retrying until it listens or the seconds run out. */
    static Socket connect(int seconds) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), 27990);
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(200);
            }
        }
    }

    static PrintWriter writer(Socket socket) throws IOException {
        return new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
    }

    static String template(String hash, byte[] png) {
        return "{\"cmd\":\"template\",\"hash\":\"" + hash + "\",\"data\":\"" + Base64.getEncoder().encodeToString(png) + "\"}";
    }
}
