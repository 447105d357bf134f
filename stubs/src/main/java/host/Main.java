// The stand-in host's command line (not part of any real server): java -jar stubs/target/host.jar <server-folder>
// Loads the plug-ins in <server-folder>/plugins, ticks twenty times a second and runs the lines typed on standard input
// (see `help`), each on the main thread between ticks. End of input stops the server as `stop` does.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Main {
	private Main() { }

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.out.println("usage: java -jar host.jar <server-folder>");
			System.exit(2);
		}
		LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String l; (l = in.readLine()) != null;) lines.add(l);
			} catch (Exception ignored) {
				// input closed
			}
			lines.add("stop");
		}, "Console reader");
		reader.setDaemon(true);
		Thread.currentThread().setName("Server thread");
		Host h = Host.startConsole(new File(args[0]));
		reader.start();
		long next = System.nanoTime();
		while (!h.isStopped()) {
			h.tickOnce();
			next += 50_000_000L;
			for (String l; !h.isStopped() && (l = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS)) != null;) {
				h.exec(l);
				next = Math.max(next, System.nanoTime());
			}
			if (next < System.nanoTime()) next = System.nanoTime();
		}
		System.exit(0);
	}
}
