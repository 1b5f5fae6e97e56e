/*
 * Builds a four-variable QUBO as a map from [i, j] index pairs to weights, sends it to a remote
 * solver and prints the "best_state" entry of the returned map.
 */
package com.garlevex.initium.examples;

import com.garlevex.initium.AutomatskiInitiumSASolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BasicQuboClient {
    public static void main(String[] args) throws Exception {
        // Define a QUBO matrix where j = i
        Map<List<Integer>, Double> Q = new HashMap<>();
        createQuboEntry(Q, 0, 0, 3.4);
        createQuboEntry(Q, 1, 1, 4.5);
        createQuboEntry(Q, 2, 2, 2.1);
        createQuboEntry(Q, 3, 3, -2.4);

        // Define a QUBO matrix where i <> j
        createQuboEntry(Q, 0, 1, 2.2);
        createQuboEntry(Q, 0, 2, 3.4);
        createQuboEntry(Q, 1, 2, 4.5);
        createQuboEntry(Q, 0, 3, -2.0);
        createQuboEntry(Q, 1, 3, 4.5678);
        createQuboEntry(Q, 2, 3, -3.22);

        // Host and port come from the solver.host and solver.port system properties when set,
        // otherwise from the built-in defaults.
        AutomatskiInitiumSASolver solver = new AutomatskiInitiumSASolver(System.getProperty("solver.host", "203.0.113.10"), Integer.getInteger("solver.port", 80), 1000, 10.0, 0.01, 10, 60 * 60);

        Map<?, ?> solution = solver.solve(Q);
        System.out.println("Solution: " + solution.get("best_state"));
   }

   /**
    * Keys are two-element lists, which compare by content, so a repeated (i, j) overwrites the
    * earlier weight.
    */
   private static void createQuboEntry(Map<List<Integer>, Double> Q, int i, int j, double v) {
    List<Integer> key = new ArrayList<>();
    key.add(i);
    key.add(j);
    Q.put(key, v);
  }
}
