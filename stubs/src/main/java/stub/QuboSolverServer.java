// Stand-in for the remote QUBO solver server, which can't be had here: a small real solver that
// answers POST /api/sa (simulated annealing) and POST /api/tabu (tabu search) on 127.0.0.1.
package stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class QuboSolverServer {
    private final HttpServer server;
    private final Random random = new Random();

    public QuboSolverServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/sa", exchange -> answer(exchange, true));
        server.createContext("/api/tabu", exchange -> answer(exchange, false));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        QuboSolverServer server = new QuboSolverServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("QUBO solver stand-in listening on http://127.0.0.1:" + server.port());
    }

    private void answer(HttpExchange exchange, boolean annealing) throws IOException {
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply = annealing ? anneal(request) : tabu(request);
        } catch (RuntimeException e) {
            reply = new JSONObject().put("error", String.valueOf(e.getMessage()));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    // Rows [i, j, w]; a pair that comes more than once has its weights added.
    private static double energy(JSONArray qubo, int[] x) {
        double e = 0;
        for (int r = 0; r < qubo.length(); r++) {
            JSONArray row = qubo.getJSONArray(r);
            e += row.getDouble(2) * x[row.getInt(0)] * x[row.getInt(1)];
        }
        return e;
    }

    private static int variables(JSONArray qubo) {
        if (qubo.isEmpty()) {
            throw new IllegalArgumentException("qubo is empty");
        }
        int n = 0;
        for (int r = 0; r < qubo.length(); r++) {
            n = Math.max(n, Math.max(qubo.getJSONArray(r).getInt(0), qubo.getJSONArray(r).getInt(1)) + 1);
        }
        return n;
    }

    private int[] randomState(int n) {
        int[] x = new int[n];
        for (int i = 0; i < n; i++) {
            x[i] = random.nextInt(2);
        }
        return x;
    }

    private JSONObject anneal(JSONObject request) {
        int maxIter = request.getInt("max_iter");
        double temp = request.getDouble("temp");
        int numReads = request.getInt("num_reads");
        double coolingRate = request.getDouble("cooling_rate");
        long deadline = System.currentTimeMillis() + 1000L * request.getInt("timeout");
        JSONArray qubo = request.getJSONArray("qubo");
        int n = variables(qubo);
        int[] best = randomState(n);
        double bestEnergy = energy(qubo, best);
        for (int read = 0; read < numReads && System.currentTimeMillis() < deadline; read++) {
            int[] x = randomState(n);
            double e = energy(qubo, x);
            double t = temp;
            for (int step = 0; step < maxIter && System.currentTimeMillis() < deadline; step++) {
                if (e < bestEnergy) {
                    bestEnergy = e;
                    best = x.clone();
                }
                int k = random.nextInt(n);
                x[k] ^= 1;
                double flipped = energy(qubo, x);
                if (flipped <= e || random.nextDouble() < Math.exp((e - flipped) / t)) {
                    e = flipped;
                } else {
                    x[k] ^= 1;
                }
                t *= 1 - coolingRate;
            }
            if (e < bestEnergy) {
                bestEnergy = e;
                best = x.clone();
            }
        }
        return result(best, bestEnergy);
    }

    private JSONObject tabu(JSONObject request) {
        int maxIter = request.getInt("max_iter");
        int tenure = request.getInt("tabu_tenure");
        long deadline = System.currentTimeMillis() + 1000L * request.getInt("timeout");
        JSONArray qubo = request.getJSONArray("qubo");
        int n = variables(qubo);
        int[] x = randomState(n);
        int[] best = x.clone();
        double bestEnergy = energy(qubo, x);
        int[] tabuUntil = new int[n];
        Arrays.fill(tabuUntil, -1);
        for (int step = 0; step < maxIter && System.currentTimeMillis() < deadline; step++) {
            int move = -1;
            double moveEnergy = Double.POSITIVE_INFINITY;
            for (int k = 0; k < n; k++) {
                x[k] ^= 1;
                double e = energy(qubo, x);
                x[k] ^= 1;
                if ((step > tabuUntil[k] || e < bestEnergy) && e < moveEnergy) {
                    move = k;
                    moveEnergy = e;
                }
            }
            if (move < 0) {
                continue;
            }
            x[move] ^= 1;
            tabuUntil[move] = step + tenure;
            if (moveEnergy < bestEnergy) {
                bestEnergy = moveEnergy;
                best = x.clone();
            }
        }
        return result(best, bestEnergy);
    }

    private static JSONObject result(int[] x, double energy) {
        JSONObject bits = new JSONObject();
        for (int i = 0; i < x.length; i++) {
            bits.put(String.valueOf(i), x[i]);
        }
        return new JSONObject().put("bits", bits).put("value", energy);
    }
}
