/*
 * Checks the annealing and tabu solver classes against a local solver server. They must return the
 * known optimum under the caller's own variable keys. An error reply must come back as a
 * RuntimeException with the server's message, and the example client must print its solution.
 * JUnit's default per-method lifecycle builds a new instance, and so a new server, for each test,
 * and `stop` shuts it down afterwards.
 */
package com.garlevex.initium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.garlevex.initium.examples.BasicQuboClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import stub.QuboSolverServer;

class SolverTest {
    /**
     * Port 0 lets the system pick a free port, so each test reads the real one from `port()`.
     */
    private final QuboSolverServer server = new QuboSolverServer(0);

    /**
     * Declares `throws Exception` because the server field's initializer can throw a checked
     * IOException.
     */
    SolverTest() throws Exception {
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    // Optimum x7 = x3 = 1, x9 = 0 with energy -4; the two rows on (3, 9) must both count.
    private static Map<List<Integer>, Double> qubo() {
        Map<List<Integer>, Double> q = new HashMap<>();
        q.put(Arrays.asList(7, 7), 1.0);
        q.put(Arrays.asList(3, 3), -2.0);
        q.put(Arrays.asList(9, 9), -2.0);
        q.put(Arrays.asList(7, 3), -3.0);
        q.put(Arrays.asList(3, 9), 1.5);
        q.put(Arrays.asList(9, 3), 1.5);
        return q;
    }

    private static void assertOptimum(Map<String, Object> result) {
        // The expected map holds exactly the three caller keys as strings, with integer bits.
        assertEquals(Map.of("7", 1, "3", 1, "9", 0), result.get("best_state"));
        // A 1e-9 tolerance absorbs rounding in the summed weights.
        assertEquals(-4.0, (double) result.get("best_cost"), 1e-9);
    }

    @Test
    void saSolverMapsOptimumBackToCallerKeys() throws Exception {
        assertOptimum(new AutomatskiInitiumSASolver("127.0.0.1", server.port(), 200, 5.0, 0.05, 5, 60).solve(qubo()));
    }

    @Test
    void tabuSolverMapsOptimumBackToCallerKeys() throws Exception {
        assertOptimum(new AutomatskiInitiumTabuSolver("127.0.0.1", server.port(), 50, 1, 60).solve(qubo()));
    }

    @Test
    void serverErrorBecomesRuntimeException() {
        AutomatskiInitiumSASolver solver = new AutomatskiInitiumSASolver("127.0.0.1", server.port(), 10, 1.0, 0.1, 1, 60);
        // An empty map makes the server fail with "qubo is empty", and the exception message must
        // match it exactly.
        assertEquals("qubo is empty", assertThrows(RuntimeException.class, () -> solver.solve(new HashMap<>())).getMessage());
    }

    @Test
    void examplePrintsOptimum() throws Exception {
        System.setProperty("solver.host", "127.0.0.1");
        System.setProperty("solver.port", String.valueOf(server.port()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Captures standard output; the finally block restores the console even when `main`
        // throws.
        System.setOut(new PrintStream(out, true));
        try {
            BasicQuboClient.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        // Passing the captured output as the message shows it in full on failure.
        assertTrue(out.toString().contains("Solution: {0=0, 1=0, 2=1, 3=1}"), out.toString());
    }
}
